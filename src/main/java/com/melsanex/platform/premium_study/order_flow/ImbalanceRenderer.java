/*
 * Draws a bid/ask cell for one price level: a central column of the scaled bar width is left free
 * and each side zone holds a volume bar, a text label and an optional highlight box. Bid volume
 * grows leftward from the left zone's inner edge and ask volume rightward from the right zone's
 * inner edge, both scaled against the larger of the bar's maximum bid and ask volume. The side of
 * the last tick, when it falls at this level of this bar, is labeled in bold. A highlight box is
 * drawn for the first marker whose imbalance test passes while the last price lies far enough
 * beyond the level.
 */
package com.melsanex.platform.premium_study.order_flow;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.sdk.common.Util;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;

class ImbalanceRenderer extends BarRenderer {
  final DefaultPresetSpec spec;

  ImbalanceRenderer(DefaultPresetSpec spec, Profiles.ProfileSnapshot level, Rectangle bounds) {
    super(spec, level, bounds);
    this.spec = spec;
  }

  @Override
  boolean isVisible() {
    return spec.settings.showImbalance;
  }

  @Override
  void draw(Graphics2D g, DrawContext ctx) {
    drawBase(g, ctx);
    int width = bounds.width;
    // Each side zone is half of what remains after the scaled bar width; width 100 with a scaled
    // width of 40 gives a 30 px zone.
    int zone = (width - spec.scaledWidth(ctx.getBarWidth()))/2;

    double max = Math.max(spec.bar.getMaxBidVolume(), spec.bar.getMaxAskVolume());
    if (spec.settings.leftBar != null && spec.settings.leftBar.isEnabled()) {
      g.setColor(spec.settings.fadeColors ? withAlpha(spec.settings.leftBar.getColor()) : spec.settings.leftBar.getColor());
      // Example: bid 50 against a max of 200 in a 30 px zone gives w 7, drawn from zone - 7 up to
      // the inner edge.
      int w = (int) (zone * (level.getBidVolume() / max));
      g.fillRect(bounds.x + zone - w, bounds.y, Math.max(w, 2), bounds.height-1);
    }
    if (spec.settings.rightBar != null && spec.settings.rightBar.isEnabled()) {
      g.setColor(spec.settings.fadeColors ? withAlpha(spec.settings.rightBar.getColor()) : spec.settings.rightBar.getColor());
      int w = (int) (zone * (level.getAskVolume() / max));
      g.fillRect(bounds.x + bounds.width - zone, bounds.y, Math.max(w, 2), bounds.height - 1);
    }

    // The side of the last tick is drawn in bold
    boolean lastBin = false, bold = false;
    if (spec.settings.lastTick != null && spec.bar == spec.settings.lastTick.bar && spec.settings.lastTick.tick != null) {
      Tick tick = spec.settings.lastTick.tick;
      if (level.containsPrice(tick.getPrice())) {
        // An ask tick bolds the ask label and any other tick bolds the bid label; both flags stay
        // false when the last tick is on another bar or price.
        lastBin = tick.isAskTick();
        bold = !tick.isAskTick();
      }
    }

    Color c = spec.settings.labelInfo.getColor();
    if (c == null) c = ctx.getDefaults().getLineColor();
    // Label color comes from the label info, falls back to the default line color, and an enabled
    // highlight color overrides both.
    if (spec.settings.highlightColor != null && spec.settings.highlightColor.isEnabled()) c = spec.settings.highlightColor.getColor();
    Font f = spec.settings.labelInfo.getFont();

    g.setFont(f);
    g.setColor(c);
    drawBidSide(g, ctx);
    if (bold) g.setFont(UIUtil.deriveBold(g.getFont()));
    String s = Util.formatMK(level.getBidVolume());
    FontMetrics fm = g.getFontMetrics();
    // drawText is measured once with the bid-side font in effect and reused for the ask label.
    boolean drawText = spec.settings.labelInfo.isEnabled() && fitsLabels(g);
    // With filterSmall on, labels at or below minLabelVolume in absolute size are not drawn.
    if (drawText && (!spec.settings.filterSmall || Math.abs(level.getBidVolume()) > spec.settings.minLabelVolume)) {
      g.drawString(s, bounds.x + zone / 2 - fm.stringWidth(s) / 2, getLabelY(g));
    }

    // Font and color are reset so a bold bid label does not carry over to the ask side.
    g.setFont(spec.settings.labelInfo.getFont());
    g.setColor(c);
    drawAskSide(g, ctx);
    if (lastBin) g.setFont(UIUtil.deriveBold(g.getFont()));
    s = Util.formatMK(level.getAskVolume());
    fm = g.getFontMetrics();
    if (drawText && (!spec.settings.filterSmall || Math.abs(level.getAskVolume()) > spec.settings.minLabelVolume)) {
      g.drawString(s, bounds.x + bounds.width - zone / 2 - fm.stringWidth(s) / 2, getLabelY(g));
    }

    if (spec.settings.leftHighlight != null && spec.settings.rightHighlight != null && (spec.settings.leftHighlight.isEnabled() || spec.settings.rightHighlight.isEnabled()) && isVisible()) {
      float price = level.getBar().getLastPrice();
      // The required gap is distance times multiplier; distance 2 with multiplier 0.25 needs the
      // last price at least 0.5 above the high for a left box.
      float distance = spec.settings.distance * spec.settings.multiplier;
      for (ImbalanceMarker m : (List<ImbalanceMarker>) spec.settings.markers) {
        if (spec.settings.leftHighlight.isEnabled() && level.isAskImbalance(m.ratio, m.count, m.flag) && price >= level.getHigh() + distance) {
          g.setColor(spec.settings.leftHighlight.getColor());
          g.setStroke(spec.settings.leftHighlight.getStroke());
          g.drawRect(bounds.x, bounds.y, zone, bounds.height - 1);
          // Only one box is drawn per level: the loop stops at the first marker that draws.
          break;
        }
        else if (spec.settings.rightHighlight.isEnabled() && level.isBidImbalance(m.ratio, m.count, m.flag) && price <= level.getLow() - distance) {
          g.setColor(spec.settings.rightHighlight.getColor());
          g.setStroke(spec.settings.rightHighlight.getStroke());
          g.drawRect(bounds.x + bounds.width - zone, bounds.y, zone, bounds.height - 1);
          break;
        }
      }
    }
  }
}
