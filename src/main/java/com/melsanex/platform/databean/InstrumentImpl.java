package com.melsanex.platform.databean;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * A ticker whose data may come from a replay rather than the live feed; windows follow
 * replayProperty() to switch between the two.
 */
public abstract class InstrumentImpl extends Ticker {
  private final BooleanProperty replay = new SimpleBooleanProperty(false);

  protected InstrumentImpl(MWInstrument instrument) {
    super(instrument);
  }

  public BooleanProperty replayProperty() { return replay; }
  @Override public boolean isReplay() { return replay.get(); }
  public void setReplay(boolean r) { replay.set(r); }
}
