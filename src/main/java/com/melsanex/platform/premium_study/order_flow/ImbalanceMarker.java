package com.melsanex.platform.premium_study.order_flow;

/**
 * When a volume imprint marks a level as an imbalance: one side at least ratio times the other
 * side on the diagonal level and, when flag is set, at least count more.
 */
class ImbalanceMarker {
  final double ratio;
  final int count;
  final boolean flag;

  ImbalanceMarker(double ratio, int count, boolean flag) {
    this.ratio = ratio;
    this.count = count;
    this.flag = flag;
  }
}
