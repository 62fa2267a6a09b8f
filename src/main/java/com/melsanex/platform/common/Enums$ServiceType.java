package com.melsanex.platform.common;

import com.melsanex.common.Util;
import com.melsanex.platform.sdk.common.Enums$Service;

/**
 * Each constant carries a display label, company name, short name, website URL, demo URL and help
 * key, plus the rithmic and cqg flags as the last two arguments; no constant sets both flags.
 */
public enum Enums$ServiceType {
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
  Enums$ServiceType(String label, boolean rithmic, boolean cqg) {
    this(label, label, "", "", "", "", rithmic, cqg);
  }

  /**
   * Field initializers run before this body because it does not delegate with this(), so the false
   * defaults declared below are overwritten here, not the other way round.
   */
  Enums$ServiceType(String label, String companyName, String shortName, String websiteUrl, String demoUrl, String help, boolean rithmic, boolean cqg) {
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
  public Enums$Service getService() {
    switch (this) {
      case IB:            return Enums$Service.IB;
      case MEINTRADE:     return Enums$Service.IB;
      case FXCM:          return Enums$Service.FXCM;
      case ATC:           return Enums$Service.ATC;
      case FOREX:         return Enums$Service.FOREX;
      case TDA:           return Enums$Service.TDA;
      case GOOGLE:        return Enums$Service.GOOGLE;
      case BARCHART:      return Enums$Service.BARCHART;
      case DXFEED:        return Enums$Service.DXFEED;
      case IQFEED:        return Enums$Service.IQFEED;
      case ESIGNAL:       return Enums$Service.ESIGNAL;
      case METASTOCK:     return Enums$Service.METASTOCK;
      case DITTO_TRADE:   return Enums$Service.DITTO_TRADE;
      case TRADE_STATION: return Enums$Service.TRADE_STATION;
      case TRADIER:       return Enums$Service.TRADIER;
      case QUESTRADE:     return Enums$Service.QUESTRADE;
      case TRANSACT:      return Enums$Service.TRANSACT;
      case DEEP_DISCOUNT: return Enums$Service.DEEP_DISCOUNT;
      case STAGE5_OEC:    return Enums$Service.STAGE5;
      case STAGE5:        return Enums$Service.STAGE5;
      case EMINI_FUTURES: return Enums$Service.EMINI_FUTURES;
      case TF4L:          return Enums$Service.TF4L;
      case TOP_STEP:      return Enums$Service.TOP_STEP;
      case TRADE_PRO_FUTURES: return Enums$Service.TRADE_PRO_FUTURES;
      case OPTIMUS:       return Enums$Service.OPTIMUS;
      case AMP:           return Enums$Service.AMP;
      case AMP_CQG:       return Enums$Service.AMP;
      case DORMAN_CQG:    return Enums$Service.DORMAN;
      case DAW_CQG:       return Enums$Service.DAW;
      case DT:            return Enums$Service.DT;
      case CQG:           return Enums$Service.CQG;
      case OANDA:         return Enums$Service.OANDA;
      case OANDAV20:      return Enums$Service.OANDA;
      case TRADEKING:     return Enums$Service.TRADEKING;
      case RITHMIC:       return Enums$Service.RITHMIC;
      case OEC:           return Enums$Service.OEC;
      case DRIVE_WEALTH:  return Enums$Service.DRIVE_WEALTH;
      case DIRECTFX:      return Enums$Service.DIRECTFX;
      case MONEYNET:      return Enums$Service.MONEYNET;
      case SAXO_BANK:     return Enums$Service.SAXO_BANK;
      case CRYPTO_COMPARE: return Enums$Service.CRYPTO_COMPARE;
      case COINIGY:       return Enums$Service.COINIGY;
      case COINBASE:      return Enums$Service.COINBASE;
      case KRAKEN:        return Enums$Service.KRAKEN;
      case BINANCE:       return Enums$Service.BINANCE;
      case BITSTAMP:      return Enums$Service.BITSTAMP;
      case EC_CQG:        return Enums$Service.EDGE_CLEAR;
      case EC_RITHMIC:    return Enums$Service.EDGE_CLEAR;
      case GLOBAL_DATA_FEEDS: return Enums$Service.GLOBAL_DATA_FEEDS;
      case TRUEDATA:      return Enums$Service.TRUEDATA;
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
  public static Enums$ServiceType read(String s) {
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
        return Enums$ServiceType.valueOf(s);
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
  public boolean isCompatible(Enums$ServiceType other) {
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
  public Enums$ServiceType getBaseService() {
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
  public static boolean isCompatible(Enums$ServiceType t1, Enums$ServiceType t2) {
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
