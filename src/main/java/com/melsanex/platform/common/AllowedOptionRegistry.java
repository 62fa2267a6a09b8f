package com.melsanex.platform.common;

import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.ServiceHome;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Shared text and calendar rules: labels, how quantities, money and times are written and read,
 * and which days the US futures exchanges do not trade (weekends and their holidays).
 */
public class AllowedOptionRegistry {

  /** The text of a label key. */
  public static String getString(String key) { return Labels.get(key); }

  // ---- quantities and money

  /** A quantity as stored: whole numbers without decimals, others in plain decimals ("0.005"). */
  public static String quantityToString(float qty) {
    if (qty == Math.rint(qty) && Math.abs(qty) < 1e9) return Long.toString((long)qty);
    return new BigDecimal(Float.toString(qty)).stripTrailingZeros().toPlainString();
  }

  /** Reads a quantity: a number, optionally with a K (thousands) or M (millions) suffix. */
  public static float parseQuantity(String s) {
    if (s == null) throw new NumberFormatException("null quantity");
    String t = s.trim().toUpperCase().replace(",", "");
    if (t.isEmpty()) throw new NumberFormatException("empty quantity");
    float mult = 1;
    if (t.endsWith("K")) { mult = 1000; t = t.substring(0, t.length() - 1); }
    else if (t.endsWith("M")) { mult = 1000000; t = t.substring(0, t.length() - 1); }
    return Float.parseFloat(t) * mult;
  }

  /** A quantity for display: crypto to 8 decimals at most, whole units otherwise. */
  public static String formatQuantity(float qty, MWInstrument inst) {
    // A float holds about seven digits: the rest is the noise of sums (0.48042998 for 0.48043).
    if (inst != null && inst.isCrypto()) return new BigDecimal(Float.toString(qty)).round(new java.math.MathContext(7)).setScale(8, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
    return quantityToString(qty);
  }

  public static String formatQuantity(Float qty, MWInstrument inst) {
    return qty == null ? "" : formatQuantity(qty.floatValue(), inst);
  }

  /** An amount of money with two decimals and thousands separators ("-1,234.50"). */
  public static String formatCurrency(double amount) {
    return String.format("%,.2f", amount);
  }

  /** The base currency of the account (USD when the account is not known). */
  public static String getAccountCurrency(String accountId) {
    Account a = ServiceHome.findAccount(accountId);
    return a == null ? "USD" : a.getBaseCurrency();
  }

  /** A time as date and time of day in the zone. */
  public static String formatTime(long time, TimeZone tz) {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    if (tz != null) f.setTimeZone(tz);
    return f.format(new Date(time));
  }

  // ---- trading days

  /**
   * True for Saturdays, Sundays and the US exchange holidays (New Year, Martin Luther King Day,
   * Presidents Day, Good Friday, Memorial Day, Juneteenth from 2022, Independence Day, Labor Day,
   * Thanksgiving, Christmas; a holiday on a weekend is kept on the Friday before or the Monday
   * after, New Year only on the Monday after), taking the day of the time in the zone.
   */
  public static boolean isNonTradingDay(long time, TimeZone tz) {
    Calendar c = Calendar.getInstance(tz == null ? TimeZone.getTimeZone("America/New_York") : tz);
    c.setTimeInMillis(time);
    int dow = c.get(Calendar.DAY_OF_WEEK);
    if (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY) return true;
    int y = c.get(Calendar.YEAR), m = c.get(Calendar.MONTH), d = c.get(Calendar.DAY_OF_MONTH);
    // New Year on a Sunday is kept on Monday the 2nd; on a Saturday it is not moved to the 31st.
    if (m == Calendar.JANUARY && (d == 1 || (d == 2 && dow == Calendar.MONDAY))) return true;
    if (m == Calendar.JANUARY && dow == Calendar.MONDAY && (d - 1) / 7 == 2) return true;
    if (m == Calendar.FEBRUARY && dow == Calendar.MONDAY && (d - 1) / 7 == 2) return true;
    if (m == Calendar.MAY && dow == Calendar.MONDAY && d + 7 > 31) return true;
    if (y >= 2022 && observed(y, Calendar.JUNE, 19, m, d)) return true;
    if (observed(y, Calendar.JULY, 4, m, d)) return true;
    if (m == Calendar.SEPTEMBER && dow == Calendar.MONDAY && d <= 7) return true;
    if (m == Calendar.NOVEMBER && dow == Calendar.THURSDAY && (d - 1) / 7 == 3) return true;
    if (observed(y, Calendar.DECEMBER, 25, m, d)) return true;
    return isGoodFriday(y, m, d);
  }

  /** The holiday on (hm, hd), or the Friday before / Monday after when it falls on a weekend. */
  private static boolean observed(int y, int hm, int hd, int m, int d) {
    if (m == hm && d == hd) return true;
    Calendar h = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    h.clear();
    h.set(y, hm, hd);
    int dow = h.get(Calendar.DAY_OF_WEEK);
    if (dow == Calendar.SATURDAY) h.add(Calendar.DATE, -1);
    else if (dow == Calendar.SUNDAY) h.add(Calendar.DATE, 1);
    else return false;
    return h.get(Calendar.MONTH) == m && h.get(Calendar.DAY_OF_MONTH) == d;
  }

  /** Good Friday: two days before Easter Sunday (Gregorian computus). */
  private static boolean isGoodFriday(int y, int m, int d) {
    int a = y % 19, b = y / 100, c = y % 100, dd = b / 4, e = b % 4, f = (b + 8) / 25, g = (b - f + 1) / 3;
    int h = (19 * a + b - dd - g + 15) % 30, i = c / 4, k = c % 4, l = (32 + 2 * e + 2 * i - h - k) % 7;
    int mm = (a + 11 * h + 22 * l) / 451;
    int month = (h + l - 7 * mm + 114) / 31, day = ((h + l - 7 * mm + 114) % 31) + 1;
    Calendar easter = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    easter.clear();
    easter.set(y, month - 1, day);
    easter.add(Calendar.DATE, -2);
    return easter.get(Calendar.MONTH) == m && easter.get(Calendar.DAY_OF_MONTH) == d;
  }

  // ---- settings: allowed options, bar sizes and themes

  /** The action or tool of the name (an action first), or null. */
  public static options.AllowedOption find(String name) {
    options.AllowedOption o = Enums.Action.find(name);
    return o != null ? o : Enums.Tool.find(name);
  }

  /**
   * A barSize element of an old XML config: its text as BarSize writes it, or the attributes
   * type (default LINEAR), interval (a time unit, default minutes), size and reverse.
   */
  public static com.melsanex.platform.sdk.common.BarSize readBarSize(org.w3c.dom.Element el) {
    if (el == null) return null;
    String text = el.getTextContent() == null ? "" : el.getTextContent().trim();
    if (!text.isEmpty()) return com.melsanex.platform.sdk.common.BarSize.parse(text);
    try {
      String t = el.getAttribute("type");
      com.melsanex.platform.sdk.common.Enums.BarSizeType type = t.isEmpty() ? com.melsanex.platform.sdk.common.Enums.BarSizeType.LINEAR : com.melsanex.platform.sdk.common.Enums.BarSizeType.valueOf(t);
      int size = Integer.parseInt(el.getAttribute("size").trim());
      String interval = el.getAttribute("interval");
      if (!interval.isEmpty()) return com.melsanex.platform.sdk.common.BarSize.getBarSize(type, com.melsanex.platform.sdk.common.Enums.IntervalType.valueOf(interval), size);
      String reverse = el.getAttribute("reverse");
      if (!reverse.isEmpty()) return com.melsanex.platform.sdk.common.BarSize.getBarSize(type, size, Integer.parseInt(reverse.trim()));
      return com.melsanex.platform.sdk.common.BarSize.getBarSize(type, size);
    }
    catch (RuntimeException e) {
      return null;
    }
  }

  /** True when the edition offers bars of the size's kind. */
  public static boolean isAllowedBarSize(com.melsanex.platform.sdk.common.BarSize bs) {
    if (bs == null) return false;
    if (bs.isPointAndFigure() || bs.isReversal()) return FeatureAccess.hasPointAndFigure();
    if (bs.isRenko() || bs.isHybridRenko() || bs.getType() == com.melsanex.platform.sdk.common.Enums.BarSizeType.NT_RENKO) return FeatureAccess.hasRenkoBars();
    if (bs.isOFAProbe() || bs.isOFALinear()) return FeatureAccess.hasOrderFlow();
    if (bs.isRange()) return FeatureAccess.hasRangeBars();
    if (bs.isLinear()) return bs.getIntervalMinutes() > 0 || FeatureAccess.hasSecondBars();
    return FeatureAccess.hasTickBars();
  }

  /** Makes the themes (each when given) the ones charts paint with, and tells the listeners. */
  public static void applyThemes(com.melsanex.platform.common.themes.ChartTheme chart, com.melsanex.platform.common.themes.BarTheme bar) {
    if (chart != null) com.melsanex.platform.common.themes.ChartTheme.setTheme(chart);
    if (bar != null) com.melsanex.platform.common.themes.BarTheme.setTheme(bar);
    if (chart != null || bar != null) AppSettings.fireConfigUpdated(Enums.ConfigOption.THEMES);
  }

  // ---- instrument search

  /**
   * Asks the user for an instrument in the search panel of each logged-in service offering a
   * search (one tab per service): the instrument picked there (double click, Enter or OK), as the
   * service resolves it, or none when the search is cancelled or no service is logged in. Runs on
   * the FX thread and waits for the user.
   */
  public static List<MWInstrument> searchInstruments() {
    List<MWInstrument> picked = new ArrayList<>();
    app.chartwindow.BaseDialog d = new app.chartwindow.BaseDialog(null, true);
    d.setTitle(Labels.get("SEARCH_INSTRUMENT"));
    javafx.scene.control.TabPane tabs = new javafx.scene.control.TabPane();
    for (com.melsanex.platform.service.BaseService s : ServiceHome.getConnectedServices()) {
      if (!s.getDescriptor().hasSymbolSearch()) continue;
      search.InstrumentSearchPanel p = s.createSearchPanel();
      p.setPrefSize(app.chartwindow.FormPane.scale(700), app.chartwindow.FormPane.scale(400));
      p.selectedInstrumentProperty().addListener((o, old, i) -> {
        if (i != null && picked.isEmpty()) picked.add(i);
        d.close();
      });
      javafx.scene.control.Tab t = new javafx.scene.control.Tab(s.getName(), p);
      t.setClosable(false);
      tabs.getTabs().add(t);
    }
    if (tabs.getTabs().isEmpty()) {
      new com.melsanex.platform.ui.component.MessagePane(com.melsanex.platform.ui.component.MessagePane.Type.INFO, "SEARCH_INSTRUMENT", Labels.get("MSG_NO_CONNECTION"), 400).show();
      return picked;
    }
    d.setContent(tabs.getTabs().size() == 1 ? tabs.getTabs().get(0).getContent() : tabs);
    d.setButtons(d.createButton("BTN_OK", e -> ((search.InstrumentSearchPanel) tabs.getSelectionModel().getSelectedItem().getContent()).pickSelected()),
        d.createButton("BTN_CANCEL", e -> d.close()));
    d.showAndWait();
    return picked;
  }
}
