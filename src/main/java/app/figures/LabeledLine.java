/*
 * Draws a line whose start label is handled by the base class and whose end point gets a 20-pixel
 * horizontal tick with a second label beside it.
 */
package app.figures;

import com.melsanex.platform.common.Strokes;
import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.sdk.common.PathInfo;
import com.melsanex.platform.sdk.draw.Line;
import com.melsanex.platform.ui.draw.GuideSettings;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

public class LabeledLine extends Line {

	public LabeledLine(Coordinate start, Coordinate end, String startLabel, String endLabel, PathInfo pathInfo, FontInfo fontInfo) {
		super(start, end);
		this.setText(startLabel, fontInfo.getFont());
		this.setStroke(pathInfo.getStroke());
		this.setColor(pathInfo.getColor());
		endText = new GuideSettings(endLabel, fontInfo.getFont());
		endText.layout(200);
	  endText.compact();
	}

	@Override
	public void draw(Graphics2D gr, DrawContext ctx) {
		super.draw(gr, ctx);
		// The end point is turned into screen coordinates on every draw, so the tick and label
		// match the current view.
		Point2D p = ctx.translate(getEndTime(), getEndValue());
		gr.setStroke(Strokes.SOLID_LINE_3PT);
		gr.setColor(this.getColor());
		gr.drawLine((int)p.getX() - 10, (int)p.getY(), (int)p.getX() + 10, (int)p.getY());
		// The label begins 15 pixels right of the end point, 5 past the tick's end, and is
		// centered vertically on it.
		endText.setLocation(p.getX() + 15, p.getY() - endText.getHeight() / 2.0);
		endText.draw(gr);
	}

	private GuideSettings endText;
}
