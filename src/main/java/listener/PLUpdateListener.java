package listener;

import com.melsanex.platform.databean.MWInstrument;

/**
 * Told when the open P&L of an instrument on an account changes.
 */
public interface PLUpdateListener {
  void plUpdated(MWInstrument instrument, String accountId, double pl);
}
