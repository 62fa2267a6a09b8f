package com.melsanex.platform.common;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.themes.Colors;
import com.melsanex.platform.sdk.common.Enums.Service;
import com.melsanex.platform.sdk.common.FontInfo;

import java.util.ArrayList;
import java.util.List;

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
          if (UIUtil.darkTheme) return new FontInfo(FontDefaults.getFontName(), com.melsanex.common.ColorConstants.WHITE, UIUtil.getColor(40, 40, 40), false);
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
}
