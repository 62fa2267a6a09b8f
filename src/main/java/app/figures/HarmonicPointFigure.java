/*
 * Draws the text of one harmonic point at a single chart location, with optional detail lines to
 * its right. The constructor builds the label once, and addDetail gathers any extra lines into a
 * second text block. Layout places both blocks relative to the point. Draw then fixes their colors
 * for the chart theme, shifts the graphics origin to the point's graph location and can draw the
 * label in bold without changing its stored font.
 */
package app.figures;

import chart.ChartDrawContext;

import harmonic.HarmonicPattern;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums.HarmonicPoint;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.sdk.draw.SinglePointFigure;
import com.melsanex.platform.sdk.draw.Text;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import static com.melsanex.common.ColorConstants.BLACK;
import static com.melsanex.common.ColorConstants.WHITE;

public class HarmonicPointFigure extends SinglePointFigure {

	public HarmonicPointFigure(HarmonicPattern pattern, HarmonicPoint pt, FontInfo fontInfo) {
		this.harmonicPoint = pt;
		this.pattern = pattern;
		// The label shows the point's own text with no border or background, in the color from
		// fontInfo; a null color is later replaced with theme colors by applyTheme.
		labelText = new Text("", fontInfo.getFont(), null, true);
		labelText.setShowBorder(false);
		labelText.setText(harmonicPoint.getText());
		labelText.setBackground(null);
		labelText.setTextColor(fontInfo.getColor());
		labelText.layout(200);
		labelText.compact();
	}

	/**
	 * Repeated calls join details with newlines into one block that keeps the font and color of
	 * the first call, and it is laid out again after each change.
	 */
	public void addDetail(String detail, FontInfo fontInfo) {
		if (detailText == null) {
			detailText = new Text(detail, fontInfo.getFont(), null, false);
			detailText.setShowBorder(false);
			detailText.setBackground(null);
			detailText.setTextColor(fontInfo.getColor());
		}
		else detailText.setText(detailText.getText() + "\n" + detail);
		detailText.layout(200);
		detailText.compact();
	}

	/**
	 * Returns without changes when there is no theme or no text, which lets draw pass a detail
	 * block that was never created.
	 */
	private void applyTheme(Text text, ChartTheme theme) {
		if (theme == null || text == null) return;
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
			// Only pure black is swapped on a dark theme: (0,0,0) sums to 0 and becomes white,
			// while a dark gray such as (50,50,50), sum 150, is kept.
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

  @Override
  public void draw(Graphics2D gr, DrawContext ctx) {
  	ChartDrawContext dc = (ChartDrawContext)ctx;
  	if (dc == null || dc.getChart() == null) return;
  	ChartTheme theme = dc.getChart().getTheme();
  	// Light themes require black text, dark requires white.  The font color may need
  	// to be changed as the user may have put the wrong color on their settings.
  	// Override the users font color when it's not right.
		applyTheme(labelText, theme);
		applyTheme(detailText, theme);
  	int x = 0;
  	int y = 0;
  	if (this.getGraphLocation() != null) {
  		x = (int)Math.round(getGraphLocation().getX());
  		y = (int)Math.round(getGraphLocation().getY());
  	}
  	gr.translate(x, y);
  	// The finally block undoes the translation even if drawing throws, so later figures keep their
  	// coordinates.
  	try {
	  	if (bold) {
	  		Font font = labelText.getFont();
	  		if (font.isBold()) labelText.draw(gr);
	  		else {
	  			// The bold font is used for this one draw and the original is put back.
	  			labelText.setFont(UIUtil.deriveBold(font));
	  			labelText.draw(gr);
	  			labelText.setFont(font);
	  		}
	  	}
	  	else labelText.draw(gr);
	  	if (detailText != null) detailText.draw(gr);
  	}
  	finally {
  		gr.translate(-x, -y);
  	}
  }

	/**
	 * TOP lifts the label by its height, and LEFT and RIGHT shift it by its width; it is then
	 * centered on that offset, so a 20-wide label with LEFT lands at x -30.
	 */
	@Override
	public void layout(DrawContext ctx) {
		int dx = 0, dy = 0;
		int yOffset = (int)labelText.getHeight();
		int xOffset = (int)labelText.getWidth();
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
	  Rectangle2D b = labelText.getBounds();
	  labelText.setLocation(dx - b.getWidth() / 2.0, dy);
	  setBounds(labelText.getBounds());
	  if (detailText != null) {
	  	// Detail text sits 5 pixels right of the label and is centered on it vertically: a label
	  	// 20 high at y 0 with 40-high details gives y -10.
	  	detailText.setLocation(labelText.getMaxX() + 5.0, labelText.getY() + (labelText.getHeight() - detailText.getHeight())/2.0);
	  }
	}

	public boolean getBold() {
		return bold;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

  @Override
  public String toString() {
  	return "HarmonicPoint: " + harmonicPoint + " pattern: " + pattern + " (" + Util.formatMMMDDHHSS(getTime()) + "," + getValue() + ")";
  }

  private Text labelText;
  private Text detailText;
  private HarmonicPoint harmonicPoint;
  private boolean bold = false;
  private HarmonicPattern pattern;
}
