/*
 * Tests that the live ticker of a continuous future relays the quotes of its active contract. The
 * first test builds an NQ continuous instrument and checks that LiveTicker.get returns a
 * ContinuousTicker for it. It then pushes a last price into the active contract's ticker and
 * expects that price on the continuous ticker and among its listeners' events. The second test
 * reads ES.RITHMIC back by key, then adds, removes and re-adds a listener before checking that the
 * price still comes through.
 */
package com.melsanex.platform.databean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.service.TickType;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ContinuousTickerTest {
  @Test
  void relaysTheQuotesOfItsActiveContract() {
    // Starts from default settings, so settings left by another test cannot change which contract
    // is active.
    AppSettings.resetDefaults();
    MWInstrument cont = MWInstrument.create(new MWInstrument("NQ", InstrumentType.CONT_FUTURE, "CME", "USD", ServiceType.RITHMIC));
    LiveTicker t = LiveTicker.get(cont);
    assertTrue(t instanceof ContinuousTicker);
    List<Object> heard = new ArrayList<>();
    t.addPropertyChangeListener(e -> heard.add(e.getNewValue()));

    MWInstrument active = cont.getActiveContract();
    assertNotNull(active);
    assertEquals("NQ", active.getUnderlying());
    LiveTicker.get(active).update(TickType.LAST_PRICE, 18123.25);
    assertEquals(18123.25f, t.getLastPrice(), 1e-3);
    // The listener's new value is accepted as either a boxed float or a boxed double, since either
    // form counts as the relayed price.
    assertTrue(heard.contains(18123.25f) || heard.contains(18123.25), heard.toString());
  }

  @Test
  void readBackFromItsKeyItFollowsItsActiveContractAgainWhenListenedToAfresh() {
    AppSettings.resetDefaults();
    MWInstrument cont = MWInstrument.get("ES.RITHMIC");
    assertTrue(cont.isCustomContinuous() && "ES".equals(cont.getUnderlying()), String.valueOf(cont));
    LiveTicker t = LiveTicker.get(cont);
    java.beans.PropertyChangeListener l = e -> {};
    t.addPropertyChangeListener(l);
    // Removing the only listener and then adding it again checks that relaying resumes when the
    // ticker is listened to afresh, not just the first time.
    t.removePropertyChangeListener(l);
    t.addPropertyChangeListener(l);
    LiveTicker.get(cont.getActiveContract()).update(TickType.LAST_PRICE, 6001.5);
    assertEquals(6001.5f, t.getLastPrice(), 1e-3);
  }
}
