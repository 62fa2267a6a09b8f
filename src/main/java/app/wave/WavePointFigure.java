/*
 * Draws one wave label at a single chart point, taking its text, font and color from the settings
 * for its wave degree, with an optional circle outline. Layout offsets the text from the point
 * according to the position setting. Draw fixes the colors for the chart theme, shifts the
 * graphics origin to the point's graph location and can draw in bold without changing the stored
 * font.
 */
package app.wave;

import chart.ChartDrawContext;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.WaveDegree;
import com.melsanex.platform.common.Enums.WaveType;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.databean.DegreeDescriptor;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.Enums.TextOutline;
import com.melsanex.platform.sdk.draw.SinglePointFigure;
import com.melsanex.platform.sdk.draw.Text;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import static com.melsanex.common.ColorConstants.BLACK;
import static com.melsanex.common.ColorConstants.WHITE;

public class WavePointFigure extends SinglePointFigure {
	public WavePointFigure(WaveType waveType, WaveDegree waveDegree) {
		this.waveType = waveType;
		this.waveDegree = waveDegree;
	  // The degree settings supply the font and one color, which is used for both the text and the
	  // border.
	  DegreeDescriptor dd = AppSettings.getEWSettings().getDegree(waveDegree);
		text = new Text(waveType.getText(waveDegree), dd.getFont());
		text.setTextColor(dd.getFontColor());
		text.setBorderColor(dd.getFontColor());
		text.setBackground(null);
		// Degrees marked circle get a border drawn as a circular outline.
		if (waveDegree.circle) {
			text.setShowBorder(true);
			text.setShowOutline(true);
			text.setOutline(TextOutline.CIRCLE);
		}
		text.layout(200);
		text.compact();
	}

  @Override
  public void draw(Graphics2D gr, DrawContext ctx) {
  	ChartDrawContext dc = (ChartDrawContext)ctx;
  	if (dc == null || dc.getChart() == null) return;
  	ChartTheme theme = dc.getChart().getTheme();
  	// Light themes require black text, dark requires white.  The font color may need
  	// to be changed as the user may have put the wrong color on their settings.
  	// Override the users font color when it's not right.
		if (theme != null) {
	  	// A null text color gets theme defaults: white on black for dark themes, black on white
	  	// for light ones.
	  	Color c = text.getTextColor();
			if (c == null) {
				text.setTextColor(theme.isDark() ? WHITE : BLACK);
				text.setBorderColor(theme.isDark() ? WHITE : BLACK);
				text.setBackground(theme.isDark() ? BLACK : WHITE);
			}
			else {
				// Fix illogical color combinations.  This checks the current theme, ie. dark vs light
				// and compares with what the user has set.
				int sum = c.getRed() + c.getBlue() + c.getGreen();
				// Only pure black is swapped here and only pure white below; a gray such as
				// (50,50,50), sum 150, stays.
				if (theme.isDark() && sum < 300) {
					if (c.getRed() == 0 && c.getBlue() == 0 && c.getGreen() == 0) {
						text.setTextColor(WHITE);
						text.setBorderColor(WHITE);
						text.setBackground(BLACK);
					}
				}
				else if (!theme.isDark() && sum > 500) {
					if (c.getRed() == 255 && c.getBlue() == 255 && c.getGreen() == 255) {
						text.setTextColor(BLACK);
						text.setBorderColor(BLACK);
						text.setBackground(WHITE);
					}
				}
			}
		}
  	int x = 0;
  	int y = 0;
  	if (this.getGraphLocation() != null) {
  		x = (int)Math.round(getGraphLocation().getX());
  		y = (int)Math.round(getGraphLocation().getY());
  	}
  	// The finally block undoes this translation even if drawing throws.
  	gr.translate(x, y);
  	try {
	  	if (bold) {
	  		Font font = text.getFont();
	  		if (font.isBold()) text.draw(gr);
	  		else {
	  			// The bold font is used for this one draw and the original is put back.
	  			text.setFont(UIUtil.deriveBold(font));
	  			text.draw(gr);
	  			text.setFont(font);
	  		}
	  	}
	  	else text.draw(gr);
  	}
  	finally {
  		gr.translate(-x, -y);
  	}
  }

	/**
	 * TOP lifts the text by its height, and LEFT and RIGHT shift it by its width; it is then
	 * centered on that offset, so a 20-wide text with RIGHT lands at x 10.
	 */
	@Override
	public void layout(DrawContext ctx) {
		int dx = 0, dy = 0;
		int yOffset = (int)text.getHeight();
		int xOffset = (int)text.getWidth();
		switch (this.getPosition()) {
			case TOP:
				dy -= yOffset;
				break;
			case LEFT:
				dx -= xOffset;
				break;
			case RIGHT:
				dx += xOffset;
			default:
				break;
		}
	  Rectangle2D b = text.getBounds();
	  text.setLocation(dx - b.getWidth() / 2.0, dy);
	  // The figure's bounds follow the placed text.
	  setBounds(text.getBounds());
	}

	public boolean getBold() {
		return bold;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

  @Override
  public String toString() {
  	return "WavePoint: " + waveType + " degree: " + waveDegree + " (" + Util.formatMMMDDHHSS(getTime()) + "," + getValue() + ")";
  }

  private Text text;
  private WaveType waveType;
  private WaveDegree waveDegree;
  private boolean bold = false;
}
