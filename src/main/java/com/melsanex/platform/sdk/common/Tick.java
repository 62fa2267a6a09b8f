package com.melsanex.platform.sdk.common;

/**
 * One trade print: its price, time, size and side (an ask tick is a trade at the ask, a buy).
 */
public interface Tick {
  float getPrice();
  long getTime();
  float getVolumeAsFloat();
  boolean isAskTick();
}
