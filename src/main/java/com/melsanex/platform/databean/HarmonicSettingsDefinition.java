package com.melsanex.platform.databean;

import com.melsanex.platform.sdk.common.FontInfo;

import config.LineStyle;

import java.awt.Color;

/**
 * The harmonic pattern settings: pattern lines and labels, ratio lines and labels, the fills of
 * the ratio regions and which parts are drawn.
 */
class HarmonicSettingsDefinition extends Settings.Definition {
  HarmonicSettingsDefinition() {
    add("lines", Boolean.class, true);
    add("minPixelsPerLine", Integer.class, 0);
    add("ranges", Boolean.class, false);
    add("regions", Boolean.class, false);
    add("autoXABCD", Boolean.class, false);
    add("ratio1Fill", Color.class, (Object)null);
    add("ratio2Fill", Color.class, (Object)null);
    add("ratio3Fill", Color.class, (Object)null);
    add("regionFill", Color.class, (Object)null);
    add("line", LineStyle.class, () -> new LineStyle(Color.GRAY, 1f, null));
    add("ratioLine", LineStyle.class, () -> new LineStyle(Color.GRAY, 1f, new float[] {3, 3}));
    add("font", FontInfo.class, (Object)null);
    add("ratioFont", FontInfo.class, (Object)null);
  }
}
