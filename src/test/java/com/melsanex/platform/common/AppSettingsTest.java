/*
 * Checks the program-wide settings held in AppSettings' static state against a new workspace per
 * test: defaults when config.json is absent, writing the file only when something changed, export
 * and reload, reading the older XML config, listener add and remove, and roll rules looked up by a
 * future's root. Tests set values and reset them explicitly, since that static state carries over
 * from one test to the next.
 */
package com.melsanex.platform.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melsanex.common.Util;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.TestSupport;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.RollSettings;
import com.melsanex.platform.service.ConfigListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AppSettingsTest {
  private File ws;

  @BeforeEach
  void setUp() throws Exception {
    TestSupport.startFx();
    ws = TestSupport.newWorkspace();
  }

  @Test
  void withNoConfigTheDefaultsApply() {
    // Non-default values first, so loadConfig with no file is seen to put back 300, true and 20.
    AppSettings.setTimerInterval(5);
    AppSettings.setShowOrderButtons(false);
    AppSettings.loadConfig();
    assertEquals(300, AppSettings.getTimerInterval());
    assertTrue(AppSettings.isShowOrderButtons());
    assertEquals(20, AppSettings.getMaxUndoSteps());
  }

  @Test
  void changedSettingsAreSavedOnlyWhenChangedAndComeBack() throws Exception {
    AppSettings.loadConfig();
    AppSettings.setTimerInterval(600);
    AppSettings.setMaxUndoSteps(7);
    AppSettings.saveConfigFile();
    File cfg = new File(ws, "config.json");
    assertTrue(cfg.isFile());

    // A known modification time of 1000 ms shows whether the next save touched the file.
    cfg.setLastModified(1000);
    AppSettings.saveConfigFile();
    assertEquals(1000, cfg.lastModified(), "unchanged settings are not written again");
    AppSettings.setShowOrderButtons(false);
    AppSettings.saveConfigFile();
    assertNotEquals(1000, cfg.lastModified());

    File export = new File(ws, "export.json");
    AppSettings.saveTo(export);
    // Both files are parsed and printed again so only their content is compared, not their layout.
    assertEquals(new JSONObject(Util.readFile(cfg)).toString(), new JSONObject(Util.readFile(export)).toString());

    // Defaults are restored before loading, so 600, 7 and false can only come from config.json.
    AppSettings.resetDefaults();
    AppSettings.loadConfig();
    assertEquals(600, AppSettings.getTimerInterval());
    assertEquals(7, AppSettings.getMaxUndoSteps());
    assertFalse(AppSettings.isShowOrderButtons());
  }

  @Test
  void legacyXmlConfigIsRead() throws Exception {
    AppSettings.resetDefaults();
    // Older XML names map onto the current settings: autoSaveInterval gives the timer interval 77,
    // showButtons and align the order display, barSize the bar size 45.
    AppSettings.readConfig2(XmlUtil.parse("<config><misc autoSaveInterval=\"77\" clock24=\"false\"/>"
        + "<order_display showButtons=\"false\" align=\"LEFT\"/><chart barSize=\"45\"/></config>").getDocumentElement(), false);
    assertEquals(77, AppSettings.getTimerInterval());
    assertFalse(AppSettings.isShowOrderButtons());
    assertEquals(Enums.Align.LEFT, AppSettings.getOrderAlign());
    assertEquals(45, AppSettings.getBarSize((MWInstrument) null));
  }

  @Test
  void listenersHearTheChangedOption() {
    List<Enums.ConfigOption> heard = new ArrayList<>();
    ConfigListener l = heard::add;
    AppSettings.addListener(l);
    AppSettings.fireConfigUpdated(Enums.ConfigOption.TICKER_TAPE);
    AppSettings.removeListener(l);
    AppSettings.fireConfigUpdated(Enums.ConfigOption.TICKER_TAPE);
    // Only the first fire was heard; after removal the list stays at one entry.
    assertEquals(List.of(Enums.ConfigOption.TICKER_TAPE), heard);
  }

  @Test
  void rollRulesArePerRoot() {
    Map map = AppSettings.createRollSettingsMap();
    // Each root gets its own RollSettings object, not one shared instance.
    assertNotSame(map.get("ES"), map.get("NQ"));
    assertEquals(Enums.RollMethod.BEFORE_DOW, ((RollSettings) map.get("ES")).getRollMethod());

    AppSettings.resetDefaults();
    MWInstrument es = new MWInstrument("ESZ5", InstrumentType.FUTURE, "CME", "USD", null);
    es.setUnderlying("ES");
    MWInstrument cl = new MWInstrument("CLZ5", InstrumentType.FUTURE, "NYMEX", "USD", null);
    cl.setUnderlying("CL");
    // The rule follows the underlying root set on each instrument, not its symbol: ES gives
    // BEFORE_DOW and CL BEFORE_DOM.
    assertEquals(Enums.RollMethod.BEFORE_DOW, AppSettings.getRollSettings(es).getRollMethod());
    assertEquals(Enums.RollMethod.BEFORE_DOM, AppSettings.getRollSettings(cl).getRollMethod());
  }
}
