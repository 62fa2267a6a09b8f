/*
 * Fills a profile level's hit box with a background color chosen by the settings, then draws
 * labels and markers on top. In bidAsk mode the box is split into an ask share on the right in the
 * positive color and the rest on the left in the negative color. In delta mode the whole box takes
 * one color by the sign of the level's delta. Otherwise it takes the primary or secondary color.
 * An override color, when set, is painted last over whichever fill ran.
 */
package com.melsanex.platform.premium_study.order_flow;

import com.melsanex.platform.sdk.common.ColorInfo;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.sdk.common.Util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

class BackgroundBarRenderer extends BarRenderer {
  final DefaultPresetSpec spec;
  Color overrideColor;

  BackgroundBarRenderer(DefaultPresetSpec spec, Profiles.ProfileSnapshot level, Rectangle bounds, Rectangle hitBox) {
    super(spec, level, bounds);
    this.spec = spec;
    this.hitBox = hitBox;
  }

  @Override
  String getLabelAlignment() {
    // On a reversed bar the placeholder text setting is returned in place of the background label
    // alignment.
    return spec.bar.isReversed() ? spec.settings.placeholderText : spec.settings.backgroundLabelAlignment;
  }

  @Override
  String getTitle() {
    return spec.settings.backgroundTitle;
  }

  @Override
  FontInfo getFont() {
    return spec.settings.backgroundFont;
  }

  @Override
  ColorInfo getColor() {
    return spec.settings.backgroundColor;
  }

  @Override
  boolean isVisible() {
    return spec.settings.backgroundVisible;
  }

  @Override
  boolean containsPoint(double x, double y) {
    return hitBox.contains(x, y);
  }

  @Override
  boolean isHitTestable() {
    return true;
  }

  @Override
  void draw(Graphics2D g, DrawContext ctx) {
    drawBase(g, ctx);

    if (spec.settings.colorEnabled && Util.compare(spec.settings.colorMode, "bidAsk")) {
      g.setColor(spec.settings.positiveColor);
      // The ask share of total volume sets the right-hand width; for example ask 30 of total 120
      // in an 80 px box gives 20 px, so offset is x + 60 and the left 60 px get the negative
      // color.
      int profileWidth = (int) (level.getAskVolume()/level.getTotalVolume() * hitBox.width);
      int offset = hitBox.x + hitBox.width - profileWidth;
      g.fillRect(offset, hitBox.y, profileWidth, hitBox.height - 1);
      g.setColor(spec.settings.negativeColor);
      g.fillRect(hitBox.x, hitBox.y, offset - hitBox.x, hitBox.height - 1);
    }
    else if (spec.settings.colorEnabled && Util.compare(spec.settings.colorMode, "delta")) {
      g.setColor(level.getDelta() >= 0 ? spec.settings.positiveColor : spec.settings.negativeColor);
      g.fillRect(hitBox.x, hitBox.y, hitBox.width, hitBox.height - 1);
    }
    else if (overrideColor == null) {
      // Skipped when an override exists, because the override fill below would cover it anyway.
      g.setColor(spec.useAlternate ? spec.settings.primaryColor : spec.settings.secondaryColor);
      g.fillRect(hitBox.x, hitBox.y, hitBox.width, hitBox.height - 1);
    }

    if (overrideColor != null) {
      g.setColor(overrideColor);
      g.fillRect(hitBox.x, hitBox.y, hitBox.width, hitBox.height - 1);
    }

    // Labels receive the color last set on g, which is the final fill color when any fill ran.
    drawLabels(g, ctx, g.getColor());
    drawMarkers(g, ctx);
  }
}
