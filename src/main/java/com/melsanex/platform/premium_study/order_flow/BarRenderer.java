package com.melsanex.platform.premium_study.order_flow;

import com.melsanex.platform.sdk.common.ColorInfo;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.sdk.common.PathInfo;
import com.melsanex.platform.sdk.common.Util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

/**
 * Draws one row (one price level) of a volume imprint bin in one way: a fill, a bar whose length
 * follows a value of the level, its label. Subclasses say whether they show, in which colours and
 * where; bounds is the part of the bar's slot the row takes, hitBox the part that answers the
 * mouse. A bar shows when it is visible and showing; a label is drawn at its label alignment (LEFT,
 * RIGHT or CENTER; anything else, such as the placeholder of a reversed bin, draws none).
 */
abstract class BarRenderer {
  private static final Stroke BASE_STROKE = new BasicStroke(1f);
  final DefaultPresetSpec preset;
  final Profiles.ProfileSnapshot level;
  Rectangle bounds, hitBox;

  BarRenderer(DefaultPresetSpec spec, Profiles.ProfileSnapshot level, Rectangle bounds) {
    this.preset = spec;
    this.level = level;
    this.bounds = bounds;
    this.hitBox = bounds;
  }

  /** Where the bar sits in the bounds: LEFT, RIGHT or CENTER. */
  String getAlignment() { return "CENTER"; }
  String getLabelAlignment() { return preset.settings.placeholderText; }
  /** The name of what the renderer shows, for the popup. */
  String getTitle() { return ""; }
  FontInfo getFont() { return preset.settings.labelInfo; }
  ColorInfo getColor() { return null; }
  /** The outline of the bar at the bin's point of control. */
  PathInfo getShape() { return null; }
  boolean isVisible() { return true; }
  boolean isShowing() { return true; }
  boolean isHighlighted() { return false; }
  boolean isHitTestable() { return false; }
  /** X of the bar's zero line from the left of the bounds. */
  int getBarOffset() { return 0; }

  boolean containsPoint(double x, double y) {
    return bounds.contains(x, y);
  }

  void draw(Graphics2D g, DrawContext ctx) {
    drawBase(g, ctx);
    if (!isVisible() || !isShowing()) return;
    ColorInfo c = getColor();
    Color fill = c != null && c.isEnabled() ? c.getColor() : null;
    if (fill != null) {
      g.setColor(preset.settings.fadeColors ? withAlpha(fill) : fill);
      drawBar(g, ctx);
    }
    drawLabels(g, ctx, fill);
    drawMarkers(g, ctx);
  }

  /** The bar over the whole bounds; subclasses size it by their value. */
  void drawBar(Graphics2D g, DrawContext ctx) {
    g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height - 1);
  }

  /** Starts the row from a plain state: a 1 px stroke and the renderer's font. */
  void drawBase(Graphics2D g, DrawContext ctx) {
    g.setStroke(BASE_STROKE);
    FontInfo f = getFont();
    if (f != null && f.getFont() != null) g.setFont(f.getFont());
  }

  /** The value the label shows. */
  double getLabelValue() {
    if (this instanceof DeltaBarRenderer) return level.getDelta();
    return level.getTotalVolume();
  }

  String getLabelText() {
    if (this instanceof BackgroundBarRenderer) return Util.formatMK(level.getBidVolume()) + " x " + Util.formatMK(level.getAskVolume());
    return Util.formatMK(getLabelValue());
  }

  /**
   * The label at the label alignment, in the font's colour (or, without one, black or white
   * against the fill). Small values are left out while the imprint filters them.
   */
  void drawLabels(Graphics2D g, DrawContext ctx, Color fill) {
    String align = getLabelAlignment();
    if (!"LEFT".equals(align) && !"RIGHT".equals(align) && !"CENTER".equals(align)) return;
    FontInfo f = getFont();
    if (f == null || !f.isEnabled() || f.getFont() == null) return;
    g.setFont(f.getFont());
    if (!fitsLabels(g)) return;
    if (preset.settings.filterSmall && Math.abs(getLabelValue()) <= preset.settings.minLabelVolume) return;
    String text = getLabelText();
    FontMetrics fm = g.getFontMetrics();
    int w = fm.stringWidth(text);
    int x = "LEFT".equals(align) ? bounds.x + 2 : "RIGHT".equals(align) ? bounds.x + bounds.width - w - 2 : bounds.x + (bounds.width - w) / 2;
    Color c = f.getColor();
    if (c == null) c = fill == null ? ctx.getDefaults().getLineColor() : (brightness(fill) > 140 ? Color.BLACK : Color.WHITE);
    g.setColor(c);
    g.drawString(text, x, getLabelY(g));
  }

  /** Outlines the row of the bin's point of control with the shape, while highlighted. */
  void drawMarkers(Graphics2D g, DrawContext ctx) {
    PathInfo p = getShape();
    if (!isHighlighted() || p == null || !p.isEnabled() || !level.isMaxVolume()) return;
    g.setColor(p.getColor() == null ? ctx.getDefaults().getLineColor() : p.getColor());
    g.setStroke(p.getStroke());
    g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
    g.setStroke(BASE_STROKE);
  }

  /** Shades the bid zone (left of the body) of the level with the bin's largest bid volume. */
  void drawBidSide(Graphics2D g, DrawContext ctx) {
    double max = preset.bar.getMaxBidVolume();
    if (max <= 0 || level.getBidVolume() < max) return;
    shade(g, bounds.x, zone(ctx));
  }

  /** Shades the ask zone (right of the body) of the level with the bin's largest ask volume. */
  void drawAskSide(Graphics2D g, DrawContext ctx) {
    double max = preset.bar.getMaxAskVolume();
    if (max <= 0 || level.getAskVolume() < max) return;
    int zone = zone(ctx);
    shade(g, bounds.x + bounds.width - zone, zone);
  }

  private int zone(DrawContext ctx) {
    return Math.max(0, (bounds.width - preset.scaledWidth(ctx.getBarWidth())) / 2);
  }

  /** A faint fill in the current colour, which is kept. */
  private void shade(Graphics2D g, int x, int w) {
    Color c = g.getColor();
    g.setColor(Util.getAlphaFill(c, 50));
    g.fillRect(x, bounds.y, w, bounds.height - 1);
    g.setColor(c);
  }

  /** Whether a line of the current font fits the row's height. */
  boolean fitsLabels(Graphics2D g) {
    return g.getFontMetrics().getAscent() <= bounds.height + 2;
  }

  /** Baseline that centres a line of the current font in the row. */
  int getLabelY(Graphics2D g) {
    FontMetrics fm = g.getFontMetrics();
    return bounds.y + (bounds.height + fm.getAscent() - fm.getDescent()) / 2;
  }

  /** The colour faded by the level's share of the bin's largest level volume. */
  Color withAlpha(Color c) {
    double max = preset.bar.getMaxTotalVolume();
    double share = max <= 0 ? 1 : Math.min(1, level.getTotalVolume() / max);
    return Util.getAlphaFill(c, 40 + (int) (215 * share));
  }

  private static int brightness(Color c) {
    return (c.getRed() * 299 + c.getGreen() * 587 + c.getBlue() * 114) / 1000;
  }
}
