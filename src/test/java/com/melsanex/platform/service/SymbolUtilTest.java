/*
 * Tests futures expiry dates and which contract counts as current for several roots. Expiries are
 * formatted as New York calendar days with Locale.ROOT, so the expected strings do not depend on
 * the machine's settings. The expiry test changes the default locale four times, so the result
 * must not depend on the locale's number or date formats. The roll test moves the service clock
 * with ServiceHome.setTimeOffset. After each test the original locale and a zero offset are put
 * back.
 */
package com.melsanex.platform.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.MWInstrument;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SymbolUtilTest {
  /**
   * JUnit makes a new instance for each test method by default, so this holds the locale in force
   * before that test changed it.
   */
  private final Locale locale = Locale.getDefault();

  @AfterEach
  void restore() {
    Locale.setDefault(locale);
    ServiceHome.setTimeOffset(0);
  }

  private static String day(MWInstrument i) {
    // A fixed zone and Locale.ROOT make the formatted day independent of the machine's zone and
    // locale.
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
    f.setTimeZone(TimeZone.getTimeZone("America/New_York"));
    return f.format(i.getExpiryDate());
  }

  @Test
  void contractExpiriesFollowTheirRulesInAnyLocale() {
    // The German, French and Saudi Arabic locales have date and number formats unlike the US one;
    // ESH5 must give the same expiry under each.
    for (Locale l : new Locale[] {Locale.US, Locale.GERMANY, Locale.FRANCE, new Locale("ar", "SA")}) {
      Locale.setDefault(l);
      assertEquals("2025-03-21", day(SymbolUtil.getOrCreateInstrument("ESH5", ServiceType.RITHMIC, false)), l.toString());
    }
    assertEquals("2025-03-19", day(SymbolUtil.getOrCreateInstrument("CLJ5", ServiceType.RITHMIC, false)));
    assertEquals("2025-03-17", day(SymbolUtil.getOrCreateInstrument("6EH5", ServiceType.RITHMIC, false)));
    assertEquals("2025-03-20", day(SymbolUtil.getOrCreateInstrument("ZBH5", ServiceType.RITHMIC, false)));
  }

  private static void at(String date) throws Exception {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
    f.setTimeZone(TimeZone.getTimeZone("America/New_York"));
    // The offset is the target time minus now, so the service clock then reads the given New York
    // time. For example, at("2025-03-10 12:00") shifts it to noon that day.
    ServiceHome.setTimeOffset(f.parse(date).getTime() - System.currentTimeMillis());
  }

  @Test
  void currentContractRollsByItsRootsSettings() throws Exception {
    // Roll settings are per root, so defaults are restored before the roots are checked.
    AppSettings.resetDefaults();
    at("2025-03-10 12:00");
    assertEquals("ESH5", SymbolUtil.getCurrentContract("ES", ServiceType.RITHMIC).getSymbol());
    assertEquals("ESM5", SymbolUtil.getNextContract(SymbolUtil.getCurrentContract("ES", ServiceType.RITHMIC)).getSymbol());
    assertEquals("CLJ5", SymbolUtil.getCurrentContract("CL", ServiceType.RITHMIC).getSymbol());
    assertEquals("6EH5", SymbolUtil.getCurrentContract("6E", ServiceType.RITHMIC).getSymbol());
    // On the same day ES is still on March while ZB is already on June, so each root rolls by its
    // own settings.
    assertEquals("ZBM5", SymbolUtil.getCurrentContract("ZB", ServiceType.RITHMIC).getSymbol());
    at("2025-03-14 12:00");
    // Four days later, ES has rolled from H5 to M5.
    assertEquals("ESM5", SymbolUtil.getCurrentContract("ES", ServiceType.RITHMIC).getSymbol());
  }
}
