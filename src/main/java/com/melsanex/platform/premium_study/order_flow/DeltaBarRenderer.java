/*
 * Draws a level's delta as a horizontal bar inside bounds, with visibility, shape, titles, font
 * and color read from settings fields. RIGHT and LEFT alignments scale the absolute delta against
 * the larger absolute extreme of the bar's deltas and anchor the bar to that edge. Any other
 * alignment places a zero line at getBarOffset and grows the bar leftward for negative delta and
 * rightward otherwise. On a reversed bar both alignment getters return the placeholder text
 * instead of the delta settings.
 */
package com.melsanex.platform.premium_study.order_flow;

import com.melsanex.platform.sdk.common.ColorInfo;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.sdk.common.PathInfo;

import java.awt.Graphics2D;
import java.awt.Rectangle;

class DeltaBarRenderer extends BarRenderer {
  final DefaultPresetSpec spec;

  DeltaBarRenderer(DefaultPresetSpec spec, Profiles.ProfileSnapshot level, Rectangle bounds) {
    super(spec, level, bounds);
    this.spec = spec;
  }

  @Override
  PathInfo getShape() {
    return spec.settings.deltaShape;
  }

  @Override
  boolean isVisible() {
    return spec.settings.deltaVisible;
  }

  @Override
  boolean isHighlighted() {
    return spec.settings.deltaHighlighted;
  }

  @Override
  String getAlignment() {
    return spec.bar.isReversed() ? spec.settings.placeholderText : spec.settings.deltaAlignment;
  }

  @Override
  String getLabelAlignment() {
    return spec.bar.isReversed() ? spec.settings.placeholderText : spec.settings.deltaLabelAlignment;
  }

  @Override
  String getTitle() {
    return spec.settings.deltaTitle;
  }

  @Override
  FontInfo getFont() {
    return spec.settings.deltaFont;
  }

  @Override
  ColorInfo getColor() {
    return spec.settings.deltaColor;
  }

  @Override
  boolean isShowing() {
    return spec.settings.deltaAlwaysShowing || spec.bar.isReversed();
  }

  @Override
  int getBarOffset() {
    double max = spec.bar.getMaxDelta();
    // When every delta is zero or negative the zero line sits at the right edge; when none is
    // negative the method returns 0, the left edge.
    if (max <= 0) return bounds.width;
    double min = spec.bar.getMinDelta();
    // The zero line sits at the negative share of the full range; for example max 30, min -10 and
    // width 80 give 10/40 of 80, an offset of 20 px.
    if (max > 0 && min < 0) return (int) ((Math.abs(min) / (max - min)) * bounds.width);
    return 0;
  }

  @Override
  void drawBar(Graphics2D g, DrawContext ctx) {
    if ("RIGHT".equals(getAlignment())) {
      double max = Math.max(spec.bar.getMaxDelta(), Math.abs(spec.bar.getMinDelta()));
      // A nonzero scale gives at least 2 px so small deltas stay visible; a scale of 0 gives no
      // width.
      int w = max == 0 ? 0 : Math.max((int) ((Math.abs(level.getDelta()) / max) * bounds.width), 2);
      g.fillRect(bounds.x + bounds.width - w, bounds.y, w, bounds.height - 1);
    }
    else if ("LEFT".equals(getAlignment())) {
      double max = Math.max(Math.abs(spec.bar.getMaxDelta()), Math.abs(spec.bar.getMinDelta()));
      int w = max == 0 ? 0 : Math.max((int) ((Math.abs(level.getDelta()) / max) * bounds.width), 2);
      g.fillRect(bounds.x, bounds.y, w, bounds.height - 1);
    }
    else {
      // Bars grow left or right from the zero line depending on the sign of the delta
      double maxValue = Math.max(spec.bar.getMaxDelta(), 0) - Math.min(spec.bar.getMinDelta(), 0);
      int delta = getBarOffset();
      double profileDelta = level.getDelta();
      // Width is measured against the range from the zero line out to the extremes, so the
      // bar's scale matches the offset.
      int w = maxValue == 0 ? 0 : Math.max((int) ((Math.abs(profileDelta) / maxValue) * bounds.width), 2);
      if (profileDelta < 0) g.fillRect(bounds.x + delta - w, bounds.y, w, bounds.height - 1);
      else g.fillRect(bounds.x + delta, bounds.y, w, bounds.height - 1);
    }
  }
}
