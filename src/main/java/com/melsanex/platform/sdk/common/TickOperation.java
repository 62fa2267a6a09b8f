package com.melsanex.platform.sdk.common;

/**
 * Takes trades one at a time, in time order: the builders of a study are fed the loaded trades
 * first, then the live ones.
 */
public interface TickOperation {
  void onTick(Tick tick);
}
