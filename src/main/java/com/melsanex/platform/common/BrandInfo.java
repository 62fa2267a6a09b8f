package com.melsanex.platform.common;

import com.melsanex.common.Util;

import java.awt.Font;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The brand the program is built under: the partner it is sold for (Partner) and what the brand
 * sets of the program's identity (AppIdentity: name, texts, window theme, fonts).
 */
public class BrandInfo {

  /**
   * The partner the build is branded for; NONE for the vendor's own. Chosen when the program is
   * built (BUILT_AS).
   */
  public static class Partner {
    public enum Kind { NONE, DELTA, EPSILON, ZETA }

    public static final Kind BUILT_AS = Kind.NONE;

    private static final Kind current = BUILT_AS;

    public static Kind get() { return current; }
    public static boolean isDeltaPartner() { return current == Kind.DELTA; }
    public static boolean isEpsilonPartner() { return current == Kind.EPSILON; }
    public static boolean isZetaPartner() { return current == Kind.ZETA; }

    /** The order book window is offered by the vendor's own brand and the Delta brand. */
    public static boolean hasOrderBook() { return current == Kind.NONE || current == Kind.DELTA; }
  }

  /**
   * The program's identity under its brand: its name, the notices the login shows, the window
   * theme, and the fonts of charts, tables and panels (set from the config, read by the painters).
   */
  public static class AppIdentity {
    private static final Map<String, Font> fonts = new LinkedHashMap<>();
    private static Font buttonFont, labelFont;

    static {
      updateSystemFonts();
    }

    /** The name windows, folders and logs carry. */
    public static String getAppName() {
      switch (Partner.get()) {
        case DELTA: return "Delta Trader";
        case EPSILON: return "Epsilon Trader";
        case ZETA: return "Zeta Trader";
        default: return "Melsanex Trader";
      }
    }

    /** True for the vendor's own brand. */
    public static boolean isDefault() { return Partner.get() == Partner.Kind.NONE; }

    /** True once the identity is set up; it is set up when the class loads. */
    public static boolean isAvailable() { return true; }

    public static boolean isSimpleEdition() { return Edition.isSimpleEdition(); }

    /** Instruments may share one folder map only where the order book is offered. */
    public static boolean isCommonMappingAllowed() { return Partner.hasOrderBook(); }

    /** Partner brands paint the windows in their own theme. */
    public static boolean isThemed() { return !isDefault(); }

    public static Enums.WindowTheme getWindowTheme() { return isThemed() ? Enums.WindowTheme.LIGHT : null; }

    /** The Epsilon brand uses its accent color for the active docks. */
    public static boolean isAccentTheme() { return Partner.isEpsilonPartner(); }

    // Notices of the login: the vendor's own brand has none.
    public static boolean showAccessFeeWarning() { return !Util.isEmpty(getAccessFeeMessage()); }
    public static String getAccessFeeTitle() { return isDefault() ? "" : "Exchange fees"; }
    public static String getAccessFeeMessage() {
      return isDefault() ? "" : "Market data of some exchanges is charged by the exchange to your data account.";
    }
    public static String getAccessFeeErrorTitle() { return "Market data"; }
    public static String getAccessFeeErrorMessage() {
      return "The market data agreements of this account are not signed. Sign them with your broker and log in again.";
    }
    public static String getWarningTitle() { return ""; }
    public static String getWarningMessage() { return ""; }

    // Fonts

    /** The font of the watch list and ticker rows. */
    public static Font getFontSetting() { return getFont("watchList", new Font("Dialog", Font.PLAIN, 12)); }
    public static Font buttonFont() { return buttonFont; }
    public static Font labelFont() { return labelFont; }

    public static synchronized Font getFont(String name, Font def) {
      Font f = fonts.get(name);
      return f == null ? def : f;
    }

    private static synchronized void setFont(String name, Font f) {
      if (f == null) fonts.remove(name);
      else fonts.put(name, f);
    }

    public static void setWatchListFont(Font f) { setFont("watchList", f); }
    public static void setTableCellFont(Font f) { setFont("tableCell", f); }
    public static void setTableNewsFont(Font f) { setFont("tableNews", f); }
    public static void setGroupFont(Font f) { setFont("group", f); }
    public static void setDomFont(Font f) { setFont("dom", f); }
    public static void setTimeSalesFont(Font f) { setFont("timeSales", f); }
    public static void setVerticalAxisFont(Font f) { setFont("verticalAxis", f); }
    public static void setTimeAxisFont(Font f) { setFont("timeAxis", f); }
    public static void setIndicatorFont(Font f) { setFont("indicator", f); }
    public static void setRatioLabelFont(Font f) { setFont("ratioLabel", f); }
    public static void setCommentFont(Font f) { setFont("comment", f); }
    public static void setInfoLabelFont(Font f) { setFont("infoLabel", f); }
    public static void setBirdsEyeFont(Font f) { setFont("birdsEye", f); }
    public static void setChartTitleFont(Font f) { setFont("chartTitle", f); }
    public static void setChartLabelFont(Font f) { setFont("chartLabel", f); }
    public static void setStudyLabelFont(Font f) { setFont("studyLabel", f); }
    public static void setLegendFont(Font f) { setFont("legend", f); }
    public static void setHistLabelFont(Font f) { setFont("histLabel", f); }
    public static void setHistInfoFont(Font f) { setFont("histInfo", f); }
    public static void setHistArrowFont(Font f) { setFont("histArrow", f); }

    /** Works out the fonts derived from the set ones (order buttons and labels on charts). */
    public static void updateSystemFonts() {
      Font base = getFont("chartLabel", FontDefaults.getDefaultFont());
      labelFont = base.deriveFont(Font.PLAIN, Math.max(9f, base.getSize2D() - 1));
      buttonFont = base.deriveFont(Font.BOLD, Math.max(9f, base.getSize2D() - 1));
    }

    /** Puts the fonts read from the config into use: everything that follows them is told. */
    public static void applyFonts() {
      AppSettings.fireConfigUpdated(Enums.ConfigOption.SYSTEM_FONTS);
    }
  }
}
