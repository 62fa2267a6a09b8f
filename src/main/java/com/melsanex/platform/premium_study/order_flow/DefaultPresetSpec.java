package com.melsanex.platform.premium_study.order_flow;

/**
 * What the renderers of one row of a volume imprint share: the study with its settings, the bin
 * the row belongs to, and whether the row takes the alternate background colour.
 */
class DefaultPresetSpec {
  final VolumeImprint settings;
  final Profiles.ProfileBin bar;
  final boolean useAlternate;

  DefaultPresetSpec(VolumeImprint settings, Profiles.ProfileBin bar, boolean useAlternate) {
    this.settings = settings;
    this.bar = bar;
    this.useAlternate = useAlternate;
  }

  /** Width of the bar's body in the middle of a slot of the bar width: at least 1 px. */
  int scaledWidth(int barWidth) {
    return Math.max(1, (int) Math.round(barWidth * settings.bodyScale));
  }
}
