/*
 * Tests how TradeHistoryDirectory pairs fills into entries and exits with their P&L, and that its
 * CSV form saves and loads without change. Before each test a new workspace is made, the directory
 * is cleared and ESZ9 is created on Rithmic, so no rows carry over between tests. The fill helper
 * registers executions in call order on one account, and each later fill is matched against the
 * ones already registered. The CSV tests write through save or toCSV, clear the directory, and
 * load again to compare.
 */
package com.melsanex.platform.databean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melsanex.common.Util;
import com.melsanex.platform.TestSupport;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.service.SymbolUtil;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TradeHistoryTest {
  private MWInstrument es;

  @BeforeEach
  void setUp() throws Exception {
    TestSupport.newWorkspace();
    TradeHistoryDirectory.clear();
    es = SymbolUtil.getOrCreateInstrument("ESZ9", ServiceType.RITHMIC, true);
  }

  /**
   * Registers a fill of ESZ9 for account REPLAY-1 at the current time, passing the same id string
   * in all three id positions of register.
   */
  private TradeHistory fill(String id, OrderAction action, float qty, float price) {
    return TradeHistoryDirectory.register(es, id, "u", "REPLAY-1", id, null, id, System.currentTimeMillis(), "CME",
        action, qty, price, 0, true, 0);
  }

  @Test
  void exitClosesTheEntryWithItsPnl() {
    TradeHistory entry = fill("1", OrderAction.BUY, 2, 5000f);
    TradeHistory exit = fill("2", OrderAction.SELL, 2, 5010f);
    assertTrue(entry.isEntry());
    assertFalse(exit.isEntry());
    // 10 points on 2 contracts at 50 a point
    assertEquals(1000, exit.getPnl(), 1e-6);
    assertEquals(entry, exit.getLinkedTrade());

    // a partial exit closes part of the entry, the rest opens the other way
    fill("3", OrderAction.SELL, 1, 4990f);
    TradeHistory over = fill("4", OrderAction.BUY, 3, 4980f);
    // After the first pair closes, the sell of 1 at 4990 opens a short entry. The buy of 3 at 4980
    // closes it: (4990 - 4980) * 1 * 50 = 500, and the row returned carries the closed quantity of
    // 1.
    assertEquals(500, over.getPnl(), 1e-6);
    assertEquals(1, over.getQuantity(), 1e-6);
  }

  @Test
  void historySavesToCsvAndLoadsBackTheSame() {
    fill("1", OrderAction.BUY, 2, 5000f);
    fill("2", OrderAction.SELL, 2, 5012.25f);
    // An execution whose id is its order's, with a transaction id of its own
    TradeHistoryDirectory.register(es, "9", "u", "REPLAY-1", "T9", null, "9", System.currentTimeMillis(), "CME",
        OrderAction.SELL, 1, 5001f, 0, true, 0);
    List<TradeHistory> before = TradeHistoryDirectory.getAll();
    File f = new File(com.melsanex.platform.databean.Workspace.getWorkingDir(), "history.csv");
    // save returns true once the file is written; the test relies on this before clearing.
    assertTrue(TradeHistoryDirectory.save(f));

    // Clearing first means every row compared below comes from the file alone.
    TradeHistoryDirectory.clear();
    List<TradeHistory> after = TradeHistoryDirectory.load(f);
    assertEquals(before.size(), after.size());
    for (int i = 0; i < before.size(); i++) {
      TradeHistory a = before.get(i), b = after.get(i);
      // Equality is checked both as a whole and field by field, so a row that matches only by id
      // still fails on a changed price, time or P&L.
      assertEquals(a, b);
      assertEquals(a.getId(), b.getId());
      assertEquals(a.getPrice(), b.getPrice(), 1e-6);
      assertEquals(a.getQuantity(), b.getQuantity(), 1e-6);
      assertEquals(a.getAction(), b.getAction());
      assertEquals(a.getTime(), b.getTime());
      assertEquals(a.getPnl(), b.getPnl(), 1e-6);
    }
    // The entry read back is closed by its exit: a later sell opens a new entry.
    assertTrue(fill("3", OrderAction.SELL, 1, 5000f).isEntry());
  }

  @Test
  void aHistoryReadWithoutItsAccountLoggedInIsWrittenBackAsRead() {
    fill("1", OrderAction.BUY, 2, 5000f);
    fill("2", OrderAction.SELL, 2, 5010f);
    // Renaming the account to ACCT-1 gives rows whose account is not logged in. Loading them and
    // writing them back must reproduce the text exactly, with no field dropped or rewritten.
    String text = TradeHistoryDirectory.toCSV(TradeHistoryDirectory.getAll()).replace("REPLAY-1", "ACCT-1");
    File f = new File(Workspace.getWorkingDir(), "history.csv");
    Util.writeFile(f, text);
    TradeHistoryDirectory.clear();
    TradeHistoryDirectory.load(f);
    assertEquals(text, TradeHistoryDirectory.toCSV(TradeHistoryDirectory.getAll()));
  }

  @Test
  void aBinanceTradeReadBeforeLoginNamesItsPairAsTheExchangeDid() {
    File f = new File(Workspace.getWorkingDir(), "history.csv");
    // A one-row file in the saved format that names a Binance pair by the key BTCUSDT.BINANCE.
    // Loading it must yield the instrument under the slash symbol, flagged as crypto.
    Util.writeFile(f, "#ID,$0,BTCUSDT.BINANCE\n,$0,,SPOT-1,,5,SPOT-1:BTCUSDT.BINANCE:7,7,B,true,1797569105655,64224.91,0.01,0,0,0\n");
    MWInstrument i = TradeHistoryDirectory.load(f).get(0).getMWInstrument();
    assertEquals("BTC/USDT", i.getSymbol());
    assertTrue(i.isCrypto());
  }
}
