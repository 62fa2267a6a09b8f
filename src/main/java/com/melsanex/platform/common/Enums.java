package com.melsanex.platform.common;

import actions.ActionKey;

import com.melsanex.common.Util;
import com.melsanex.common.ui.fx.CursorSource;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.themes.Colors;
import com.melsanex.platform.sdk.common.Enums.Service;
import com.melsanex.platform.sdk.common.FontInfo;

import java.util.ArrayList;
import java.util.List;

import wave.Wave;

/**
 * The platform's enumerations, each a nested type.
 */
public class Enums {

  /**
   * Each constant carries a display label, company name, short name, website URL, demo URL and help
   * key, plus the rithmic and cqg flags as the last two arguments; no constant sets both flags.
   */
  public enum ServiceType {
    GOOGLE("Google/Yahoo", false, false),
    OANDA("OANDA", false, false),
    OANDAV20("OANDAV20", false, false),
    AMP("AMP Global Clearing - Rithmic", "AMP Global Clearing", "AMP", "https://www.ampfutures.com/", null, "HELP_RITHMIC_GENERIC", true, false),
    AMP_CQG("AMP Global Clearing - CQG", "AMP Global Clearing", "AMP", "https://www.ampfutures.com/", "https://vip.ampfutures.com/melsanex-cqg", "HELP_CQG_GENERIC", false, true),
    BARCHART("BarChart", "BarChart", "BC", "https://www.barchart.com/register/realtime/form.php?ID=MW", null, null, false, false),
    DXFEED("dxFeed", "dxFeed", "DX", "https://get.dxfeed.com/orders/new/melsanex", null, null, false, false),
    IQFEED("IQFeed", false, false),
    QUOTE_MEDIA("QuoteMedia", false, false),
    ESIGNAL("eSignal", false, false),
    TRADE_STATION("TradeStation", false, false),
    TRADEKING("TradeKing", false, false),
    IB("Interactive Brokers", false, false),
    MEINTRADE("meinTrade.ch", false, false),
    OPTIMUS("Optimus Trading Group - Rithmic", "Optimus Trading Group", "OTG", "https://optimusfutures.com/", null, "HELP_RITHMIC_GENERIC", true, false),
    OPTIMUS_CQG("Optimus Trading Group - CQG", "Optimus Trading Group", "OTG", "https://optimusfutures.com/", "https://demo.cqgtrader.com/demorequest/melsanex/", "HELP_CQG_GENERIC", false, true),
    TRADIER("Tradier", false, false),
    QUESTRADE("Questrade", false, false),
    DEEP_DISCOUNT("Deep Discount Trading", "Deep Discount Trading", "DDT", "https://www.deepdiscounttrading.com", null, "HELP_RITHMIC_GENERIC", true, false),
    STAGE5_OEC("Stage Five Trading Corp", false, false),
    STAGE5_CQG("Stage Five Trading Corp - CQG", "Stage Five Trading Corp", "Stage5CQG", "https://stage5trading.com/", "https://stage5trading.com/web/s5demo/S5CQGDemoForm.html", "HELP_CQG_GENERIC", false, true),
    STAGE5("Stage Five Trading Corp - Rithmic", "Stage Five Trading Corp", "Stage5", "https://stage5trading.com/", null, "HELP_RITHMIC_GENERIC", true, false),
    EMINI_FUTURES("Emini Futures Broker", "Emini Futures Broker", "EFB", "https://eminifuturesbroker.com/", null, "HELP_RITHMIC_GENERIC", true, false),
    TF4L("Trade Futures 4 Less", "Trade Futures 4 Less", "TF4L", "https://tradefutures4less.com/", null, "HELP_RITHMIC_GENERIC", true, false),
    TOP_STEP("Top Step Trader", "Top Step Trader", "TST", "https://www.topsteptrader.com/", null, "HELP_RITHMIC_GENERIC", true, false),
    MES_CAPITAL("MES Capital", "MES Capital", "MES", "https://mescapitalgroup.com/", null, "HELP_RITHMIC_GENERIC", true, false),
    TRADE_PRO_FUTURES("Trade Pro Futures", "Trade Pro Futures", "TP", "https://tradeprofutures.com/", null, "HELP_RITHMIC_GENERIC", true, false),
    FOREX("FOREX.com", false, false),
    OEC("GAIN Futures", false, false),
    ATC("ATC Brokers", false, false),
    TDA("TD Ameritrade", false, false),
    TDA2("TD Ameritrade2", false, false),
    RITHMIC("Rithmic", "Rithmic", "Rithmic", "https://www.rithmic.com", "", "HELP_RITHMIC", true, false),
    DIRECTFX("DirectFX", "DirectFX", "DFX", "https://www.directfx.co.nz/", "https://demo.cqgtrader.com/demorequest/melsanex/", "HELP_CQG_GENERIC", false, true),
    BERKLEY_FUTURES("Berkley Futures", "Berkley Futures", "BF", "https://www.bfl.co.uk/", "https://demo.cqgtrader.com/demorequest/melsanex/", "HELP_CQG_GENERIC", false, true),
    TRADOVATE("Tradovate", "Tradovate", "TV", "https://www.tradovate.com/", "https://demo.cqgtrader.com/demorequest/melsanex/", "HELP_CQG_GENERIC", false, true),
    UNITED_FUTURES("United Futures - CQG", "United Futures", "UF", "https://www.unitedfutures.com/", "https://demo.cqgtrader.com/demorequest/melsanex/", "HELP_CQG_GENERIC", false, true),
    UNITED_FUTURES_RITHMIC("United Futures - Rithmic", "United Futures", "UFR", "https://www.unitedfutures.com/", null, "HELP_RITHMIC_GENERIC", true, false),
    ZYTRADE("Zytrade", "Zytrade Futures", "ZT", "https://www.zytrade.com/", null, "HELP_RITHMIC_GENERIC", true, false),
    GFF("GFF Brokers - Rithmic", "GFF Brokers", "GFFR", "https://www.gffbrokers.com/", null, "HELP_RITHMIC_GENERIC", true, false),
    ITG_CQG("ITG Futures - CQG", "ITG Futures", "ITG", "https://itg-futures.com/", "https://demo.cqgtrader.com/demorequest/melsanex/", "HELP_CQG_GENERIC", false, true),
    ITG_RITHMIC("ITG Futures - Rithmic", "ITG Futures", "ITG", "https://itg-futures.com/", "", "HELP_RITHMIC_GENERIC", true, false),
    EC_CQG("Edge Clear - CQG", "Edge Clear", "EC", "https://edgeclear.com/", "https://demo.cqgtrader.com/demorequest/melsanex/", "HELP_CQG_GENERIC", false, true),
    EC_RITHMIC("Edge Clear - Rithmic", "Edge Clear", "EC", "https://edgeclear.com/", "", "HELP_RITHMIC_GENERIC", true, false),
    DORMAN_CQG("Dorman Trading", "Dorman Trading", "Dorman", "https://www.dormantrading.com/", "https://demo.cqgtrader.com/demorequest/melsanex/", "HELP_CQG_GENERIC", false, true),
    DAW_CQG("DAW Trading", "DAW Trading", "DAW", "https://dawtradingdiv.com/", "https://demo.cqgtrader.com/demorequest/melsanex/", "HELP_CQG_GENERIC", false, true),
    DT("Discount Trading", "Discount Trading", "DT", "https://www.discounttrading.com/", "https://demo.cqgtrader.com/demorequest/melsanex/", "HELP_CQG_GENERIC", false, true),
    GFF_CQG("GFF Brokers - CQG", "GFF Brokers", "GFF", "https://www.gffbrokers.com/", "https://demo.cqgtrader.com/demorequest/sigma360/", "HELP_CQG_GENERIC", false, true),
    DITTO_TRADE("Ditto Trade", false, false),
    CQG("CQG", "CQG", "CQG", "https://www.cqg.com", "https://demo.cqgtrader.com/demorequest/melsanex/", "HELP_CQG", false, true),
    METASTOCK("Metastock Xenith", false, false),
    MONEYNET("Money.Net", false, false),
    TRANSACT("TransAct Futures", false, false),
    DRIVE_WEALTH("DriveWealth", false, false),
    FXCM("FXCM", false, false),
    SAXO_BANK("Saxo Bank", false, false),
    CRYPTO_COMPARE("CryptoCompare", false, false),
    COINIGY("Coinigy", false, false),
    GLOBAL_DATA_FEEDS("Global Data Feeds", false, false),
    TRUEDATA("TrueData", false, false),
    BITSTAMP("Bitstamp", "Bitstamp", "BS", "https://www.bitstamp.com", null, "HELP_BITSTAMP", false, false),
    BINANCE("Binance", "Binance", "BN", "https://www.binance.com", null, "HELP_BINANCE", false, false),
    KRAKEN("Kraken", "Kraken", "KN", "https://www.kraken.com", null, "HELP_KRAKEN", false, false),
    COINBASE("Coinbase Pro", "Coinbase", "CB", "https://pro.coinbase.com/", null, "HELP_COINBASE", false, false);

    private String label;
    private String shortName;
    private String companyName;
    private String websiteUrl;
    private String demoUrl;
    private String help;

    /**
     * Short form for entries with no extra details: companyName takes the label, and shortName, both
     * URLs and help become empty strings rather than null.
     */
    ServiceType(String label, boolean rithmic, boolean cqg) {
      this(label, label, "", "", "", "", rithmic, cqg);
    }

    /**
     * Field initializers run before this body because it does not delegate with this(), so the false
     * defaults declared below are overwritten here, not the other way round.
     */
    ServiceType(String label, String companyName, String shortName, String websiteUrl, String demoUrl, String help, boolean rithmic, boolean cqg) {
      this.label = label;
      this.shortName = shortName;
      this.companyName = companyName;
      this.websiteUrl = websiteUrl;
      this.demoUrl = demoUrl;
      this.help = help;
      this.rithmic = rithmic;
      this.cqg = cqg;
    }

    /**
     * Several constants share one Service: MEINTRADE gives IB, STAGE5_OEC gives STAGE5, AMP_CQG
     * gives AMP, OANDAV20 gives OANDA, and both EC_ entries give EDGE_CLEAR. Constants without a
     * case, such as TDA2 or QUOTE_MEDIA, fall to default and get null, so callers must handle null.
     */
    public Service getService() {
      switch (this) {
        case IB:            return Service.IB;
        case MEINTRADE:     return Service.IB;
        case FXCM:          return Service.FXCM;
        case ATC:           return Service.ATC;
        case FOREX:         return Service.FOREX;
        case TDA:           return Service.TDA;
        case GOOGLE:        return Service.GOOGLE;
        case BARCHART:      return Service.BARCHART;
        case DXFEED:        return Service.DXFEED;
        case IQFEED:        return Service.IQFEED;
        case ESIGNAL:       return Service.ESIGNAL;
        case METASTOCK:     return Service.METASTOCK;
        case DITTO_TRADE:   return Service.DITTO_TRADE;
        case TRADE_STATION: return Service.TRADE_STATION;
        case TRADIER:       return Service.TRADIER;
        case QUESTRADE:     return Service.QUESTRADE;
        case TRANSACT:      return Service.TRANSACT;
        case DEEP_DISCOUNT: return Service.DEEP_DISCOUNT;
        case STAGE5_OEC:    return Service.STAGE5;
        case STAGE5:        return Service.STAGE5;
        case EMINI_FUTURES: return Service.EMINI_FUTURES;
        case TF4L:          return Service.TF4L;
        case TOP_STEP:      return Service.TOP_STEP;
        case TRADE_PRO_FUTURES: return Service.TRADE_PRO_FUTURES;
        case OPTIMUS:       return Service.OPTIMUS;
        case AMP:           return Service.AMP;
        case AMP_CQG:       return Service.AMP;
        case DORMAN_CQG:    return Service.DORMAN;
        case DAW_CQG:       return Service.DAW;
        case DT:            return Service.DT;
        case CQG:           return Service.CQG;
        case OANDA:         return Service.OANDA;
        case OANDAV20:      return Service.OANDA;
        case TRADEKING:     return Service.TRADEKING;
        case RITHMIC:       return Service.RITHMIC;
        case OEC:           return Service.OEC;
        case DRIVE_WEALTH:  return Service.DRIVE_WEALTH;
        case DIRECTFX:      return Service.DIRECTFX;
        case MONEYNET:      return Service.MONEYNET;
        case SAXO_BANK:     return Service.SAXO_BANK;
        case CRYPTO_COMPARE: return Service.CRYPTO_COMPARE;
        case COINIGY:       return Service.COINIGY;
        case COINBASE:      return Service.COINBASE;
        case KRAKEN:        return Service.KRAKEN;
        case BINANCE:       return Service.BINANCE;
        case BITSTAMP:      return Service.BITSTAMP;
        case EC_CQG:        return Service.EDGE_CLEAR;
        case EC_RITHMIC:    return Service.EDGE_CLEAR;
        case GLOBAL_DATA_FEEDS: return Service.GLOBAL_DATA_FEEDS;
        case TRUEDATA:      return Service.TRUEDATA;
        default: return null;
      }
    }

    public String getCompanyName() { return companyName; }
    public String getWebsiteUrl() { return websiteUrl; }
    public String getDemoUrl() { return demoUrl; }
    public String getShortName() { return shortName; }
    public String getHelp() { return help; }
    public String getLabel() { return label; }
    /**
     * TDA2 reports "TDA", so read(TDA2.getName()) returns TDA, not TDA2.
     */
    public String getName() { if (this == TDA2) return "TDA"; return name(); }
    @Override
    public String toString() { return label; }
    public boolean isWindowsOnly() { return Util.in(this, OEC, METASTOCK, OEC, STAGE5_OEC); }

    /**
     * Accepts either one of the strings listed here or an exact constant name. Every failure to
     * match ends in null; nothing is thrown to the caller.
     */
    public static ServiceType read(String s) {
      if (Util.isEmpty(s)) return null;
      // These strings are tested before valueOf, so they win over a constant name of the same
      // spelling: "OANDA" yields OANDAV20, never OANDA, and "STOCKWATCH" yields null without
      // reaching valueOf.
      if (Util.compare(s, "Interactive Brokers")) return IB;
      else if (Util.compare(s, "TD Ameritrade")) return TDA;
      else if (Util.compare(s, "IQFeed")) return IQFEED;
      else if (Util.compare(s, "BarChart")) return BARCHART;
      else if (Util.compare(s, "FXCM")) return FXCM;
      else if (Util.compare(s, "ATC")) return ATC;
      else if (Util.compare(s, "GAIN_FX")) return FOREX;
      else if (Util.compare(s, "Forex")) return FOREX;
      else if (Util.compare(s, "Forex (Auto EX)")) return FOREX;
      else if (Util.compare(s, "Google/Yahoo")) return GOOGLE;
      else if (Util.compare(s, "ZEN_FUTURES")) return EMINI_FUTURES;
      else if (Util.compare(s, "MB_ALL_OS")) return TRADEKING;
      else if (Util.compare(s, "MB_TRADING")) return TRADEKING;
      else if (Util.compare(s, "OANDA")) return OANDAV20;
      else if (Util.compare(s, "STOCKWATCH")) return null;
      else {
        // valueOf needs the exact constant name, e.g. "TDA2". Any other string throws
        // IllegalArgumentException, which is caught here so the method returns null.
        try {
          return ServiceType.valueOf(s);
        }
        catch (Exception e) {
          e.printStackTrace();
          return null;
        }
      }
    }

    public boolean isIB() {
      return this == IB || this == MEINTRADE;
    }

    public boolean isFXCM() {
      return this == FXCM || this == ATC;
    }

    public boolean isOEC() {
      return this == OEC || this == STAGE5_OEC;
    }

    public boolean isRithmic() {
      return rithmic;
    }

    public boolean isCQG() {
      return cqg;
    }

    /**
     * True for every cqg entry, plus the five listed by name.
     */
    public boolean is2DigitYear() {
      if (isCQG()) return true;
      else if (Util.in(this, IQFEED, BARCHART, TRADE_STATION, METASTOCK, DXFEED)) return true;
      return false;
    }

    /**
     * Compatibility means same constant, same family flag (rithmic or cqg), or the same IB or OEC
     * group. For example, AMP and OPTIMUS are compatible through the rithmic flag, while AMP and
     * AMP_CQG are not.
     */
    public boolean isCompatible(ServiceType other) {
      if (other == null) return false;
      if (other == this) return true;

      if (rithmic && other.rithmic) return true;
      if (cqg && other.cqg) return true;
      if (isIB() && other.isIB()) return true;
      if (isOEC() && other.isOEC()) return true;

      return false;
    }

    /**
     * The order of checks decides the result only if an entry belongs to two families. For example,
     * AMP_CQG gives CQG, AMP gives RITHMIC, ATC gives FXCM and MEINTRADE gives IB. Entries outside
     * every family return themselves.
     */
    public ServiceType getBaseService() {
      if (isCQG()) return CQG;
      else if (isFXCM()) return FXCM;
      else if (isOEC()) return OEC;
      else if (isRithmic()) return RITHMIC;
      else if (isIB()) return IB;
      return this;
    }

    /**
     * Unlike the instance method, a null on either side counts as compatible here:
     * isCompatible(null, IB) is true, while IB.isCompatible(null) is false.
     */
    public static boolean isCompatible(ServiceType t1, ServiceType t2) {
      if(t1 == null || t2 == null) return true;
      return t1.isCompatible(t2);
    }

    /**
     * Family checks come first: CQG, OEC and FXCM entries are always true, and IB and rithmic
     * entries are always false, even if one of them were added to the list below.
     */
    public boolean isSymbolUnique() {
        if (isCQG() || isOEC() || isFXCM()) {
            return true;
        } else if (isIB() || isRithmic()) {
            return false;
        }

        // Entries in no family that are missing from this list, such as GOOGLE, return false.
        return Util.in(this, OANDA, OANDAV20, BARCHART, IQFEED, BITSTAMP, BINANCE, KRAKEN, COINBASE, TDA, TRADE_STATION, TRADEKING, TRADIER, QUESTRADE, FOREX, METASTOCK, MONEYNET, DRIVE_WEALTH);
    }

    private boolean rithmic = false;
    private boolean cqg = false;
  }

  /**
   * Widgets that can be placed on a trade panel. The display label of each one is looked up from its
   * constant name.
   */
  public enum TPWidget {
    ACCOUNT_CHOOSER,
    BREAK_EVEN,
    BREAKOUT,
    BREAK_DOWN_FADE_UP,
    BREAK_UP_FADE_DOWN,
    BUY_ASK,
    BUY_BID,
    BUY_LIMIT,
    BUY_MIT,
    BUY_MKT,
    BUY_SELL,
    BUY_STOP,
    CANCEL_ALL,
    CANCEL_BUYS,
    CANCEL_SELLS,
    DIVIDER,
    EXIT_STRATEGY,
    FADE,
    FLATTEN,
    FLATTEN_ALL,
    FLOW_PANE,
    GRID_PANE,
    HSPACER,
    ORDER_TICKET,
    PL_LABEL,
    PL_PRICE_LABEL,
    POS_LABEL,
    QUANTITY_CHOOSER,
    QUANTITY_SELECTOR,
    REVERSE,
    SELL_ASK,
    SELL_BID,
    SELL_LIMIT,
    SELL_MIT,
    SELL_MKT,
    SELL_STOP,
    SPREAD_LABEL,
    TIF_CHOOSER,
    VSPACER;

    public boolean isButton() {
      return Util.in(this, BREAK_EVEN, BREAKOUT, BREAK_DOWN_FADE_UP, BREAK_UP_FADE_DOWN, BUY_BID, BUY_ASK,
          BUY_LIMIT, BUY_MIT, BUY_MKT, BUY_STOP, CANCEL_ALL, CANCEL_BUYS, CANCEL_SELLS, FADE, FLATTEN,
          FLATTEN_ALL, REVERSE, SELL_ASK, SELL_BID, SELL_LIMIT, SELL_MIT, SELL_MKT, SELL_STOP);
    }

    /**
     * A subset of isButton that leaves out BREAK_EVEN, the cancel buttons, FLATTEN, FLATTEN_ALL and
     * REVERSE.
     */
    public boolean isEntryButton() {
      return Util.in(this, BREAKOUT, BREAK_DOWN_FADE_UP, BREAK_UP_FADE_DOWN, BUY_BID, BUY_ASK,
          BUY_LIMIT, BUY_MIT, BUY_MKT, BUY_STOP, FADE, SELL_ASK, SELL_BID, SELL_LIMIT, SELL_MIT, SELL_MKT, SELL_STOP);
    }

    /**
     * Returns a label only for the four widgets for which supportsShowLabel is true; all others get
     * null.
     */
    public String getLabel() {
      switch (this) {
        case QUANTITY_CHOOSER:  return Enums.getString("LBL_QTY_SHORT");
        case PL_LABEL:          return Enums.getString("LBL_PNL");
        case PL_PRICE_LABEL:    return Enums.getString("LBL_PNL");
        case POS_LABEL:         return Enums.getString("LBL_POS");
      }
      return null;
    }

    /**
     * Returns null for widgets that are not buttons. The theme and the isBuySellGreen setting are
     * read on every call, so a change takes effect the next time this is called.
     */
    public FontInfo getFont() {
      switch (this) {
        case BREAK_EVEN:
        case BREAK_DOWN_FADE_UP:
        case BREAK_UP_FADE_DOWN:
        case BREAKOUT:
        case FADE:
        case FLATTEN:
        case FLATTEN_ALL:
        case REVERSE:
          if (UIUtil.darkMode) return new FontInfo(FontDefaults.getFontName(), com.melsanex.common.ColorConstants.WHITE, UIUtil.getColor(40, 40, 40), false);
          return new FontInfo(FontDefaults.getFontName(), com.melsanex.common.ColorConstants.BLACK, UIUtil.getColor(200, 200, 200), false);
        case BUY_ASK:
        case BUY_BID:
        case BUY_STOP:
        case BUY_MIT:
        case BUY_LIMIT:
        case BUY_MKT:
        case CANCEL_BUYS:
          return new FontInfo(FontDefaults.getFontName(), com.melsanex.common.ColorConstants.WHITE, AppSettings.isBuySellGreen()?UIUtil.getColor(25, 150, 50):Colors.getAccentColor(), false);
        case SELL_ASK:
        case SELL_BID:
        case SELL_STOP:
        case SELL_MIT:
        case SELL_MKT:
        case SELL_LIMIT:
        case CANCEL_SELLS:
          return new FontInfo(FontDefaults.getFontName(), com.melsanex.common.ColorConstants.WHITE, UIUtil.getColor(150, 35, 35), false);
        case CANCEL_ALL:
          return new FontInfo(FontDefaults.getFontName(), com.melsanex.common.ColorConstants.BLACK, UIUtil.getColor(230, 230, 0), false);
      }
      return null;
    }

    public int getColspan() {
      switch (this) {
        case ACCOUNT_CHOOSER:
        case ORDER_TICKET:
        case EXIT_STRATEGY:
        case BUY_SELL:
        case QUANTITY_SELECTOR:
          return 2;
      }
      return 1;
    }

    /**
     * Buy stop, MIT and limit default to -10; sell stop, MIT and limit and the breakout/fade entries
     * default to +10. Other widgets return 0, including some for which supportsOffset is true.
     */
    public int getOffset() {
      switch (this) {
        case BUY_STOP:
        case BUY_MIT:
        case BUY_LIMIT:
          return -10;
        case BREAK_UP_FADE_DOWN:
        case BREAK_DOWN_FADE_UP:
        case BREAKOUT:
        case FADE:
        case SELL_STOP:
        case SELL_MIT:
        case SELL_LIMIT:
          return 10;
      }
      return 0;
    }

    /**
     * Limit and MIT entries on one side use the same price source as stops on the other: BUY_LIMIT
     * and SELL_STOP both use BID.
     */
    public OrderInput getInput() {
      if (Util.in(this, BUY_BID, SELL_BID, BUY_MIT, SELL_STOP, BUY_LIMIT)) return OrderInput.BID;
      else if (Util.in(this, SELL_ASK, BUY_ASK, SELL_MIT, BUY_STOP, SELL_LIMIT)) return OrderInput.ASK;
      return null;
    }

    public boolean supportsOffset() {
      return Util.in(this, BREAK_EVEN, BUY_BID, BUY_ASK, SELL_ASK, SELL_BID, BUY_STOP, SELL_STOP, BUY_MIT, BUY_LIMIT, SELL_LIMIT, SELL_MIT, BREAK_UP_FADE_DOWN, BREAK_DOWN_FADE_UP, BREAKOUT, FADE);
    }

    public boolean supportsInput() {
      return Util.in(this, BUY_STOP, SELL_STOP, BUY_MIT, SELL_MIT, BUY_LIMIT, SELL_LIMIT);
    }

    public boolean supportsShowLabel() {
      return Util.in(this, QUANTITY_CHOOSER, PL_LABEL, PL_PRICE_LABEL, POS_LABEL);
    }

    public boolean supportsCancelExisting() {
      return Util.in(this, FLATTEN, REVERSE, BREAK_EVEN);
    }

    @Override
    public String toString() { return label; }

    /**
     * Set once while each constant is created. For example, BUY_MKT looks up the key
     * "TP_WIDGET_BUY_MKT".
     */
    String label = Enums.getString("TP_WIDGET_" + name());

    /**
     * All widgets in declaration order except ORDER_TICKET. A new array is built on every call.
     */
    public static TPWidget[] getDOMOptions() {
      List<TPWidget> list = new ArrayList<TPWidget>();
      for(TPWidget t : TPWidget.values()) list.add(t);
      list.remove(ORDER_TICKET);
      return list.toArray(new TPWidget[0]);
    }

    /**
     * Every widget in declaration order, in a new array on each call, so callers may change the
     * array they receive.
     */
    public static TPWidget[] getTradeOptions() {
      List<TPWidget> list = new ArrayList<TPWidget>();
      for(TPWidget t : TPWidget.values()) list.add(t);
      return list.toArray(new TPWidget[0]);
    }
  }

  /** The display text for the key from the program's text bundle; a missing key gives the key. */
  public static String getString(String key) {
    return Labels.get(key);
  }

  /**
   * The actions of the chart, DOM and console windows: menu items, keys and tool bar entries. A
   * constant's name is also the key of its text. The ratio and cycle actions carry the wave ratio,
   * the time ratio or the wave point they act on ({@link #getParam()}).
   */
  public enum Action implements ActionKey {
    ADD_STUDY,
    ALERT_HISTORY_WINDOW,
    ALWAYS_ON_TOP,
    ANCHORED,
    APPLY_CMP_TEMPLATE1,
    APPLY_CMP_TEMPLATE2,
    APPLY_CMP_TEMPLATE3,
    APPLY_CMP_TEMPLATE4,
    APPLY_CMP_TEMPLATE5,
    APPLY_CMP_TEMPLATE6,
    APPLY_CMP_TEMPLATE7,
    APPLY_CMP_TEMPLATE8,
    APPLY_CMP_TEMPLATE9,
    APPLY_TEMPLATE,
    APPLY_TEMPLATE1,
    APPLY_TEMPLATE2,
    APPLY_TEMPLATE3,
    APPLY_TEMPLATE4,
    APPLY_TEMPLATE5,
    APPLY_TEMPLATE6,
    APPLY_TEMPLATE7,
    APPLY_TEMPLATE8,
    APPLY_TEMPLATE9,
    ATTACH_EXIT_STRATEGY,
    AUTO_ANALYZE,
    AUTO_SCALE,
    BAR_SETTINGS,
    BOLD,
    BREAK_EVEN,
    BUY_LIMIT,
    BUY_LIMIT_MIT,
    BUY_LIMIT_MIT_LIMIT,
    BUY_LIMIT_STOP,
    BUY_LIMIT_STOP_LIMIT,
    BUY_LIMIT_TRAIL,
    BUY_LIMIT_TRAIL_LIMIT,
    BUY_MARKET,
    BUY_MIT,
    BUY_MKT_MIT,
    BUY_MKT_ML,
    BUY_MKT_S,
    BUY_MKT_SL,
    BUY_MKT_T,
    BUY_MKT_TL,
    BUY_OCO_LIMIT,
    BUY_OCO_LIMIT_MIT,
    BUY_OCO_LIMIT_SL,
    BUY_OCO_LIMIT_STOP,
    BUY_OCO_MIT,
    BUY_OCO_STOP,
    BUY_STOP,
    BUY_STOP_STOP,
    BUY_STOP_STOP_LIMIT,
    BUY_STOP_TRAIL,
    BUY_STOP_TRAIL_LIMIT,
    CANCEL_ALERTS,
    CANCEL_ALL_ORDERS,
    CASCADE_WINDOWS,
    CENTER_ALL_DOMS,
    CENTER_DOM,
    CHANGE_FONT,
    CHANGE_INTERVAL,
    CHART_SETTINGS,
    CIRCLE_DIAMETER,
    CIRCLE_RADIUS,
    CLEAR_DATA,
    COMPACT,
    CONSTRAIN_WIDTH,
    COPY,
    CREATE_ALERT,
    CREATE_COMPONENT_ALERT,
    CREATE_INSTRUMENT_OVERLAY,
    CUT,
    DECOMPOSE_1_LEVEL,
    DECOMPOSE_2_LEVELS,
    DECREASE_DEGREE,
    DECREASE_FONT,
    DECREASE_HIDE_BELOW,
    DECREASE_VERTICAL_RANGE,
    DELETE,
    DELETE_ALL,
    DISPLAY_SHADOW,
    ERASE_NOTES,
    EXPAND_WIDTH,
    EXPORT_ANALYSIS,
    EXPORT_DATA,
    EXTEND,
    EXTENDED_DATA,
    EXTEND_LEFT,
    EXTEND_LEFT_RIGHT,
    FLATTEN_ALL,
    FLATTEN_POSITION,
    GANN_FAN,
    GOTO_DATE,
    GROUP_STUDIES,
    HIDE_FIGURE,
    HORIZONTAL,
    IGNORE_ISSUES,
    IMPORT_DATA,
    IMPORT_TICK_DATA,
    INCREASE_DEGREE,
    INCREASE_FONT,
    INCREASE_HIDE_BELOW,
    INCREASE_VERTICAL_RANGE,
    INVERT_GRID,
    ITALIC,
    LOCK_COMPONENTS,
    LOCK_DOM,
    LOCK_FIGURE,
    LOCK_SCROLL,
    LOCK_STUDIES,
    MANAGE_ANALYSES,
    MOVE_BACK,
    MOVE_FRONT,
    MOVE_GRAPH_LEFT,
    MOVE_GRAPH_LEFT_FRAME,
    MOVE_GRAPH_RIGHT,
    MOVE_GRAPH_RIGHT_FRAME,
    MOVE_SELECTED_DOWN,
    MOVE_SELECTED_DOWN_PIXEL,
    MOVE_SELECTED_LEFT,
    MOVE_SELECTED_LEFT_PIXEL,
    MOVE_SELECTED_RIGHT,
    MOVE_SELECTED_RIGHT_PIXEL,
    MOVE_SELECTED_UP,
    MOVE_SELECTED_UP_PIXEL,
    NEW_ANALYSIS,
    NEW_CHART_WINDOW,
    NEW_CUSTOM_CONTINUOUS,
    NEW_CUSTOM_INSTRUMENT,
    NEW_DOM_WINDOW,
    NEW_ORDER_BOOK_WINDOW,
    NEW_TS_WINDOW,
    NEW_UNTITLED,
    NEW_WATCH_LIST,
    NEXT_ANALYSIS,
    NEXT_BAR_SIZE,
    NEXT_BAR_TYPE,
    OFA_MODE,
    OPEN_ANALYSIS,
    PASTE,
    PREFERENCES,
    PREV_ANALYSIS,
    PREV_BAR_SIZE,
    PRINT,
    RATIO_2_VS_1(WaveRatio.TWO_VS_1),
    RATIO_3_VS_1(WaveRatio.THREE_VS_1),
    RATIO_3_VS_2(WaveRatio.THREE_VS_2),
    RATIO_4_VS_2(WaveRatio.FOUR_VS_2),
    RATIO_4_VS_3(WaveRatio.FOUR_VS_3),
    RATIO_5_3_VS_1(WaveRatio.FIVE_3_VS_1),
    RATIO_5_VS_1(WaveRatio.FIVE_VS_1),
    RATIO_5_VS_1_4(WaveRatio.FIVE_VS_1_4),
    RATIO_5_VS_3(WaveRatio.FIVE_VS_3),
    RATIO_5_VS_3_1(WaveRatio.FIVE_VS_3_1),
    RATIO_5_VS_4(WaveRatio.FIVE_VS_4),
    RATIO_ARC,
    RATIO_B_VS_A_FLAT(WaveRatio.B_VS_A_FLAT),
    RATIO_B_VS_A_TRIANGLE(WaveRatio.B_VS_A_TRIANGLE),
    RATIO_B_VS_A_ZIG_ZAG(WaveRatio.B_VS_A_ZIG_ZAG),
    RATIO_CIRCLE,
    RATIO_CYCLE_3(Coordinate.THREE),
    RATIO_CYCLE_4(Coordinate.FOUR),
    RATIO_CYCLE_5(Coordinate.FIVE),
    RATIO_CYCLE_C(Coordinate.C),
    RATIO_CYCLE_X(Coordinate.X),
    RATIO_CYCLE_Y(Coordinate.Y),
    RATIO_C_VS_A_FLAT(WaveRatio.C_VS_A_FLAT),
    RATIO_C_VS_A_TRIANGLE(WaveRatio.C_VS_A_TRIANGLE),
    RATIO_C_VS_A_ZIG_ZAG(WaveRatio.C_VS_A_ZIG_ZAG),
    RATIO_C_VS_B_FLAT(WaveRatio.C_VS_B_FLAT),
    RATIO_C_VS_B_ZIG_ZAG(WaveRatio.C_VS_B_ZIG_ZAG),
    RATIO_D_VS_B(WaveRatio.D_VS_B),
    RATIO_EXTEND_LEFT,
    RATIO_EXTEND_RIGHT,
    RATIO_EXTENSION,
    RATIO_E_VS_C(WaveRatio.E_VS_C),
    RATIO_E_VS_D(WaveRatio.E_VS_D),
    RATIO_FAN,
    RATIO_F_VS_D(WaveRatio.F_VS_D),
    RATIO_G_VS_E(WaveRatio.G_VS_E),
    RATIO_H_VS_F(WaveRatio.H_VS_F),
    RATIO_I_VS_G(WaveRatio.I_VS_G),
    RATIO_NONE,
    RATIO_RETRACEMENT,
    RATIO_START_ORIGIN,
    RATIO_X2_VS_W(WaveRatio.X2_VS_W),
    RATIO_X_VS_W(WaveRatio.X_VS_W),
    RATIO_Y_VS_W(WaveRatio.Y_VS_W),
    RATIO_Y_VS_X(WaveRatio.Y_VS_X),
    RATIO_Z_VS_W(WaveRatio.Z_VS_W),
    REDO,
    REDUCE_WIDTH,
    RENAME_ANALYSIS,
    REPLAY_POWER_ON_OFF,
    REPLAY_RESTART,
    REPLAY_STEP_ALL,
    REPLAY_STEP_BAR,
    REPLAY_STEP_TICK,
    REPLAY_STOP,
    RESET_AT_BID_ASK_COLUMNS,
    RESET_SPACE,
    RESTORE_WINDOWS,
    REVERSE_POSITION,
    REVERT_TO_DEFAULT_TOOL,
    SAVE,
    SAVE_AS,
    SAVE_AS_IMAGE,
    SEARCH_INSTRUMENT,
    SELECT_ALL,
    SELECT_ALL_COMMENTARY,
    SELECT_ALL_LINES,
    SELECT_ALL_MARKERS,
    SELECT_ALL_WAVES,
    SELL_LIMIT,
    SELL_LIMIT_MIT,
    SELL_LIMIT_MIT_LIMIT,
    SELL_LIMIT_STOP,
    SELL_LIMIT_STOP_LIMIT,
    SELL_LIMIT_TRAIL,
    SELL_LIMIT_TRAIL_LIMIT,
    SELL_MARKET,
    SELL_MIT,
    SELL_MKT_MIT,
    SELL_MKT_ML,
    SELL_MKT_S,
    SELL_MKT_SL,
    SELL_MKT_T,
    SELL_MKT_TL,
    SELL_OCO_LIMIT,
    SELL_OCO_LIMIT_MIT,
    SELL_OCO_LIMIT_SL,
    SELL_OCO_LIMIT_STOP,
    SELL_OCO_MIT,
    SELL_OCO_STOP,
    SELL_STOP,
    SELL_STOP_STOP,
    SELL_STOP_STOP_LIMIT,
    SELL_STOP_TRAIL,
    SELL_STOP_TRAIL_LIMIT,
    SEMI_LOG,
    SET_FILL_COLOR,
    SET_LINE_COLOR,
    SET_LINE_DASH,
    SET_LINE_WIDTH,
    SET_PRICE,
    SET_QUANTITY1,
    SET_QUANTITY2,
    SET_QUANTITY3,
    SET_QUANTITY4,
    SET_QUANTITY5,
    SET_QUANTITY6,
    SET_QUANTITY7,
    SET_QUANTITY8,
    SET_QUANTITY9,
    SET_ROUNDED,
    SET_TEXT_COLOR,
    SHIFT_PRESENT,
    SHOW_2ND_WAVE_RANGE,
    SHOW_4TH_WAVE_RANGE,
    SHOW_ALERT_HISTORY,
    SHOW_ANALYSIS,
    SHOW_ANGLE,
    SHOW_ARROWHEAD,
    SHOW_BARS,
    SHOW_BAR_SIZE_SELECTOR,
    SHOW_BIRDS_EYE_VIEW,
    SHOW_BOTTOM_ARC,
    SHOW_BOTTOM_FAN,
    SHOW_BOTTOM_TOOL_BAR,
    SHOW_CHANNEL,
    SHOW_COMMENTARY,
    SHOW_COMPONENT_PANEL,
    SHOW_CROSS_GRID,
    SHOW_CROSS_HAIR,
    SHOW_CURSOR_DATA,
    SHOW_DOM_PANEL,
    SHOW_END,
    SHOW_EW_LINES,
    SHOW_EXT_RATIOS,
    SHOW_FILL,
    SHOW_GRID,
    SHOW_GUIDES,
    SHOW_HARMONIC_LINES,
    SHOW_HARMONIC_RANGES,
    SHOW_HIDDEN_COMPONENTS,
    SHOW_HISTORY,
    SHOW_INFO,
    SHOW_LABELS,
    SHOW_LEFT_TOOL_BAR,
    SHOW_LINE,
    SHOW_MENU_BAR,
    SHOW_MIDLINE,
    SHOW_MIDPOINT,
    SHOW_NEWS_PANEL,
    SHOW_OBJECT_VIEWER,
    SHOW_OFA_ALGOX,
    SHOW_ORDERS,
    SHOW_ORDER_BOOK,
    SHOW_OUTLINE,
    SHOW_PNL,
    SHOW_POSITIONS,
    SHOW_PRICE,
    SHOW_RANGE_OUTLINE,
    SHOW_RATIOS,
    SHOW_RATIO_FILL,
    SHOW_RATIO_GRID,
    SHOW_RATIO_PRICE,
    SHOW_REPLAY_MODE,
    SHOW_RIGHT_TOOL_BAR,
    SHOW_SOURCE_LINE,
    SHOW_SRC_LINES,
    SHOW_STATUS_BAR,
    SHOW_STUDIES,
    SHOW_STUDY_GRAPHS,
    SHOW_TABS,
    SHOW_TICKER_TAPE,
    SHOW_TIME,
    SHOW_TOOL_BAR,
    SHOW_TOOL_BAR2,
    SHOW_TOP_ARC,
    SHOW_TOP_FAN,
    SHOW_TRADE_PANEL,
    SHOW_TREND_LINES,
    SHOW_TS_PANEL,
    SHOW_VOLUME,
    SNAP_WAVE_POINTS,
    STUDY_EDITOR,
    TB_BAR_DATA,
    TB_CHOOSE_BAR_TYPE,
    TB_CHOOSE_COMMENTARY_TOOL,
    TB_CHOOSE_EW_MARKER_TOOL,
    TB_CHOOSE_EW_TOOL,
    TB_CHOOSE_FIB_TOOL,
    TB_CHOOSE_HARMONIC_TOOL,
    TB_CHOOSE_MARKER_TOOL,
    TB_CHOOSE_OFA_ACTIVE_TOOL,
    TB_CHOOSE_OFA_TOOL,
    TB_CHOOSE_REGRESSION_TOOL,
    TB_CHOOSE_TOOL,
    TB_LINK_CHART,
    TB_QUICK_SEARCH,
    TB_SEPARATOR,
    TB_SPACER,
    TILE_WINDOWS,
    TIME_B_VS_A_FLAT(TimeRatio.B_VS_A_FLAT),
    TIME_B_VS_A_ZIG_ZAG(TimeRatio.B_VS_A_ZIG_ZAG),
    TIME_CYCLE_3(Coordinate.THREE),
    TIME_CYCLE_4(Coordinate.FOUR),
    TIME_CYCLE_5(Coordinate.FIVE),
    TIME_CYCLE_C(Coordinate.C),
    TIME_C_VS_A_B(TimeRatio.C_VS_A_B),
    TIME_C_VS_A_FLAT(TimeRatio.C_VS_A_FLAT),
    TIME_C_VS_A_TRIANGLE(TimeRatio.C_VS_A_TRIANGLE),
    TIME_C_VS_A_ZIG_ZAG(TimeRatio.C_VS_A_ZIG_ZAG),
    TIME_C_VS_B_FLAT(TimeRatio.C_VS_B_FLAT),
    TIME_C_VS_B_ZIG_ZAG(TimeRatio.C_VS_B_ZIG_ZAG),
    TIME_D_VS_B(TimeRatio.D_VS_B),
    TIME_E_VS_C(TimeRatio.E_VS_C),
    TIME_FIVE_VS_1(TimeRatio.FIVE_VS_1),
    TIME_FIVE_VS_3(TimeRatio.FIVE_VS_3),
    TIME_FIVE_VS_ALL(TimeRatio.FIVE_VS_ALL),
    TIME_FOUR_VS_2(TimeRatio.FOUR_VS_2),
    TIME_FOUR_VS_3(TimeRatio.FOUR_VS_3),
    TIME_SPAN,
    TIME_THREE_VS_1(TimeRatio.THREE_VS_1),
    TIME_THREE_VS_1_2(TimeRatio.THREE_VS_1_2),
    TIME_TWO_VS_1(TimeRatio.TWO_VS_1),
    TIME_X2_VS_W(TimeRatio.X2_VS_W),
    TIME_X_VS_W(TimeRatio.X_VS_W),
    TIME_Y_VS_W(TimeRatio.Y_VS_W),
    TIME_Y_VS_X(TimeRatio.Y_VS_X),
    TIME_Z_VS_W(TimeRatio.Z_VS_W),
    TXT_HCENTER,
    TXT_LEFT_JUSTIFY,
    TXT_RIGHT_JUSTIFY,
    UNDERLINE,
    UNDO,
    ZOOM_OUT;

    private final Object param;

    Action() {
      this(null);
    }

    Action(Object param) {
      this.param = param;
    }

    /** The WaveRatio, TimeRatio or Coordinate the action acts on, or null. */
    public Object getParam() {
      return param;
    }

    /** The action of that name, or null. */
    public static Action find(String name) {
      return lookup(Action.class, name);
    }
  }

  /** Where order labels are placed across the chart. */
  public enum Align {
    LEFT,
    MIDDLE,
    RIGHT;

    public static Align[] leftMidRight() {
      return new Align[] {LEFT, MIDDLE, RIGHT};
    }

    public String getLabel() {
      return getString("LBL_ALIGN_" + name());
    }

    @Override
    public String toString() {
      return getLabel();
    }
  }

  /** How the price axis is drawn. */
  public enum AxisStyle {
    SIMPLE
  }

  /** How the history of a continuous contract is adjusted at the rolls. */
  public enum BackAdjustMethod {
    NONE,
    /** The price gap at each roll is added to the bars before it. */
    DIFFERENCE
  }

  /** The coloring of price bars. (No constant is named in the code; these are the chosen ones.) */
  public enum BarScheme {
    STANDARD,
    MONOCHROME
  }

  /** How bars are built from history. (No constant is named in the code; these are the chosen ones.) */
  public enum BarSizeMethod {
    SERVER,
    LOCAL
  }

  /** How price bars are drawn. */
  public enum BarType {
    CANDLESTICK,
    OHLC,
    LINE,
    FLATSTICK
  }

  /** Labels a chart can show. */
  public enum ChartLabel {
    BAR_COUNT_DOWN,
    PNL
  }

  /**
   * The link groups of windows: windows of one group follow each other's instrument; ALL links a
   * window with every other.
   */
  public enum ChartLink {
    ALL(null),
    RED(new java.awt.Color(220, 40, 40)),
    GREEN(new java.awt.Color(40, 170, 60)),
    BLUE(new java.awt.Color(40, 100, 220)),
    YELLOW(new java.awt.Color(230, 200, 0)),
    ORANGE(new java.awt.Color(245, 140, 20)),
    PURPLE(new java.awt.Color(150, 60, 200));

    private final java.awt.Color color;

    ChartLink(java.awt.Color color) {
      this.color = color;
    }

    /** The group's color; ALL has none. */
    public java.awt.Color getColor() {
      return color;
    }

    /** A small dot in the group's color for menus (an empty ring for ALL). */
    public javafx.scene.Node getFXIcon() {
      javafx.scene.shape.Circle dot = new javafx.scene.shape.Circle(5);
      if (color == null) {
        dot.setFill(javafx.scene.paint.Color.TRANSPARENT);
        dot.setStroke(javafx.scene.paint.Color.GRAY);
      }
      else dot.setFill(javafx.scene.paint.Color.rgb(color.getRed(), color.getGreen(), color.getBlue()));
      return dot;
    }

    public String getLabel() {
      return getString("LBL_LINK_" + name());
    }

    @Override
    public String toString() {
      return getLabel();
    }

    /** The link of that name (any case), or null for none. */
    public static ChartLink fromString(String s) {
      if (s == null || s.trim().isEmpty()) return null;
      return lookup(ChartLink.class, s.trim().toUpperCase());
    }
  }

  /** Shading of the chart background. */
  public enum ChartShade {
    HORIZONTAL,
    VERTICAL
  }

  /** What the chart title shows for the instrument. */
  public enum ChartSymbol {
    SYMBOL,
    TITLE
  }

  /** What a click with a modifier key draws. */
  public enum ClickShortcut {
    HORIZONTAL_LINE;

    /** True when this edition can draw the shortcut's figure; a horizontal line always can. */
    public boolean isSupported() {
      return true;
    }
  }

  /** The setting groups whose change is announced to open windows. */
  public enum ConfigOption {
    BAR_SELECTOR,
    BUY_SELL,
    CUSTOM_ORDERS,
    CUSTOM_TOOLS,
    /** Settings changed in the preferences dialog (OK or Apply). */
    PREFERENCES,
    SYSTEM_FONTS,
    THEMES,
    TICKER_TAPE,
    TOOL_GROUPS
  }

  /** A point of a figure: the ends of a span, and the wave points whose ratios are cycled. */
  public enum Coordinate {
    START,
    END,
    C,
    THREE,
    FOUR,
    FIVE,
    X,
    Y
  }

  /** Mouse cursors of chart figures. */
  public enum Cursor implements CursorSource {
    DEFAULT(javafx.scene.Cursor.DEFAULT),
    SELECT_MOVE(javafx.scene.Cursor.MOVE);

    private final javafx.scene.Cursor cursor;

    Cursor(javafx.scene.Cursor cursor) {
      this.cursor = cursor;
    }

    @Override
    public javafx.scene.Cursor getCursor() {
      return cursor;
    }
  }

  /** Formats of exported data. */
  public enum DataFormat {
    CSV1
  }

  /** How notification e-mails are sent. */
  public enum EmailMethod {
    NONE,
    SMTP
  }

  /** The secure connection used for SMTP. */
  public enum EmailProtocol {
    TLS,
    SSL
  }

  /** How exit strategy offsets are given. */
  public enum ExitOffset {
    PERCENT
  }

  /** The order type of an exit strategy's stop. */
  public enum ExitStop {
    STOP_LIMIT,
    MIT,
    TRAIL
  }

  /** The order type of an exit strategy's target. */
  public enum ExitTarget {
    MIT
  }

  /** Features that the edition may or may not offer. */
  public enum Feature {
    DATA_EXPORT,
    DATA_IMPORT,
    DOM,
    REPLAY,
    TRADE,
    VWAP,
    DRAWING,
    ELLIOTT_WAVE,
    HARMONIC
  }

  /** Groups of futures contracts. */
  public enum FuturesCategory {
    CRYPTO,
    CURRENCY,
    ENERGY,
    EUREX,
    FAIRX,
    FINANCIAL,
    GRAIN,
    INDEX,
    MEAT,
    METAL,
    SOFT
  }

  /** The points of a harmonic pattern. */
  public enum HarmonicPoint {
    X,
    A,
    B,
    C,
    D;

    /** The point's label as drawn on the chart. */
    public String getText() {
      return name();
    }
  }

  /** Kinds of instruments. */
  public enum InstrumentType {
    STOCK,
    INDEX,
    CASH,
    FUTURE,
    CONT_FUTURE,
    FUTURE_OPTION,
    SPREAD,
    CRYPTO_CURRENCY;

    public boolean isOption() {
      return this == FUTURE_OPTION;
    }
  }

  /** How studies are laid out below the price graph. (No constant is named in the code; these are the chosen ones.) */
  public enum Layout {
    STACKED,
    TABBED
  }

  /** What linked windows share. */
  public enum LinkType {
    INSTRUMENT,
    BAR_SIZE
  }

  /** Places on the chart, e.g. for the watermark. */
  public enum Location {
    TOP_LEFT,
    CENTER,
    BOTTOM_LEFT,
    BOTTOM_MIDDLE
  }

  /** The click that creates or submits an order on the chart. */
  public enum MouseClick {
    NONE,
    SINGLE_CLICK,
    DOUBLE_CLICK;

    public String getLabel() {
      return getString("LBL_" + name());
    }

    @Override
    public String toString() {
      return getLabel();
    }
  }

  /** How the option chain is shown. (No constant is named in the code; these are the chosen ones.) */
  public enum OptionChainView {
    STRADDLE,
    LIST
  }

  public enum OptionType {
    CALL,
    PUT
  }

  /** The side of an order. */
  public enum OrderAction {
    BUY,
    SELL,
    BUY_TO_COVER
  }

  /**
   * The orders one click places: an entry (limit, market or stop) with its attached exits (S stop,
   * SL stop limit, T trailing stop, TL trailing stop limit, MIT, ML MIT limit), or an OCO pair.
   */
  public enum OrderCombo {
    LIMIT,
    MARKET,
    STOP,
    LIMIT_S,
    LIMIT_SL,
    LIMIT_T,
    LIMIT_TL,
    LIMIT_MIT,
    LIMIT_ML,
    MKT_S,
    MKT_SL,
    MKT_T,
    MKT_TL,
    MKT_MIT,
    MKT_ML,
    STOP_S,
    STOP_SL,
    STOP_T,
    STOP_TL,
    OCO_LIMIT,
    OCO_STOP,
    OCO_MIT,
    OCO_LIMIT_STOP,
    OCO_LIMIT_SL,
    OCO_LIMIT_MIT;

    /** True for a combo with a trailing stop. */
    public boolean isTrailing() {
      return name().endsWith("_T") || name().endsWith("_TL");
    }

    /** True for a combo with a market-if-touched order. */
    public boolean isMIT() {
      return name().contains("MIT") || name().endsWith("_ML");
    }

    /**
     * The combos offered for the service and instrument type; null means no restriction. Crypto
     * exchanges take no trailing stops and no market-if-touched orders.
     */
    public static OrderCombo[] getOrderCombos(ServiceType service, InstrumentType type) {
      List<OrderCombo> list = new ArrayList<OrderCombo>();
      for (OrderCombo c : values()) {
        if (type == InstrumentType.CRYPTO_CURRENCY && (c.isTrailing() || c.isMIT())) continue;
        list.add(c);
      }
      return list.toArray(new OrderCombo[0]);
    }

    public String getLabel() {
      return getString("LBL_OC_" + name());
    }

    @Override
    public String toString() {
      return getLabel();
    }
  }

  /** When a resting order expires. (No constant is named in the code; these are the chosen ones.) */
  public enum OrderExpiry {
    NONE,
    END_OF_SESSION
  }

  /** The life of an order, from entry to its end. */
  public enum OrderStatus {
    PRE_SUBMITTED,
    NEW,
    PENDING_NEW,
    SUBMITTED,
    RECEIVED,
    TRIGGERED,
    PARTIALLY_FILLED,
    FILLED,
    PENDING_REPLACE,
    MODIFY_FAILED,
    PENDING_CANCEL,
    CANCELED,
    EXPIRED,
    BUSTED
  }

  /** Order types: limit, market, stop, stop limit, market if touched, limit if touched, trailing stop. */
  public enum OrderType {
    LMT,
    MKT,
    STP,
    STPLMT,
    MIT,
    LIT,
    TRAIL
  }

  /** The price an order button's offset is counted from. */
  public enum OrderInput {
    BID,
    ASK
  }

  /** The kinds of ratio tools with a default preset. (No constant is named in the code; these are the chosen ones.) */
  public enum RatioComponent {
    RETRACEMENT,
    EXTENSION,
    TIME
  }

  /** How an exit strategy sizes its risk. (No constant is named in the code; these are the chosen ones.) */
  public enum RiskType {
    FIXED_QUANTITY,
    ACCOUNT_PERCENT
  }

  /** When a continuous contract rolls to the next one. */
  public enum RollMethod {
    NONE,
    VOLUME,
    BEFORE_BD_SOM,
    BEFORE_EOM,
    BEFORE_LAST_BD,
    BEFORE_SOM,
    AFTER_SOM,
    EXP_DATE,
    BEFORE_DOW,
    DOW_BEFORE_SOM,
    BEFORE_DOM,
    DOM_BEFORE_SOM
  }

  /** The week of the month a roll rule counts from. */
  public enum RollWeekOfMonth {
    THIRD
  }

  /** Sizes of text and buttons. */
  public enum Size {
    TINY,
    SMALL
  }

  /** Speeds of the ticker tape. */
  public enum Speed {
    VERY_SLOW,
    SLOW,
    MEDIUM,
    FAST,
    VERY_FAST
  }

  /** Market indexes with a symbol in each data service. */
  public enum Symbol {
    SP500,
    NASDAQ_100,
    NASDAQ_COMP,
    DJIA,
    DJT,
    FTSE
  }

  /** Time in force: day, good till canceled, immediate or cancel, fill or kill, fill or cancel. */
  public enum TIF {
    DAY,
    GTC,
    IOC,
    FOK,
    FOC
  }

  /** What a template's title shows. */
  public enum TemplateTitle {
    NAME_ONLY,
    LABELS_ONLY,
    NAME_AND_LABELS
  }

  /**
   * Elliott wave time ratios: the time of one wave measured against another. The ratios of one
   * wave point are shown in turn by the cycle actions.
   */
  public enum TimeRatio {
    TWO_VS_1(null),
    THREE_VS_1(Coordinate.THREE),
    THREE_VS_1_2(Coordinate.THREE),
    FOUR_VS_2(Coordinate.FOUR),
    FOUR_VS_3(Coordinate.FOUR),
    FIVE_VS_1(Coordinate.FIVE),
    FIVE_VS_3(Coordinate.FIVE),
    FIVE_VS_ALL(Coordinate.FIVE),
    B_VS_A_ZIG_ZAG(null),
    C_VS_A_ZIG_ZAG(Coordinate.C),
    C_VS_B_ZIG_ZAG(Coordinate.C),
    B_VS_A_FLAT(null),
    C_VS_A_FLAT(Coordinate.C),
    C_VS_B_FLAT(Coordinate.C),
    C_VS_A_TRIANGLE(Coordinate.C),
    C_VS_A_B(Coordinate.C),
    D_VS_B(null),
    E_VS_C(null),
    X_VS_W(null),
    Y_VS_W(null),
    Y_VS_X(null),
    X2_VS_W(null),
    Z_VS_W(null);

    private final Coordinate point;

    TimeRatio(Coordinate point) {
      this.point = point;
    }

    /** The wave point whose cycle holds this ratio, or null. */
    public Coordinate getPoint() {
      return point;
    }

    /** True when the wave has this ratio (its pattern has the waves it measures). */
    public boolean supports(Wave wave) {
      return wave != null && wave.supports(this);
    }

    /** The ratios of the point that the wave has, in order; null when it has none. */
    public static TimeRatio[] getCycle(Wave wave, Coordinate coord) {
      List<TimeRatio> list = new ArrayList<TimeRatio>();
      for (TimeRatio r : values()) if (r.point != null && r.point == coord && wave.supports(r)) list.add(r);
      return list.isEmpty() ? null : list.toArray(new TimeRatio[0]);
    }
  }

  /** Drawing tools of the chart. */
  public enum Tool implements ActionKey {
    SELECT_TOOL,
    DRAG_TOOL,
    ZOOM_TOOL,
    LINE_TOOL,
    CHANNEL_TOOL,
    FORK_TOOL,
    RULER_TOOL,
    TEXT_TOOL,
    PRICE_LINE_TOOL,
    VWAP_TOOL,
    FIB_RETRACEMENT,
    FIB_EXTENSION,
    FIB_TIME,
    MARKER_ARROW_UP,
    MARKER_ARROW_DOWN,
    MARKER_CIRCLE,
    MARKER_SQUARE,
    EW_IMPULSE,
    EW_ZIG_ZAG,
    EW_FLAT,
    EW_TRIANGLE,
    EW_DOUBLE,
    EW_TRIPLE,
    EW_MARKER_ONE, EW_MARKER_TWO, EW_MARKER_THREE, EW_MARKER_FOUR, EW_MARKER_FIVE,
    EW_MARKER_A, EW_MARKER_B, EW_MARKER_C, EW_MARKER_D, EW_MARKER_E,
    EW_MARKER_W, EW_MARKER_X, EW_MARKER_Y, EW_MARKER_Z,
    HARMONIC_XABCD,
    HARMONIC_ABCD,
    REGRESSION_CHANNEL,
    /** Order flow probes (lines.OfaProbe), drawn in order flow mode. */
    OFA_PROBE,
    OFA_ACTIVE_PROBE;

    /** The tool of that name, or null. */
    public static Tool find(String name) {
      return lookup(Tool.class, name);
    }

    /** Elliott wave, harmonic, Fibonacci, marker and VWAP tools as the edition offers them. */
    @Override
    public boolean isAllowed() {
      String n = name();
      if (n.startsWith("EW_")) return FeatureAccess.isElliottWaveAllowed();
      if (n.startsWith("HARMONIC")) return FeatureAccess.isHarmonicEnabled();
      if (n.startsWith("FIB")) return FeatureAccess.isFibonacciEnabled();
      if (n.startsWith("MARKER")) return FeatureAccess.isMarkerEnabled();
      if (n.startsWith("REGRESSION")) return FeatureAccess.isRegressionEnabled();
      if (n.startsWith("OFA_")) return FeatureAccess.hasOrderFlow();
      if (this == VWAP_TOOL) return FeatureAccess.isEnabled(Feature.VWAP);
      return true;
    }
  }

  /** How trade history rows are shown. */
  public enum TradeHistoryDisplay {
    ENTRY_EXIT
  }

  /** How the value area of a volume profile is found. */
  public enum VAMethod {
    STANDARD
  }

  /** Where the chart watermark is shown. */
  public enum WatermarkDisplay {
    ALL
  }

  /**
   * Elliott wave degrees, largest first. Degrees drawn with circled labels say so in
   * {@link #circle}.
   */
  public enum WaveDegree {
    GRAND_SUPERCYCLE(false),
    SUPERCYCLE(false),
    CYCLE(false),
    PRIMARY(true),
    INTERMEDIATE(false),
    MINOR(false),
    MINUTE(false),
    MINUETTE(false),
    SUBMINUETTE(false);

    /** True when the degree's labels are drawn inside a circle. */
    public final boolean circle;

    WaveDegree(boolean circle) {
      this.circle = circle;
    }
  }

  /** Where wave labels are placed. (No constant is named in the code; these are the chosen ones.) */
  public enum WaveLabelLocation {
    AUTO,
    ABOVE,
    BELOW
  }

  /**
   * Elliott wave price ratios: the length of one wave measured against another. The ratios of one
   * wave point are shown in turn by the cycle actions.
   */
  public enum WaveRatio {
    B_VS_A_ZIG_ZAG(null),
    C_VS_A_ZIG_ZAG(Coordinate.C),
    C_VS_B_ZIG_ZAG(Coordinate.C),
    B_VS_A_FLAT(null),
    C_VS_A_FLAT(Coordinate.C),
    C_VS_B_FLAT(Coordinate.C),
    B_VS_A_TRIANGLE(null),
    C_VS_A_TRIANGLE(Coordinate.C),
    D_VS_B(null),
    E_VS_C(null),
    E_VS_D(null),
    F_VS_D(null),
    G_VS_E(null),
    H_VS_F(null),
    I_VS_G(null),
    X_VS_W(Coordinate.X),
    X2_VS_W(null),
    Y_VS_W(Coordinate.Y),
    Y_VS_X(Coordinate.Y),
    Z_VS_W(null),
    TWO_VS_1(null),
    THREE_VS_1(Coordinate.THREE),
    THREE_VS_2(Coordinate.THREE),
    FOUR_VS_3(Coordinate.FOUR),
    FOUR_VS_2(Coordinate.FOUR),
    FIVE_VS_3_1(Coordinate.FIVE),
    FIVE_3_VS_1(Coordinate.FIVE),
    FIVE_VS_1(Coordinate.FIVE),
    FIVE_VS_3(Coordinate.FIVE),
    FIVE_VS_4(Coordinate.FIVE),
    FIVE_VS_1_4(Coordinate.FIVE);

    private final Coordinate point;

    WaveRatio(Coordinate point) {
      this.point = point;
    }

    /** The wave point whose cycle holds this ratio, or null. */
    public Coordinate getPoint() {
      return point;
    }

    /** True when the wave has this ratio (its pattern has the waves it measures). */
    public boolean supports(Wave wave) {
      return wave != null && wave.supports(this);
    }

    /** The ratios of the point that the wave has, in order; null when it has none. */
    public static WaveRatio[] getCycle(Wave wave, Coordinate coord) {
      List<WaveRatio> list = new ArrayList<WaveRatio>();
      for (WaveRatio r : values()) if (r.point != null && r.point == coord && wave.supports(r)) list.add(r);
      return list.isEmpty() ? null : list.toArray(new WaveRatio[0]);
    }
  }

  /**
   * The labels of Elliott wave points: the impulse waves 1 to 5, the corrective waves A to E, and
   * the W, X, Y, X2, Z waves of combinations. (No constant is named in the code; these are the
   * chosen ones.)
   */
  public enum WaveType {
    ONE("1"),
    TWO("2"),
    THREE("3"),
    FOUR("4"),
    FIVE("5"),
    A("A"),
    B("B"),
    C("C"),
    D("D"),
    E("E"),
    W("W"),
    X("X"),
    Y("Y"),
    X2("X"),
    Z("Z");

    private static final String[] ROMAN = {"", "I", "II", "III", "IV", "V"};

    private final String label;

    WaveType(String label) {
      this.label = label;
    }

    /**
     * The label as written at the degree: numbers are roman at the cycle degrees and at minute and
     * below, letters are small from minute down, and some degrees put the label in parentheses.
     * For example THREE gives "(III)" at supercycle, "3" at primary (drawn circled), "(3)" at
     * intermediate, "iii" at minute.
     */
    public String getText(WaveDegree degree) {
      if (degree == null) return label;
      boolean number = Character.isDigit(label.charAt(0));
      String s = label;
      switch (degree) {
        case GRAND_SUPERCYCLE:
        case SUPERCYCLE:
        case CYCLE:
          if (number) s = ROMAN[Integer.parseInt(label)];
          break;
        case MINUTE:
        case MINUETTE:
        case SUBMINUETTE:
          s = number ? ROMAN[Integer.parseInt(label)].toLowerCase() : label.toLowerCase();
          break;
        default:
          break;
      }
      switch (degree) {
        case GRAND_SUPERCYCLE:
          return "[" + s + "]";
        case SUPERCYCLE:
        case INTERMEDIATE:
        case MINUETTE:
          return "(" + s + ")";
        default:
          return s;
      }
    }
  }

  /** What the mouse wheel does on a chart. */
  public enum WheelAction {
    TIME_SHIFT,
    BAR_WIDTH,
    VERTICAL_SPACE
  }

  /** Light or dark windows. */
  public enum WindowTheme {
    LIGHT
  }

  /** The constant of that name, or null. */
  private static <E extends Enum<E>> E lookup(Class<E> type, String name) {
    if (name == null) return null;
    try {
      return Enum.valueOf(type, name);
    }
    catch (IllegalArgumentException e) {
      return null;
    }
  }
}
