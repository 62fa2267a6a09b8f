/*
 * Maps a profile bin to a single double value for callers that need one.
 */
package com.melsanex.platform.premium_study.order_flow;

interface TradeValueProvider {
  double getValue(Profiles.ProfileBin bin);
}
