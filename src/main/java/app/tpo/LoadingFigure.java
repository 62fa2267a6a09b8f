/*
 * Draws a centered gray message over the chart bounds while the study reports it is loading, and
 * never reports a hit for input.
 */
package app.tpo;

import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.Util;
import com.melsanex.platform.sdk.draw.Figure;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/** This is used to show a loading message. */
public class LoadingFigure extends Figure {
	protected LoadingFigure(TpoStudy study) {
		this.study = study;
	}

	/** Don't respond to input */
	@Override
	public boolean contains(double x, double y, DrawContext ctx) {
		return false;
	}

	@Override
	public void draw(Graphics2D gr, DrawContext ctx) {
		// Nothing is drawn once the loading flag is false, so the figure can stay attached and
		// simply disappear.
		if (study.loading == false) return;
		gr.setFont(font);
		Rectangle r = ctx.getBounds();
		FontMetrics fm = gr.getFontMetrics();
		String msg = study.get("LBL_TPO_LOADING");
		int width = fm.stringWidth(msg);
		gr.setColor(color);
		// The x centers the string's width; because drawString takes a baseline, subtracting half
		// the font height puts the baseline slightly above the middle.
		gr.drawString(msg, r.x + r.width / 2 - width / 2, r.y + r.height / 2 - fm.getHeight() / 2);
	}

	Font font = new Font("Arial", 0, 20);
	Color color = Util.awtColor(140, 140, 140, 120);
	final TpoStudy study;
}
