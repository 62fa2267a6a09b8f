/*
 * Draws a level's total volume as a horizontal bar scaled against the bar's maximum total volume,
 * with visibility, shape, alignment, titles, font and color read from settings fields. LEFT and
 * RIGHT anchor the bar to that edge and any other alignment centers it. On a reversed bar the
 * label alignment switches to the placeholder text while the bar alignment does not.
 */
package com.melsanex.platform.premium_study.order_flow;

import com.melsanex.platform.sdk.common.ColorInfo;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.sdk.common.PathInfo;
import com.melsanex.platform.sdk.common.Util;

import java.awt.Graphics2D;
import java.awt.Rectangle;

class VolumeBarRenderer extends BarRenderer {
  final DefaultPresetSpec spec;

  VolumeBarRenderer(DefaultPresetSpec spec, Profiles.ProfileSnapshot level, Rectangle bounds) {
    super(spec,level, bounds);
    this.spec = spec;
  }

  @Override
  PathInfo getShape() {
    return spec.settings.volumeShape;
  }

  @Override
  boolean isVisible() {
    return spec.settings.volumeVisible;
  }

  @Override
  boolean isHighlighted() {
    return spec.settings.volumeHighlighted;
  }

  @Override
  String getAlignment() {
    return spec.settings.volumeAlignment;
  }

  @Override
  String getLabelAlignment() {
    return spec.bar.isReversed() ? spec.settings.placeholderText : spec.settings.volumeLabelAlignment;
  }

  @Override
  String getTitle() {
    return spec.settings.volumeTitle;
  }

  @Override
  FontInfo getFont() {
    return spec.settings.volumeFont;
  }

  @Override
  ColorInfo getColor() {
    return spec.settings.volumeColor;
  }

  @Override
  boolean isShowing() {
    return spec.settings.volumeAlwaysShowing || spec.bar.isReversed();
  }

  @Override
  void drawBar(Graphics2D g, DrawContext ctx) {
    // Example: total 50 of a maximum of 200 in an 80 px box gives 20 px; widths never go below 2
    // px, so small volumes stay visible.
    int w = Math.max((int)((level.getTotalVolume() / spec.bar.getMaxTotalVolume()) * bounds.width), 2);
    // Centered bars start at the middle minus half the width, so 20 px in an 80 px box start at x
    // + 30.
    if (Util.compare(getAlignment(), "LEFT")) g.fillRect(bounds.x, bounds.y, w, bounds.height - 1);
    else if (Util.compare(getAlignment(), "RIGHT")) g.fillRect(bounds.x + bounds.width - w, bounds.y, w, bounds.height - 1);
    else g.fillRect(bounds.x + bounds.width/2 - w/2, bounds.y, w, bounds.height - 1);
  }
}
