/*
 * Draws the text labels of one profile column, stacked from the bottom of the imprint's bounds
 * upward with one row per enabled label and no gap for disabled ones. The x position is the
 * translated time plus 5, moved right by half a bar width when labelPosition is MIDDLE and by a
 * full bar width otherwise. Nothing is drawn when the imprint has no bounds yet or when x lies
 * past the right edge or more than a bar width left of the bounds.
 */
package com.melsanex.platform.premium_study.order_flow;

import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.draw.Figure;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class ProfileLabelFigure extends Figure {
  final VolumeImprint imprint;
  long time = 0;

  ProfileLabelFigure(VolumeImprint indicator, long time) {
    super();
    this.imprint = indicator;
    this.time = time;
  }

  @Override
  public void draw(Graphics2D gc, DrawContext ctx) {
    Rectangle bounds = imprint.bounds;
    if (bounds == null) return;
    int x = ctx.translateTime(time) + 5;
    if ("MIDDLE".equals(imprint.labelPosition)) x += ctx.getBarWidth()/2;
    else x += ctx.getBarWidth();
    if (x > bounds.x + bounds.width || x < bounds.x - ctx.getBarWidth()) return;

    gc.setFont(imprint.labelInfo.getFont());
    gc.setColor(ctx.getDefaults().getLineColor());
    // An enabled line setting replaces the default line color for the text.
    if (imprint.lineInfo != null && imprint.lineInfo.isEnabled()) gc.setColor(imprint.lineInfo.getColor());
    FontMetrics fm = gc.getFontMetrics();
    // Each row is ascent plus 3 px tall and text sits on baseline y + h - 2; with ascent 12, h is
    // 15 and the first baseline lands 2 px above the bottom, the next 15 px higher.
    int h = fm.getAscent() + 3;
    // Labels are stacked upwards from the bottom of the bounds
    int y = bounds.y + bounds.height - h;
    // Average price is always the lowest row and volume the highest, in the fixed order below.
    if (imprint.showAvgPrice) {
      gc.drawString(imprint.get("LBL_AVAP"), x, y + h - 2);
      y -= h;
    }
    if (imprint.showDeltaPer) {
      gc.drawString(imprint.get("LBL_DELTA_PER"), x, y + h - 2);
      y -= h;
    }
    if (imprint.showMaxDelta) {
      gc.drawString(imprint.get("LBL_MAX_DELTA"), x, y + h - 2);
      y -= h;
    }
    if (imprint.showMinDelta) {
      gc.drawString(imprint.get("LBL_MIN_DELTA"), x, y + h - 2);
      y -= h;
    }
    if (imprint.showDeltaChange) {
      gc.drawString(imprint.get("LBL_DELTA_CHANGE"), x, y + h - 2);
      y -= h;
    }
    if (imprint.showDeltaDay) {
      gc.drawString(imprint.get("LBL_DELTA_DAY"), x, y + h - 2);
      y -= h;
    }
    if (imprint.showDelta) {
      gc.drawString(imprint.get("LBL_DELTA"), x, y + h - 2);
      y -= h;
    }
    if (imprint.showCumDelta) {
      gc.drawString(imprint.get("LBL_CUM_DELTA"), x, y + h - 2);
      y -= h;
    }
    if (imprint.showVolume) {
      gc.drawString(imprint.get("LBL_VOLUME"), x, y + h - 2);
    }
  }
}
