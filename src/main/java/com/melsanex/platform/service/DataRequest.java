package com.melsanex.platform.service;

import com.melsanex.platform.databean.MWInstrument;

/**
 * A request for history of an instrument: bars of a number of minutes (1440 for daily bars), or
 * ticks. The one asking may cancel it; the service then stops fetching.
 */
public class DataRequest {
  private final MWInstrument instrument;
  private final int barMinutes;
  private volatile boolean cancelled;

  public DataRequest(MWInstrument instrument, int barMinutes) {
    this.instrument = instrument;
    this.barMinutes = barMinutes;
  }

  public MWInstrument getInstrument() { return instrument; }
  public int getBarMinutes() { return barMinutes; }
  public boolean isCancelled() { return cancelled; }
  public void cancel() { cancelled = true; }
}
