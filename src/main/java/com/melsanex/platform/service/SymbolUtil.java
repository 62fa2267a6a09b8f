/*
 * Translates futures, forex, index, stock and crypto symbols between the naming schemes of the
 * platform's data and broker services, and generates dated futures contracts with their expiry
 * dates. Static initializer blocks register each futures contract: createContract puts the base
 * into rithmicBases, and registerSourceSymbols adds per-service copies to the other maps plus a
 * row in symbolTable. buildSourceSymbol and the lookup methods read those maps and rows, while
 * ExpiryRule lambdas compute each contract month's expiry by skipping the days
 * AllowedOptionRegistry reports as non-trading. getActiveContracts, getNextContract and
 * getOrCreateInstrument combine instruments already registered with MWInstrument and contracts
 * generated from the bases for the current and following years.
 */
package com.melsanex.platform.service;

import static com.melsanex.platform.common.Enums.ServiceType.*;

import com.melsanex.common.SymbolEntry;
import com.melsanex.common.Util;
import com.melsanex.platform.common.AllowedOptionRegistry;
import com.melsanex.platform.common.Enums.FuturesCategory;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.Enums.Symbol;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.RollSettings;
import com.melsanex.platform.databean.TradingHours;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Every member is static, and all contract registration runs in static initializer blocks, so the
 * maps are filled before any method of the class can run. The unchecked suppression covers the raw
 * List and Map types used throughout.
 */
@SuppressWarnings("unchecked")
public class SymbolUtil
{
  /**
   * Maps a futures month letter to its two-digit month number, F giving 01 through Z giving 12;
   * any other input, including a longer string, comes back unchanged. getMicroContract uses it to
   * build numeric-month symbols, so 'M' yields '06'. A null code throws NullPointerException, as
   * any switch on a null String does.
   */
  static String toMonthNumber(String code) {
    switch(code) {
      case "F": return "01";
      case "G": return "02";
      case "H": return "03";
      case "J": return "04";
      case "K": return "05";
      case "M": return "06";
      case "N": return "07";
      case "Q": return "08";
      case "U": return "09";
      case "V": return "10";
      case "X": return "11";
      case "Z": return "12";
      default: return code;
    }
  }


  /** The exchange form of a pair: "/" removed, upper case ("btc/usdt" gives "BTCUSDT"). */
  public static String normalize(String sym) {
    return sym == null ? null : Util.replace(sym, "/", "").toUpperCase();
  }

  public static String toSafeFileName(String name) {
    if (Util.isEmpty(name)) return "";
    name = Util.replace(name, "/", "");
    name = Util.replace(name, "\\", "");
    name = Util.replace(name, ":", "");
    name = Util.replace(name, "*", "");
    name = Util.replace(name, "^", "");
    name = Util.replace(name, "%", "");
    name = Util.replace(name, "!", "");
    name = Util.replace(name, "=", "");
    name = Util.replace(name, "~", "");
    name = Util.replace(name, "\'", "");
    name = Util.replace(name, "`", "");
    name = Util.replace(name, "(", "");
    name = Util.replace(name, ")", "");
    // Dots are replaced rather than removed, so 'A.B' and 'AB' still give different names.
    name = Util.replace(name, ".", "_");
    return name;
  }

  /** Returns the multiplier that we apply to convert from whole numbers to decimal values */
  public static float getPriceMultiplier(MWInstrument inst) {
    // Null yields the neutral factor 1. Crypto prices are scaled by 1e-8, so a raw whole number
    // 150000000 becomes 1.5; the one OANDAV20 symbol tested here is scaled by 0.1, and every other
    // instrument is left at 1.
    if (inst == null) return 1;
    if (inst.isCrypto()) return 0.00000001f;
    if (inst.getSourceType() == OANDAV20 && Util.compareIgnoreCase(inst.getSymbol(), "AU200/AUD")) return 0.1f;
    return 1;
  }

  /** Get a standardized symbol we use for a forex instrument */
  public static String normalizeForexSymbol(String sym) {
    // General processing first
    String org = sym;
    // Strips service decorations, then every remaining '.' and '/', leaving a bare pair:
    // 'EUR/USD', 'EUR.USD', '^EURUSD' and 'EURUSD.FXCM' all give 'EURUSD'. The order of
    // replacements matters: the longer suffixes such as '.OANDA' go before the lone '.' pass,
    // otherwise 'EURUSD.OANDA' would turn into 'EURUSDOANDA'. Case is not changed.
    sym = Util.replace(sym, "^", "");
    sym = Util.replace(sym, "O.COMP", "");
    sym = Util.replace(sym, ".OANDA", "");
    sym = Util.replace(sym, ".IDEALPRO", "");
    sym = Util.replace(sym, ".SMART", "");
    sym = Util.replace(sym, ".FXCM", "");
    sym = Util.replace(sym, ".GAIN", "");
    sym = Util.replace(sym, "@FXCM", "");
    sym = Util.replace(sym, "@GAIN", "");
    sym = Util.replace(sym, " A0-FX", "");
    sym = Util.replace(sym, "=", "");
    sym = Util.replace(sym, "FX$", "");
    sym = Util.replace(sym, ".", "");
    sym = Util.replace(sym, "/", "");
    sym = Util.replace(sym, "X:", "");

    // The 'DI' prefix that buildSourceSymbol adds for CQG targets is dropped here before any
    // length rule: 'DIEURUSD' returns 'EURUSD' at once.
    if (sym.length() > 6 && sym.startsWith("DI")) {
      return sym.substring(2);
    }
    // A lone currency is completed against USD: EUR, AUD, GBP and NZD go before it ('EUR' gives
    // 'EURUSD'), any other after it ('JPY' gives 'USDJPY'). The test upper-cases, but the text
    // appended to keeps the input's case.
    if (sym.length() == 3) {
      if (Util.in(sym.toUpperCase(), "EUR", "AUD", "GBP", "NZD"))  sym += "USD";
      else sym = "USD" + sym;
    }
    else if (sym.length() != 6) {
      // Any length other than 3 or 6 returns the untouched input, which is why buildSourceSymbol
      // checks that its result has six characters.
      return org; // We don't know what to do
    }
    return sym;
  }

  /**
   * Roots, in the spellings of several services, that isLiquidFuture accepts. Every entry has a
   * case in getMicroSymbol, so a root found here always maps to a non-null micro root; a root
   * added here without a matching case there would make getMicroContract return null for it.
   */
  private static final String[] LIQUID_FUTURES = {
      "ES", "EP", "YM", "NQ", "ENQ", "RTY", "QR", "ZS", "ZC", "ZW",

      // Currency Futures
      "6J", "JY6", "J6", "JY", "6A", "DA6", "AD", "6B", "BP6", "BP", "6C", "D6", "CD", "CA6",
      "6E", "6S", "EU6", "EU", "E6",

      "GC", "GCE", "ZG", "CL", "QCL", "GCL", "CLE", "NG", "ING", "GNG", "NGE",

      // EUREX Futures
      "FDAX", "DD", "FESX", "DSX",

      "SI",
      "NG",
      "BTC"
  };

  /**
   * Judges the instrument by getActiveContract() rather than by the instrument passed in, and only
   * futures pass.
   */
  public static boolean isLiquidFuture(MWInstrument inst) {
    if (inst == null) return false;
    inst = inst.getActiveContract();
    if (inst == null || !inst.isFuture()) return false;

    // splitContractSymbol drops a leading punctuation character and returns null only for an
    // all-digit rest; otherwise arr[0] is the root, '/ESM5' giving 'ES', and that root must be in
    // LIQUID_FUTURES.
    String[] arr = splitContractSymbol(inst.getSymbol());
    if (arr == null) return false;
    
    String sym = arr[0];
    return Util.in(sym, LIQUID_FUTURES);
  }

  /**
   * Builds the micro counterpart of a liquid future's active contract and returns it through
   * getOrCreateInstrument, which finds it or creates and registers it. The month and year pieces
   * from splitContractSymbol are reused, with the layout adjusted per service type below. Example:
   * 'ESM5' gives micro root 'MES' and contract 'MESM5'.
   */
  public static MWInstrument getMicroContract(MWInstrument baseInst) {
    if (!isLiquidFuture(baseInst)) return null;
    
    MWInstrument inst = baseInst.getActiveContract();
    String full = inst.getSymbol();
    String[] arr = splitContractSymbol(full);
    if (arr == null) return null;
    
    String sym = arr[0];
    String prefix = "";
    // A leading punctuation character such as '/' is carried into the micro symbol, and its
    // presence also changes the AD and BP mappings in getMicroSymbol: '/ADM5' gives '/M6AM5',
    // while 'ADM5' gives 'MGM5'.
    if (!Character.isLetterOrDigit(full.charAt(0))) prefix = prefix + full.charAt(0);
    
    String microSym = getMicroSymbol(prefix, sym);
    
    if (Util.isEmpty(microSym)) return null;
    String microContract = prefix + microSym + arr[1] + arr[2];
    // IB symbols split from the spaced form, such as 'YM   JUN 25' with its three-letter month,
    // are rebuilt in that layout with two spaces after the micro root: 'MYM  JUN 25', the same
    // spacing formatIbSymbol gives MYM.
    if (inst.isIB() && arr[1].length() == 3) {
      microContract = prefix + microSym + "  " + arr[1] + " " + arr[2];
    }
    // For FDAX and FESX on isRithmic sources the micro symbol uses a numeric month and a two-digit
    // year and drops any prefix: 'FDAXM5' gives 'FDXS' + '06' + '25' = 'FDXS0625' when the server
    // year is 2025.
    if (inst.isRithmic() && Util.in(sym, "FDAX", "FESX")) {
      microContract = microSym + SymbolUtil.toMonthNumber(arr[1]) + toTwoDigitYear(arr[2]);
    }

    // The micro contract is looked up or created on the active contract's own service type; null
    // comes back when the built symbol cannot be split or no generated contract of its year has
    // that exact symbol.
    return getOrCreateInstrument(microContract, inst.getSourceType(), true);
  }

  /**
   * Maps a full-size root to its micro root within the same naming scheme: 'ES' and 'EP' (the CQG
   * form of ES, per toStandardSymbol) give 'MES', 'FDAX' gives 'FDXS'. prefix matters only for AD
   * and BP, where an empty prefix selects one root and a non-empty one selects M6A or M6B.
   * Unlisted roots give null.
   */
  private static String getMicroSymbol(String prefix, String sym) {
    switch(sym) {
      case "ES":  
      case "EP": return "MES";
      case "YM": return "MYM";
      case "NQ": 
      case "ENQ": return "MNQ";
      case "RTY": return "M2K";
      case "QR": return "RX";
      case "ZS": return "XK";
      case "ZC": return "XC";
      case "ZW": return "XW";
      
      // Currency Futures
      case "6J": return "M6J";
      case "JY6": return "MJY";
      case "J6": return "WM";
      case "JY": return "M6J";
      case "6A":
      case "DA6": return "M6A";
      case "AD": return Util.isEmpty(prefix) ? "MG" : "M6A";
      case "6B":
      case "BP6": return "M6B";
      case "BP": return Util.isEmpty(prefix) ? "MB" : "M6B";
      case "6C": return "M6C";
      case "6S": return "M6S";
      case "D6": return "WK";
      case "CD": return "M6C";
      case "CA6": return "GMCD";
      case "6E":
      case "EU6":
      case "EU": return "M6E";
      case "E6": return "MF";
      
      case "GC":
      case "GCE": return "MGC";
      case "ZG": return "QMGC";
      case "CL":
      case "QCL":
      case "GCL": return "MCL";
      case "CLE": return "MCLE";
      case "NG":
      case "ING":
      case "GNG": return "QG";
      case "NGE": return "NQG";
      
      // EUREX Futures
      case "FDAX": 
      case "DD": return "FDXS";
      case "FESX": 
      case "DSX": return "FSXE";
      
      case "SI":
        return "SIL";
      
      case "BTC": return "MBT";
      
      default: 
        return null;
    }
  }

  /**
   * True for futures whose symbol carries the continuous-style marker of the instrument's own
   * source type, as judged by isSourceSpecificSymbol. Null, non-future and empty-symbol
   * instruments give false. getActiveContracts, getNextContract, getFuturesAliases and
   * getDataFeedSymbol use it to leave such symbols out of dated handling.
   */
  public static boolean isSourceSpecificFuture(MWInstrument inst) {
    if (inst == null) return false;
    if (!inst.isFuture()) return false;
    String sym = inst.getSymbol();
    if (Util.isEmpty(sym)) return false;
    return isSourceSpecificSymbol(sym, inst.getSourceType());
  }

  public static boolean isSourceSpecificSymbol(String sym, ServiceType source) {
    sym = Util.toString(sym).trim().toUpperCase();
    ServiceType type = source;
    if (type != null) {
      switch(type) {
        case IQFEED:
          return sym.endsWith("#") || sym.endsWith("#C");
        case ESIGNAL:
          return sym.endsWith("#F");
        case METASTOCK:
          return sym.endsWith("C1");
        case BARCHART:
          return sym.endsWith("Y00") || sym.endsWith("*0") || sym.endsWith("*1") || sym.endsWith("*2") || sym.endsWith("*3") || sym.endsWith("*4") || sym.endsWith("*5") || sym.endsWith("*6");
        case TRADE_STATION:
          return sym.startsWith("@");
        default:
          return sym.startsWith("@");
      }
    }

    return sym.startsWith("@");
  }
  
  /**
   * True when the symbol is at least four characters long and ends in exactly two digits after a
   * non-digit: 'ESM25' is true, 'ESM5' false, 'ES2025' false because a third digit precedes the
   * last two, 'M25' false on length. toOneDigitYear and toTwoDigitYear use it to decide whether
   * anything needs changing.
   */
  public static boolean hasTwoDigitYearSuffix(String sym) {
    if (sym == null || sym.length() < 4) return false;
    if (Character.isDigit(sym.charAt(sym.length()-1)) && Character.isDigit(sym.charAt(sym.length()-2))
    && !Character.isDigit(sym.charAt(sym.length()-3))) return true;
    return false;
  }

  /**
   * Drops the tens digit of a two-digit year suffix: 'EPM25' gives 'EPM5'. A symbol without such a
   * suffix, null included, is returned as is.
   */
  public static String toOneDigitYear(String sym) {
    if (!hasTwoDigitYearSuffix(sym)) return sym;
    return sym.substring(0, sym.length()-2) + sym.substring(sym.length()-1);
  }

  /**
   * Expands a short year against the machine clock year, unlike toTwoDigitYear, which reads
   * ServiceHome.getServerTime(). Values of 100 and above pass through. Two-digit years get the
   * current century: in 2025, 27 gives 2027 and 99 gives 2099, never 1999.
   */
  public static int expandYear(int year) {
    if (year >= 100) return year;

    int curYr = Util.getYear(System.currentTimeMillis());
    // A single digit lands in a window reaching at most three years ahead: the current decade when
    // 0 to 3 years ahead, the next decade when wrapping brings it within 3 years ahead, otherwise
    // the current decade if below the current digit, else the previous decade. In 2025: 7 gives
    // 2027, 1 gives 2021, 9 gives 2019. In 2028: 0 gives 2030 and 3 gives 2023.
    if (year < 10) {
      // Single digit. E.g. 5, 6, 7 ... etc.
      int curY1 = curYr % 10;
      int curY10 = (curYr / 10)*10;
      if (year >= curY1 && (year-curY1) <= 3) return year + curY10; // Current decade
      if ((year+10-curY1) <= 3) return (year + curY10) + 10; // Next decade
      if (year < curY1) return year+curY10; // Current decade
      else return (year+curY10)-10; // Prev decade
    }

    // Two digit XY
    year += (curYr/100)*100; // Return the Xx00 plus Y
    return year;
  }

  /**
   * String version of expandYear's rules, used by getOrCreateInstrument on the year piece of
   * splitContractSymbol. Input that is not all digits returns the current year instead of failing;
   * three or more digits are taken literally ('2025' gives 2025); one digit follows the decade
   * window ('7' in 2025 gives 2027); two digits get the current century ('25' gives 2025, '99'
   * gives 2099).
   */
  public static int parseYear(String year) {
    int curYr = Util.getYear(System.currentTimeMillis());
    if (!Util.isAllDigits(year)) return curYr;
    int yearNum = Util.toInt(year);
    if (year.length() > 2) return yearNum;
    else if (year.length() == 1) {
      int curY1 = curYr % 10;
      int curY10 = (curYr / 10)*10;
      if (yearNum >= curY1 && (yearNum-curY1) <= 3) return yearNum + curY10; // Current decade
      if ((yearNum+10-curY1) <= 3) return (yearNum + curY10) + 10; // Next decade
      if (yearNum < curY1) return yearNum+curY10; // Current decade
      else return (yearNum+curY10)-10; // Prev decade
    }
    else {
      // Two digit
      yearNum += (curYr/100)*100; // Return the Xx00 plus Y
      return yearNum;
    }
  }

  /**
   * Widens a one-digit year suffix to two digits using server time; a symbol already ending in two
   * digits comes back unchanged. The last character is read as the year digit and placed within 2
   * years back to 6 years ahead of the server year. In 2025: 'ESM5' gives 'ESM25', 'ESZ9' gives
   * 'ESZ29', 'ESH3' gives 'ESH23', and 'ESH2' gives 'ESH32' because 2022 is three years back. The
   * symbol must be non-empty for the substring calls.
   */
  public static String toTwoDigitYear(String sym) {
    if (hasTwoDigitYearSuffix(sym)) return sym;

    int year = Util.getYear(ServiceHome.getServerTime());
    int curY10 = (year/10)*10;
    int curYear100 = (year/100)*100;
    int decadeYear = curY10 + Util.toInt(sym.substring(sym.length()-1));

    // Current decade
    if (decadeYear-year > 6) decadeYear -= 10;  // Prev decade
    else if (year-decadeYear > 2) decadeYear += 10; // Next decade
    return sym.substring(0, sym.length()-1) + (decadeYear-curYear100);
  }

  /**
   * Explicit symbolData on the instrument overrides every mapping. Without it, a null sourceType
   * returns the plain symbol, and otherwise the instrument's underlying, symbol, type and expiry
   * are handed to buildSourceSymbol. inst must be non-null.
   */
  public static String getSourceSymbol(MWInstrument inst, ServiceType sourceType, ServiceType targetType) {
    String symbolData = inst.getSymbolData();
    if (!Util.isEmpty(symbolData)) return symbolData;
    if (sourceType == null) return inst.getSymbol();

    String underlying = inst.getUnderlying();
    String symbol = inst.getSymbol();
    InstrumentType type = inst.getType();
    java.util.Date expiry = inst.getExpiryDate();

    return buildSourceSymbol(underlying, symbol, type, expiry, sourceType, targetType);
  }

  /**
   * Picks the exchange string a target service expects, with checks in a fixed order. For IB, CASH
   * gives IDEALPRO and STOCK gives SMART; OANDA and OANDAV20 always give OANDA, and FOREX and FXCM
   * give their fixed names whatever the type. Later rules turn GLOBEX into CME for isRithmic and
   * isCQG targets and give DXFEED the MIC form ('CBOT' becomes 'XCBT'); anything else keeps
   * exchangeId, so an IB FUTURE falls through to these later rules.
   */
  public static String getExchangeFor(String exchangeId, String sym, InstrumentType type, ServiceType sourceType, ServiceType targetType) {
    if (targetType == IB) {
      if (type == InstrumentType.CASH) return "IDEALPRO";
      if (type == InstrumentType.STOCK) return "SMART";
    }

    if (targetType == OANDA) return "OANDA";
    if (targetType == OANDAV20) return "OANDA";
    if (targetType == TRADEKING && type == InstrumentType.CASH) return "FX";
    if (targetType == TRADE_STATION && type == InstrumentType.CASH) return "FOREX";
    if (targetType == FOREX) return "GAIN";
    if (targetType == FXCM) return "FXCM";

    // If we are looking for IB exchange data and the instrument arrived from IB we can keep the IB exchange, even if it is SMART.
    if (sourceType == IB && Util.compare(exchangeId, "SMART")) return sym;

    // targetType is null-checked here because isRithmic and isCQG are instance calls; the ==
    // comparisons above need no such check.
    if (targetType != null && (targetType.isRithmic() || targetType.isCQG()) && Util.compareIgnoreCase(exchangeId, "GLOBEX")) return "CME";

    if (targetType == ServiceType.DXFEED) return toMicExchange(exchangeId);

    return exchangeId;
  }

  /** Returns the currency for which the passed in symbol is traded/quoted/priced */
  public static String getQuoteCurrency(String sym) {
    // Returns the quoted side of a pair by taking the normalized text from index 3: 'EUR/USD'
    // gives 'USD', and a lone 'JPY' gives 'JPY' through 'USDJPY'. 'USDT' is kept whole, and any
    // other result longer than three letters is cut back to the three letters after the raw
    // symbol's first '/', or at index 3 when there is none.
    String norm = normalizeForexSymbol(sym);
    String curr = norm.substring(3);
    // A '/' can only remain when normalizeForexSymbol returned its input unchanged, as it does for
    // 'BTC/USDT', whose stripped length is 7; the text after that slash, 'USDT', is then used.
    if (norm.indexOf('/') > 0) curr = norm.substring(norm.indexOf('/')+1);
    curr = curr.toUpperCase();
    if (Util.in(curr, "USDT")) return curr;
    else if (curr.length() > 3) {
      int endPos = (sym.indexOf('/')+1);
      if (endPos <= 0) endPos = 3;
      curr = sym.substring(endPos, endPos+3);
    }
    return curr;
  }

  public static String getRootSymbol(String sym) {
    if (Util.isEmpty(sym) || sym.length() <= 3) return sym;
    sym = Util.stripLeading(sym, "@");
    if (sym.endsWith("#")) return Util.stripTrailing(sym, "#");
    if (Character.isDigit(sym.charAt(sym.length()-1))) {
      boolean twoDigitYear = hasTwoDigitYearSuffix(sym);
      if (twoDigitYear && sym.length() == 6) return sym.substring(0, 3); // ESM17
      else if (!twoDigitYear && sym.length() == 5) return sym.substring(0, 3); // ESM7
      else if (sym.length() < 3) return sym;
      else return sym.substring(0, 2); // CLG6
    }
    return sym;
  }

  /**
   * Translates one instrument's symbol from sourceType's naming into targetType's. CASH pairs are
   * normalized and reformatted per target. FUTURE instruments with an expiry get a dated symbol
   * where a dated rule exists; the rest, and futures without one, get a continuous-style symbol
   * per target. IB indices and stocks have their own tables, and any other case returns symbol
   * unchanged. baseSymbol, from resolveBaseCode, is the root every futures rule keys on.
   */
  public static String buildSourceSymbol(String underlying, String symbol, InstrumentType type,
      java.util.Date expiry, ServiceType sourceType, ServiceType targetType) {

    if (sourceType == null || targetType == null) return symbol;

    if (type == InstrumentType.CASH) {
      // defaultReturn keeps the caller's spelling, so a pair that normalizeForexSymbol cannot
      // reduce to six letters, or a target with no rule, gets its own symbol back.
      String defaultReturn = symbol;
      symbol = normalizeForexSymbol(symbol);
      if (symbol.length() != 6) return defaultReturn;

      // For 'EUR/USD': IB targets give 'EUR.USD', the slash group below gives 'EUR/USD', IQFEED
      // 'EURUSD.FXCM', BARCHART '^EURUSD', CQG 'DIEURUSD', MONEYNET 'X:EURUSD', and the two bare
      // targets 'EURUSD'.
      if (targetType.isIB()) {
        return symbol.substring(0, 3) + "." + symbol.substring(3);
      }
      else if (targetType.isFXCM() || targetType == FOREX || targetType == OANDA || targetType == OANDAV20 || targetType == TRADEKING) {
        return symbol.substring(0, 3) + "/" + symbol.substring(3);
      }
      else if (targetType == IQFEED) {
        return symbol + ".FXCM";
      }
      else if (targetType == BARCHART) {
        return "^" + symbol;
      }
      else if (targetType == ESIGNAL) {
        // Remove USD from symbol and add A0-FX
        if (symbol.startsWith("USD") || symbol.endsWith("USD")) symbol = Util.replace(symbol, "USD", "");
        // Every 'USD' occurrence is removed, so 'EURUSD' gives 'EUR A0-FX' and 'USDJPY' gives 'JPY
        // A0-FX'; a cross such as 'EURGBP' keeps both currencies.
        return symbol + " A0-FX";
      }
      else if (targetType == GOOGLE) {
        return symbol;
      }
      else if (targetType.isCQG()) {
        return "DI" + symbol;
      }
      else if (targetType == METASTOCK) {
        // A USD-first pair drops its leading USD: 'USDJPY' gives 'JPY=', while 'EURUSD' gives
        // 'EURUSD='.
        if (symbol.startsWith("USD")) return symbol.substring(3) + "=";
        else return symbol + "=";
      }
      else if (targetType == TRADE_STATION) {
        return symbol;
      }
      else if (targetType == MONEYNET) {
        return "X:" + symbol;
      }

      return defaultReturn;
    }

    // resolveBaseCode also maps CQG source codes back to standard roots, so every table below sees
    // 'ES' rather than 'EP'. Index and stock rules read symbol instead and ignore this value.
    String baseSymbol = resolveBaseCode(underlying, symbol, type, sourceType);

    if (expiry != null && (type == InstrumentType.FUTURE)) { 
      // Year and month come from the expiry in the Eastern calendar, except that
      // resolveMonthLetter prefers a letter already in the symbol: 'ESM5' expiring June 2025 gives
      // letter 'M' and year 2025.
      int year = Util.getYear(Util.ESTCal, expiry);
      String contractCode = resolveMonthLetter(symbol, baseSymbol, expiry);

      if (targetType == IQFEED) {
        // symbolTable rows hold the standard base at index 0 and the IQFEED root at index 2; for
        // base 'ES' the row gives '@ES', so the result is '@ESM25'. A base with no row falls
        // through to the continuous IQFEED mapping further down.
        for (List entry : symbolTable) {
          if (Util.compare(baseSymbol, entry.get(0))) {
            return (String)entry.get(2)+contractCode+formatYear(year, true);
          }
        }
      }
      // DXFEED dated symbols carry a slash and a two-digit year: '/ESM25'.
      if (targetType == DXFEED && type == InstrumentType.FUTURE) {
        return "/" + baseSymbol + contractCode + formatYear(year, true);
      }

      // For IB we have a special symbol when converting from some other source 
      if (targetType.isIB() && Util.in(sourceType, BARCHART, IQFEED, OEC, TRADEKING, DXFEED)) {
        // For an IB target with one of these sources, the source root is swapped for the standard
        // base by scanning that source's symbolTable column (BARCHART 1, IQFEED 2, OEC 3,
        // TRADEKING 4, DXFEED 5), with or without a leading '@' or '/'. The loop does not break,
        // so the last matching row wins. Example: BARCHART root 'D6' matches the 6C row and
        // becomes '6C'.
        int sourceIdx = 0;
        if (sourceType == BARCHART) sourceIdx = 1;
        if (sourceType == IQFEED) sourceIdx = 2;
        if (sourceType == OEC) sourceIdx = 3;
        if (sourceType == TRADEKING) sourceIdx = 4;
        if (sourceType == DXFEED) sourceIdx = 5;
        if (sourceType.isCQG()) sourceIdx = 6;
        for (List entry : symbolTable) {
          if ((entry.size() > sourceIdx) && Util.in((String)entry.get(sourceIdx), baseSymbol, "@"+baseSymbol, "/"+baseSymbol)) {
            // Found
            baseSymbol = (String)entry.get(0);
          }
        }
      }
      
      if (targetType.isIB()) {
        // The IB contract comes from rithmicBases with IB formatting; when IB has no instrument
        // for that symbol and exchange, one is built and registered, so this conversion changes
        // MWInstrument's registry. 'ZN' expiring June 2025 yields 'ZN   JUN 25'.
        ExpiringContract contract = generateIbContract(baseSymbol, contractCode, year);
        if (contract != null) {
          MWInstrument ins = MWInstrument.get(contract.getSymbol(), contract.getExchange(), IB);
          if (ins == null) {
            Util.log.info("SymbolUtil.convertSymbol() creating IB contract: "+contract.getSymbol());
            ins = contract.buildInstrument(IB);
            MWInstrument.createAndRegister(ins);
          }
          return ins.getSymbol();
        }
      }

      // IB reaches this line only when generateIbContract found no contract. isRithmic and IB
      // targets use a one-digit year ('ESM5'); CQG maps the base through toCqgSymbol and uses two
      // digits ('EPM25').
      if (targetType.isRithmic() || targetType.isIB()) {
        return baseSymbol + contractCode + formatYear(year, false);
      }
      else if (targetType.isCQG()) {
        return toCqgSymbol(baseSymbol)+contractCode+formatYear(year, true);
      }
    }

    // From here on the rules serve futures without an expiry and targets with no dated rule above;
    // MONEYNET gets 'F:' plus the base and no month.
    if (targetType == MONEYNET && type == InstrumentType.FUTURE) {
      return "F:" + baseSymbol;
    }
    
    // Continuous ESIGNAL symbols: a few bases are renamed; Eurex roots, matched on the raw symbol
    // rather than the base, get a code, a month letter and one-digit year, then '-DT', so FDAX
    // expiring June 2025 gives 'AX M5-DT'; COIL puts year before month. Any other base gives base
    // plus ' #F'.
    if (targetType == ESIGNAL && type == InstrumentType.FUTURE) {
      if (Util.compare(baseSymbol, "RB")) return "RBT #F";
      if (Util.compare(baseSymbol, "OJ")) return "JO #F";
      if (Util.compare(baseSymbol, "QC")) return "XQC #F";
      if (Util.compare(baseSymbol, "SEK")) return "SEK A0-FX";
      if (Util.compare(baseSymbol, "TRY")) return "TRY A0-FX";
      if (Util.compare(baseSymbol, "WTI")) return "WTI A0-FX";
      if (Util.compare(baseSymbol, "J7")) return "ZJ #F";
      if (Util.compare(baseSymbol, "EMD")) return "MC #F";
      if (Util.compare(baseSymbol, "ENC")) return "QCN #F";
      if (Util.compare(baseSymbol, "ENQ")) return "NQ #F";
      if (Util.compare(baseSymbol, "SMC")) return "T6 #F";
      if (Util.compare(baseSymbol, "TFE")) return "TF #F";
      // Eurex symbol mapping
      if (symbol.startsWith("FDAX")) return "AX " + getMonthYearCode(baseSymbol, expiry) + "-DT";
      if (symbol.startsWith("FESX")) return "ET " + getMonthYearCode(baseSymbol, expiry) + "-DT";
      if (symbol.startsWith("FGBL")) return "GB " + getMonthYearCode(baseSymbol, expiry) + "-DT";
      if (symbol.startsWith("FGBM")) return "GL " + getMonthYearCode(baseSymbol, expiry) + "-DT";
      if (symbol.startsWith("FGBS")) return "BZ " + getMonthYearCode(baseSymbol, expiry) + "-DT";
      if (symbol.startsWith("FGBX")) return "BX " + getMonthYearCode(baseSymbol, expiry) + "-DT";
      if (symbol.startsWith("FSTX")) return "ST " + getMonthYearCode(baseSymbol, expiry) + "-DT";
      // ICE: year code followed by month code
      if (symbol.startsWith("COIL")) return "BRN " + getYearMonthCode(baseSymbol, expiry) + "-ICE";
      return baseSymbol + " #F";
    }
    
    // Continuous METASTOCK symbols end in 'c1'; grains and currency roots get renamed codes ('6E'
    // gives 'EDc1'), and others keep the base ('ES' gives 'ESc1').
    if (targetType == METASTOCK && type == InstrumentType.FUTURE) {
      if (Util.compare(baseSymbol, "ZC")) return "Cc1";
      if (Util.compare(baseSymbol, "ZW")) return "Wc1";
      if (Util.compare(baseSymbol, "ZS")) return "Sc1";
      if (Util.compare(baseSymbol, "ZO")) return "Oc1";
      if (Util.compare(baseSymbol, "6A")) return "ADc1";
      if (Util.compare(baseSymbol, "6B")) return "BPc1";
      if (Util.compare(baseSymbol, "6C")) return "CDc1";
      if (Util.compare(baseSymbol, "6E")) return "EDc1";
      if (Util.compare(baseSymbol, "6J")) return "JYc1";
      if (Util.compare(baseSymbol, "6N")) return "NEc1";
      if (Util.compare(baseSymbol, "6S")) return "SFc1";
      
      return baseSymbol + "c1"; // MetaStock continuous contract symbol
    }
    
    // Continuous IQFEED symbols end in '#'. Checks run top to bottom, so '6J' returns '@JY#'
    // before the generic rule turning any other '6' root into '@M' + base + '#' ('6A' gives
    // '@M6A#'). Eurex roots are matched on the raw symbol, and the fallback is '@' + base + '#'
    // ('ES' gives '@ES#').
    if (targetType == IQFEED && type == InstrumentType.FUTURE) {
      if (Util.compare(baseSymbol, "6L")) return "@BR#";
      if (Util.compare(baseSymbol, "6N")) return "@NE#";
      if (Util.compare(baseSymbol, "6M")) return "@PX#";
      if (Util.compare(baseSymbol, "J7")) return "@JE#";
      if (Util.compare(baseSymbol, "6J")) return "@JY#";
      if (baseSymbol.startsWith("6")) return "@M"+baseSymbol+"#";
      if (Util.compare(baseSymbol, "ZC")) return "@C#";
      if (Util.compare(baseSymbol, "ZI")) return "@YI#";
      if (Util.compare(baseSymbol, "SI")) return "@YI#";
      if (Util.compare(baseSymbol, "ZW")) return "@W#";
      if (Util.compare(baseSymbol, "ZS")) return "@S#";
      if (Util.compare(baseSymbol, "ZO")) return "@O#";
      if (Util.compare(baseSymbol, "ZL")) return "@BO#";
      if (Util.compare(baseSymbol, "ZM")) return "@SM#";
      if (Util.compare(baseSymbol, "ZR")) return "@RR#";
      if (Util.compare(baseSymbol, "DX")) return "@DX#";
      if (Util.compare(baseSymbol, "GE")) return "@ED#";
      if (Util.compare(baseSymbol, "ZB")) return "@US#";
      if (Util.compare(baseSymbol, "ZN")) return "@TY#";
      if (Util.compare(baseSymbol, "ZF")) return "@FV#";
      if (Util.compare(baseSymbol, "ZT")) return "@TU#";
      if (Util.compare(baseSymbol, "ZG")) return "@ZG#";
      if (Util.compare(baseSymbol, "ZI")) return "@ZI#";
      if (Util.compare(baseSymbol, "QC")) return "@QC#";
      if (Util.compare(baseSymbol, "GC")) return "QGC#";
      if (Util.compare(baseSymbol, "GSR")) return "QGSR#";
      if (Util.compare(baseSymbol, "HG")) return "+HG#";
      if (Util.compare(baseSymbol, "PL")) return "+PL#";
      if (Util.compare(baseSymbol, "PA")) return "+PA#";
      if (Util.compare(baseSymbol, "SI")) return "+SI#";
      if (Util.compare(baseSymbol, "HO")) return "+HO#";
      if (Util.compare(baseSymbol, "NG")) return "+NG#";
      if (Util.compare(baseSymbol, "CL")) return "+CL#";
      if (Util.compare(baseSymbol, "BB")) return "EB#";
      if (Util.compare(baseSymbol, "RB")) return "+RB#";
      if (Util.compare(baseSymbol, "QM")) return "@QM#";
      if (Util.compare(baseSymbol, "QG")) return "@QG#";
      if (Util.compare(baseSymbol, "NKD")) return "@NKD#";
      if (Util.compare(baseSymbol, "ZD")) return "@DD#";
      if (Util.compare(baseSymbol, "QCN")) return "@QCN#";
      if (Util.compare(baseSymbol, "MD")) return "@MD#";
      if (Util.compare(baseSymbol, "SMC")) return "@SMC#";
      if (Util.compare(baseSymbol, "SMP")) return "@SMP#";
      if (Util.compare(baseSymbol, "BIO")) return "@BIO#";
      if (symbol.startsWith("FDAX")) return "XG#";
      if (symbol.startsWith("FESX")) return "EX#";
      if (symbol.startsWith("FGBL")) return "BD#";
      if (symbol.startsWith("FGBM")) return "BL#";
      if (symbol.startsWith("FGBS")) return "EZ#";
      if (symbol.startsWith("FGBX")) return "BX#";
      if (Util.compare(baseSymbol, "TF")) return "TF#";
      if (Util.compare(baseSymbol, "QR")) return "@RTY#";
      if (Util.compare(baseSymbol, "VX")) return "@VX#";

      return "@" + baseSymbol + "#";
    }
    
    // BARCHART is also reached with an expiry, since the dated block above has no BARCHART case;
    // without an expiry the raw symbol is returned. The base is renamed through the chain below,
    // then the month letter and year modulo 100 are appended: '6E' expiring June 2025 gives
    // 'E6M25'.
    if (targetType == BARCHART && type == InstrumentType.FUTURE) {
      if (expiry == null) return symbol;
      if (Util.compare(baseSymbol, "NKD")) baseSymbol = "NY";
      else if (Util.compare(baseSymbol, "QCN")) baseSymbol = "NQ";
      else if (Util.compare(baseSymbol, "SMC")) baseSymbol = "PC";
      else if (Util.compare(baseSymbol, "SMP")) baseSymbol = "PC";
      else if (Util.compare(baseSymbol, "EMD")) baseSymbol = "EW";
      else if (Util.compare(baseSymbol, "BIO")) baseSymbol = "NB";
      else if (Util.compare(baseSymbol, "6A"))   baseSymbol = "A6";
      else if (Util.compare(baseSymbol, "M6A"))   baseSymbol = "A6";
      else if (Util.compare(baseSymbol, "6C"))   baseSymbol = "D6";
      else if (Util.compare(baseSymbol, "6B"))   baseSymbol = "B6";
      else if (Util.compare(baseSymbol, "M6B"))   baseSymbol = "B6";
      else if (Util.compare(baseSymbol, "6E"))   baseSymbol = "E6";
      else if (Util.compare(baseSymbol, "M6E"))   baseSymbol = "E6";
      else if (Util.compare(baseSymbol, "6J"))   baseSymbol = "J6";
      else if (Util.compare(baseSymbol, "M6J"))   baseSymbol = "J6";
      else if (Util.compare(baseSymbol, "6M"))   baseSymbol = "M6";
      else if (Util.compare(baseSymbol, "6N"))   baseSymbol = "N6";
      else if (Util.compare(baseSymbol, "6S"))   baseSymbol = "S6";
      else if (Util.compare(baseSymbol, "M6S"))   baseSymbol = "S6";
      else if (Util.compare(baseSymbol, "6T"))   baseSymbol = "T6";
      else if (Util.compare(baseSymbol, "6L"))   baseSymbol = "L6";
      else if (Util.compare(baseSymbol, "TRY"))   baseSymbol = "E4";
      else if (Util.compare(baseSymbol, "SEK"))   baseSymbol = "SK";
      else if (Util.compare(baseSymbol, "GPB"))   baseSymbol = "PD";
      else if (Util.compare(baseSymbol, "ZI"))   baseSymbol = "SI";
      else if (Util.compare(baseSymbol, "NK"))   baseSymbol = "NY";
      else if (Util.compare(baseSymbol, "TF"))   baseSymbol = "RJ";
      else if (Util.compare(baseSymbol, "DC"))   baseSymbol = "DL";
      else if (symbol.startsWith("FDAX"))        baseSymbol = "DY";
      else if (symbol.startsWith("FGBL"))        baseSymbol = "GG";
      else if (symbol.startsWith("FGBM"))        baseSymbol = "HR"; // Euro-Bobl
      else if (symbol.startsWith("FESX"))        baseSymbol = "FX"; // Euro STOXX 50
      else if (symbol.startsWith("FGBS"))        baseSymbol = "HF"; // Euro-Schatz
      else if (symbol.startsWith("FSTX"))        baseSymbol = "FS";
      int year = Util.getYear(expiry) % 100;
      return baseSymbol + resolveMonthLetter(symbol, baseSymbol, expiry) + year;
    }
    
    // The index tables apply only when the source is IB; each maps a fixed set of IB index names,
    // and unknown names get the target's prefix or suffix ('RUT' gives '$RUT' for ESIGNAL and
    // 'RUT.X' for IQFEED). sourceType is known non-null here because of the first check in the
    // method.
    if (sourceType.isIB() && targetType == ESIGNAL && type == InstrumentType.INDEX) {
      if (Util.compare(symbol, "DTX")) return "$DTX";
      if (Util.compare(symbol, "DJX")) return "$DNS";
      if (Util.compare(symbol, "INDU")) return "$INDU";
      if (Util.compare(symbol, "SPX")) return "$SPX";
      if (Util.compare(symbol, "NDX")) return "$NDX";
      if (Util.compare(symbol, "COMP")) return "$COMPQ";

      return "$" + symbol;
    }
    
    if (sourceType.isIB() && targetType == IQFEED && type == InstrumentType.INDEX) {
      if (Util.compare(symbol, "DTX")) return "TRAN.X";
      if (Util.compare(symbol, "DJX")) return "TRAN.X";
      if (Util.compare(symbol, "INDU")) return "INDU.X";
      if (Util.compare(symbol, "SPX")) return "SPX.XO";
      if (Util.compare(symbol, "NDX")) return "NDX.X";
      if (Util.compare(symbol, "COMP")) return "COMP.X";

      return symbol + ".X";
    }
    
    if (sourceType.isIB() && targetType == METASTOCK && type == InstrumentType.INDEX) {
      if (Util.compare(symbol, "DTX")) return ".DJT";
      if (Util.compare(symbol, "INDU")) return ".DJI";
      if (Util.compare(symbol, "SPX")) return ".SPX";
      if (Util.compare(symbol, "NDX")) return ".NDX";
      if (Util.compare(symbol, "COMP")) return ".IXIC"; 

      return "." + symbol;
    }
    
    if (sourceType.isIB() && targetType == BARCHART && type == InstrumentType.INDEX) {
      if (Util.compare(symbol, "DTX")) return "$DOWT";
      if (Util.compare(symbol, "DJX")) return "$DOWT";
      if (Util.compare(symbol, "INDU")) return "$DOWI";
      if (Util.compare(symbol, "SPX")) return "$SPX";
      if (Util.compare(symbol, "NDX")) return "$IUXX";
      if (Util.compare(symbol, "COMP")) return "$NASX"; 

      return "$" + symbol;
    }
    
    if (sourceType.isIB() && type == InstrumentType.STOCK) {
      // IB separates share classes with a space, use a dot instead
      symbol = Util.replace(symbol, " ", ".");
    }

    // No mapping available.
    return symbol; 
  }

  /**
   * Month letter for a date in the Eastern calendar, with CL's one-month shift applied by
   * monthIndexToLetter. A null date gives an empty letter instead of throwing.
   */
  private static String getMonthLetter(String sym, java.util.Date date) {
    if (date == null) return "";

    int month = Util.getMonth(Util.ESTCal, date);

    return monthIndexToLetter(sym, month);
  }

  /**
   * Takes a zero-based month index, as Calendar uses, and returns the futures letter F, G, H, J,
   * K, M, N, Q, U, V, X or Z. For exactly 'CL' the index moves one month on and wraps: November
   * (10) gives 'Z' and December (11) gives 'F'. Indices outside 0 to 11 give an empty string.
   */
  private static String monthIndexToLetter(String sym, int monthIdx) {
    if (Util.in(sym, "CL")) {
      // CL uses the letter of the following month
      monthIdx++;
      if (monthIdx > 11) monthIdx -= 12;
    }

    switch (monthIdx) {
    case 0: return "F";
    case 1: return "G";
    case 2: return "H";
    case 3: return "J";
    case 4: return "K";
    case 5: return "M";
    case 6: return "N";
    case 7: return "Q";
    case 8: return "U";
    case 9: return "V";
    case 10: return "X";
    case 11: return "Z";
    }

    return "";
  }

  /**
   * Letter, then last year digit: an FDAX expiry in June 2025 gives 'M5'.
   */
  private static String getMonthYearCode(String sym, java.util.Date date) {
    String letter = getMonthLetter(sym, date);
    int year = Util.getYear(date);
    
    return letter + year % 10;
  }

  /**
   * Year digit before letter, for the COIL mapping. The month index is advanced by one before the
   * lookup, so a May expiry (index 4) looks up index 5, 'M', and 2025 gives '5M'.
   */
  private static String getYearMonthCode(String sym, java.util.Date date) {
    String letter = monthIndexToLetter(sym, Util.getMonth(date)+1);
    int year = Util.getYear(date);
    
    return year % 10 + letter;
  }
  
  
  /**
   * Adjusts a stock symbol to a service's conventions. METASTOCK upper-cases it, appends an
   * exchange suffix for listed names ('AAPL' gives 'AAPL.O', 'XOM' gives 'XOM.N') and rewrites the
   * BRK classes to 'BRKa' or 'BRKb'; IB rewrites them to 'BRK A' and 'BRK B'. For TRADIER and
   * DXFEED every '.' becomes '/' ('BRK.B' gives 'BRK/B'). sourceType must be non-null, since any
   * other value reaches sourceType.isIB().
   */
  public static String normalizeStockSymbol(String sym, ServiceType sourceType) {
    if (sourceType == METASTOCK) {
        sym = sym.toUpperCase();
        if (Util.in(sym.toUpperCase(), "BIDU", "COST", "DECK", "FSLR", "LULU", "NFLX", "QCOM", "SBUX", "SHLD", "SNDK", "TXN", "WYNN", "QQQ", "AAPL", "MSFT", "EBAY", "GOOG", "GOOGL", "CSCO", "INTC", "YHOO", "AMZN")) return sym+".O";
        if (Util.in(sym.toUpperCase(), "AEO", "BTU", "CSX", "DE", "FCX", "FDX", "GS", "HAL", "HD", "HES", "KO", "LOW", "PBR", "PHM", "POT", "RIG", "UA", "VLO", "XOM", "AXP", "BAC", "CAT", "USB", "IBM", "HPQ", "WMT", "JCP", "DIS", "GE", "MCD", "MAN", "C", "F", "TM", "HMC", "ORCL")) return sym+".N";
        
        // MetaStock symbol requirements
        if (Util.in(sym.toUpperCase(), "BRK.A", "BRK A", "BRKA")) return "BRKa";
        if (Util.in(sym.toUpperCase(), "BRK.B", "BRK B", "BRKB")) return "BRKb";
    }
    else if (sourceType.isIB()) {
      // IB symbol requirements
      if (Util.in(sym.toUpperCase(), "BRK.A", "BRK A", "BRKA")) return "BRK A";
      if (Util.in(sym.toUpperCase(), "BRK.B", "BRK B", "BRKB")) return "BRK B";
    }

    if ((sourceType == TRADIER || sourceType == ServiceType.DXFEED) && sym.indexOf('.') >= 0) {
      sym = Util.replace(sym, ".", "/");
    }

    return sym;
  }

  /**
   * Returns a well-known index's symbol on a given service: SP500 gives 'SPX.XO' on IQFEED and
   * 'SPX' on IB. Each index has a default for services not listed, except FTSE, whose default is
   * null; Symbol values outside these cases also give null. Both arguments must be non-null,
   * because switching on a null enum throws NullPointerException.
   */
  public static String getIndexSymbol(Symbol sym, ServiceType type) {
    switch(sym) {
    case SP500:
      switch (type) {
      case BARCHART: return "$SPX";
      case ESIGNAL: return "$SPX";
      case IQFEED: return "SPX.XO";
      case METASTOCK: return ".SPX";
      case TRADE_STATION: return "$INX";
      case DITTO_TRADE: return "$SPX";
      case GOOGLE: return ".INX";
      case TDA: return "$SPX.X";
      case IB: case MEINTRADE: return "SPX";
      case TRADEKING: return "$SPX";

      default: return "$SPX";
      }

    case NASDAQ_100:
      switch (type) {
      case BARCHART: return "$IUXX";
      case ESIGNAL: return "$NDX";
      case GOOGLE: return ".NDX";
      case IQFEED: return "NDX.X";
      case METASTOCK: return ".NDX";
      case TDA: return "$NDX.X";
      case IB: case MEINTRADE: return "NDX";
      case TRADEKING: return "$NDX";

      default: return "$NDX";
      }

    case DJIA:
      switch (type) {
      case BARCHART: return "$DOWI";
      case ESIGNAL: return "$INDU";
      case DITTO_TRADE: return "$INDU";
      case GOOGLE: return ".DJI";
      case IQFEED: return "INDU.X";
      case METASTOCK: return ".DJI";
      case TDA: return "$DJI";
      case TRADE_STATION: return "$INDU";
      case IB: case MEINTRADE: return "INDU";
      case TRADEKING: return "$DJI";

      default: return "$INDU";
      }

    case DJT:
      switch (type) {
      case BARCHART: return "$DOWT";
      case IQFEED: return "TRAN.X";
      case GOOGLE: return ".DJT";
      case METASTOCK: return ".DJT";
      case TDA: return "$DJT";
      case TRADE_STATION: return "$TRAN";
      case IB: case MEINTRADE: return "DTX";
      case TRADEKING: return "$TRAN";

      default: return "$DTX";
      }

    case FTSE:
      switch (type) {
      case GOOGLE: return ".FTSE";
      case METASTOCK: return ".FTSE";

      default: return null;
      }

    case NASDAQ_COMP:
      switch (type) {
      case BARCHART: return "$NASX";
      case ESIGNAL: return "$COMPQ";
      case GOOGLE: return ".IXIC";
      case IQFEED: return "COMPX.X";
      case METASTOCK: return ".IXIC";
      case TDA: return "$COMPX";
      case TRADE_STATION: return "$COMPX";
      case DITTO_TRADE: return "$COMPQ";
      case IB: case MEINTRADE: return "COMP";
      case TRADEKING: return "$COMPQ";

      default: return "$COMPQ";
      }

    default:
      break;
    }

    return null;
  }

  /**
   * Smallest price step for a pair. Decorations are cleaned first, so '^EUR/USD', 'EURUSD=R' and
   * 'EURUSD.FXCM' all become 'EURUSD'. Unparseable symbols log a warning and get 0.00001, the same
   * as the final default. Tiers: crosses against HKD, ZAR, SGD, TRY and CZK 0.000001; HUF pairs,
   * USDCNY and TRYJPY 0.0001; JPY, THB and INR pairs 0.001; silver and gold against JPY 0.1; gold
   * against other currencies 0.001.
   */
  public static double getForexMinTick(String sym) {
    String org = sym;
    // First remove any invalid characters
    sym = Util.trim(sym);
    sym = Util.replace(sym, "=R", "");
    sym = Util.replace(sym, "^", "");
    sym = Util.replace(sym, "+", "");
    sym = Util.replace(sym, "/", "");
    sym = Util.replace(sym, "=", "");
    // A 'DR' prefix is dropped, so 'DREURUSD' gives 'EURUSD'.
    if (sym.startsWith("DR")) sym = sym.substring(2);

    // Everything from the first space or '@' after index 0 is cut ('EURUSD A0-FX' and
    // 'EURUSD@FXCM' give 'EURUSD'); a dot suffix is cut only when the string is at least 8 long,
    // so 'EUR.USD' keeps both halves and just loses the dot on the next line.
    if (sym.indexOf(' ') > 0) sym = sym.substring(0, sym.indexOf(' '));
    if (sym.indexOf('@') > 0) sym = sym.substring(0, sym.indexOf('@'));
    if (sym.indexOf('.') > 0 && sym.length() >= 8) sym = sym.substring(0, sym.lastIndexOf('.'));
    sym = Util.replace(sym, ".", "");

    // A lone currency is put after USD: 'JPY' gives 'USDJPY' and tick 0.001. Unlike
    // normalizeForexSymbol, EUR is not put first, so 'EUR' gives 'USDEUR' and the default 0.00001.
    if (sym.length() == 3) sym = "USD" + sym;
    if (sym.length() != 6) {
      Util.log.warning("SymbolUtil::getFOREXMinTick() invalid symbol: " + org + " sym<"+sym+">");
      return 0.00001;
    }

    // Interned, so the string is the same instance as any equal string literal in the lists below.
    sym = sym.intern();

    if (Util.in(sym, "USDHKD", "USDZAR", "USDSGD", "USDTRY", "USDCZK", "GBPHKD", "GBPZAR", "GBPSGD", "GBPTRY", "GBPCZK",
        "CADHKD", "CADZAR", "CADSGD", "CADTRY", "CADCZK", "AUDHKD", "AUDZAR", "AUDSGD", "AUDTRY",
        "AUDCZK", "EURHKD", "EURZAR", "EURSGD", "EURTRY", "EURCZK", "CHFHKD", "CHFZAR")) return 0.000001;
    else if (Util.in(sym, "USDHUF", "USDCNY", "EURHUF", "GBPHUF", "CADHUF", "AUDHUF", "TRYJPY")) return 0.0001;
    else if (Util.in(sym, "USDJPY", "EURJPY", "GBPJPY", "CADJPY", "AUDJPY", "USDTHB", "USDINR", "HKDJPY", "ZARJPY", "SGDJPY", "SEKJPY", "NZDJPY","CHFJPY")) return 0.001;
    else if (Util.in(sym, "XAGJPY", "XAUJPY")) return 0.1;
    else if (Util.in(sym, "XAUXAG", "XAUUSD", "XAUAUD", "XAUGBP", "XAUEUR", "XAUCAD", "XAUHKD", "XAUNZD", "XAUSGD", "XAUCHF")) return 0.001;
    else return 0.00001;
  }
  
  /**
   * One pip is ten minimum ticks: 0.0001 for 'EURUSD', 0.01 for 'USDJPY'; getForexMinTick's
   * cleaning and default carry over.
   */
  public static double getForexPipSize(String sym) {
    return getForexMinTick(sym)*10;
  }

  /**
   * Minimum tick of a crypto pair after trimming and removing '/' and '^', so 'BTC/USD' becomes
   * 'BTCUSD' and gives 0.01. Matching is exact and case-sensitive, as a String switch is, so
   * 'btcusd' counts as unmapped. Empty input returns 0.01 without a log; an unmapped pair logs a
   * warning and returns 0.01. Fiat-quoted pairs use steps from 0.01 to 0.000001, BTC-quoted ones
   * go down to 1e-9.
   */
  public static double getCryptoMinTick2(String sym) {
    sym = Util.replace(Util.replace(Util.trim(sym), "/", ""), "^", "");
    if (Util.isEmpty(sym)) return 0.01;
    switch(sym) {
      // US Dollar Cash Symbols
      case "BTCUSD": return 0.01;
      case "BTCEUR": return 0.01;
      case "BTCGBP": return 0.01;
      case "BTCJPY": return 0.01;
      case "BTCCAD": return 0.01;
      case "BTCAUD": return 0.01;
      case "BTGUSD": return 0.01;
      case "BT2USD": return 0.01;
      case "BCHUSD": return 0.01;
      case "BCHEUR": return 0.01;
      case "BCHGBP": return 0.01;
      case "BCHJPY": return 0.01;
      case "BCHCAD": return 0.01;
      case "BCHAUD": return 0.01;
      case "ETHUSD": return 0.01;
      case "ETHEUR": return 0.01;
      case "ETHGBP": return 0.01;
      case "ETHJPY": return 0.01;
      case "ETHCAD": return 0.01;
      case "ETHAUD": return 0.01;
      case "LTCUSD": return 0.01;
      case "LTCEUR": return 0.01;
      case "LTCCAD": return 0.01;
      case "LTCAUD": return 0.01;
      case "XMRUSD": return 0.01;
      case "XMREUR": return 0.01;
      case "XMRGBP": return 0.01;
      case "ZECUSD": return 0.01;
      case "ZECEUR": return 0.01;
      case "DASHUSD": return 0.01;
      case "DASHEUR": return 0.01;
      case "DASHGBP": return 0.01;
      case "XRPUSD": return 0.0001;
      case "XRPEUR": return 0.0001;
      case "NEOUSD": return 0.01;
      case "IOTUSD": return 0.0001;
      case "XLMUSD": return 0.0001;
      case "WAVESUSD": return 0.01;
      case "OMGUSD": return 0.01;
      case "EOSUSD": return 0.01;
      case "ETPUSD": return 0.01;
      case "SANUSD": return 0.01;
      case "USDTUSD": return 0.0001;
      case "NXTUSD": return 0.0001;
      case "DATUSD": return 0.0001;
      case "STXUSD": return 0.0001;
      case "EXMUSD": return 0.0001;
      case "STRATUSD": return 0.01;
      case "ETCUSD": return 0.01;
      case "LSKUSD": return 0.01;
      case "CVCUSD": return 0.0001;
      case "REPUSD": return 0.0001;
      case "XVGUSD": return 0.000001;
  
      // Bitcoin based symbols
      case "BTGBTC": return 0.00001;
      case "BT2BTC": return 0.00001;
      case "BCHBTC": return 0.0001;
      case "ETHBTC": return 0.00001;
      case "LTCBTC": return 0.00001;
      case "XRPBTC": return 0.00000001;
      case "XMRBTC": return 0.00001;
      case "ZECBTC": return 0.00001;
      case "DASHBTC": return 0.00001;
      case "NEOBTC": return 0.000001;
      case "IOTBTC": return 0.0000001;
      case "XLMBTC": return 0.00000001;
      case "WAVESBTC": return 0.00000001;
      case "OMGBTC": return 0.00000001;
      case "EOSBTC": return 0.0000001;
      case "ETPBTC": return 0.00000001;
      case "SANBTC": return 0.000001;
      case "NXTBTC": return 0.00000001;
      case "STXBTC": return 0.00000001;
      case "STRATBTC": return 0.0000001;
      case "ETCBTC": return 0.000001;
      case "USDTBTC": return 0.000000001;
      case "XEMBTC": return 0.00000001;
      case "LSKBTC": return 0.000001;
      case "CVCBTC": return 0.0000001;
      case "DATBTC": return 0.00000001;
      case "REPBTC": return 0.000001;
      case "DOGEBTC": return 0.0000001;
      case "XVGBTC": return 0.00000001;
      case "PTOYBTC":
        return 0.00000001;
      case "DOGEUSD":
      case "DOGEUSDT":
      case "DOGEEUR":
      case "DOGECAD": 
      case "DOGEAUD":
      case "DOGEBUSD":
      case "DOGEUSDC":
        return 0.00001;
      case "DOGEETH":
        return 0.000001;
      default:
        Util.log.warning("SymbolUtil::getCryptoMinTick() unmapped symbol: " + sym);
        return 0.01;
    }
  }
  
  /**
   * Returns a 'Base/Quote' display name, cleaned the same way as getCryptoMinTick2; unknown or
   * empty symbols give null. This table and the tick table are kept separately, so a pair added
   * here, such as 'DOGEGBP', still gets the tick method's default and warning unless it is added
   * there too.
   */
  public static String getCryptoDescription(String sym) {
    sym = Util.replace(Util.replace(Util.trim(sym), "/", ""), "^", "");
    if (Util.isEmpty(sym)) return null;
    switch(sym) {
    case "BTCUSD": return "Bitcoin/US Dollar";
    case "BTCEUR": return "Bitcoin/European Euro";
    case "BTCGBP": return "Bitcoin/British Pound";
    case "BTCJPY": return "Bitcoin/Japanese Yen";
    case "BTCCAD": return "Bitcoin/Canadian Dollar";
    case "BTCAUD": return "Bitcoin/Australian Dollar";
    case "BTGUSD": return "Bitcoin Gold/US Dollar";
    case "BTGBTC": return "Bitcoin Gold/Bitcoin";
    case "BT2USD": return "Bitcoin SegWit2X/US Dollar";
    case "BT2BTC": return "Bitcoin SegWit2X/Bitcoin";
    case "BCHUSD": return "Bitcoin Cash/US Dollar";
    case "BCHEUR": return "Bitcoin Cash/European Euro";
    case "BCHGBP": return "Bitcoin Cash/British Pound";
    case "BCHJPY": return "Bitcoin Cash/Japanese Yen";
    case "BCHCAD": return "Bitcoin Cash/Canadian Dollar";
    case "BCHAUD": return "Bitcoin Cash/Australian Dollar";
    case "BCHBTC": return "Bitcoin Cash/Bitcoin";
    case "ETHUSD": return "Etherium/US Dollar";
    case "ETHEUR": return "Etherium/European Euro";
    case "ETHGBP": return "Etherium/British Pound";
    case "ETHJPY": return "Etherium/Japanese Yen";
    case "ETHCAD": return "Etherium/Canadian Dollar";
    case "ETHAUD": return "Etherium/Australian Dollar";
    case "ETHBTC": return "Etherium/Bitcoin";
    case "DOGEUSD":
      return "Dogecoin/US Dollar";
    case "DOGEUSDT":
      return "Dogecoin/USDT";
    case "DOGEUSDC":
      return "Dogecoin/USDC";
    case "DOGEBUSD":
      return "Dogecoin/BUSD";
    case "DOGEEUR":
      return "Dogecoin/European Euro";
    case "DOGEGBP":
      return "Dogecoin/British Pound";
    case "DOGEJPY":
      return "Dogecoin/Japanese Yen";
    case "DOGECAD": 
      return "Dogecoin/Canadian Dollar";
    case "DOGEAUD":
      return "Dogecoin/Australian Dollar";
    case "DOGEBTC":
      return "Dogecoin/Bitcoin";
    case "DOGEETH":
      return "Dogecoin/Etherium";
    case "LTCUSD": return "Litecoin/US Dollar";
    case "LTCEUR": return "Litecoin/European Euro";
    case "LTCCAD": return "Litecoin/Canadian Dollar";
    case "LTCAUD": return "Litecoin/Australian Dollar";
    case "LTCBTC": return "Litecoin/Bitcoin";
    case "XMRUSD": return "Monero/US Dollar";
    case "XMREUR": return "Monero/European Euro";
    case "XMRGBP": return "Monero/British Pound";
    case "XMRBTC": return "Monero/Bitcoin";
    case "ZECUSD": return "ZCash/US Dollar";
    case "ZECEUR": return "ZCash/European Euro";
    case "ZECBTC": return "ZCash/Bitcoin";
    case "DASHUSD": return "DigitalCash/US Dollar";
    case "DASHEUR": return "DigitalCash/European Euro";
    case "DASHGBP": return "DigitalCash/British Pound";
    case "DASHBTC": return "DigitalCash/Bitcoin";
    case "XRPUSD": return "Ripple/US Dollar";
    case "XRPEUR": return "Ripple/European Euro";
    case "XRPBTC": return "Ripple/Bitcoin";
    case "NEOUSD": return "NEO/US Dollar";
    case "NEOBTC": return "NEO/Bitcoin";
    case "IOTUSD": return "IOTA/US Dollar";
    case "IOTBTC": return "IOTA/Bitcoin";
    case "XLMUSD": return "Stellar/US Dollar";
    case "XLMBTC": return "Stellar/Bitcoin";
    case "WAVESUSD": return "Waves/US Dollar";
    case "WAVESBTC": return "Waves/Bitcoin";
    case "OMGUSD": return "OmiseGo/US Dollar";
    case "OMGBTC": return "OmiseGo/Bitcoin";
    case "EOSUSD": return "EOS/US Dollar";
    case "EOSBTC": return "EOS/Bitcoin";
    case "ETPUSD": return "Metaverse/US Dollar";
    case "ETPBTC": return "Metaverse/Bitcoin";
    case "SANUSD": return "Santiment/US Dollar";
    case "SANBTC": return "Santiment/Bitcoin";
    case "USDTUSD": return "Tether/US Dollar";
    case "USDTBTC": return "Tether/Bitcoin";
    case "NXTUSD": return "Nxt/US Dollar";
    case "NXTBTC": return "Nxt/Bitcoin";
    case "DATUSD": return "Datum/US Dollar";
    case "DATBTC": return "Datum/Bitcoin";
    case "STXUSD": return "Stox/US Dollar";
    case "STXBTC": return "Stox/Bitcoin";
    case "STRATUSD": return "Stratis/US Dollar";
    case "STRATBTC": return "Stratis/Bitcoin";
    case "XEMUSD": return "NEM/US Dollar";
    case "XEMBTC": return "NEM/Bitcoin";
    case "ETCUSD": return "Ethereum Classic/US Dollar";
    case "ETCBTC": return "Ethereum Classic/Bitcoin";
    case "LSKUSD": return "Lisk/US Dollar";
    case "LSKBTC": return "Lisk/Bitcoin";
    case "CVCUSD": return "Civic/US Dollar";
    case "CVCBTC": return "Civic/Bitcoin";
    case "REPBTC": return "Augur/Bitcoin";
    case "REPUSD": return "Augur/US Dollar";
    case "XVGBTC": return "Verge/Bitcoin";
    case "XVGUSD": return "Verge/US Dollar";
    case "PTOYBTC": return "Patientory/Bitcoin";
    }
    return null;
  }

  public static double getTickSize(String sym) {
    if (Util.compare(sym, "US")) return 1 / 32.0;

    ContractBase b = rithmicBases.get(sym);
    if(b == null) b = tradeKingBases.get(sym);
    if(b == null) b = barchartBases.get(sym);
    if(b == null) b = dxfeedBases.get(sym);
    if(b == null) b = cqgBases.get(sym);
    if(b == null) b = oecBases.get(sym);
    if(b == null) return 0.01;

    return b.minTick;
  }
  
  /**
   * Same search order as getTickSize, returning the base's exchange, or null when no map holds the
   * root. dxfeedBases entries carry the MIC form from toMicExchange, so 'MCD', which only that map
   * holds, gives 'XCME' rather than 'CME'.
   */
  public static String getExchangeCode(String sym) {
    ContractBase b = rithmicBases.get(sym);
    if(b == null) b = tradeKingBases.get(sym);
    if(b == null) b = barchartBases.get(sym);
    if(b == null) b = dxfeedBases.get(sym);
    if(b == null) b = cqgBases.get(sym);
    if(b == null) b = oecBases.get(sym);
    if(b == null) return null;

    return b.exchange;
  }
  
  /**
   * Looks only in cqgBases, so it expects a CQG code: 'EP' gives 'CME', while the standard 'ES'
   * gives null.
   */
  public static String getCqgExchange(String sym) {
    ContractBase b = cqgBases.get(sym);
    if(b == null) return null;

    return b.exchange;
  }
  
  /**
   * Instrument-level wrapper over resolveBaseCode; inst must be non-null.
   */
  private static String getBaseCode(MWInstrument inst) {
    return resolveBaseCode(inst.getUnderlying(), inst.getSymbol(), inst.getType(), inst.getSourceType());
  }

  /**
   * Derives the standard root the futures tables key on, starting from getRootSymbol of the
   * underlying, or of the symbol when the underlying is empty. IB futures instead cut the raw
   * symbol by length: 5 characters keep 3 ('NKDM5' gives 'NKD'), under 3 keep it whole, others
   * keep 2 ('ESM5' gives 'ES', 'CLE' gives 'CL'). Other sources drop a leading '@' or '/' and keep
   * the next two characters ('/6E' gives '6E'). CQG codes are mapped back last: 'EP' becomes 'ES'.
   */
  private static String resolveBaseCode(String underlying, String symbol, InstrumentType type, ServiceType sourceType) {
    String ret = getRootSymbol(Util.isEmpty(underlying) ? symbol : underlying);
    
    if (sourceType != null && sourceType.isIB() 
    && (type == InstrumentType.FUTURE || type == InstrumentType.CONT_FUTURE)) 
    {
      if (symbol.length() == 5) {
        ret = symbol.substring(0, 3);
      }
      else if (symbol.length() < 3) {
        ret = symbol;
      }
      else {
        // CLE -> CL
        ret = symbol.substring(0, 2);
      }
    }
    else {
      if (!Util.isEmpty(ret) && (ret.startsWith("@") || ret.startsWith("/")) && ret.length() > 2) {
        ret = ret.substring(1, 3);
      }
    }
    
    if (sourceType != null && sourceType.isCQG()) {
      ret = toStandardSymbol(ret);
    }
    
    return ret;
  }

  /** Splits the passed in symbol into code, letter, and year */
  public static String[] splitContractSymbol(String symbol) {
    // Splits a contract symbol into root, month piece and year piece after dropping one leading
    // punctuation character. The common path takes the last non-digit as the month: 'ESM25' gives
    // ['ES','M','25'] and '/CLZ5' gives ['CL','Z','5']. Only an all-digit rest returns null; 'ES'
    // splits into ['E','S',''], so callers cannot use null to detect a missing year.
    if (Util.isEmpty(symbol)) return null; // Not expected, but check anyway
    if (!Character.isLetterOrDigit(symbol.charAt(0))) symbol = symbol.substring(1); // remove exchange first
    if (symbol.length() > 7) {
      int space = 0;
      for (int i=0; i < symbol.length(); i++) if (symbol.charAt(i) == ' ') space++;
      if (space > 1) {
        // Handle IB symbol "SI   JUL 21"
        List l = Util.tokenize(symbol, ' ', true);
        if (l.size() == 3) return (String[])l.toArray(new String[0]);
      }
      
      int digCnt = 0;
      for (int i=symbol.length()-1; i >= 0; i--) if (Character.isDigit(symbol.charAt(i))) digCnt++;
      // digCnt counts every digit in the symbol, not only trailing ones; exactly four makes the
      // last four characters two two-character pieces after the rest.
      if (digCnt == 4) {
        // Symbol ends with a four digit year
        int len = symbol.length();
        return new String[] {symbol.substring(0, len-4), symbol.substring(len-4, len-2), symbol.substring(len-2)};
      }
    }
    int firstDigit = -1;
    for (int i=symbol.length()-1; i >= 0; i--) {
      if (!Character.isDigit(symbol.charAt(i))) {
        firstDigit = i;
        break;
      }
    }
    if (firstDigit < 0) return null;
    
    // firstDigit holds the index of the last non-digit, which becomes the one-character month
    // piece; everything after it is the year.
    return new String[] {symbol.substring(0, firstDigit), symbol.substring(firstDigit, firstDigit+1), symbol.substring(firstDigit+1)};
  }

  /**
   * The month letter comes from the symbol when it has one, the expiry date otherwise. The scan
   * runs from the end and stops before index 0, returning the last letter found: 'ESM25' gives
   * 'M'. An empty symbol falls back to getMonthLetter, which applies CL's shift for baseSymbol.
   */
  private static String resolveMonthLetter(String sym, String baseSymbol, java.util.Date date) {
    if (Util.isEmpty(sym)) return getMonthLetter(baseSymbol, date);

    // The last letter in the symbol takes precedence over the date
    for (int i=sym.length()-1; i > 0; i--) {
      if (Character.isLetter(sym.charAt(i))) {
        return ""+sym.charAt(i);
      }
    }

    return getMonthLetter(baseSymbol, date);
  }

  public static String getDataFeedSymbol(MWInstrument inst) {
    if (inst.isOption()) return null;

    if (inst.isCash() || inst.getType() == InstrumentType.CRYPTO_CURRENCY) {
      return normalizeForexSymbol(inst.getSymbol());
    }
    
    if (inst.isCFD()) {
      if (!Util.compare(inst.getCurrency(), "USD")) return null;
      String sym = inst.getSymbol();
      if (sym.indexOf('/') > 0) {
        sym = sym.substring(0, sym.indexOf('/'));
      }
      sym = toSafeFileName(sym);
      if (Util.in(sym, "SPX500", "NAS100", "US30")) return sym;
    }

    if (inst.isIndex()) {
      // '$', '.' and '@' are removed before the file-name pass and upper-casing, so '$spx',
      // 'SPX.X' and '@SPX' compare as 'SPX' or 'SPXX', both of which give '$SPX'.
      String sym = toSafeFileName(Util.replace(Util.replace(Util.replace(inst.getSymbol(), "$", ""), ".", ""), "@", "")).toUpperCase();
      if (Util.in(sym, "INX", "SPXX", "SPXXO", "SPX", "ISPX")) return "$SPX";
      if (Util.in(sym, "COMP", "IXIC", "ICOMP", "COMPX", "NASX", "COMPQ", "COMPXX")) return "$COMP";
      if (Util.in(sym, "NDX", "NDXX", "IUXX")) return "$NDX";
      if (Util.in(sym, "RUTX","RUT")) return "$RUT";
      if (Util.in(sym, "RUAX","RUA")) return "$RUA";
      if (Util.in(sym, "INDUX", "DJI", "DJX", "INDU", "DOWI")) return "$DJI";
      if (Util.in(sym, "DAX", "DAXX", "GDAXI")) return "$DAX";
      if (Util.in(sym, "TNXXO", "TNXX", "TNX")) return "$TNX";
      if (Util.in(sym, "TYXXO", "TYXX", "TYX")) return "$TYX";
      if (Util.in(sym, "FVXXO", "FVXX", "FVX")) return "$FVX";
      if (Util.in(sym, "VIXXO", "VIXX", "VIX")) return "$VIX";
      if (Util.in(sym, "VXNX", "VXN", "VOLNDX", "VXNXO")) return "$VXN";
      if (Util.in(sym, "IRXX", "IRX", "IRXXO")) return "$IRX";
      if (Util.in(sym, "DJT", "DJTTRX", "TRAN", "DOWT", "DTX")) return "$DJT";
      if (Util.in(sym, "DJU", "DOWU", "UTIL", "UTILX")) return "$DJU";
      if (Util.in(sym, "SOXX", "SOX", "SXX")) return "$SOX";
      return null;
    }
    else if (inst.isStock()) {
      String exchange = inst.getExchange();
      if (Util.isEmpty(exchange)) return null;
      exchange = exchange.toUpperCase();
      // A SMART exchange is replaced by getPrimaryExchange, and the result is tested for emptiness
      // again. 'AAPL' on SMART with primary 'NASD' ends as 'AAPL.NASDAQ'.
      if (Util.compare(exchange, "SMART")) exchange = inst.getPrimaryExchange();
      if (Util.isEmpty(exchange)) return null;

      exchange = exchange.toUpperCase();
      if (Util.in(exchange, "NASD", "NAS", "NGSM")) exchange = "NASDAQ";
      if (Util.in(exchange, "NYSE_AMEX", "NYSEARCA", "ARCX")) exchange = "NYSE";

      if (!Util.in(exchange, "NYSE", "NASDAQ")) return null;
      // Dots are removed before toSafeFileName, so 'BRK.B' on NYSE gives 'BRKB.NYSE' rather than
      // 'BRK_B.NYSE'.
      return toSafeFileName(Util.replace(Util.replace(Util.replace(inst.getSymbol(), "$", ""), ".", ""), "@", "")) + "." + exchange;
    }
    else if (inst.isFuture()) {
      String exchange = inst.getExchange();
      if (Util.isEmpty(exchange)) return null;
      exchange = exchange.toUpperCase();

      // GLOBEX variants fold into CME and CBOTMINI into CBOT; any exchange outside the seven
      // listed next gives null.
      if (Util.in(exchange, "GLOBEX", "GLOBEX_RT", "CMEMINI")) exchange = "CME";
      if (Util.in(exchange, "CBOTMINI")) exchange = "CBOT";
      if (!Util.in(exchange, "CME", "CBOT", "COMEX", "NYBOT", "NYMEX", "ICE", "EUREX")) return null;

      String sym = getBaseCode(inst);
      java.util.Date expiry = inst.getExpiryDate();

      String fileName = "@" + sym;

      // Add the month and year unless this is a source specific (continuous) symbol
      if (!isSourceSpecificFuture(inst) && expiry != null) {
        // The year is always written with two digits here, so 'ESM5' gives '@ESM25' even though
        // the symbol has one.
        fileName += resolveMonthLetter(inst.getSymbol(), sym, expiry) + formatYear(Util.getYear(Util.ESTCal, expiry), true);
      }

      return fileName;
    }
    else {
      // Unsupported instrument type
      return null;
    }
  }

  /**
   * Returns the TDA form for indices and stocks only, null for other types; instruments already
   * sourced from TDA or TDA2 keep their symbol. Indices use the same spelling groups as
   * getDataFeedSymbol, with many results ending in '_X' ('SPX' gives '$SPX_X'); unknown indices
   * give null. Stocks pass through toSafeFileName, so 'BRK.B' gives 'BRK_B'.
   */
  public static String getTdaSymbol(MWInstrument inst) {
    if (!inst.isIndex() && !inst.isStock()) return null;
    if (Util.in(inst.getSourceType(), TDA, TDA2)) return inst.getSymbol();

    if (inst.isIndex()) {
      String sym = toSafeFileName(Util.replace(Util.replace(Util.replace(inst.getSymbol(), "$", ""), ".", ""), "@", "")).toUpperCase();
      if (Util.in(sym, "INX", "SPXX", "SPXXO", "SPX", "ISPX")) return "$SPX_X";
      if (Util.in(sym, "COMP", "IXIC", "ICOMP", "COMPX", "NASX", "COMPQ", "COMPXX")) return "$COMPX";
      if (Util.in(sym, "NDX", "NDXX", "IUXX")) return "$NDX_X";
      if (Util.in(sym, "RUTX","RUT")) return "$RUT_X";
      if (Util.in(sym, "RUAX","RUA")) return "$RUA_X";
      if (Util.in(sym, "INDUX", "DJI", "DJX", "INDU", "DOWI")) return "$DJI";
      if (Util.in(sym, "DAX", "DAXX", "GDAXI")) return "$DAX";
      if (Util.in(sym, "TNXXO", "TNXX", "TNX")) return "$TNX_X";
      if (Util.in(sym, "TYXXO", "TYXX", "TYX")) return "$TYX_X";
      if (Util.in(sym, "FVXXO", "FVXX", "FVX")) return "$FVX_X";
      if (Util.in(sym, "VIXXO", "VIXX", "VIX")) return "$VIX_X";
      if (Util.in(sym, "VXNX", "VXN", "VOLNDX", "VXNXO")) return "$VXN_X";
      if (Util.in(sym, "IRXX", "IRX", "IRXXO")) return "$IRX_X";
      if (Util.in(sym, "DJT", "DJTTRX", "TRAN", "DOWT", "DTX")) return "$DJT";
      if (Util.in(sym, "DJU", "DOWU", "UTIL", "UTILX")) return "$DJU";
      if (Util.in(sym, "SOXX", "SOX", "SXX")) return "$SOX_X";
      if (Util.in(sym, "PSE")) return "$PSE";
      return null;
    }

    return toSafeFileName(inst.getSymbol());
  }

  /**
   * Returns an IQFEED symbol for indices, stocks, cash and futures, null for other types;
   * IQFEED-sourced instruments keep theirs. Indices use the shared spelling groups ('SPX' gives
   * 'SPXXO'). Stocks pass through toSafeFileName. Cash and futures go through getSourceSymbol,
   * then toSafeFileName, so with a source type set and no symbolData, 'EUR/USD' becomes
   * 'EURUSD.FXCM' and then 'EURUSD_FXCM'.
   */
  public static String getIqfeedSymbol(MWInstrument inst) {
    if (!inst.isIndex() && !inst.isStock() && !inst.isCash() && !inst.isFuture()) return null;
    if (Util.in(inst.getSourceType(), IQFEED)) return inst.getSymbol();

    if (inst.isIndex()) {
      String sym = toSafeFileName(Util.replace(Util.replace(Util.replace(inst.getSymbol(), "$", ""), ".", ""), "@", "")).toUpperCase();
      if (Util.in(sym, "INX", "SPXX", "SPXXO", "SPX", "ISPX")) return "SPXXO";
      if (Util.in(sym, "COMP", "IXIC", "ICOMP", "COMPX", "NASX", "COMPQ", "COMPXX")) return "COMPXX";
      if (Util.in(sym, "NDX", "NDXX", "IUXX")) return "NDXX";
      if (Util.in(sym, "RUTX","RUT")) return "RUTX";
      if (Util.in(sym, "RUAX","RUA")) return "RUAX";
      if (Util.in(sym, "INDUX", "DJI", "DJX", "INDU", "DOWI")) return "INDUX";
      if (Util.in(sym, "DAX", "DAXX", "GDAXI")) return "DAXX";
      if (Util.in(sym, "TNXXO", "TNXX", "TNX")) return "TNXXO";
      if (Util.in(sym, "TYXXO", "TYXX", "TYX")) return "TYXXO";
      if (Util.in(sym, "FVXXO", "FVXX", "FVX")) return "FVXXO";
      if (Util.in(sym, "VIXXO", "VIXX", "VIX")) return "VIXXO";
      if (Util.in(sym, "VXNX", "VXN", "VOLNDX", "VXNXO")) return "VXNXO";
      if (Util.in(sym, "IRXX", "IRX", "IRXXO")) return "IRXXO";
      if (Util.in(sym, "DJT", "DJTTRX", "TRAN", "DOWT", "DTX")) return "DJTTRX";
      if (Util.in(sym, "DJU", "DOWU", "UTIL", "UTIL.X")) return "UTILX";
      if (Util.in(sym, "SOXX", "SOX", "SXX")) return "SOXX";
      return null;
    }
    if (!inst.isFuture() && !inst.isCash()) {
      return toSafeFileName(inst.getSymbol());
    }
    return toSafeFileName(getSourceSymbol(inst, inst.getSourceType(), ServiceType.IQFEED));
  }

  public static List getFuturesAliases(MWInstrument inst) {
    if (inst == null) return Collections.emptyList();
    if (!inst.isFuture() || isSourceSpecificFuture(inst)) return Collections.emptyList();
    String sym = getBaseCode(inst);

    return Util.list(new String[] {"@"+sym});
  }


  /** Method takes a contract code like ES, NQ, YM and returns the contract date. */
  public static java.util.Date getContractExpiry(String code, String symbol, ServiceType type) {
    // Finds a contract's expiry by generating contracts for its base. The code is reduced with
    // getRootSymbol and looked up in the chosen service's map; IQFEED also tries '@' + code, and
    // any other or null type uses rithmicBases. Contracts of up to ten years are compared with
    // symbol by exact match and the first match's expiry is returned; null when the base is
    // unknown or nothing matches.
    code = getRootSymbol(code);
    ContractBase b = null;
    if(type == ServiceType.IQFEED) {
      b = iqfeedBases.get(code);
      if (b == null) b = iqfeedBases.get("@"+code);
    }
    else if(type == ServiceType.TRADEKING) {
      b = tradeKingBases.get(code);
    }
    else if(type != null && type.isOEC()) {
      b = oecBases.get(code);
    }
    else if(type != null && type.isCQG()) {
      b = cqgBases.get(code);
    }
    else if(type == ServiceType.BARCHART) {
      b = barchartBases.get(code);
    }
    else if(type == ServiceType.DXFEED) {
      b = dxfeedBases.get(code);
    }
    else {
      b = rithmicBases.get(code);
    }
    if(b == null) return null;

    // The search starts at the current calendar year, so a contract that expired in an earlier
    // year gives null.
    int year = Util.getYear(new java.util.Date());
    // Look up to 10 years ahead
    for(int i=0; i < 10; i++) {
      List contracts = b.generateContracts(year, type);
      for(int x=0, sz=contracts.size(); x < sz; x++) {
        ExpiringContract c = (ExpiringContract)contracts.get(x);
        if(Util.compare(c.getSymbol(), symbol)) return c.getExpiry();
      }
      year++;
    }
    return null;
  }

  public static double getTickValue(String code) {
    ContractBase b = rithmicBases.get(code);
    if(b == null) b = tradeKingBases.get(code);
    if(b == null) b = barchartBases.get(code);
    if(b == null) b = dxfeedBases.get(code);
    if(b == null) b = cqgBases.get(code);
    if(b == null) b = oecBases.get(code);
    if(b == null) return 0;

    return b.tickValue;
  }

  /** Get an instance of all listed Rithmic futures instruments */
  public static List getAllRithmicContracts() {
    // Generates every rithmicBases contract for the current year and the next three, in
    // registration order, then drops those already expired by the machine clock. The removal loop
    // walks a copy, so ret can be edited during it.
    int year = Util.getYear(new java.util.Date());
    List ret = new ArrayList();
    Iterator it = rithmicBases.keySet().iterator();
    while(it.hasNext()) {
      String key = (String)it.next();
      ret.addAll(generateSymbolsForCode(key, year, ServiceType.RITHMIC));
      ret.addAll(generateSymbolsForCode(key, year+1, ServiceType.RITHMIC));
      ret.addAll(generateSymbolsForCode(key, year+2, ServiceType.RITHMIC));
      ret.addAll(generateSymbolsForCode(key, year+3, ServiceType.RITHMIC));
    }
    // Remove any expired contracts
    List tmp = new ArrayList(ret);
    for(int i=0, sz=tmp.size(); i < sz; i++) {
      ExpiringContract c = (ExpiringContract)tmp.get(i);
      if(c.getExpiry().getTime() < System.currentTimeMillis()) ret.remove(c);
    }
    return ret;
  }

  /** Get an instance of all listed IQFeed futures instruments */
  public static List getAllIqfeedContracts() {
    // Same four-year window and expiry filter over iqfeedBases; generateIqSymbols strips the
    // leading '@' from each generated source symbol.
    int year = Util.getYear(new java.util.Date());
    List ret = new ArrayList();
    for(String key : iqfeedBases.keySet()) {
      ret.addAll(generateIqSymbols(key, year));
      ret.addAll(generateIqSymbols(key, year+1));
      ret.addAll(generateIqSymbols(key, year+2));
      ret.addAll(generateIqSymbols(key, year+3));
    }
    // Remove any expired contracts
    List tmp = new ArrayList(ret);
    for(int i=0, sz=tmp.size(); i < sz; i++) {
      ExpiringContract c = (ExpiringContract)tmp.get(i);
      if(c.getExpiry().getTime() < System.currentTimeMillis()) ret.remove(c);
    }
    return ret;
  }

  /** Get the listed CQG futures instruments for the given base code */
  public static List getCqgContracts(String sym) {
    // Takes a CQG key such as 'EP' and returns its contracts for the current and next two years,
    // minus expired ones; an unknown key gives the immutable empty list.
    ContractBase b = cqgBases.get(sym);
    if (b == null) return Collections.emptyList();
    int year = Util.getYear(new java.util.Date());
    List ret = new ArrayList();
    ret.addAll(b.generateContracts(year, ServiceType.CQG));
    ret.addAll(b.generateContracts(year+1, ServiceType.CQG));
    ret.addAll(b.generateContracts(year+2, ServiceType.CQG));

    // Remove any expired contracts
    List tmp = new ArrayList(ret);
    for(int i=0, sz=tmp.size(); i < sz; i++) {
      ExpiringContract c = (ExpiringContract)tmp.get(i);
      if(c.getExpiry().getTime() < System.currentTimeMillis()) ret.remove(c);
    }
    return ret;
  }

  /** Get an instance of all listed BarChart futures instruments */
  public static List getAllBarchartContracts() {
    // Only the current year is generated and expired contracts are kept, unlike the other getAll
    // methods. The key set is copied into a list before iterating.
    int year = Util.getYear(new java.util.Date());
    List ret = new ArrayList();
    for (Iterator it = new ArrayList(barchartBases.keySet()).iterator(); it.hasNext(); ){
      String key = (String)it.next();
      ret.addAll(generateBarchartSymbols(key, year));
    }

    return ret;
  }

  /** Get an instance of all listed CQG futures instruments */
  public static List getAllCqgContracts() {
    // Five years are generated, from one year back to three ahead, and expired contracts are then
    // removed.
    int year = Util.getYear(new java.util.Date());
    List ret = new ArrayList();
    for (String key : new ArrayList<String>(cqgBases.keySet())) {
      ret.addAll(generateCqgSymbols(key, year-1));
      ret.addAll(generateCqgSymbols(key, year));
      ret.addAll(generateCqgSymbols(key, year+1));
      ret.addAll(generateCqgSymbols(key, year+2));
      ret.addAll(generateCqgSymbols(key, year+3));
    }
    List tmp = new ArrayList(ret);
    for(int i=0, sz=tmp.size(); i < sz; i++) {
      ExpiringContract c = (ExpiringContract)tmp.get(i);
      if(c.getExpiry().getTime() < System.currentTimeMillis()) ret.remove(c);
    }
    return ret;
  }

  /** Get all CQG contracts for every expiry year from 2002 to the current year + 4 */
  public static List getHistoricalCqgContracts() {
    // No expiry filter: every contract of every year in the range is returned, expired ones
    // included.
    int startYear = 2002;
    int endYear = Util.getYear(new java.util.Date())+4;
    List ret = new ArrayList();
    for (String key : new ArrayList<String>(cqgBases.keySet())) {
      int year = startYear;
      while(year <= endYear) {
        ret.addAll(generateCqgSymbols(key, year));
        year++;
      }
    }
    return ret;
  }

  /** Get an instance of all listed OEC futures instruments */
  public static List getAllOecContracts() {
    // Two years, current and next, before the expiry filter.
    int year = Util.getYear(new java.util.Date());
    List ret = new ArrayList();
    for(String key : oecBases.keySet()) {
      ret.addAll(generateOecSymbols(key, year));
      ret.addAll(generateOecSymbols(key, year+1));
    }
    // Remove any expired contracts
    List tmp = new ArrayList(ret);
    for(int i=0, sz=tmp.size(); i < sz; i++) {
      ExpiringContract c = (ExpiringContract)tmp.get(i);
      if(c.getExpiry().getTime() < System.currentTimeMillis()) ret.remove(c);
    }
    return ret;
  }

  /** Get an instance of all listed TradeKing futures instruments */
  public static List getAllTradeKingContracts() {
    // Five years, from the current one, before the expiry filter.
    int year = Util.getYear(new java.util.Date());
    List ret = new ArrayList();
    for(String key : tradeKingBases.keySet()) {
      ret.addAll(generateTradeKingSymbols(key, year));
      ret.addAll(generateTradeKingSymbols(key, year+1));
      ret.addAll(generateTradeKingSymbols(key, year+2));
      ret.addAll(generateTradeKingSymbols(key, year+3));
      ret.addAll(generateTradeKingSymbols(key, year+4));
    }
    // Remove any expired contracts
    List tmp = new ArrayList(ret);
    for(int i=0, sz=tmp.size(); i < sz; i++) {
      ExpiringContract c = (ExpiringContract)tmp.get(i);
      if(c.getExpiry().getTime() < System.currentTimeMillis()) ret.remove(c);
    }
    return ret;
  }

  /**
   * Shared lookup for the per-service generators: the ContractBase under code in map is asked for
   * year's contracts with type. An unknown code logs a severe message and gives a new empty list,
   * so callers can always addAll the result.
   */
  private static List generateSymbols2(Map map, String code, int year, ServiceType type) {
    // We allow the code to start with "/" to force use of the particular contract descriptor, even if the root
    // symbol matches one of MWs.
    if (map.get(code) == null && code.startsWith("/")) code = code.substring(1);

    // Generate the symbols
    ContractBase b = (ContractBase)map.get(code);
    if(b == null) {
      Util.log.severe("SymbolUtil::generateSymbols() unknown base code: " + code);
      return new ArrayList();
    }
    return b.generateContracts(year, type);
  }

  /**
   * Generates from rithmicBases with whatever type is passed; generateSymbolsForYear and
   * getNextContract use it as the fallback for services without their own map.
   */
  private static List generateSymbolsForCode(String code, int year, ServiceType type) {
    return generateSymbols2(rithmicBases, code, year, type);
  }

  private static List generateIqSymbols(String code, int year) {
    ContractBase b = iqfeedBases.get(code);
    if (b == null) b = iqfeedBases.get("@"+code); // IQFeed source symbols start with @
    if (b == null && code.equals("6E")) b = iqfeedBases.get("@EU");
    if(b == null) {
      Util.log.severe("SymbolUtil::generateIQSymbols() unknown base code: " + code);
      return new ArrayList();
    }
    List l = b.generateContracts(year, ServiceType.IQFEED);
    for(int i=0, sz=l.size(); i < sz; i++) {
      ExpiringContract c = (ExpiringContract)l.get(i);
      c.setSourceSymbol(Util.stripLeading(c.getSourceSymbol(), '@'));
    }
    return l;
  }

  /**
   * IB contracts are generated from rithmicBases, then formatIbSymbol rewrites the symbols of the
   * roots IB spells with a month name.
   */
  private static List generateIbSymbols(String code, int year) {
    ContractBase b = rithmicBases.get(code);
    if(b == null) {
      Util.log.severe("SymbolUtil::generateIBSymbols() unknown base code: " + code);
      return new ArrayList();
    }
    List l = b.generateContracts(year, ServiceType.IB);
    for(int i=0, sz=l.size(); i < sz; i++) {
      ExpiringContract c = (ExpiringContract)l.get(i);
      formatIbSymbol(c, code, year);
    }
    return l;
  }

  /**
   * Returns the one contract of code and year whose letter equals letter, with IB formatting
   * applied. A missing base or letter logs a severe message and gives null, which sends
   * buildSourceSymbol to its plain one-digit-year form.
   */
  private static ExpiringContract generateIbContract(String code, String letter, int year) {
    ContractBase b = rithmicBases.get(code);
    if(b == null) {
      Util.log.severe("SymbolUtil::generateIB() unknown base code: " + code);
      return null;
    }

    List l = b.generateContracts(year, ServiceType.IB);
    for(int i=0, sz=l.size(); i < sz; i++) {
      ExpiringContract c = (ExpiringContract)l.get(i);
      if(Util.compare(letter, c.getLetter())) {
        formatIbSymbol(c, code, year);
        return c;
      }
    }
    Util.log.severe("SymbolUtil::generateIB() contract not found: "+code+" "+letter+" "+year);
    return null;
  }

  /**
   * Rewrites a generated contract's symbol in place. The listed roots become root, three spaces,
   * the upper-cased month abbreviation and two-digit year of the expiry date ('ZN' expiring June
   * 2025 gives 'ZN   JUN 25'); MYM uses two spaces; SMO becomes 'SMOSME' plus letter and one-digit
   * year.
   */
  private static void formatIbSymbol(ExpiringContract c, String code, int year) {
    // IB uses the "CODE   MMM YY" form for these contracts
    if(Util.in(code, new String[] { "YM", "ZB", "ZC", "ZF", "ZN", "ZO", "ZL", "ZR", "ZW", "ZS", "ZT", "UB", "TN", "XC", "XW", "XK" })) {
      c.setSymbol(code+"   "+ Util.formatDate(c.getExpiry(), "MMM yy").toUpperCase());
    }
    if(Util.in(code, new String[] { "MYM" })) {
      c.setSymbol(code+"  "+ Util.formatDate(c.getExpiry(), "MMM yy").toUpperCase());
    }

    if(Util.in(code, new String[] { "SMO" })) {
      c.setSymbol("SMOSME"+c.getLetter()+formatYear(year, false));
    }
  }

  // Returns true if the passed in code is a known MW base code
  private static boolean isKnownBaseCode(String code) {
    // CQG Version
    if (cqgBases.containsKey(code)) return true;
    // BarChart
    if (barchartBases.containsKey(code)) return true;
    // DataFeed
    if (dxfeedBases.containsKey(code)) return true;
    // OEC
    if (oecBases.containsKey(code)) return true;
    // TradeKing
    if (tradeKingBases.containsKey(code)) return true;
    // Rithmic
    if (rithmicBases.containsKey(code)) return true;
    // IQFeed
    if (iqfeedBases.containsKey(code)) return true;
    // Reached when none of the seven maps holds code in that exact spelling: 'ES', 'EP' and '@ES'
    // would all have returned true above, and '/ES' only through tradeKingBases.
    return false;
  }

  /**
   * Per-service wrappers over generateSymbols2; each passes its own map and service type, and
   * generateSymbols2 drops a leading '/' when the code is not a key as given.
   */
  private static List generateCqgSymbols(String code, int year) {
    return generateSymbols2(cqgBases, code, year, ServiceType.CQG);
  }

  private static List generateBarchartSymbols(String code, int year) {
    return generateSymbols2(barchartBases, code, year, ServiceType.BARCHART);
  }

  /**
   * dxfeedBases keys are stored without '/', so '/ES' is found as 'ES' after generateSymbols2
   * strips the slash.
   */
  private static List generateDxfeedSymbols(String code, int year) {
    return generateSymbols2(dxfeedBases, code, year, ServiceType.DXFEED);
  }

  private static List generateOecSymbols(String code, int year) {
    return generateSymbols2(oecBases, code, year, ServiceType.OEC);
  }

  private static List generateTradeKingSymbols(String code, int year) {
    return generateSymbols2(tradeKingBases, code, year, ServiceType.TRADEKING);
  }

  /**
   * The two-digit form pads to two characters, the one-digit form keeps the last digit: (2025,
   * true) gives '25', (2005, true) gives '05', (2025, false) gives '5'.
   */
  private static String formatYear(int year, boolean twoDigit) {
    String ret = ""+(twoDigit ? year % 100 : year % 10);
    if (twoDigit && ret.length() == 1) ret = "0"+ret;
    return ret;
  }

  // Primary Maps
  private static Map<String, ContractBase> rithmicBases = new LinkedHashMap<>();
  /**
   * Base maps keyed in each service's own spelling. rithmicBases holds every contract under its
   * standard key, since createContract always stores it there; the others get per-service entries
   * from registerSourceSymbols and registerOecBase. LinkedHashMap keeps registration order, which
   * getContractOptions and the getAll methods reproduce. These fields must stay above the static
   * blocks: static initializers run in textual order, and a block placed earlier would find the
   * maps null.
   */
  private static Map<String, ContractBase> barchartBases = new LinkedHashMap<>();
  private static Map<String, ContractBase> dxfeedBases = new LinkedHashMap<>();
  /**
   * Keys are CQG codes such as 'EP', which toCqgSymbol and toStandardSymbol translate to and from
   * standard roots.
   */
  private static Map<String, ContractBase> cqgBases = new LinkedHashMap<>();
  private static Map<String, ContractBase> tradeKingBases = new LinkedHashMap<>();
  private static Map<String, ContractBase> iqfeedBases = new LinkedHashMap<>();
  /**
   * Filled by registerSourceSymbols and by registerOecBase, which stores an OEC entry with its own
   * tick values; a later put under an existing key replaces the earlier entry.
   */
  private static Map<String, ContractBase> oecBases = new LinkedHashMap<>();

  // Other Maps
  private static Map monthGroups = Collections.synchronizedMap(new HashMap());

  /**
   * Package-visible six-digit date format, set to GMT by the static block below during class
   * initialization.
   */
  static SimpleDateFormat yymmddFormat = new SimpleDateFormat("yyMMdd");

  // Symbol mapping rows. Order is: Base Symbol, BarChart, IQFeed, OEC, TradeKing, DataFeed, CQG
  private static List<List> symbolTable = Collections.synchronizedList(new ArrayList<>());

  static { yymmddFormat.setTimeZone(Util.GMT); }

  static { addCurrencyContract("6A", "CME", 5E-5, 100000, "Australian Dollar", nthBusinessDayExpiry(3, 4, 2),       "AD", "@AD", "6A",   "/6A", "/6A",   "DA6"); }
  static { addCurrencyContract("6B", "CME", 1E-4, 62500,  "British Pound", nthBusinessDayExpiry(3, 4, 2),       "BP", "@BP", "6B",   "/6B", "/6B",   "BP6"); }
  static { addCurrencyContract("6C", "CME", 5E-5, 100000, "Canadian Dollar", nthBusinessDayExpiry(3, 4, 2),      "D6", "@CD", "6C",   "/6C", "/6C",   "CA6"); }
  static { addCurrencyContract("6E", "CME", 5E-5, 125000, "Euro FX",nthBusinessDayExpiry(3, 4, 2),       "E6", "@EU", "6E",   "/6E", "/6E",   "EU6"); }
  static { addScaledCurrencyContract("6J", "CME", 5E-7, 100, 1.25E7, "Japenese Yen",       nthBusinessDayExpiry(3, 4, 2),       "J6", "@JY", "6J",   "/6J", "/6J",   "JY6"); }
  static { addCurrencyContract("6L", "CME", 5E-5, 100000, "Brazilian Real",    nthBusinessDayExpiry(3, 4, 2),       "L6", "@BR", null,   "/6L", "/6L",   "BR6"); }
  static { addCurrencyContract("6M", "CME", 1E-5, 500000, "Mexican Peso",      nthBusinessDayExpiry(3, 4, 2),       "M6", "@PX", null,   "/6M", "/6M",   "MX6"); }
  static { addCurrencyContract("6N", "CME", 1E-4, 100000, "New Zealand Dollar", nthBusinessDayExpiry(3, 4, 2), "N6", "@NE", "6N",   "/6N", "/6N",   "NE6"); }
  static { addCurrencyContract("6S", "CME", 1E-4, 125000, "Swiss Franc",        nthBusinessDayExpiry(3, 4, 2),       "S6", "@SF", null, "/6S", "/6S",   "SF6"); }
  static { addCurrencyContract("M6A", "CME", 1E-4, 10000,  "E-Micro AUD/USD",   nthBusinessDayExpiry(3, 4, 2),       "MG", "@M6A", null, null, "/M6A",  "M6A"); }
  static { addCurrencyContract("M6B", "CME", 1E-4, 6250,   "E-Micro GBP/USD",   nthBusinessDayExpiry(3, 4, 2),       "MB", "@M6B", null, null, "/M6B",  "M6B"); }
  static { addCurrencyContract("M6C", "CME", 1E-4, 10000,  "E-Micro USD/CAD",   nthBusinessDayExpiry(3, 4, 2),       "WK", "@M6C", null, null, "/MCD",  "GMCD"); }
  static { addCurrencyContract("M6E", "CME", 1E-4, 12500,  "E-Micro EUR/USD",   nthBusinessDayExpiry(3, 4, 2),       "MF", "@M6E", null, null, "/M6E",  "M6E"); }
  static { addScaledCurrencyContract("M6J", "CME", 1E-6, 100, 1.25E6, "E-Micro JPY/USD",      nthBusinessDayExpiry(3, 4, 2),       "WM", "@M6J", null, null, "/MJY",  "MJY"); }
  static { addCurrencyContract("M6S", "CME", 1E-4, 12500,  "E-Micro CHF/USD",   nthBusinessDayExpiry(3, 4, 2),       "WN", "@M6S", null, null, null,    "MSF"); }
  static { addCurrencyContract("DX", "ICE", 0.005, 1000, "US Dollar Index",    nthBusinessDayExpiry(3, 4, 2),       "DX", "@DX", null, "/DX", null,   "DXE"); }
  static { addCurrencyContract("GE", "CME", 0.005, 2500, "Eurodollar",          nthBusinessDayExpiry(3, 4, 2),       "GE", "@ED", null, "/GE",  null,   "EDA"); }

  static { addFinancialContract("ZB", "CBOT",   1/32.0,  1000, "30 YR U.S. Treasury Bond", nthWeekdayExpiry(7),       "ZB", "@US", "ZB", "/ZB",  "/ZB", "USA"); }
  static { addFinancialContract("UB", "CBOT",   1/32.0,  1000, "Ultra T-Bond",              nthWeekdayExpiry(7),       "UD", "@UB", "UB", "/UB",  "/UB", "ULA"); }
  static { addFinancialContract("TN", "CBOT", 1/64.0,  1000, "Ultra 10yr Treasury Note",  nthWeekdayExpiry(7),       "TN", "@NCB", "TN", "/UB", "/TN", "TNA"); }
  static { addFinancialContract("ZT", "CBOT", 1/256.0, 2000, "2 YR U.S. Treasury Note", nthWeekdayExpiry(0),         "ZT", "@TU", "ZT", "/ZT",  "/ZT", "TUA"); }
  static { addFinancialContract("ZF", "CBOT", 1/128.0, 1000, "5 YR U.S. Treasury Note", nthWeekdayExpiry(0),         "ZF", "@FV", "ZF", "/ZF",  "/ZF", "FVA"); }
  static { addFinancialContract("ZN", "CBOT",   1/64.0,  1000, "10 YR U.S. Treasury Note", nthWeekdayExpiry(7),       "ZN", "@TY", "ZN", "/ZN",  "/ZN", "TYA"); }
  static { registerSourceSymbols(createContract("10Y", "CBOT", 1E-3, 1000, "Micro 10 Year Yield", FuturesCategory.FINANCIAL, nthWeekdayExpiry(0), Month.all()), 
      "", "@10Y", "", "", "", "Z10Y"); }

  static { addIndexContract("ES",  "CME",  0.25, 50,   "E-Mini S&P 500", "ES",  "@ES",  "ES",   "/ES", "/ES",  "EP" ); }
  static { addIndexContract("MES", "CME",  0.25, 5,    "E-Micro S&P 500", "ET",  "@MES", "MES",  "/MES","/MES", "MES" ); }
  static { addIndexContract("EMD", "CME",  0.1,  100,  "E-mini S&P Midcap 400", "EW", "@EMD", "EMD",  "/EMD", "/EMD", "EMD"); }
  static { addIndexContract("SG",  "CME",  0.1,  250,  "S&P 500 Growth", "SG", null,   null,   null,    null,        null  ); }
  static { addIndexContract("SMC", "CME",  0.1,  100,  "E-mini S&P Smallcap 600",     "PC", null, null, null, null, "SMC"); }
  static { addIndexContract("SP",  "CME",  0.1,  250,  "S&P 500 Index",     "SP", "@SP", null, "/SP", null, "SPA"); }
  static { addIndexContract("YM",  "CBOT", 1,    5,    "E-Mini DOW $5", "YM", "@YM", "YM",   "/YM", "/YM", "YM"); }
  static { addIndexContract("MYM", "CBOT", 1,    0.5,  "E-Micro DOW", "YR", "@MYM", "MYM",  "/MYM","/MYM", "MYM"); }
  static { addIndexContract("RTY", "CME",  0.1,  50,   "E-Mini Russell 2000 Index", "QR",  "@RTY", null, null,  "/RTY", "RTY"); }
  static { addIndexContract("M2K", "CME",  0.1,  5,    "E-Micro Russell 2000 Index","RX",  "@M2K", null, null,  "/M2K", "M2K"); }
  static { addIndexContract("NQ",  "CME",  0.25, 20,   "E-Mini Nasdaq 100", "NQ",  "@NQ",  "NQ",   "/NQ", "/NQ",  "ENQ" ); }
  static { addIndexContract("MNQ", "CME",  0.25, 2,    "E-Micro Nasdaq 100", "NM",  "@MNQ", "MNQ",  null,  "/MNQ", "MNQ" ); }
  static { addIndexContract("NC",  "CME",  0.5,  20,   "E-Mini Nasdaq 100 Composite", "NC",  "@QCN",  null, null, null,   "ENC" ); }
  static { addIndexContract("NKD", "CME",  5.0,  5,    "Nikkei 225 USD", "NL",  "@NKD", "NKD",  "/NKD", "/NKD", "NKD" ); }

  static {
    // A month group limits a set of roots to the listed letters: getActiveContracts,
    // getNextContract and getContractsBetween drop contracts with other letters. The GC family
    // keeps G, J, M, Q and Z, although GC also lists March (H) and October (V) contracts.
    List monthGroup = Util.list(new String[] {"GC", "ZG", "GGC", "GCE", "MGC"});
    List monthLetters = Util.list(new String[] {"G", "J", "M", "Q", "Z"});
    registerMonthGroup(monthGroup, monthLetters);
    Month[] expiryMonths = new Month[] { Month.FEB, Month.MAR, Month.APR, Month.JUNE, Month.AUG, Month.OCT, Month.DEC };
    // Service spellings follow in the fixed order BARCHART, IQFEED, OEC, TRADEKING, DXFEED, CQG,
    // null meaning none. nthWeekdayExpiry(2) puts expiry two trading days before the month's last
    // trading day, that is, the third-to-last.
    registerSourceSymbols(createContract("GC",  "COMEX", 0.1, 100, "Gold 100oz", FuturesCategory.METAL, nthWeekdayExpiry(2), expiryMonths), "GC", "@ZG", "GGC", "/GC", "/GC", "GCE");
    registerSourceSymbols(createContract("MGC",  "COMEX", 0.1, 10, "E-micro Gold", FuturesCategory.METAL, nthWeekdayExpiry(2), expiryMonths), "GR", "QMGC", null, "/ZG", "/MGC", "MGC");
  }

  static {
    Month[] expiryMonths = new Month[] { Month.FEB, Month.APR, Month.JUNE, Month.AUG, Month.OCT, Month.DEC };
    // previousMonthExpiry(3) gives the third-to-last trading day of the month before the contract
    // month.
    registerSourceSymbols(createContract("QO",  "COMEX", 0.25, 50, "E-mini Gold", FuturesCategory.METAL, previousMonthExpiry(3), expiryMonths), "QO", "QO", null, "/QO", "/QO", "MQO");
  }

  static {
    // HG and QC list all twelve months, but this group limits active and next contracts to H, K,
    // N, U and Z.
    List monthGroup = Util.list(new String[] {"HG", "GHG", "CPE", "QC", "MQC", "QHG"});
    List monthLetters = Util.list(new String[] {"H", "K", "N", "U", "Z"});
    registerMonthGroup(monthGroup, monthLetters);
    registerSourceSymbols(createContract("HG",  "COMEX", 0.0005, 25000, "High Grade Copper", FuturesCategory.METAL,   nthWeekdayExpiry(3), Month.all()), "HG", "QHG", "GHG", "/HG", "/HG", "CPE");
    registerSourceSymbols(createContract("QC",  "COMEX", 0.002, 12500, "E-mini Copper", FuturesCategory.METAL,   nthWeekdayExpiry(3), Month.all()), "QC", "@QC", "QC", "/QC", "/QC", "MQC");
  }

  static {
    List monthGroup = Util.list(new String[] {"SI", "ZIF", "GSI", "SIE", "ZI", "QI", "MQI"});
    List monthLetters = Util.list(new String[] {"H", "K", "N", "U", "Z"});
    registerMonthGroup(monthGroup, monthLetters);
    Month[] expiryMonths = new Month[] { Month.MAR, Month.MAY, Month.JULY, Month.SEPT, Month.DEC };
    registerSourceSymbols(createContract("QI",  "COMEX", 0.0125, 2500, "E-mini Silver", FuturesCategory.METAL,   nthWeekdayExpiry(2), expiryMonths), "QI", "@QI", null, "/QI", "/QI", "MQI");

    Month[] expiryMonths1 = new Month[] { Month.JAN, Month.FEB, Month.MAR, Month.APR, Month.MAY, Month.JULY, Month.SEPT, Month.DEC };
    registerSourceSymbols(createContract("SI",  "COMEX", 0.005, 5000, "5,000-oz Silver", FuturesCategory.METAL,   nthWeekdayExpiry(2), expiryMonths1), "SI", "@ZIF", "GSI", "/ZI", "/SI", "SIE");
  }

  static {
    Month[] expiryMonths1 = new Month[] { Month.JAN, Month.FEB, Month.MAR, Month.APR, Month.MAY, Month.JULY, Month.SEPT, Month.DEC };
    // SIL is in no month group, so every one of its listed months counts as active.
    registerSourceSymbols(createContract("SIL",  "COMEX", 0.005, 1000, "1,000-oz Silver", FuturesCategory.METAL,   nthWeekdayExpiry(2), expiryMonths1),"SIL","SO","QSIL",null,"/SIL", "SIL");
  }

  static {
    String[] baseCodes = new String[]{"PA"};
    List monthGroup = Util.list(baseCodes);
    List monthLetters = Util.list(new String[] {"H", "M", "U", "Z"});
    // PA lists February and April as well, but only the quarterly letters H, M, U and Z are in its
    // group.
    registerMonthGroup(monthGroup, monthLetters);
    Month[] expiryMonths = new Month[] { Month.FEB, Month.MAR, Month.APR, Month.JUNE, Month.SEPT, Month.DEC };
    registerSourceSymbols(createContract("PA",  "NYMEX", 0.01, 100, "Palladium", FuturesCategory.METAL,   nthWeekdayExpiry(2), expiryMonths), "PA", "TPA","GPA","/PA","/PA","PAE");
  }

  static {
    String[] baseCodes = new String[]{"PL", "PLE", "GPL"};
    List monthGroup = Util.list(baseCodes);
    List monthLetters = Util.list(new String[] {"F", "J", "N", "V"});
    // PL's group letters F, J, N and V match its four listed months exactly.
    registerMonthGroup(monthGroup, monthLetters);
    Month[] expiryMonths = new Month[] { Month.JAN, Month.APR, Month.JULY, Month.OCT };
    registerSourceSymbols(createContract("PL",  "NYMEX", 0.1, 50, "Platinum", FuturesCategory.METAL,   nthWeekdayExpiry(2), expiryMonths), "PL", "QPL","GPL","/PL","/PL","PLE");
  }

  static {
    // lastBusinessDayExpiry(5) is the last trading Thursday of the month, Calendar.THURSDAY being
    // 5. The OEC column is null; OEC gets its entry from registerOecBase with tick 0.0025 instead.
    ContractBase b = createContract("GF",  "CME", 0.025, 500, "Feeder Cattle", FuturesCategory.MEAT,   lastBusinessDayExpiry(5), Month.JAN, Month.MAR, Month.APR, Month.MAY, Month.AUG, Month.SEPT, Month.OCT, Month.NOV);
    registerSourceSymbols(b, "GF", "@GF", null, "/GF", "/GF", "GF");
    registerOecBase(b.withSource(ServiceType.OEC, "GF", 0.0025, 500));
  }

  static {
    // businessDayFromMonthStartExpiry(10) gives the tenth trading day of the contract month,
    // counting the 1st when it trades.
    ContractBase b = createContract("HE",  "CME", 0.025, 400, "Lean Hogs", FuturesCategory.MEAT,   businessDayFromMonthStartExpiry(10), Month.FEB, Month.APR, Month.MAY, Month.JUNE, Month.JULY, Month.AUG, Month.OCT, Month.DEC);
    registerSourceSymbols(b, "HE", "@HE", null, "/HE", "/HE", "HE");
    registerOecBase(b.withSource(ServiceType.OEC, "HE", 0.0025, 400));
  }

  static {
    List monthGroup = Util.list(new String[] {"LE", "GLE"});
    List monthLetters = Util.list(new String[] {"G", "J", "M", "Q", "U", "V", "Z"});
    registerMonthGroup(monthGroup, monthLetters);
    // nthWeekdayExpiry(1) gives the second-to-last trading day of the month.
    ContractBase b = createContract("LE",  "CME", 0.025, 400, "Live Cattle", FuturesCategory.MEAT,   nthWeekdayExpiry(1), Month.FEB, Month.APR, Month.JUNE, Month.AUG, Month.OCT, Month.DEC);
    registerSourceSymbols(b, "LE", "@LE", null, "/LE", "/LE", "GLE");
    registerOecBase(b.withSource(ServiceType.OEC, "LE", 0.0025, 400));
  }

  static {
    // priorWeekdayExpiry(15, 1) gives the last trading day before the 15th; every grain below uses
    // the same rule.
    ContractBase b = createContract("ZC",  "CBOT", 0.25, 50, "Corn", FuturesCategory.GRAIN,   priorWeekdayExpiry(15,1), Month.MAR, Month.MAY, Month.JULY, Month.SEPT, Month.DEC);
    registerSourceSymbols(b, "ZC", "@C", null, "/ZC", "/ZC", "ZCE");
    registerOecBase(b.withSource(ServiceType.OEC, "ZC", 0.0025, 5000));
    
    // The mini contract shares ZC's schedule but is a separate base keyed 'XC', with its own OEC
    // tick values.
    b = createContract("XC",  "CBOT", 1/8.0, 10, "CBOT mini-sized Corn Futures", FuturesCategory.GRAIN,   priorWeekdayExpiry(15,1), Month.MAR, Month.MAY, Month.JULY, Month.SEPT, Month.DEC);
    registerSourceSymbols(b, "XN", "@YC", null, "/XC", null, "XC");
    registerOecBase(b.withSource(ServiceType.OEC, "XC", 0.00125, 1000));
  }

  static {
    ContractBase b = createContract("ZL",  "CBOT", 0.01, 600, "Soybean Oil", FuturesCategory.GRAIN, priorWeekdayExpiry(15,1), Month.MAR, Month.MAY, Month.JULY, Month.AUG, Month.SEPT, Month.OCT, Month.DEC);
    registerSourceSymbols(b, "ZL", "@BO", null, "/ZL",  "/ZL",    "ZLE");
  }

  static {
    ContractBase b = createContract("ZM",  "CBOT", 0.1, 100,  "Soybean Meal",FuturesCategory.GRAIN,priorWeekdayExpiry(15,1), Month.MAR, Month.MAY, Month.JULY, Month.AUG, Month.SEPT, Month.OCT, Month.DEC);
    registerSourceSymbols(b, "ZM", "@SM", null, "/ZM",  "/ZM",    "ZME");
  }

  static {
    ContractBase b = createContract("ZO",  "CBOT", 0.25, 50, "Oats", FuturesCategory.GRAIN, priorWeekdayExpiry(15,1), Month.MAR, Month.MAY, Month.JULY, Month.SEPT, Month.DEC);
    registerSourceSymbols(b, "ZO", "@O", null, "/ZO",  "/ZO",    "ZOE");
    registerOecBase(b.withSource(ServiceType.OEC, "ZO", 0.0025, 5000));
  }

  static {
    ContractBase b = createContract("ZR",  "CBOT",0.005, 2000, "Rough Rice", FuturesCategory.GRAIN, priorWeekdayExpiry(15,1), Month.JAN, Month.MAR, Month.MAY, Month.JULY, Month.SEPT, Month.NOV);
    registerSourceSymbols(b, "ZR", "@RR", null, "/ZR",  "/ZR",    "ZRE");
  }

  static {
    ContractBase b = createContract("ZS",  "CBOT", 0.25, 50, "Soybeans", FuturesCategory.GRAIN,priorWeekdayExpiry(15,1), Month.JAN, Month.MAR, Month.MAY, Month.JULY, Month.AUG, Month.SEPT, Month.NOV);
    registerSourceSymbols(b, "ZS", "@S", null, "/ZS",  "/ZS",    "ZSE");
    registerOecBase(b.withSource(ServiceType.OEC, "ZS", 0.0025, 5000));
  }

  static {
    ContractBase b = createContract("XK",  "CBOT", 0.125, 10, "Mini-Sized Soybeans", FuturesCategory.GRAIN, priorWeekdayExpiry(15,1), Month.JAN, Month.MAR, Month.MAY, Month.JULY, Month.AUG, Month.SEPT, Month.NOV);
    registerSourceSymbols(b, "XK", null, null, "/XK",  null,    "XB");
  }

  static {
    ContractBase b = createContract("ZW",  "CBOT", 0.25, 50, "Wheat", FuturesCategory.GRAIN, priorWeekdayExpiry(15,1), Month.MAR, Month.MAY, Month.JULY, Month.SEPT, Month.DEC);
    registerSourceSymbols(b, "ZW", "@W", null, "/ZW",  "/ZW",    "ZWA");
    registerOecBase(b.withSource(ServiceType.OEC, "ZW", 0.0025, 5000));

    b = createContract("KE",  "CBOT", 0.25, 50, "KC Wheat", FuturesCategory.GRAIN, priorWeekdayExpiry(15,1), Month.MAR, Month.MAY, Month.JULY, Month.SEPT, Month.DEC);
    registerSourceSymbols(b, "KE", null, null,  null,  null,    "KWE");
  }
  
  static {
    ContractBase b = createContract("XW",  "CBOT", 0.125, 10, "Mini-Sized Wheat", FuturesCategory.GRAIN, priorWeekdayExpiry(15,1), Month.MAR, Month.MAY, Month.JULY, Month.SEPT, Month.DEC);
    registerSourceSymbols(b, "XW", null, null,  "/XW",  null,    "XW");
  }

  static {
    // Softs use nthWeekdayExpiry with larger counts: 11 trading days before the month's last
    // trading day for CC.
    ContractBase b = createContract("CC",  "ICEUS", 1, 10, "Cocoa", FuturesCategory.SOFT, nthWeekdayExpiry(11), Month.MAR, Month.MAY, Month.JULY, Month.SEPT, Month.DEC);
    registerSourceSymbols(b, "CC", "@CC", null, "/CC",  "/CJ",    "CCE");
  }

  static {
    ContractBase b = createContract("CT",  "ICEUS", 0.01, 50000, "Cotton No. 2", FuturesCategory.SOFT, nthWeekdayExpiry(16), Month.MAR, Month.MAY, Month.JULY, Month.OCT, Month.DEC);
    registerSourceSymbols(b, "CT", "@CT", null, "/CT",  "/TT",    "CTE");
  }

  static {
    ContractBase b = createContract("KC",  "ICEUS", 0.05, 37500, "Coffee", FuturesCategory.SOFT, nthWeekdayExpiry(8), Month.MAR, Month.MAY, Month.JULY, Month.SEPT, Month.DEC);
    registerSourceSymbols(b, "KC", "@KC", null, "/KC",  "/KT",    "KCE");
  }

  static {
    ContractBase b = createContract("OJ",  "ICEUS", 0.05, 375, "Orange Juice", FuturesCategory.SOFT, nthWeekdayExpiry(14), Month.MAR, Month.MAY, Month.JULY, Month.SEPT, Month.DEC);
    registerSourceSymbols(b, "OJ", "@OJ", null, "/OJ",  null,    "OJE");
  }

  static {
    // previousMonthExpiry(1) gives the last trading day of the month before the contract month.
    ContractBase b = createContract("SB",  "ICEUS", 0.01, 1120, "Sugar No. 11", FuturesCategory.SOFT, previousMonthExpiry(1), Month.MAR, Month.MAY, Month.JULY, Month.OCT);
    registerSourceSymbols(b, "SB", "@SB", null, "/SB",  "/YO",    "SBE");
  }

  static {
    // Arguments follow createContract's order, so 5 is the minimum tick and 0.1 the tick value.
    // Crypto contracts list every month and expire on the last Friday, per lastFridayExpiry.
    ContractBase b = createContract("MBT",  "CME", 5, 0.1, "Micro Bitcoin Futures", FuturesCategory.CRYPTO, lastFridayExpiry(), Month.JAN, Month.FEB, Month.MAR, Month.APR, Month.MAY, Month.JUNE, Month.JULY, Month.AUG, Month.SEPT, Month.OCT, Month.NOV, Month.DEC);
    registerSourceSymbols(b, "BA", "@MBT", null, null,  null,    "MBT");
  }

  static {
    ContractBase b = createContract("BTC",  "CME", 5, 5, "Bitcoin Futures", FuturesCategory.CRYPTO, lastFridayExpiry(), Month.JAN, Month.FEB, Month.MAR, Month.APR, Month.MAY, Month.JUNE, Month.JULY, Month.AUG, Month.SEPT, Month.OCT, Month.NOV, Month.DEC);
    registerSourceSymbols(b, "BT", "@BTC", null, null,  "/BTC",    "BTC");
  }

  static {
    ContractBase b = createContract("ETH",  "CME", 0.25, 50, "Ether Futures", FuturesCategory.CRYPTO, lastFridayExpiry(), Month.JAN, Month.FEB, Month.MAR, Month.APR, Month.MAY, Month.JUNE, Month.JULY, Month.AUG, Month.SEPT, Month.OCT, Month.NOV, Month.DEC);
    registerSourceSymbols(b, "ER", "@ETH", null, null,  null,    "ETHR");
  }

  // Energy contracts expire a number of business days before the 25th calendar day of the month prior to delivery
  static {
    // Unlike the other rules, this lambda works in month m-1, the one before the Calendar month m,
    // counting back from its 25th; for January, -1 is rolled by the lenient Calendar into December
    // of the prior year. Four trading days are counted, but three for dates before the cutoff
    // built by Util.toDate unless the 25th is a non-trading day. A December 2025 contract counts
    // back from 25 November and, with only weekends non-trading and four days, gives 19 November.
    ExpiryRule EnergyRoll = (y, m) -> {
      TimeZone tz = Util.EST;
      Calendar cal = Calendar.getInstance();
      cal.setTimeZone(tz);
      cal.clear();
      cal.set(Calendar.YEAR, y);
      cal.set(Calendar.MONTH, m-1);
      cal.set(Calendar.DAY_OF_MONTH, 25);
      int daysBefore = 4;
      if(cal.getTimeInMillis() < Util.toDate(Util.ESTCal, 1, 9, 2021)) {
        daysBefore = 3;
        if(AllowedOptionRegistry.isNonTradingDay(cal.getTimeInMillis(), tz)) daysBefore = 4;
      }
      return businessDaysBeforeDay(y, m-1, 25, daysBefore, tz);
    };

    // CL and MCL share EnergyRoll, so both expire on the same day each month.
    addEnergyContract("CL",  "NYMEX", 0.01, 1000, "WTI Crude Oil", EnergyRoll, "CL", "QCL", "GCL", "/CL", "/CL", "CLE");
    addEnergyContract("MCL",  "NYMEX", 0.01, 100, "Micro WTI Crude Oil", EnergyRoll, null, "MQCL", null, null, "/MCL", "MCLE");
    // Expires one trading day before the second Friday.
    addEnergyContract("SMO",  "SMFE", 1/100.0, 100, "Small Crude Oil", nthBusinessDayExpiry(2, 6, 1), null, null, "SMO", null, null, "SMO");
    // twoMonthsBeforeExpiry(0) gives the last trading day two months before the contract month: a
    // March contract expires on January's last trading day.
    addEnergyContract("BB",  "ICE", 0.01, 1000, "Brent Crude Oil", twoMonthsBeforeExpiry(0), "CB", "EB#", null, null, null, "QO");
    // priorMonthWeekdayExpiry(25, 4) gives the fourth trading day before the 25th of the previous
    // month.
    addEnergyContract("QM",  "NYMEX", 0.025, 500, "E-Mini Crude Oil", priorMonthWeekdayExpiry(25,4), "QM", "@QM", null, "/QM", "/QM", "NQM");
    addEnergyContract("HO",  "NYMEX", 0.0001, 42000, "NY Harbor ULSD", previousMonthExpiry(1), "HO", "IHO", "GHO", "/HO", "/HO", "HOE");
    // previousMonthExpiry(3) for NG and (4) for QG give the third- and fourth-to-last trading days
    // of the previous month; HO and RB with 1 take its last trading day.
    addEnergyContract("NG",  "NYMEX", 0.001, 10000, "Natural Gas", previousMonthExpiry(3), "NG", "ING", "GNG", "/NG", "/NG", "NGE");
    addEnergyContract("QG",  "NYMEX", 0.005, 2500, "E-Mini Natural Gas", previousMonthExpiry(4), "QG", "@QG", "QG", "/QG", "/QG", "NQG");
    addEnergyContract("RB",  "NYMEX", 0.0001, 42000, "RBOB Gasoline", previousMonthExpiry(1), "RB", "QRB", "GRB", "/RB", "/RB", "RBE");
    
    // Eurex contracts expire on the third Friday of quarterly months.
    ContractBase b = createContract("FDAX",  "EUREX", 1,    25, "DAX Futures",   FuturesCategory.EUREX, weekdayOfMonthExpiry(3, 6), Month.quarter());
    registerSourceSymbols(b, "DY", null, null, null, "/FDAX", "DD");

    b = createContract("FDXM",  "EUREX", 1,    5, "Mini-DAX Futures",   FuturesCategory.EUREX, weekdayOfMonthExpiry(3, 6), Month.quarter());
    // FDXM has only a DXFEED spelling, so outside rithmicBases it exists only in dxfeedBases under
    // 'FDXM'.
    registerSourceSymbols(b, null, null, null, null, "/FDXM", null);

    b = createContract("FDXS",  "EUREX", 1,    1, "Micro DAX Index",   FuturesCategory.EUREX, weekdayOfMonthExpiry(3, 6), Month.quarter());
    registerSourceSymbols(b, "JM", null, null, null, "/FDXS", "FDXS");

    b = createContract("FESX",  "EUREX", 1,    10, "Euro STOXX 50",   FuturesCategory.EUREX, weekdayOfMonthExpiry(3, 6), Month.quarter());
    registerSourceSymbols(b, "FX", null, null, null, "/FESX", "DSX");

    b = createContract("FSXE",  "EUREX", 0.5,    1, "Micro Euro STOXX 50",   FuturesCategory.EUREX, weekdayOfMonthExpiry(3, 6), Month.quarter());
    registerSourceSymbols(b, "JH", null, null, null, "/FSXE", "FSXE");

    b = createContract("FGBL",  "EUREX", 0.01,    1000, "Euro Bund Futures",   FuturesCategory.EUREX, weekdayOfMonthExpiry(3, 6), Month.quarter());
    registerSourceSymbols(b, "GG", null, null, null, "/FGBL", "DB");

    b = createContract("FGBM",  "EUREX", 0.01,   1000, "Euro-Bobl Futures",  FuturesCategory.EUREX, weekdayOfMonthExpiry(3, 6), Month.quarter());
    registerSourceSymbols(b, "HR", null, null, null, "/FGBM", "DL");

    b = createContract("FGBS",  "EUREX", 0.005,   1000, "Euro-Schatz Futures",  FuturesCategory.EUREX, weekdayOfMonthExpiry(3, 6), Month.quarter());
    registerSourceSymbols(b, "HF", null, null, null, "/FGBS", "DG");

    b = createContract("FGBX",  "EUREX", 0.02,   1000, "Euro-Buxl Futures",  FuturesCategory.EUREX, weekdayOfMonthExpiry(3, 6), Month.quarter());
    registerSourceSymbols(b, "GX", null, null, null, "/FGBX", "FGBX");

    // These expire on the third Thursday (Calendar.THURSDAY).
    b = createContract("B5",  "FAIRX", 0.01,   100, "Nano Bloomberg US Large Cap Index Futures", FuturesCategory.FAIRX, weekdayOfMonthExpiry(3, 5), Month.quarter());
    // The FAIRX contracts have only a CQG spelling besides their rithmicBases entry.
    registerSourceSymbols(b, null, null, null, null, null, "B5");
    
    b = createContract("LB5",  "FAIRX", 0.1,   10, "Micro Bloomberg US Large Cap Index Futures", FuturesCategory.FAIRX, weekdayOfMonthExpiry(3, 5), Month.quarter());
    registerSourceSymbols(b, null, null, null, null, null, "LB5");
    
    b = createContract("TEC",  "FAIRX", 0.01,   100, "Nano SuperTech Index Futures", FuturesCategory.FAIRX, weekdayOfMonthExpiry(3, 5), Month.quarter());
    registerSourceSymbols(b, null, null, null, null, null, "TEC");
    
    b = createContract("LTEC",  "FAIRX", 0.1,   10, "Micro SuperTech Index Futures", FuturesCategory.FAIRX, weekdayOfMonthExpiry(3, 5), Month.quarter());
    registerSourceSymbols(b, null, null, null, null, null, "LTEC");
  }

  /**
   * week counts occurrences of day through getWeekdayDate: (3, 6) is the third Friday, (3, 5) the
   * third Thursday. The result is midnight Eastern and is not moved for non-trading days.
   */
  private static ExpiryRule weekdayOfMonthExpiry(final int week, final int day) {
    return (y, m) -> getWeekdayDate(y, m, week, day);
  }

  /**
   * Steps back exactly numDaysBack trading days from the given weekday, not counting the weekday
   * itself. (3, 4, 2) takes the third Calendar.WEDNESDAY of the month and moves two trading days
   * earlier. The week counts occurrences of the weekday, as in getWeekdayDate.
   */
  private static ExpiryRule nthBusinessDayExpiry(final int week, final int day, final int numDaysBack) {
    // cal.clear() drops the current time, so the result is midnight Eastern. With numDaysBack 0
    // the weekday itself is returned, trading or not.
    return (y, m) -> {
      Calendar cal = Calendar.getInstance();
      cal.setTimeZone(Util.EST);
      cal.clear();
      cal.set(Calendar.YEAR, y);
      cal.set(Calendar.MONTH, m);
      cal.set(Calendar.DAY_OF_WEEK, day);
      cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, week);
      int daysBack = 0;
      while(daysBack < numDaysBack) {
        cal.add(Calendar.DATE, -1);  // Start on the day prior to the given date
        // Non-trading days are stepped over without counting, so a holiday inside the span pushes
        // the result one more day back.
        if(AllowedOptionRegistry.isNonTradingDay(cal.getTimeInMillis(), Util.EST)) continue;
        daysBack++;
      }
      return cal.getTime();
    };
  }

  // Will find X business days before the beginning of next month
  private static ExpiryRule nthWeekdayExpiry(final int X) {
    // Through businessDaysBeforeNextMonth, X counts trading days before the month's last trading
    // day: 0 gives the last trading day itself, 2 the third-to-last.
    return (y, m) -> businessDaysBeforeNextMonth(y, m, X, Util.EST);
  }

  // Will find X business days before the beginning of this month
  private static ExpiryRule previousMonthExpiry(final int X) {
    // Passing m-1 and X-1 makes 1 the previous month's last trading day and 3 its third-to-last.
    // For January, -1 is incremented to 0 by businessDaysBeforeNextMonth, so the count runs back
    // from 1 January into December of the prior year.
    return (y, m) -> businessDaysBeforeNextMonth(y, m-1, X-1, Util.EST);
  }

  // Will find X business days before the beginning of the previous month
  private static ExpiryRule twoMonthsBeforeExpiry(final int X) {
    // X of 0 gives the last trading day of the month two before m: a March contract (m = 2) gets
    // January's last trading day. For m of 0 or 1 the index goes negative and the count lands in
    // the prior year.
    return (y, m) -> businessDaysBeforeNextMonth(y, m-2, X, Util.EST);
  }

  // Will find X business days before the given day of this month
  private static ExpiryRule priorWeekdayExpiry(final int dayOfMonth, final int X) {
    // Counts X trading days strictly before dayOfMonth: (15, 1) gives the last trading day before
    // the 15th, never the 15th itself.
    return (y, m) -> businessDaysBeforeDay(y, m, dayOfMonth, X, Util.EST);
  }

  /**
   * The same count in the month before m; for January, month -1 is rolled by the lenient Calendar
   * into December of the previous year.
   */
  private static ExpiryRule priorMonthWeekdayExpiry(final int dayOfMonth, final int X) {
    return (y, m) -> businessDaysBeforeDay(y, m-1, dayOfMonth, X, Util.EST);
  }

  /**
   * X counts trading days from the 1st inclusive, so 10 is the tenth trading day of month m.
   */
  private static ExpiryRule businessDayFromMonthStartExpiry(final int X) {
    return (y, m) -> businessDaysAfterMonthStart(y, m, X, Util.EST);
  }

  /**
   * dayOfWeek is a Calendar constant; 5 gives the last trading Thursday of month m.
   */
  private static ExpiryRule lastBusinessDayExpiry(final int dayOfWeek) {
    return (y, m) -> weekdayBeforeNextMonth(y, m, dayOfWeek, Util.EST);
  }

  // Expires at 16:00 London time on the last Friday of the month
  private static ExpiryRule lastFridayExpiry() {
    // Walks back from 16:00 London on the 1st of the next month; the first Friday met is the
    // month's last Friday, returned at 16:00 London. If that Friday is non-trading, tested in UTC
    // rather than London, the Thursday before is returned without a further check. May 2025 gives
    // Friday 30 May.
    return (y, m) -> {
      Calendar cal = Calendar.getInstance(Util.LONDON);
      if (m == Calendar.DECEMBER) {
        y++;
        m = Calendar.JANUARY;
      }
      else m++;

      cal.clear();
      cal.set(Calendar.YEAR, y);
      cal.set(Calendar.MONTH, m);
      cal.set(Calendar.DATE, 1);
      cal.set(Calendar.HOUR_OF_DAY,   16);
      for(int i=0; i < 28; i++) {
        cal.add(Calendar.DATE, -1);
        if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
          // We arrived at the last friday of this month. Move back one more day if holiday
          if(AllowedOptionRegistry.isNonTradingDay(cal.getTimeInMillis(), Util.UTC)) cal.add(Calendar.DATE, -1);
          return cal.getTime();
        }
      }
      return cal.getTime();
    };
  }

  /**
   * Get the date for the specified weekday/week (relative to the month).
   *
   * @param year the year
   * @param month the month
   * @param week the week
   * @param weekDay the weekday
   * @return a date representing the specified weekday in the given week and month
   */
  static Date getWeekdayDate(int year, int month, int week, int weekDay) {
    // Uses Calendar.DAY_OF_WEEK_IN_MONTH, so week counts occurrences of the weekday whatever the
    // default locale: week 3 with Calendar.FRIDAY (6) is the third Friday (March 2025 gives the
    // 21st).
    Calendar cal = Calendar.getInstance();
    // cal.clear() first zeroes every field, so the date is midnight Eastern on that day.
    cal.setTimeZone(Util.EST);
    cal.clear();
    cal.set(Calendar.YEAR, year);
    cal.set(Calendar.MONTH, month);
    cal.set(Calendar.DAY_OF_WEEK, weekDay);
    cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, week);
    return cal.getTime();
  }

  /**
   * Starts on the 1st of the month after m, with December moving to January of y+1, and steps back
   * a day at a time, skipping days AllowedOptionRegistry reports as non-trading in tz. The loop
   * runs while daysBack <= numDaysBack, so it counts numDaysBack + 1 trading days and 0 stops on
   * the month's last trading day: March 2025 with 0 gives Monday 31 March if that day trades.
   */
  private static Date businessDaysBeforeNextMonth(int y, int m, int numDaysBack, TimeZone tz) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeZone(tz);
    cal.clear();
    if(m == Calendar.DECEMBER) {
      y++;
      m = Calendar.JANUARY;
    }
    else m++;
    cal.set(Calendar.YEAR, y);
    cal.set(Calendar.MONTH, m);
    cal.set(Calendar.DATE, 1);

    int daysBack = 0;
    while(daysBack <= numDaysBack) {
      cal.add(Calendar.DATE, -1);  // Start on the day prior to the given date
      if(AllowedOptionRegistry.isNonTradingDay(cal.getTimeInMillis(), tz)) continue;
      daysBack++;
    }
    return cal.getTime();
  }

  /**
   * Starts on day d of month m and steps back. The count is strict, unlike
   * businessDaysBeforeNextMonth: numDaysBack 1 gives the nearest trading day before d, and 0
   * returns d itself, trading or not. For the 15th of March 2025, a Saturday, 1 gives Friday 14
   * March if it trades. Out-of-range m and d are rolled by the lenient Calendar.
   */
  private static Date businessDaysBeforeDay(int y, int m, int d, int numDaysBack, TimeZone tz) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeZone(tz);
    cal.clear();
    cal.set(Calendar.YEAR, y);
    cal.set(Calendar.MONTH, m);
    cal.set(Calendar.DATE, d);

    int daysBack = 0;
    while(daysBack < numDaysBack) {
      cal.add(Calendar.DATE, -1);  // Start on the day prior to the given date
      if(AllowedOptionRegistry.isNonTradingDay(cal.getTimeInMillis(), tz)) continue;
      daysBack++;
    }
    return cal.getTime();
  }

  /**
   * The 1st counts as day one only when it trades; the loop then steps forward until numDaysFwd
   * trading days are counted. March 2025 starts on a Saturday, so with 10 and only weekends
   * non-trading the count starts on Monday 3 March and ends on Friday 14 March.
   */
  private static Date businessDaysAfterMonthStart(int y, int m, int numDaysFwd, TimeZone tz) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeZone(tz);
    cal.clear();
    cal.set(Calendar.YEAR, y);
    cal.set(Calendar.MONTH, m);
    cal.set(Calendar.DATE, 1);

    int daysFwd = 0;
    // Checking the 1st before the loop lets it count as day one; the loop's first step already
    // moves to the 2nd.
    if(!AllowedOptionRegistry.isNonTradingDay(cal.getTimeInMillis(), tz)) daysFwd++; 

    while(daysFwd < numDaysFwd) {
      cal.add(Calendar.DATE, 1);  // Move forward one day
      if(AllowedOptionRegistry.isNonTradingDay(cal.getTimeInMillis(), tz)) continue;
      daysFwd++;
    }
    return cal.getTime();
  }

  /**
   * Finds the last trading day with the given day of week in the month.
   * @param y the year 
   * @param m the month
   * @param dayOfWeek one of Calendar.Sunday, Calendar.Monday, etc...
   * @return the last trading dayOfWeek day of the month 
   */
  private static Date weekdayBeforeNextMonth(int y, int m, int dayOfWeek, TimeZone tz) {
    // Starts at the 1st of the next month and walks back, skipping non-trading days and returning
    // the first trading day with the wanted weekday; only trading days count toward the 28-day
    // bound. For Thursday in May 2025 it returns 29 May if that day trades; a holiday on that
    // Thursday moves the result a full week earlier, not to the Wednesday.
    Calendar cal = Calendar.getInstance();

    // move to one month ahead
    if(m == Calendar.DECEMBER) {
      y++;
      m = Calendar.JANUARY;
    }
    else m++;

    // set to beginning of the next month
    cal.setTimeZone(tz);
    cal.clear();
    cal.set(Calendar.YEAR, y);
    cal.set(Calendar.MONTH, m);
    cal.set(Calendar.DATE, 1);

    // roll back by a day
    int daysFromEnd = 0;
    while(daysFromEnd < 28) {
      cal.add(Calendar.DATE, -1);
      if(AllowedOptionRegistry.isNonTradingDay(cal.getTimeInMillis(), tz)) continue;
      if(cal.get(Calendar.DAY_OF_WEEK) == dayOfWeek) return cal.getTime();
      daysFromEnd++;
    }
    return cal.getTime();
  }

  public static String getTradingHoursName(String symbol, ServiceType type) {
    if(Util.isEmpty(symbol)) return null;
    if (symbol.indexOf('#') > 0) symbol = Util.trim(symbol.substring(0, symbol.indexOf('#'))).toUpperCase();
    
    if (symbol.indexOf('@') == 0) symbol = Util.replace(Util.replace(symbol, "@", ""), "#", "");
    else if (symbol.indexOf('+') == 0) symbol = Util.replace(Util.replace(symbol, "+", ""), "#", "");
    // Standardization runs after the cuts and before upper-casing; toStandardSymbol is
    // case-sensitive, so a lower-case CQG code stays untranslated and is then matched as it is.
    if (type != null && type.isCQG()) symbol = toStandardSymbol(symbol);
    if (Util.isEmpty(symbol)) return null;

    switch(symbol.toUpperCase().trim()) {
    // Brent
    case "BB":
    case "CB":
      return TradingHours.BRENT_CRUDE;

    // Energy
    case "CL":
    case "QM":
    case "BZ":
    case "R2":
    case "REB":
    case "QE":
    case "NG":
    case "HP":
    case "QG":
    case "NP":
    case "PPM":
    case "PPD":
    case "HO":
    case "QL":
    case "RBE":
    case "RB":
    case "MCL":
    case "MCLE":
    case "NQG":
      return TradingHours.CME_ENERGY;

    // Stock Indices
    case "DD":
    case "DJ":
    case "ZD":
    case "RX":
    case "MNX":
    case "YM":
    case "MYM":
    case "NQ":
    case "MNQ":
    case "ES":
    case "MES":
    case "SP":
    case "RTY":
    case "M2K":
    case "QR":
    case "EMD":
    case "EW":
    case "SMC":
    case "ND":
    case "NK":
    case "NIY":
    case "NC":
    case "ENC":
    case "NKD":
      return TradingHours.CME_EQUITY;

      // Currencies
    case "6A":
    case "A6":
    case "6B":
    case "B6":
    case "ACD":
    case "AJY":
    case "ANE":
    case "6C":
    case "C6":
    case "CJY":
    case "6D":
    case "D6":
    case "6E":
    case "E7":
    case "EAD":
    case "ECD":
    case "ENK":
    case "PJY":
    case "PSF":
    case "6J":
    case "J6":
    case "NOK":
    case "SEK":
    case "CAD":
    case "6S":
    case "S6":
    case "E6":
    case "M6":
    case "6M":
    case "6N":
    case "N6":
    case "6T":
    case "T6":
    case "6L":
    case "MX6":
    case "M6A":
    case "M6B":
    case "M6E":
    case "MJY":
    case "GMCD":
    case "MSF":
    case "GE":
    case "EDA":
    case "AUD":
    case "CHF":
    case "BRE":
    case "EUR":
    case "GBP":
    case "JPY":
    case "MXP":
    case "NZD":
    case "RUR":
      return TradingHours.CME_CURRENCY;

      // Interest Rates
    case "UB":
    case "TN":
    case "ZN":
    case "GTB":
    case "ZT":
    case "Z3N":
    case "OSS":
    case "ZQ":
    case "ZB":
    case "ZF":
    case "SA":
      return TradingHours.CME_INTEREST;

      // Metals
    case "MGC":
    case "GC":
    case "QO":
    case "SI":
    case "6Q":
    case "QI":
    case "PL":
    case "PA":
    case "HG":
    case "QC":
    case "HRC":
    case "MQI":
    case "PLE":
    case "PAE":
    case "MQO":
      return TradingHours.CME_METALS;

      // Agriculture
    case "ZL":
    case "ZC":
    case "ZM":
    case "ZO":
    case "ZR":
    case "ZS":
    case "XC":
    case "XK":
    case "XB":
      return TradingHours.CME_AGRICULTURE;

      // Farm
    case "GF":
    case "HE":
    case "LE":
      return TradingHours.CME_FARM;

      // Wheat
    case "ZW":
    case "XW":
    case "KW":
      return TradingHours.CME_WHEAT;

      // ICE
    case "OJ":
      return TradingHours.ICE_FCOJ_A;
    case "SB":
      return TradingHours.ICE_SUGAR11;
    case "KC":
      return TradingHours.ICE_COFFEE;
    case "CC":
      return TradingHours.ICE_COCOA;
    case "CT":
      return TradingHours.ICE_COTTON2;
    case "TF":
      return TradingHours.ICE_RUSSELL;
    case "DX":
      return TradingHours.ICE_CURRENCY;
    case "MBT":
    case "BTC":
    case "ETH":
    case "ETHR":
      return TradingHours.CME_CRYPTO;
      
    default: return null;
    }
  }

  /**
   * Maps CQG codes back to standard roots, mostly the inverse of toCqgSymbol: 'EP' gives 'ES',
   * 'DA6' gives '6A'. Unknown codes pass through. Null throws NullPointerException from the String
   * switch. The two switches are separate, so a pair added to one needs its partner in the other.
   */
  public static String toStandardSymbol(String sym) {
    switch(sym) {
      // Currencies
      case "DA6": return "6A";
      case "BP6": return "6B";
      case "CA6": return "6C";
      case "EU6": return "6E";
      case "JY6": return "6J";
      case "BR6": return "6L";
      case "NE6": return "6N";
      case "SF6": return "6S";

      case "EP": return "ES";
      case "GLE": return "LE";
      case "SIE": return "SI";
      case "MQC": return "QC";
      case "CPE": return "HG";
      case "GCE": return "GC";
      case "ENQ": return "NQ";
      case "YDD": return "DD";
      case "SPA": return "SP";
      case "ZCE": return "ZC";
      case "ZLE": return "ZL";
      case "ZME": return "ZM";
      case "ZOE": return "ZO";
      case "ZRE": return "ZR";
      case "ZSE": return "ZS";
      case "XB": return "XB";
      case "ZWA": return "ZW";
      case "KWE": return "KW";
      case "CCE": return "CC";
      case "CTE": return "CT";
      case "KCE": return "KC";
      case "OJE": return "OJ";
      case "SBE": return "SB";
      case "DXE": return "DX";
      case "USA": return "ZB";
      case "ULA": return "UB";
      case "FVA": return "ZF";
      case "TYA": return "ZN";
      case "TUA": return "ZT";
      case "CLE": return "CL";
      case "QO": return "BB";
      case "NQM": return "QM";
      case "HOE": return "HO";
      case "NGE": return "NG";
      case "TFE": return "TF";
      case "RTY": return "RTY";
      case "TNA": return "TN";
      case "EMD": return "EW";
      case "DD": return "FDAX";
      case "DSX": return "FESX";
      case "ETHR": return "ETH";
      case "Z10Y": return "10Y";

      default:
        return sym;
    }
  }

  /**
   * Every code in baseCodes maps to the same months list instance; a later call for a code
   * replaces its earlier group.
   */
  private static void registerMonthGroup(List baseCodes, List months) {
    for (Iterator it = baseCodes.iterator(); it.hasNext();) {
      String code = (String)it.next();
      monthGroups.put(code, months);
    }
  }

  /**
   * Builds a base with a null first constructor argument and stores it in rithmicBases under
   * b.key, so every contract created here is in the standard map even when no service column names
   * it. A later contract with the same key replaces the earlier one.
   */
  private static ContractBase createContract(String code, String exchange, double minPrice, double tickValue, String description, FuturesCategory category, ExpiryRule expiryRule, Month... months) {
    ContractBase b = new ContractBase(null, code, exchange, minPrice, tickValue, description, category, expiryRule, months);
    rithmicBases.put(b.key, b);
    return b;
  }

  /**
   * Stores an OEC entry, usually one from withSource with OEC tick values, under its own key,
   * replacing any entry of that key.
   */
  private static void registerOecBase(ContractBase base) {
    oecBases.put(base.key, base);
  }

  /**
   * Adds the base's per-service entries, each keyed by that service's spelling and skipped when
   * the spelling is empty. Only the DXFEED key is sanitized ('/ES' stored as 'ES') and only its
   * entry gets the MIC exchange. The raw spellings, nulls included, are appended as one
   * symbolTable row that buildSourceSymbol reads by index 0 to 6.
   */
  private static void registerSourceSymbols(ContractBase base, String barChart, String iqfeed, String oec, String tradeKing, String dataFeed, String cqg) {
    if (!Util.isEmpty(barChart)) barchartBases.put(barChart, base.withSource(BARCHART, barChart));
    if (!Util.isEmpty(iqfeed)) iqfeedBases.put(iqfeed, base.withSource(IQFEED, iqfeed));
    if (!Util.isEmpty(oec)) oecBases.put(oec, base.withSource(OEC, oec));
    if (!Util.isEmpty(tradeKing)) tradeKingBases.put(tradeKing, base.withSource(TRADEKING, tradeKing));
    if (!Util.isEmpty(dataFeed)) {
      // Update the Exchange to MIC
      ContractBase b = base.withSource(ServiceType.DXFEED, dataFeed);
      b.exchange = toMicExchange(base.exchange);
      dxfeedBases.put(sanitizeKey(dataFeed), b);
    }
    if (!Util.isEmpty(cqg)) cqgBases.put(cqg, base.withSource(CQG, cqg));
    symbolTable.add(Util.list(new String[] {base.key, barChart, iqfeed, oec, tradeKing, dataFeed, cqg}));
  }

  /**
   * Translates exchange names to the MIC codes dxfeedBases entries carry: 'CME' and 'GLOBEX' give
   * 'XCME', 'CBOT' 'XCBT', 'EUREX' 'XEUR'. Upper-casing makes the match case-insensitive; unknown
   * names come back upper-cased, and null or empty input unchanged.
   */
  private static String toMicExchange(String ex) {
    if (Util.isEmpty(ex)) return ex;
    ex = ex.toUpperCase();
    switch(ex) {
      case "CME": return "XCME";
      case "CBOT": return "XCBT";
      case "NYMEX": return "XNYM";
      case "COMEX": return "XCEC";
      case "ICEUS": return "XNYM";
      case "GLOBEX": return "XCME";
      case "EUREX": return "XEUR";
    }
    return ex;
  }

  /**
   * Lists one service's bases as SymbolEntry items labelled 'key - description', in registration
   * order. CQG, TRADEKING, OEC, IQFEED, BARCHART and DXFEED have their own maps; any other type,
   * IB included, lists rithmicBases. Null gives the immutable empty list.
   */
  public static List getContractOptions(ServiceType type) {
    if (type == null) return Collections.emptyList();
    
    Map map = null;
    if(type.isCQG()) map = cqgBases;
    else if(type == ServiceType.TRADEKING) map = tradeKingBases;
    else if(type.isOEC()) map = oecBases;
    else if(type == ServiceType.IQFEED) map = iqfeedBases;
    else if(type == ServiceType.BARCHART) map = barchartBases;
    else if(type == ServiceType.DXFEED) map = dxfeedBases;
    else map = rithmicBases;
    List ret = Util.list(new SymbolEntry[0]);
    for(Iterator it = map.keySet().iterator(); it.hasNext();) {
      String key = (String)it.next();
      ret.add(new SymbolEntry(key+" - "+((ContractBase)map.get(key)).description, map.get(key)));
    }
    return ret;
  }

  /**
   * Index futures are all quarterly and expire on the third Friday, so callers supply only prices
   * and service spellings.
   */
  private static void addIndexContract(String base, String exchange, double minTick, double tickValue, String description, 
      String barchart, String iqfeed, String oec, String tradeKing, String datafeed, String cqg) 
  {
    registerSourceSymbols(createContract(base, exchange, minTick, tickValue, description, FuturesCategory.INDEX, weekdayOfMonthExpiry(3, 6), Month.quarter()),
        barchart, iqfeed, oec, tradeKing, datafeed, cqg);
  }

  /**
   * Energy contracts list all twelve months and take their expiry rule from the caller.
   */
  private static void addEnergyContract(String base, String exchange, double minTick, double tickValue, String description, ExpiryRule expiryRule, 
      String barchart, String iqfeed, String oec, String tradeKing, String datafeed, String cqg)
  {
    registerSourceSymbols(createContract(base, exchange, minTick, tickValue, description, FuturesCategory.ENERGY, expiryRule, Month.all()),
        barchart, iqfeed, oec, tradeKing, datafeed, cqg);
  }

  /**
   * Financial contracts are quarterly with a caller-supplied expiry rule.
   */
  private static void addFinancialContract(String base, String exchange, double minTick, double tickValue, String description, ExpiryRule expiryRule,  
      String barchart, String iqfeed, String oec, String tradeKing, String datafeed, String cqg)
  {
    registerSourceSymbols(createContract(base, exchange, minTick, tickValue, description, FuturesCategory.FINANCIAL, expiryRule, Month.quarter()),
        barchart, iqfeed, oec, tradeKing, datafeed, cqg);
  }

  /**
   * Currency contracts are quarterly with a caller-supplied expiry rule.
   */
  private static void addCurrencyContract(String base, String exchange, double minTick, double tickValue, String description, ExpiryRule expiryRule,  
      String barchart, String iqfeed, String oec, String tradeKing, String datafeed, String cqg)
  {
    registerSourceSymbols(createContract(base, exchange, minTick, tickValue, description, FuturesCategory.CURRENCY, expiryRule, Month.quarter()),
        barchart, iqfeed, oec, tradeKing, datafeed, cqg);
  }

  /** Add a currency contract with a quote factor applied to the tick value */
  private static void addScaledCurrencyContract(String base, String exchange, double minTick, double quoteFactor, double tickValue, String description, ExpiryRule expiryRule,  
      String barchart, String iqfeed, String oec, String tradeKing, String datafeed, String cqg)
  {
    // quoteFactor is set before registerSourceSymbols derives the per-service entries from c;
    // rithmicBases already holds c itself, so it has the factor as well.
    ContractBase c = createContract(base, exchange, minTick, tickValue, description, FuturesCategory.CURRENCY, expiryRule, Month.quarter());
    c.quoteFactor = quoteFactor;
    registerSourceSymbols(c, barchart, iqfeed, oec, tradeKing, datafeed, cqg);
  }

  private static String sanitizeKey(String base) {
    String ret = base;
    ret = Util.replace(ret, "/", "");
    ret = Util.replace(ret, "\\", "");
    ret = Util.replace(ret, "*", "");
    ret = Util.replace(ret, "@", "");
    ret = Util.replace(ret, "#", "");
    ret = Util.replace(ret, ":", "-");
    return ret;
  }

  /**
   * Concatenates numYears consecutive years starting at the calendar year of the millisecond time;
   * 0 or fewer years give an empty list.
   */
  private static List generateSymbolsForYears(String code, ServiceType type, long time, int numYears) {
    int year = Util.getYear(time);
    List ret = new ArrayList();
    for (int i=0; i < numYears; i++) {
      ret.addAll(generateSymbolsForYear(code, type, year++));
    }
    return ret;
  }

  /**
   * Dispatches to the generator for type. BARCHART and TRADE_STATION share barchartBases; IB uses
   * rithmicBases plus IB formatting; any other type uses rithmicBases directly. type must be
   * non-null, since the first test calls type.isCQG().
   */
  private static List generateSymbolsForYear(String code, ServiceType type, int year) {
    if (type.isCQG()) return generateCqgSymbols(code, year);
    if (type.isOEC()) return generateOecSymbols(code, year);
    if (type == ServiceType.TRADEKING) return generateTradeKingSymbols(code, year);
    if (type == ServiceType.IQFEED) return generateIqSymbols(code, year);
    if (type == ServiceType.DXFEED) return generateDxfeedSymbols(code, year);
    if (type != ServiceType.BARCHART && type != ServiceType.TRADE_STATION) {
      if (type.isIB()) return generateIbSymbols(code, year);
      return generateSymbolsForCode(code, year, type);
    }
    return generateBarchartSymbols(code, year);
  }

  /**
   * Returns the contract to trade now: the earliest active one, or the second once the first's
   * roll time, from ServiceHome.getRollInfo with the first contract's roll settings, has passed.
   * CQG callers may pass a standard root, as it is converted with toCqgSymbol first. Null when
   * nothing is active; a failure while reading roll info is printed and the earliest contract
   * kept.
   */
  public static MWInstrument getCurrentContract(String underlying, ServiceType type) {
    if (type != null && type.isCQG()) underlying = toCqgSymbol(underlying);
    List contracts = getActiveContracts(underlying, type);
    if (Util.isEmpty(contracts)) return null;
    MWInstrument inst = (MWInstrument)contracts.get(0);
    if (contracts.size() > 1) {
      RollSettings rollSettings = inst.getRollSettings(null);
      try {
        // Move to the next contract once the roll time has passed
        RollInfo rollInfo = ServiceHome.getRollInfo(inst, rollSettings);
        // Server time, not the machine clock, decides whether the roll has happened.
        if (rollInfo != null && ServiceHome.getServerTime() >= rollInfo.rollTime) {
          inst = (MWInstrument)contracts.get(1);
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    return inst;
  }

  /**
   * A standard root is converted to its CQG code for CQG, as in getCurrentContract; null when
   * nothing is active.
   */
  public static MWInstrument getNearestContract(String underlying, ServiceType type) {
    if (type != null && type.isCQG()) underlying = toCqgSymbol(underlying);
    List contracts = getActiveContracts(underlying, type);
    if (Util.isEmpty(contracts)) return null;
    MWInstrument inst = (MWInstrument)contracts.get(0);
    if (contracts.size() == 0) return inst;
    // Server time plus the two-week span sets the cutoff each contract's expiry is tested against.
    long now = ServiceHome.getServerTime();
    for (MWInstrument contract : (List<MWInstrument>)contracts) {
      // The list is in expiry order: take the first contract not expiring within two weeks, or
      // keep the earliest when all do.
      if (contract.getExpiryTime() < now + 1209600000L) continue;
      inst = contract;
      break;
    }
    return inst;
  }

  /**
   * Collects unexpired dated futures for underlying on exactly this service type, first from
   * MWInstrument's registry and then, when needed, from contracts generated for the current and
   * next year, sorted by expiry. Registered ones must match underlying exactly, have an expiry,
   * not be source-specific, and on isRithmic types not use the bare underlying as their symbol.
   * Generated contracts already present by symbol are not added twice.
   */
  public static List getActiveContracts(String underlying, ServiceType type) {
    List<MWInstrument> ret = Util.list(new MWInstrument[0]);
    // groupLetters is looked up with underlying as passed; for CQG callers that is the CQG code,
    // such as 'GCE', which is itself in the GC group.
    List groupLetters = (List)monthGroups.get(underlying);
    for (MWInstrument inst : (List<MWInstrument>)MWInstrument.getAll()) {
      if (inst.isFuture() && !inst.isExpiredStrict() && inst.getSourceType() == type
          && !isSourceSpecificFuture(inst) && inst.getExpiryDate() != null
          && Util.compare(inst.getUnderlying(), underlying)
          && (type == null || !type.isRithmic() || !inst.getSymbol().equals(underlying))
          && (Util.isEmpty(groupLetters) || groupLetters.contains(inst.getLetter())) && !ret.contains(inst)) {
        ret.add(inst);
      }
    }
    Collections.sort(ret, (i1, i2) -> Long.compare(i1.getExpiryTime(), i2.getExpiryTime()));

    // Both spellings of one contract, such as 'EPM5' and 'EPM25', normalize to 'EPM25'; whichever
    // comes second, the 'EPM5' instrument is the one removed.
    if (type != null && type.isCQG()) {
      // Remove one digit year duplicates of two digit year symbols
      List seen = new ArrayList();
      for (MWInstrument inst : new ArrayList<MWInstrument>(ret)) {
        String sym = toTwoDigitYear(inst.getSymbol());
        if (seen.contains(sym)) {
          String oneDigit = toOneDigitYear(inst.getSymbol());
          MWInstrument dup = null;
          for (MWInstrument other : ret) {
            if (Util.compare(other.getSymbol().toUpperCase(), oneDigit)) {
              dup = other;
              break;
            }
          }
          if (dup != null) ret.remove(dup);
          continue;
        }
        seen.add(sym);
      }
    }

    // Generation is skipped when at least five registered contracts exist and the earliest expiry
    // plus the fixed offset is already behind server time.
    if (ret.size() >= 5 && ret.get(0).getExpiryTime() + 5356800000L < ServiceHome.getServerTime()) return ret;

    // Contracts are generated for the current and next server year, each checked against the
    // registry by the key of the instrument it would build.
    for (ExpiringContract c : (List<ExpiringContract>)generateSymbolsForYears(underlying, type, ServiceHome.getServerTime(), 2)) {
      MWInstrument existing = MWInstrument.getByKey(c.buildInstrument(type).getKey());
      // && binds tighter than ||, so these separate conditions each skip a generated contract: an
      // expired one (registered or not), a supplementary contract, or a letter outside the group.
      if (existing != null && existing.isExpiredStrict() || c.getExpiry().getTime() <= ServiceHome.getServerTime() || c.isSupplementary() || !Util.isEmpty(groupLetters) && !groupLetters.contains(c.getLetter())) continue;
      boolean found = false;
      for (MWInstrument inst : ret) {
        if (Util.compare(c.getSymbol(), inst.getSymbol())) {
          found = true;
          break;
        }
      }
      if (!found) {
        c.setSourceType(type);
        ret.add(c.toInstrument());
      }
    }
    // Sorted again because generated contracts were appended after the registered ones.
    Collections.sort(ret, (i1, i2) -> Long.compare(i1.getExpiryTime(), i2.getExpiryTime()));
    return ret;
  }

  /**
   * Returns the registered instrument for symbol on type, else builds one from the generated
   * contracts of the symbol's year, registering it through MWInstrument.create only when create is
   * true. 'MESM5' splits into 'MES', 'M', '5'; in 2025 parseYear gives 2025, and MES contracts for
   * 2025 are compared by exact symbol. Null when the symbol cannot be split or no generated symbol
   * matches.
   */
  public static MWInstrument getOrCreateInstrument(String symbol, ServiceType type, boolean create) {
    MWInstrument inst = MWInstrument.get(symbol, type);
    if (inst != null) return inst;
    String[] parts = splitContractSymbol(symbol);
    if (parts == null) return null;
    int year = parseYear(parts[2]);
    for (ExpiringContract c : (List<ExpiringContract>)generateSymbolsForYear(parts[0], type, year)) {
      if (Util.compare(c.getSymbol(), symbol)) {
        MWInstrument ret = c.toInstrument();
        if (create) MWInstrument.create(ret);
        return ret;
      }
    }
    return null;
  }

  /**
   * Returns the contract after inst in its service's schedule. Non-futures, source-specific
   * symbols, futures without expiry and a null source type return inst itself. Contracts for the
   * expiry year and the next are generated from the service's map, inst is found by exact symbol,
   * and the following contract is taken, skipping letters outside the month group. A registered
   * instrument is preferred; otherwise one is built with buildInstrument. Null, with a message on
   * stderr, when no next contract is found.
   */
  public static MWInstrument getNextContract(MWInstrument inst) {
    if (inst == null || !inst.isFuture() || inst.getExpiryDate() == null || isSourceSpecificFuture(inst)) return inst;
    ServiceType sourceType = inst.getSourceType();
    if (sourceType == null) return inst;

    String underlying = inst.getUnderlying();
    int year = Util.getYear(inst.getExpiryTime());
    List contracts = new ArrayList();
    if (sourceType.isCQG()) {
      contracts.addAll(generateCqgSymbols(underlying, year));
      contracts.addAll(generateCqgSymbols(underlying, year+1));
    }
    else if (sourceType.isOEC()) {
      contracts.addAll(generateOecSymbols(underlying, year));
      contracts.addAll(generateOecSymbols(underlying, year+1));
    }
    else if (sourceType == ServiceType.TRADEKING) {
      contracts.addAll(generateTradeKingSymbols(underlying, year));
      contracts.addAll(generateTradeKingSymbols(underlying, year+1));
    }
    else if (sourceType == ServiceType.IQFEED) {
      contracts.addAll(generateIqSymbols(underlying, year));
      contracts.addAll(generateIqSymbols(underlying, year+1));
    }
    else if (sourceType == ServiceType.DXFEED) {
      contracts.addAll(generateDxfeedSymbols(underlying, year));
      contracts.addAll(generateDxfeedSymbols(underlying, year+1));
    }
    else if (Util.in(sourceType, BARCHART, TRADE_STATION)) {
      contracts.addAll(generateBarchartSymbols(underlying, year));
      contracts.addAll(generateBarchartSymbols(underlying, year+1));
    }
    else {
      contracts.addAll(generateSymbolsForCode(underlying, year, sourceType));
      contracts.addAll(generateSymbolsForCode(underlying, year+1, sourceType));
    }

    ExpiringContract next = null;
    List groupLetters = (List)monthGroups.get(underlying);
    int i = 0;
    // The loop stops before the last element, so a match always has a following contract. For GC,
    // listed as G, H, J, M, Q, V, Z with group G, J, M, Q, Z and the list in month order, the
    // contract after 'Q' is 'V', which is skipped, and 'Z' is returned.
    while (i < contracts.size()-1) {
      if (!Util.compare(((ExpiringContract)contracts.get(i)).getSymbol(), inst.getSymbol())) {
        i++;
        continue;
      }
      i++;
      next = (ExpiringContract)contracts.get(i);
      if (!Util.isEmpty(groupLetters)) {
        // Skip contracts outside of the month group
        while (!groupLetters.contains(next.getLetter())) {
          i++;
          if (i >= contracts.size()) {
            next = null;
            break;
          }
          next = (ExpiringContract)contracts.get(i);
        }
      }
      break;
    }
    if (next == null) {
      System.err.println("SymbolUtil::getNextContract() next not found! " + inst);
      return null;
    }
    MWInstrument ret = MWInstrument.get(next.getSymbol(), sourceType);
    if (ret != null) return ret;
    return next.buildInstrument(sourceType);
  }

  /**
   * Returns dated contracts for inst's base over the years from startTime to endTime, newest
   * expiry first, keeping month-group letters and expiries no later than three weeks after inst's
   * own. startTime and endTime only pick years; individual expiries are not compared with them.
   * One extra year is generated: 2024 to 2025 covers 2024, 2025 and 2026. Unknown bases give the
   * immutable empty list.
   */
  public static List getContractsBetween(MWInstrument inst, long startTime, long endTime) {
    String underlying = sanitizeKey(inst.getUnderlying());
    
    int startYear = Util.getYear(startTime);
    int endYear = Util.getYear(endTime);
    
    if (!isKnownBaseCode(underlying)) return Collections.emptyList();

    List ret = generateSymbolsForYears(underlying, inst.getSourceType(), startTime, endYear-startYear+2);
    for (Iterator it = ret.iterator(); it.hasNext(); ){
      ExpiringContract ec = (ExpiringContract)it.next();
      ec.setSourceType(inst.getSourceType());
    }

    // Without option data for inst, its own service's supplementary contracts are removed and only
    // the supplementary contracts from the CQG lists, for endYear down to startYear, are added,
    // each marked with the CQG source type.
    if (!ServiceHome.hasOptionData(inst)) {
      // Replace the supplementary contracts with the CQG ones
      for (Iterator it = new ArrayList(ret).iterator(); it.hasNext(); ){
        ExpiringContract ec = (ExpiringContract)it.next();
        if (ec.isSupplementary()) ret.remove(ec);
      }

      underlying = toCqgSymbol(underlying);
      List temp = new ArrayList();

      // Go backward from the end year
      for (int i=endYear; i >= startYear; i--) {
        temp.addAll(generateCqgSymbols(underlying, i));
      }

      for (Iterator it = new ArrayList(temp).iterator(); it.hasNext(); ){
        ExpiringContract ec = (ExpiringContract)it.next();
        if (!ec.isSupplementary()) temp.remove(ec);
        else ec.setSourceType(CQG);
      }

      ret.addAll(temp);
    }

    // Sorted newest expiry first, the reverse of getActiveContracts.
    Collections.sort(ret, (o1, o2) -> {
      ExpiringContract ec1 = (ExpiringContract)o1;
      ExpiringContract ec2 = (ExpiringContract)o2;
      return ec2.getExpiry().compareTo(ec1.getExpiry());
    });

    // underlying may hold the CQG code by now, so the group found is that key's group; 'GCE' is in
    // the GC group, for example.
    List groupLetters = (List)monthGroups.get(underlying);
    for (Iterator it = new ArrayList(ret).iterator(); it.hasNext(); ){
      ExpiringContract ec = (ExpiringContract)it.next();
      if (Util.isEmpty(groupLetters) || groupLetters.contains(ec.getLetter())) {
        if (ec.getExpiry().getTime() > inst.getExpiryTime()+1814400000L) ret.remove(ec);  // Limit to 3 weeks after instrument expiry
      }else ret.remove(ec);
    }
    return ret;
  }

  /**
   * Finds the CQG contract with inst's root, letter and expiry year. CQG-sourced instruments are
   * returned as is, and a null source type throws at that test. The underlying is cleaned as
   * sanitizeKey does, mapped by toCqgSymbol and joined with letter and two-digit year: 'ES', 'M',
   * 2025 gives 'EPM25'. A registered instrument is preferred; otherwise the contract is generated
   * from cqgBases and built. Null when the base or symbol is not found.
   */
  public static MWInstrument getCqgContract(MWInstrument inst) {
    // Return the same instrument if it's already a CQG contract
    if (inst.getSourceType().isCQG()) return inst;

    // Try to match the symbol and expiry date
    String underlying = Util.replace(inst.getUnderlying(), "/", "");
    underlying = Util.replace(underlying, "\\", "");
    underlying = Util.replace(underlying, "*", "");
    underlying = Util.replace(underlying, "@", "");
    underlying = Util.replace(underlying, "#", "");
    underlying = Util.replace(underlying, ":", "-");
    underlying = toCqgSymbol(underlying);
    int year = Util.getYear(inst.getExpiryTime());
    String symbol = underlying+inst.getLetter()+formatYear(year, true);
    MWInstrument ret = MWInstrument.get(symbol, ServiceType.CQG);
    if (ret != null) return ret;  // We have it

    ContractBase b = cqgBases.get(underlying);
    if (b == null) return null;
    List contracts = b.generateContracts(year, ServiceType.CQG);
    for (Iterator it = contracts.iterator(); it.hasNext(); ){
      ExpiringContract ec = (ExpiringContract)it.next();
      if (Util.compare(ec.getSymbol(), symbol)) return ec.buildInstrument(CQG);
    }

    return null; // We don't support
  }

  /**
   * Looks only in rithmicBases, so standard roots work ('ES' gives 'E-Mini S&P 500') while service
   * spellings such as 'EP' give an empty string.
   */
  public static String getContractDescription(String base) {
    ContractBase b = rithmicBases.get(base);
    return b == null ? "" : b.description;
  }

  /**
   * Maps standard roots, and several other services' spellings, to CQG codes: '6A', 'A6' and 'AD'
   * all give 'DA6', 'ES' gives 'EP', 'TF' and 'QR' give 'RTY'. Unlisted roots, such as 'RTY'
   * itself, pass through. Null throws NullPointerException from the String switch.
   */
  public static String toCqgSymbol(String base) {
    switch(base) {
      // Currencies
      case "6A":
      case "A6":
      case "AD": return "DA6";
      case "6B":
      case "B6":
      case "BP": return "BP6";
      case "6C": 
      case "C6": 
      case "D6": return "CA6";
      case "6E":
      case "E6": return "EU6";
      case "6J":
      case "J6": return "JY6";
      case "6L": return "BR6";
      case "6N":
      case "N6": return "NE6";
      case "6S":
      case "S6": return "SF6";
      case "ES": return "EP";
      case "LE": return "GLE";
      case "SI": return "SIE";
      case "QC": return "MQC";
      case "HG": return "CPE";
      case "GC": return "GCE";
      case "NQ": return "ENQ";
      case "DD": return "YDD";
      case "SP": return "SPA";
      case "ZC": return "ZCE";
      case "ZL": return "ZLE";
      case "ZM": return "ZME";
      case "ZO": return "ZOE";
      case "ZR": return "ZRE";
      case "ZS": return "ZSE";
      case "XB": return "XB";
      case "ZW": return "ZWA";
      case "CC": return "CCE";
      case "CT": return "CTE";
      case "KC": return "KCE";
      case "OJ": return "OJE";
      case "SB": return "SBE";
      case "DX": return "DXE";
      case "ZB": return "USA";
      case "UB":
      case "UD": return "ULA";
      case "ZF": return "FVA";
      case "ZN": return "TYA";
      case "ZT": return "TUA";
      case "CL": return "CLE";
      case "BB": return "QO";
      case "QM": return "NQM";
      case "HO": return "HOE";
      case "NG": return "NGE";
      case "TF":
      case "QR": return "RTY";
      case "KW": return "KWE";
      case "EW": return "EMD";
      case "TN": return "TNA";
      case "ETH": return "ETHR";
      case "10Y": return "Z10Y";
    }
    return base;
  }

}
