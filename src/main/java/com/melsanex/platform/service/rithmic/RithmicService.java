/*
 * Connects the platform's BaseService to a native trading engine (REngine). Through that engine it
 * resolves instruments, streams quotes, depth and DBO book data, loads historical bars and ticks,
 * and places, modifies and cancels orders for the logged-in accounts. Requests go out through
 * REngine, and the answers come back asynchronously through the AdmCallbacks and RCallbacks
 * methods. Those methods mostly do their work on AsyncRunner tasks and wake a blocked caller by
 * notifying an interned request key, the order's own monitor or a lock object. Request results are
 * parked in maps keyed by those request ids, several of them static and shared by every instance.
 * Order and data calls depend on the engine created by connect, and several return early while
 * engine is null or the service is not running. Two background threads run alongside: one fills
 * instruments' minimum-tick rules from a queue, the other re-requests DBO price levels whose size
 * drifted from the displayed size.
 */
package com.melsanex.platform.service.rithmic;

import com.melsanex.common.AsyncRunner;
import com.melsanex.common.MWException;
import com.melsanex.common.Task;
import com.melsanex.common.Util;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.common.OrderCommands;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Exchange;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.OrderPreset;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.databean.TradeHistory;
import com.melsanex.platform.databean.TradeHistoryDirectory;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.sdk.common.DOMOrder;
import com.melsanex.platform.service.BaseService;
import com.melsanex.platform.service.BaseService2;
import com.melsanex.platform.service.BaseTickerListener;
import com.melsanex.platform.service.BookLevelHolder;
import com.melsanex.platform.service.ConnectionParams;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.DboEntry;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.DepthLevel;
import com.melsanex.platform.service.QuoteState;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.SymbolUtil;
import com.melsanex.platform.service.TickType;
import com.melsanex.platform.service.TradeRoute;
import com.melsanex.platform.service.rithmic.api.AdmCallbacks;
import com.melsanex.platform.service.rithmic.api.RAccount;
import com.melsanex.platform.service.rithmic.api.RAlertInfo;
import com.melsanex.platform.service.rithmic.api.RBracketInfo;
import com.melsanex.platform.service.rithmic.api.RBracketTier;
import com.melsanex.platform.service.rithmic.api.RBracketTierModify;
import com.melsanex.platform.service.rithmic.api.RCallbacks;
import com.melsanex.platform.service.rithmic.api.REngine;
import com.melsanex.platform.service.rithmic.api.RLimitOrderBook;
import com.melsanex.platform.service.rithmic.api.RLineInfo;
import com.melsanex.platform.service.rithmic.api.ROrder;
import com.melsanex.platform.service.rithmic.api.ROrderBustReport;
import com.melsanex.platform.service.rithmic.api.ROrderCancelReport;
import com.melsanex.platform.service.rithmic.api.ROrderFailureReport;
import com.melsanex.platform.service.rithmic.api.ROrderFillReport;
import com.melsanex.platform.service.rithmic.api.ROrderModifyReport;
import com.melsanex.platform.service.rithmic.api.ROrderNotCancelledReport;
import com.melsanex.platform.service.rithmic.api.ROrderNotModifiedReport;
import com.melsanex.platform.service.rithmic.api.ROrderRejectReport;
import com.melsanex.platform.service.rithmic.api.ROrderReport;
import com.melsanex.platform.service.rithmic.api.ROrderStatusReport;
import com.melsanex.platform.service.rithmic.api.ROrderTradeCorrectReport;
import com.melsanex.platform.service.rithmic.api.ROrderTriggerReport;
import com.melsanex.platform.service.rithmic.api.RPnlInfo;
import com.melsanex.platform.service.rithmic.api.RPriceIncr;
import com.melsanex.platform.service.rithmic.api.RProductRmsInfo;
import com.melsanex.platform.service.rithmic.api.RRefData;
import com.melsanex.platform.service.rithmic.api.RSettlementPrice;
import com.melsanex.platform.service.rithmic.api.RSodReport;
import com.melsanex.platform.service.rithmic.api.RStrategyLeg;
import com.melsanex.platform.service.rithmic.api.RTargetStop;
import com.melsanex.platform.service.rithmic.api.RTradeRoute;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.melsanex.platform.common.BrandInfo.AppIdentity;
import event.Bar;
import event.BarBuilder;
import event.Tick2;

public class RithmicService extends BaseService implements AdmCallbacks, RCallbacks {

  /**
   * Wraps a new RithmicServiceBase for the given source type and hands it to the BaseService2
   * constructor below, so both constructors end in the same setup.
   */
  public RithmicService(ServiceType sourceType) {
    this(new RithmicServiceBase(sourceType));
  }

  public RithmicService(BaseService2 base) {
    super(base);
    // The min-tick thread starts at construction and loops for the life of the object; it blocks
    // on minTickQueue until registerInstrument queues something, so it stays idle until
    // instruments are resolved.
    Util.runOnThread("Rithmic Min Tick Updater", () -> runMinTickUpdater());
    // connectionLock is registered with beginWait here, before connect can wait on it and before
    // onAlert can notify it.
    beginWait(connectionLock);
  }

  @Override
  protected boolean isQuoteOnly(LiveTicker ticker) {
    // A ticker counts as quote-only unless DBO is enabled for its exchange and its
    // "symbol:exchange" DBO buffer is buffering or complete (sequence 0 or 1).
    return !isDboActive(ticker.getSymbol(getSourceType()), getExchangeKey(ticker));
  }

  @Override
  public boolean isIgnoredInstrument(MWInstrument is) {
    return false;
  }

  @Override
  public List searchInstruments(String exchange) {
    // The exchange is first mapped through resolveExchange, so a plain name matches routes stored
    // under its "-Delayed" form when only that form was reported.
    exchange = resolveExchange(exchange);
    List list = new ArrayList();
    if (tradeRoutes == null) return list;

    // An empty exchange returns every known route; otherwise only routes whose exchange matches,
    // ignoring case, are returned.
    if (Util.isEmpty(exchange))
      list.addAll(tradeRoutes);
    else {
      for (TradeRoute r : (List<TradeRoute>) tradeRoutes) {
        if (Util.compareIgnoreCase(exchange, r.getExchange())) {
          list.add(r);
        }
      }
    }
    return list;
  }

  @Override
  public search.InstrumentSearchPanel createSearchPanel() {
    return new RithmicInstrumentSearchPanel(this);
  }

  @Override
  public List getContractsByUnderlying(String underlying) {
    // Returns a copy of the contract names handleInstrumentList collected for this underlying, so
    // callers can't change the shared synchronized list; an empty or unknown underlying gives an
    // empty list.
    if (Util.isEmpty(underlying)) return new ArrayList();
    List l = (List) contractsByUnderlying.get(underlying);
    if (l == null) return new ArrayList();
    return new ArrayList(l);
  }

  /** Returns the exchanges supported by this service */
  @Override
  public List getExchanges() {
    List list = new ArrayList();
    if (exchangeNames == null) return Exchange.getAll();
    // Each name reported by onExchangeList is turned into the platform's Exchange object, keeping
    // the reported order.
    for (String s : (List<String>) exchangeNames) {
      list.add(Exchange.get(s));
    }
    return list;
  }

  @Override
  protected List findInstruments(String symbol, String description, InstrumentType type, String key, String exchange, boolean activeOnly) {
    // A null symbol becomes empty, so the prefix filter further down lets every instrument
    // through.
    if (symbol == null) symbol = "";
    String upperSymbol = symbol.toUpperCase();
    List list = new ArrayList();

    // An exact match from resolveInstrument comes first in the result when one exists.
    MWInstrument is = resolveInstrument(upperSymbol, type, key, exchange);
    if (is != null && !list.contains(is)) list.add(is);

    List exchanges = new ArrayList();
    if (!Util.isEmpty(exchange)) {
      exchanges.add(exchange.toUpperCase());
    } else {
      // Without an exchange, the remote search runs over this fixed list of six exchange codes in
      // order.
      String[] s = {"NYMEX", "CBOT", "COMEX", "CME", "NYBOT", "EUREX"};
      for (String s2 : s) exchanges.add(s2);
    }

    for (String ex : (List<String>) exchanges) {
      for (MWInstrument is2 : (List<MWInstrument>) searchRemoteInstruments(upperSymbol, ex)) {
        if (type != null && type != is2.getType()) continue;
        if (!list.contains(is2))
          list.add(is2);
      }
      // The remote search stops after the exchange whose results pushed the list past 50 entries;
      // that exchange's results are still kept in full.
      if (list.size() > 50) break;
    }

    // Every locally known, unexpired instrument of this source is added if its symbol starts with
    // the upper-cased text, its exchange and type match when given, and its title or description
    // contains the description; an error on one instrument is printed and that instrument skipped.
    for (MWInstrument is2 : (List<MWInstrument>) MWInstrument.getAll()) {
      if (is2.getSourceType() != getSourceType()) continue;
      if (is2.isExpired()) continue;
      try {
        if (!Util.isEmpty(upperSymbol) && !is2.getSymbol(getSourceType()).startsWith(upperSymbol)) continue;
        if (!Util.isEmpty(exchange) && !Util.compare(exchange, is2.getExchange())) continue;
        if (type != null && type != is2.getType()) continue;
        if (!Util.isEmpty(description) && !Util.contains(is2.getTitle(), description) && !Util.contains(is2.getDescription(), description)) continue;
        if (!list.contains(is2)) list.add(is2);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return list;
  }

  private List searchRemoteInstruments(String symbol, String exchange) {
    if (engine == null) return Collections.emptyList();
    // Each search gets a unique key; onSearch stores the records under the interned form of this
    // key and notifies it, which ends the wait.
    String key = "SEARCH:" + nextRequestId();
    requestAndWait(key, () -> engine.searchInstrument(key, exchange, symbol));
    // The records are removed because searchResults is static and would otherwise keep them; no
    // answer leaves rec null and gives an empty list.
    RRefData[] rec = (RRefData[]) searchResults.remove(key);
    List list = new ArrayList();
    if (rec != null) {
      for (RRefData r : rec) {
        // Records with a non-zero code come back from toInstrument2 as null and are skipped.
        MWInstrument is = toInstrument2(r);
        if (is != null && !list.contains(is))
          list.add(is);
      }
    }
    return list;
  }

  private void registerInstrument(MWInstrument is) {
    // Each instrument is queued once for min-tick rules, and never when it carries a tick
    // override; BlockingQueue.add throws IllegalStateException once 5000 instruments are waiting.
    if (is != null && !knownInstruments.contains(is) && !is.isTickOverride()) {
      knownInstruments.add(is);
      minTickQueue.add(is);
    }
  }

  @Override
  public MWInstrument resolveInstrument(String symbol, InstrumentType type, String key, String exchange) {
    // The local cache is checked first; a symbol that failed before is not asked of the server
    // again for the life of the process, because unresolvedSymbols is static and never cleared.
    MWInstrument is = MWInstrument.getStrict(symbol, getSourceType());
    if (is != null) return is;
    if (unresolvedSymbols.contains(symbol)) return null;

    // Without an exchange, the code is guessed from a prefix looked up in SymbolUtil: the text
    // before the first space, or for 4- and 8-character symbols the first 2 or 4 characters, which
    // take precedence. For example "ABZ4" gives prefix "AB".
    if (Util.isEmpty(exchange)) {
      String prefix = "";
      if (symbol.indexOf(' ') > 0) prefix = symbol.substring(0, symbol.indexOf(' '));
      if (symbol.length() == 4) prefix = symbol.substring(0, 2);
      else if (symbol.length() == 8) prefix = symbol.substring(0, 4);
      if (!Util.isEmpty(prefix)) {
        String ex2 = SymbolUtil.getExchangeCode(prefix);
        if (!Util.isEmpty(ex2)) exchange = ex2;
      }
    }

    // With a known exchange a single lookup decides the result, and a miss marks the symbol
    // unresolved.
    if (!Util.isEmpty(exchange)) {
      is = lookupInstrument(symbol, exchange);
      if (is == null && !unresolvedSymbols.contains(symbol))
        unresolvedSymbols.add(symbol);
      return is;
    }

    // Otherwise each reported exchange, or the fixed six when none are known yet, is tried in
    // order and the first hit wins; a miss on all of them marks the symbol unresolved.
    List l = this.exchangeNames;
    if (Util.isEmpty(l)) {
      String[] s = {"NYMEX", "CBOT", "COMEX", "CME", "NYBOT", "EUREX"};
      l = Util.list(s);
    }

    for (String ex : (List<String>) l) {
      is = lookupInstrument(symbol, ex);
      if (is != null) return is;
    }

    if (!unresolvedSymbols.contains(symbol))
      unresolvedSymbols.add(symbol);
    return null;
  }

  private MWInstrument lookupInstrument(String symbol, String exchange) {
    // The key has the same form onRefData builds from the reply's symbol and exchange, upper-cased
    // and interned, so that callback ends the wait; the instrument itself is then read from the
    // cache onRefData updated.
    if (Util.isEmpty(symbol) || Util.isEmpty(exchange) || engine == null) return null;
    String key = "LOOKUP:" + symbol.toUpperCase() + ":" + exchange.toUpperCase();
    requestAndWait(key, () -> engine.getRefData(exchange, symbol));
    // getStrict gives null when no reference data arrived, and registerInstrument ignores null.
    MWInstrument is = MWInstrument.getStrict(symbol, getSourceType());
    registerInstrument(is);
    return is;
  }

  @Override
  protected List getExpirations(String symbol, InstrumentType type, String exchange) {
    List<Long> list = new ArrayList();
    // Returns null, not an empty list, when the symbol is empty or no engine exists.
    if (Util.isEmpty(symbol) || engine == null) return null;
    symbol = symbol.toUpperCase();

    List<String> exchanges = new ArrayList();
    if (Util.isEmpty(exchange)) {
      // Without an exchange every reported exchange is queried in turn, each with its own blocking
      // request.
      for (String e : (List<String>) exchangeNames) exchanges.add(e);
    } else {
      exchanges.add(exchange);
    }

    for (String ex : exchanges) {
      final String e = ex;
      final String s = symbol;
      // The key is made unique with nextRequestId and interned; handleInstrumentList interns the
      // same request id before notifying, so both sides use one string object.
      String key = (s + "." + Util.toString(e) + ":" + nextRequestId()).intern();
      requestAndWait(key, () -> {
        // Options ask for the option list, other types for the instruments of the underlying; the
        // date argument is null here, while getStrikePrices and getOptionSeries pass the formatted
        // expiry.
        if (type == InstrumentType.FUTURE_OPTION) {
          engine.getOptionList(e, s, null, key);
        } else {
          engine.getInstrumentByUnderlying(s, e, null, key);
        }
      });

      // Each expiry string is parsed as yyyyMM in EST; dates from all exchanges are merged and
      // sorted, and a month reported by two exchanges appears twice.
      InstrumentLookup results = (InstrumentLookup) instrumentLookups.remove(key);
      if (results != null) {
        for (String s2 : results.expirations) {
          list.add(parseTime(s2, contractMonthFormat));
        }
      }
    }
    Util.sort(list);
    return list;
  }

  @Override
  protected List getStrikePrices(String symbol, InstrumentType type, String exchange, Long expirationDate) {
    List list = new ArrayList();
    symbol = symbol.toUpperCase();
    List<String> exchanges = new ArrayList();
    if (Util.isEmpty(exchange)) {
      for (String e : (List<String>) exchangeNames) exchanges.add(e);
    } else {
      exchanges.add(exchange);
    }
    // The expiry is formatted as yyyyMM, so only its month and year narrow the request.
    String d = formatExpiry(expirationDate, contractMonthFormat);
    List<MWInstrument> instruments = new ArrayList();
    for (String ex : exchanges) {
      final String e = ex;
      final String s = symbol;
      String key = (s + "." + Util.toString(e) + ":" + nextRequestId()).intern();
      requestAndWait(key, () -> {
        if (type == InstrumentType.FUTURE_OPTION) {
          engine.getOptionList(e, s, d, key);
        } else {
          engine.getInstrumentByUnderlying(s, e, d, key);
        }
      });

      // The first exchange that returns any instruments ends the search; later exchanges are not
      // asked.
      InstrumentLookup results = (InstrumentLookup) instrumentLookups.remove(key);
      if (results != null && !Util.isEmpty(results.instruments)) {
        instruments.addAll(results.instruments);
        break;
      }
    }
    // Each strike is added once and the list sorted; List.contains compares the boxed values with
    // equals.
    for (MWInstrument is : instruments) {
      if (!list.contains(is.getStrikePrice()))
        list.add(is.getStrikePrice());
    }
    Util.sort(list);
    return list;
  }

  @Override
  protected List getOptionSeries(String symbol, InstrumentType type, String exchange, OptionType optionType, Long expirationDate, Double strikePrice, boolean matchStrike) {
    // Returns null while the service isn't running but an empty list for an empty symbol, so
    // callers see two different empty results.
    if (!isRunning()) return null;
    List list = new ArrayList();
    if (Util.isEmpty(symbol)) return list;
    symbol = symbol.toUpperCase();
    List<MWInstrument> instruments = new ArrayList();
    List<String> exchanges = new ArrayList();
    if (Util.isEmpty(exchange)) {
      for (String e : (List<String>) exchangeNames) exchanges.add(e);
    } else {
      exchanges.add(exchange);
    }
    String d = formatExpiry(expirationDate, contractMonthFormat);
    for (String ex : exchanges) {
      final String e = ex;
      final String s = symbol;
      String key = (s + "." + Util.toString(e) + ":" + nextRequestId()).intern();
      requestAndWait(key, () -> {
        if (type == InstrumentType.FUTURE_OPTION) {
          engine.getOptionList(e, s, d, key);
        } else {
          engine.getInstrumentByUnderlying(s, e, d, key);
        }
      });

      InstrumentLookup results = (InstrumentLookup) instrumentLookups.remove(key);
      if (results != null && !Util.isEmpty(results.instruments)) {
        instruments.addAll(results.instruments);
        break;
      }
    }

    for (MWInstrument is : instruments) {
      // Both strikes go through is.round before they are compared; a null strike or null option
      // type turns that filter off.
      if (strikePrice != null && is.round(strikePrice.doubleValue()) != is.round(is.getStrikePrice().doubleValue())) continue;
      if (optionType != null && is.getOptionType() != optionType) continue;
      list.add(is);
    }
    return list;
  }

  @Override
  protected void subscribe(List quoteSubs, List quoteUnsubs, List bookSubs, List bookUnsubs, List tradeSubs, List tradeUnsubs) {
    // Quote and book subscriptions are merged, so a ticker in both lists is subscribed once and
    // isShowDepthEnabled later decides whether it gets depth; removals are merged the same way.
    List tickers = new ArrayList();
    List removes = new ArrayList();
    for (LiveTicker t : (List<LiveTicker>) quoteSubs) tickers.add(t);
    for (LiveTicker t : (List<LiveTicker>) quoteUnsubs) removes.add(t);
    for (LiveTicker t : (List<LiveTicker>) bookSubs) if (!tickers.contains(t)) tickers.add(t);
    for (LiveTicker t : (List<LiveTicker>) bookUnsubs) if (!removes.contains(t)) removes.add(t);
    // Subscriptions are sent before removals.
    for (LiveTicker t : (List<LiveTicker>) tickers) subscribeTicker(t);
    for (LiveTicker t : (List<LiveTicker>) removes) unsubscribeTicker(t);
  }

  private void subscribeTicker(LiveTicker t) {
    if (engine == null || t == null) return;
    String symbol = t.getSymbol(getSourceType());
    String exchange = getExchangeKey(t);
    // An unresolved instrument is looked up first, which blocks until its reference data arrives
    // or the wait ends.
    if (!t.getInstrument().isResolved())
      lookupInstrument(symbol, exchange);

    boolean quoteOnly = !isShowDepthEnabled(t);
    // Every subscription allocates fresh integer ids and maps them in the engine; onQuote and
    // onDbo receive these ids and turn them back into names through symbolsById and exchangesById.
    // Ids are never reused or removed.
    int symbolId = nextSymbolId++;
    symbolsById.put(symbolId, symbol);
    engine.mapSymbol(symbol, symbolId);
    if (!Util.isEmpty(exchange)) {
      int exchangeId = nextExchangeId++;
      exchangesById.put(exchangeId, exchange);
      engine.mapExchange(exchange, exchangeId);
    }

    try {
      // With depth, a new empty DepthBook is installed before subscribing so the first updates
      // have a book to land in.
      if (!quoteOnly) setDepthBook(t, new DepthBook(t, -1));
      engine.subscribe(exchange, symbol, !quoteOnly);
      if (!quoteOnly) {
        engine.rebuildBook(exchange, symbol);
        // A fresh DboBuffer is stored under "symbol:exchange" before the DBO subscription and
        // rebuild, so onDbo finds it and buffers events until onDboRebuildComplete; price 0.0 asks
        // for the whole book, while rebuildDboLevel passes one level's price.
        if (isDboEnabled(exchange)) {
          dboStates.put(symbol + ":" + exchange, new DboBuffer());
          engine.subscribeDbo(exchange, symbol, 0.0);
          engine.rebuildDbo(exchange, symbol, 0.0);
        }
      }
    } catch (Exception e) {
      Util.log.warning("RithmicService::requestLiveData() unable to subscribe to symbol: " + symbol + " error: " + e.getMessage());
    }
  }

  private void unsubscribeTicker(LiveTicker t) {
    if (engine == null || t == null) return;
    String symbol = t.getSymbol(getSourceType());
    String exchange = getExchangeKey(t);
    try {
      // The ticker is removed from the base service before the engine unsubscribe, so later
      // updates for it find no ticker.
      removeTicker(t);
      engine.unsubscribe(exchange, symbol);
      engine.unsubscribeDbo(exchange, symbol, 0.0);
      // If quotes are still wanted for this ticker, quotes are subscribed again without depth.
      if (isQuoteSubscribed(t))
        engine.subscribe(exchange, symbol, false);
    } catch (Exception e) {
      Util.log.warning("RithmicService::removeTicker() unable to unsubscribe from symbol: " + symbol);
    }
  }

  @Override
  public boolean connect(ConnectionParams params, boolean testOnly) throws MWException {
    // connecting stays true until the finally block, which lets onAlert treat a type 4 alert as
    // the handshake reply rather than as a reconnect.
    connecting = true;
    try {
      // Any earlier engine is destroyed first, so each connect starts a new native instance.
      if (engine != null) {
        try {
          engine.destroy();
        } catch (Exception e) {
          e.printStackTrace();
        }
        engine = null;
      }

      REnv env = null, md_env = null;
      try {
        // Server names must match REnv constants; a bad trading environment aborts below, while a
        // bad or missing data environment falls back to the trading one.
        env = REnv.valueOf(params.getServer());
      } catch (Exception e) {
        System.err.println("Bad env: " + params.getServer());
      }
      if (!Util.isEmpty(params.getDataServer())) {
        try {
          md_env = REnv.valueOf(params.getDataServer());
        } catch (Exception e2) {
          System.err.println("Bad env: " + params.getDataServer());
        }
      }

      Util.log.info("RithmicService::connect() Connecting to server: " + env + " username: " + params.getUsername() + " market data user: " + params.getDataUsername() + " test: " + testOnly);
      if (env == null) throw new MWException(ErrorCodes.E_RITHMIC_CONNECT_ERROR, "Bad Environment: " + params.getServer());
      if (md_env == null) md_env = env;
      // Connection type "AGG" turns on aggregated quotes; "GATEWAY" selects the gateway, and only
      // on Windows.
      boolean aggregateQuotes = Util.compare(params.getConnectionType(), "AGG");
      boolean useGateway = Util.compare(params.getConnectionType(), "GATEWAY") && Util.isWindows();

      if (engine == null) {
        try {
          engine = new REngine();
        } catch (UnsatisfiedLinkError e) {
          e.printStackTrace();
          if (!Util.isMacOSX())
            throw new MWException(ErrorCodes.E_LOAD_LIBRARY_VS8);
          else
            throw new MWException(ErrorCodes.E_LOAD_LIBRARY_OSX);
        } catch (Throwable t) {
          t.printStackTrace();
          throw new MWException(ErrorCodes.E_RITHMIC_CONNECT_ERROR, String.valueOf(t.getMessage()));
        }

        File dir = new File(Workspace.getWorkingDir(), "output");
        if (!dir.exists()) dir.mkdir();
        // Log rotation: the previous session's log, under either of two names, is renamed with a
        // timestamp, then files with that name prefix beyond MAX_LOG_FILES are deleted oldest
        // first by modification time. With 23 such files, the 3 oldest are deleted.
        File f = new File(dir, "rithmic_log.000");
        if (!f.exists()) f = new File(dir, "rithmic.txt.000");
        if (f.exists()) f.renameTo(new File(dir, "rithmic_log_" + Util.format(Long.valueOf(System.currentTimeMillis()), "MMM-dd-HH-mm-ss") + ".txt"));
        List<File> files = new ArrayList();
        for (File f2 : dir.listFiles()) if (f2.getName().startsWith("rithmic")) files.add(f2);
        if (files.size() > MAX_LOG_FILES) {
          Collections.sort(files, (f2, f3) -> Long.compare(f2.lastModified(), f3.lastModified()));
          while (files.size() > MAX_LOG_FILES) {
            File f2 = files.remove(0);
            f2.delete();
          }
        }
        String app = "ExampleApp";
        // The application name sent to the engine is a fixed default unless AppIdentity reports a
        // custom identity.
        if (!AppIdentity.isDefault()) app = AppIdentity.getAppName();

        // This service is passed twice as callbacks, matching the two callback interfaces it
        // implements.
        engine.createInstance(env.getEnvId(), Workspace.getInstallDir().getAbsolutePath(), dir.getAbsolutePath() + "/rithmic_log", params.getUsername(), app, "6.6.7", this, this, useGateway, false);
      }

      // connected is reset to null so the wait below can tell "no alert yet" from failure (false)
      // or success (true).
      connected = null;
      connectionError = "";
      try {
        // Market-data credentials fall back to the trading login when they are empty.
        String un = params.getDataUsername(), pw = params.getDataPassword();
        if (Util.isEmpty(un)) un = params.getUsername();
        if (Util.isEmpty(pw)) pw = params.getPassword();
        engine.login(env.getEnvId(), md_env.getEnvId(), useGateway, aggregateQuotes, un, pw, params.getUsername(), params.getPassword());
      } catch (MWException e) {
        e.printStackTrace();
        throw new MWException(ErrorCodes.E_RITHMIC_CONNECT_ERROR);
      }

      try {
        // The wait ends when onAlert reports success (type 4) or failure (type 5) and notifies
        // connectionLock, or after CONNECT_TIMEOUT (60 s) with connected still null.
        if (connected == null) {
          synchronized (connectionLock) {
            connectionLock.wait(CONNECT_TIMEOUT);
          }
        }
        if (connected == null) {
          Util.log.warning("RithmicService::connect() unable to connect timeout (1)!");
          throw new MWException(ErrorCodes.E_CONNECTION_TIMEOUT);
        }
      } catch (Exception e) {
        Util.log.warning("RithmicService::connect() unable to connect timeout (2)!");
        throw new MWException(ErrorCodes.E_CONNECTION_TIMEOUT);
      }

      // A test connect logs out after the handshake and returns the result; a failed handshake
      // also logs out and throws, with a separate error code when the message mentions an OS
      // error.
      if (testOnly || !connected) {
        engine.logout();
        if (!testOnly) active = false;
        if (!connected) {
          if (!Util.isEmpty(connectionError) && connectionError.toUpperCase().indexOf("OS ERROR") >= 0) {
            Util.log.warning("RithmicService::connect() unable to connect: " + connectionError);
            throw new MWException(ErrorCodes.E_RITHMIC_CONNECT_ERROR);
          }
          Util.log.warning("RithmicService::connect() connection failed: " + connectionError);
          throw new MWException(ErrorCodes.E_CONNECTION_FAILED, connectionError);
        }
        Util.log.info("RithmicService::connect() connected: " + connected + " to: " + env + " username: " + params.getUsername() + " test: " + testOnly);
        return connected;
      }
      // Request state is cleared before the session is built; these three maps are static and
      // shared by every instance.
      barEndFlags.clear();
      instrumentLookups.clear();
      historyRequests.clear();
      setPassword(params.getPassword());
      setMarketDataPassword(params.getDataPassword());
      initSession();

      // Accounts must be known before orders are replayed per account; onAccountList notifies the
      // same "ACCOUNTS:" key to end this wait.
      requestAndWait("ACCOUNTS:" + hashCode(), () -> engine.getAccounts());
      lastConnectTime = currentTime();

      // Exchanges and trade routes are requested without waiting; their callbacks fill
      // exchangeNames and tradeRoutes later.
      engine.listExchanges();
      engine.listTradeRoutes();
      subscribeAllTickers();
      loadOrders();

      // active is set only after orders are loaded; onAlert reads it to tell a live session from
      // one that needs reconnecting.
      active = true;
      ServiceHome.onConnected(this);
      // A new rebuilder thread starts on each successful connect and exits once isRunning turns
      // false.
      Util.runOnThread("DBO Row Rebuilder", () -> runDboRowRebuilder());
      Util.log.info("RithmicService::connect() connected to: " + env + " username: " + params.getUsername() + " test: " + testOnly);
    }
    finally {
      connecting = false;
    }
    return true;
  }

  @Override
  public void disconnect() {
    try {
      try {
        // Each ticker's quote and DBO subscriptions are dropped before logout; errors are printed,
        // not thrown, so logout and clearSession still run.
        for (LiveTicker ticker : (List<LiveTicker>) getTickers()) {
          engine.unsubscribe(getExchangeKey(ticker), ticker.getSymbol(getSourceType()));
          engine.unsubscribeDbo(getExchangeKey(ticker), ticker.getSymbol(getSourceType()), 0.0);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      try {
        engine.logout();
      } catch (Exception e) {
        e.printStackTrace();
      }
      active = false;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // The service is marked inactive and the session cleared even when the engine calls fail.
      active = false;
      clearSession();
    }
  }

  @Override
  protected void resetSession() {
    // Does nothing before an engine exists; otherwise only local state is reset and no engine call
    // is made.
    if (engine == null) return;
    active = false;
    clearSession();
  }

  private String getHistoricalSymbol(MWInstrument is) {
    if (!is.isFuture()) return is.getHistoricalSymbol(getSourceType());
    else return is.getHistoricalSymbol(getSourceType());
  }

  @Override
  public List getBars(final DataRequest req, final long start, long end) throws MWException {
    final MWInstrument is = req.getInstrument();
    final int barSize = req.getBarMinutes();
    final String symbol = getHistoricalSymbol(is);
    final String exchange = getExchangeName(is);
    String key = (symbol + "." + exchange + ":" + nextRequestId()).intern();

    long now = currentTime();
    // An end in the future is pulled back to the current minute plus 5 minutes; for example now
    // 10:02:40 gives 10:07:00.
    if (end > now) end = Util.roundMinute(now) + 300000L;
    long curEnd = end;

    // Bars are fetched backward from curEnd in at most 50 chunks, each chunk's oldest bar becoming
    // the next end; the TreeSet merges the chunks in the order Bar defines and drops bars that
    // compare equal.
    int count = 0;
    TreeSet retval = new TreeSet();
    while (curEnd > start && count < 50 && !req.isCancelled()) {
      count++;
      long fromTime = start;
      long nextEnd = curEnd;
      // Minute bars are requested at most one week at a time
      if (barSize == 1 && (nextEnd - fromTime > 604800000L)) fromTime = nextEnd - 604800000L;
      // The query is registered under the key before the request so onBar can append to it; the
      // same key serves every chunk.
      HistoryQuery hq = new HistoryQuery(is, barSize, fromTime, nextEnd);
      historyRequests.put(key, hq);
      final long finalFromTime = fromTime, finalNextEnd = nextEnd;
      long t2 = System.currentTimeMillis();
      requestAndWait(key, HISTORY_TIMEOUT, () -> {
        try {
          // Daily bars (1440 minutes) are requested by yyyyMMdd dates, other sizes by Unix
          // seconds.
          if (barSize == 1440)
            engine.replayDailyBars(exchange, symbol, formatExpiry(finalFromTime, barDateFormat), formatExpiry(finalNextEnd, barDateFormat), key);
          else
            engine.replayMinuteBars(exchange, symbol, (int) (finalFromTime / 1000L), (int) (finalNextEnd / 1000L), key);
        } catch (MWException e) {
          handleReplayError(is, e);
        }
      });
      historyRequests.remove(key);
      t2 = System.currentTimeMillis() - t2;
      // A wait that lasted within 100 ms of HISTORY_TIMEOUT is treated as a timeout and aborts the
      // whole load, discarding chunks already fetched.
      if (t2 >= HISTORY_TIMEOUT - 100) {
        Util.log.warning("RithmicService::getHistoricalData() " + symbol + "." + exchange +
                " barSize: " + barSize + " start: " + Util.formatMMDDYYYYHHMMSS(start) + " - " + Util.formatMMDDYYYYHHMMSS(end) + " timed out!");
        throw new MWException(ErrorCodes.E_DATA_TIMEOUT, symbol + "." + exchange);
      }

      // Loading stops on an empty chunk, on a chunk whose first bar starts at the current end (no
      // progress), or when less than one bar's span remains; for example 5-minute bars with 4
      // minutes left stop here.
      if (Util.isEmpty(hq.bars)) break;
      if (((Bar) hq.bars.get(0)).getStartTime() == curEnd) break;
      retval.addAll(hq.bars);
      curEnd = ((Bar) hq.bars.get(0)).getStartTime();
      if (curEnd - start < barSize * 60000L) break;
    }
    return new ArrayList(retval);
  }

  @Override
  public List getTicks(DataRequest request, final long start, long end) {
    try {
      // Ticks are only loaded for the last 15 days
      if (end < currentTime() - 1296000000L || !isRunning()) return new ArrayList();
      MWInstrument inst = request.getInstrument();
      // A custom continuous instrument loads the ticks of its active contract.
      if (inst.isCustomContinuous()) inst = inst.getActiveContract();
      final MWInstrument is = inst;
      final String symbol = getHistoricalSymbol(is);
      final String exchange = getExchangeName(is);
      long now = currentTime();
      long timeSpent = System.currentTimeMillis();
      if (end > now) end = Util.roundMinute(now) + 300000L;
      long curEnd = end;
      int count = 0;
      // A batch of at least 9500 ticks is treated as full, meaning more ticks may exist in that
      // window.
      final int MAX_TICK_COUNT = 9500;

      List ticks = new ArrayList();
      // Windows of at most one day are loaded backward from the end, up to 1000 windows, and each
      // window is prepended so the result stays oldest first.
      while (curEnd > start && count < 1000 && !request.isCancelled()) {
        String key = (symbol + "." + exchange + ":TICK:" + nextRequestId()).intern();
        count++;
        long fromTime = start;
        long nextEnd = curEnd;

        if (nextEnd - fromTime > 86400000L) fromTime = nextEnd - 86400000L;
        final long finalFromTime = fromTime, finalNextEnd = nextEnd;
        HistoryQuery hq = new HistoryQuery(is, 0, finalFromTime, finalNextEnd);
        historyRequests.put(key, hq);
        long t2 = System.currentTimeMillis();
        System.err.println("Loading ticks: " + symbol + ":" + exchange + " " + Util.formatMMDDYYYYHHMMSS(finalFromTime) + " - " + Util.formatMMDDYYYYHHMMSS(finalNextEnd));
        // Times go to the engine in whole seconds; a window shorter than one second ends the loop.
        final int startTime = (int) (finalFromTime / 1000L), endTime = (int) (finalNextEnd / 1000L);
        if (startTime == endTime) break;

        requestAndWait(key, HISTORY_TIMEOUT, () -> {
          try {
            engine.replayTicks(exchange, symbol, startTime, endTime, key);
          } catch (MWException e) {
            handleReplayError(is, e);
          }
        });
        historyRequests.remove(key);
        t2 = System.currentTimeMillis() - t2;
        if (t2 >= HISTORY_TIMEOUT - 100)
          throw new MWException(ErrorCodes.E_TIMEOUT_LOAD_TICK_DATA, symbol + "." + exchange);
        if (Util.isEmpty(hq.ticks)) {
          System.err.println("No ticks available: " + symbol + "." + exchange + " " + Util.formatMMDDYYYYHHMMSS(finalFromTime) + " - " + Util.formatMMDDYYYYHHMMSS(finalNextEnd));
          // An empty reply inside trading hours is retried up to 3 times, 5 seconds apart, with
          // the same key and query; errors during a retry are ignored.
          if (inst.isInsideTradingHours(finalFromTime, false) || inst.isInsideTradingHours(finalNextEnd, false)) {
            for (int i = 0; i < 3; i++) {
              System.err.println("Inside trading hours, trying again in 5 secs");
              try {
                Thread.sleep(5000L);
                historyRequests.put(key, hq);
                System.err.println("Loading ticks (1a): " + symbol + ":" + exchange + " " + Util.formatMMDDYYYYHHMMSS(finalFromTime) + " - " + Util.formatMMDDYYYYHHMMSS(finalNextEnd));
                requestAndWait(key, HISTORY_TIMEOUT, () -> {
                  try {
                    engine.replayTicks(exchange, symbol, startTime, endTime, key);
                  } catch (MWException e) {
                    handleReplayError(is, e);
                  }
                });
                historyRequests.remove(key);
              } catch (Exception ignore) {
              }
              if (Util.isEmpty(hq.ticks)) {
                System.err.println("No ticks available (1a): " + symbol + "." + exchange + " " + Util.formatMMDDYYYYHHMMSS(finalFromTime) + " - " + Util.formatMMDDYYYYHHMMSS(finalNextEnd));
                continue;
              }
              break;
            }
          }
        } else {
          System.err.println("Ticks loaded: " + hq.ticks.size() + " " + symbol + "." + exchange + " " + Util.formatMMDDYYYYHHMMSS(finalFromTime) + " - " + Util.formatMMDDYYYYHHMMSS(finalNextEnd) + " " + hq.ticks.get(0) + " " + hq.ticks.get(hq.ticks.size() - 1));
        }

        // After an empty window, the next window ends where this one started.
        if (Util.isEmpty(hq.ticks)) {
          curEnd = fromTime;
          continue;
        }

        // A batch below the limit is taken as the whole window.
        if (hq.ticks.size() < MAX_TICK_COUNT) {
          ticks.addAll(0, hq.ticks);
          curEnd = fromTime;
          continue;
        }

        // Full batch received, keep loading from the most recent tick
        int count2 = 0;
        // first_ticks is the first batch; each later page starts at the last tick time of the page
        // before and only its strictly newer ticks are appended, so a tick stamped exactly at that
        // time is not added again.
        List first_ticks = hq.ticks;
        while (hq.ticks.size() >= MAX_TICK_COUNT && count2 < 10000 && !request.isCancelled()) {
          count2++;
          long mostRecentTickTime = ((Tick2) hq.ticks.get(hq.ticks.size() - 1)).getTime();
          long startDate = mostRecentTickTime;
          hq = new HistoryQuery(is, 0, startDate, nextEnd);
          historyRequests.put(key, hq);
          System.err.println("Loading ticks (2): " + symbol + ":" + exchange + " " + Util.formatMMDDYYYYHHMMSS(startDate) + " - " + Util.formatMMDDYYYYHHMMSS(nextEnd));
          t2 = System.currentTimeMillis();
          final int startTime2 = (int) (mostRecentTickTime / 1000L), endTime2 = (int) (nextEnd / 1000L);
          // Paging ends when the last tick falls in the same second as the window end.
          if (startTime2 == endTime2) break;

          requestAndWait(key, HISTORY_TIMEOUT, () -> {
            try {
              engine.replayTicks(exchange, symbol, startTime2, endTime2, key);
            } catch (MWException e) {
              handleReplayError(is, e);
            }
          });
          historyRequests.remove(key);

          t2 = System.currentTimeMillis() - t2;
          if (t2 >= HISTORY_TIMEOUT - 100) {
            Util.log.warning("RithmicService::getTickData() " + symbol + "." + exchange + " start: "
                    + Util.formatMMDDYYYYHHMMSS(start) + " - " + Util.formatMMDDYYYYHHMMSS(end) + " timed out!");
            throw new MWException(ErrorCodes.E_DATA_TIMEOUT, symbol + "." + exchange);
          }
          if (Util.isEmpty(hq.ticks)) {
            System.err.println("No ticks available(2): " + symbol + "." + exchange + " " + Util.formatMMDDYYYYHHMMSS(startDate) + " - " + Util.formatMMDDYYYYHHMMSS(nextEnd));
            if (inst.isInsideTradingHours(startDate, false) || inst.isInsideTradingHours(nextEnd, false)) {
              for (int i = 0; i < 3; i++) {
                System.err.println("Inside trading hours, trying again in 5 secs");
                try {
                  Thread.sleep(5000L);
                  historyRequests.put(key, hq);
                  System.err.println("Loading ticks (2a): " + symbol + ":" + exchange + " " + Util.formatMMDDYYYYHHMMSS(startDate) + " - " + Util.formatMMDDYYYYHHMMSS(nextEnd));
                  requestAndWait(key, HISTORY_TIMEOUT, () -> {
                    try {
                      engine.replayTicks(exchange, symbol, startTime2, endTime2, key);
                    } catch (MWException e) {
                      handleReplayError(is, e);
                    }
                  });
                  historyRequests.remove(key);
                } catch (Exception ignore) {
                }
                if (Util.isEmpty(hq.ticks)) {
                  System.err.println("No ticks available (2a): " + symbol + "." + exchange + " " + Util.formatMMDDYYYYHHMMSS(startDate) + " - " + Util.formatMMDDYYYYHHMMSS(nextEnd));
                  continue;
                }
                break;
              }
            }
          } else {
            System.err.println("Ticks loaded(2): " + hq.ticks.size() + " " + symbol + "." + exchange + " " + Util.formatMMDDYYYYHHMMSS(startDate) + " - " + Util.formatMMDDYYYYHHMMSS(nextEnd) + " " + hq.ticks.get(0) + " " + hq.ticks.get(hq.ticks.size() - 1));
          }

          for (Tick2 t : (List<Tick2>) hq.ticks)
            if (t.getTime() > mostRecentTickTime)
              first_ticks.add(t); //add all ticks when time is > mostRecentTickTime, avoiding dups
        }

        // The whole window, first batch plus pages, is prepended, and the next window ends at its
        // oldest tick.
        ticks.addAll(0, first_ticks);
        long oldestTickTime = ((Tick2) first_ticks.get(0)).getTime();
        curEnd = oldestTickTime;
      }
      System.err.println("getTickData() elapsed: " + (System.currentTimeMillis() - timeSpent) + " ticks: " + ticks.size());
      return ticks;
    } catch (Throwable t) {
      // sneakyThrow rethrows checked exceptions such as MWException unchanged, although the method
      // declares none.
      throw sneakyThrow(t);
    }
  }

  @Override
  public void placeOCO(List list) {
    // All orders share one new OCA id, each gets its own tag, and they go out in one sendOCA call;
    // unlike placeOrder, nothing waits for a reply.
    ROrder[] orders = new ROrder[list.size()];
    String ocoId = OrderDirectory.genOCOID();
    for (int i = 0; i < list.size(); i++) {
      MWOrder order = (MWOrder) list.get(i);
      order.setTag(generateOrderTag(order));
      order.setOCAId(ocoId);
      orders[i] = toRithmicOrder(order);
    }
    engine.sendOCA(orders);
  }

  private void resubmitOrder(MWOrder order) {
    // The copy is taken before the cancel, and cancelOrder waits for the cancel's report before
    // the replacement bracket is sent.
    MWOrder copy = OrderCommands.copyForResubmit(order);
    cancelOrder(order);
    sendBracketOrder(copy);
  }

  /** Sends an order together with its server-attached target and stop orders */
  private void sendBracketOrder(MWOrder order) {
    try {
      // resolveClosingOrders runs first so the limit and stop children read below are current.
      order.resolveClosingOrders();
      beginWait(order);
      synchronized(order) {
        order.setTag(generateOrderTag(order));
        order.setWaiting(true);
        order.setFailedMsg(null);
        MWInstrument is = order.getAcctInstrument();
        ROrder order2 = toRithmicOrder(order);
        RTargetStop[] targets = new RTargetStop[0];
        RTargetStop[] stops = new RTargetStop[0];
        MWOrder limOrder = order.getLimitOrder();
        // Tick offsets are measured from the entry's own price: the limit price for a valid limit
        // order, the aux price for a valid stop, else the adjusted trigger price.
        float triggerPrice = order.getAdjustedTriggerPrice();
        if (order.isLimit() && is.isValueValid(order.getLimitPrice()))
          triggerPrice = order.getLimitPrice();
        else if (order.isStop() && is.isValueValid(order.getAuxPrice()))
          triggerPrice = order.getAuxPrice();
        if (limOrder != null) {
          targets = new RTargetStop[1];
          targets[0] = new RTargetStop();
          targets[0].qty = Math.round(Math.abs(limOrder.getAdjustedQuantity()));
          float offset = Math.abs(triggerPrice - limOrder.getAdjustedLimitPrice());
          // Offsets are truncated to whole ticks; for example entry 100.00, target 102.50 and tick
          // 0.25 give 10 ticks, and 102.60 also gives 10.
          targets[0].ticks = (int) (offset / is.getMinTickFloat());
          // Child ids are recorded so isBracketOrder recognises them in later reports and in
          // modifyOrder.
          bracketOrderIds.add(limOrder.getOrderId());
        }
        MWOrder stopOrder = order.getStopTrailOrder();
        boolean trail = false;
        if (stopOrder != null) {
          stops = new RTargetStop[1];
          stops[0] = new RTargetStop();
          stops[0].qty = Math.round(Math.abs(stopOrder.getAdjustedQuantity()));
          float offset = Math.abs(triggerPrice - stopOrder.getAdjustedTriggerPrice());
          stops[0].ticks = (int) (offset / is.getMinTickFloat());
          trail = stopOrder.isTrail();
          bracketOrderIds.add(stopOrder.getOrderId());
        }
        order.commitChanges();
        // The send happens while holding the order's monitor, so notifyOrderWaiters, which also
        // locks the order, can't notify before wait starts; the wait ends on that notify or after
        // ORDER_TIMEOUT (30 s).
        engine.sendBracket(order2, trail, 6, targets, stops);
        try {
          order.wait(ORDER_TIMEOUT);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      // After the wait, any failure stored by a report handler is checked, then the queue position
      // is computed and tracking starts.
      checkOrderFailure(order);
      updateQueuePosition(order);
      trackOrder(order);
    } finally {
      // The waiting flag and the wait registration are cleared even if the send throws.
      order.setWaiting(false);
      endWait(order);
    }
  }

  @Override
  public void placeOrder(MWOrder order) {
    MWOrder parent = order.getParentOrder();
    // Do not submit attached closing orders if parent is open
    if (parent != null && parent.isActive()) {
      return;
    }
    // An order with a server-attached stop or target goes out as one bracket request instead.
    if (order.hasServerAttachedStopLimit()) {
      sendBracketOrder(order);
      return;
    }

    try {
      beginWait(order);
      // As in sendBracketOrder, sending inside the monitor keeps the reply from arriving before
      // the wait begins.
      synchronized (order) {
        order.setTag(generateOrderTag(order));
        order.setWaiting(true);
        order.setFailedMsg(null);
        ROrder order2 = toRithmicOrder(order);
        engine.sendOrders(new ROrder[] { order2 });
        try {
          order.wait(ORDER_TIMEOUT);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      checkOrderFailure(order);
      // Changes are committed after the reply here, while sendBracketOrder commits them before
      // sending.
      order.commitChanges();
      updateQueuePosition(order);
      trackOrder(order);
    } finally {
      order.setWaiting(false);
      endWait(order);
    }
  }

  private void updateQueuePosition(MWOrder order) {
    // Queue position is computed only for limit orders whose price level in the local book lists
    // its individual orders.
    if (order == null || !order.isLimit()) return;
    DepthBook b = getDepthBook((LiveTicker) order.getTicker());
    if (b == null) return;
    DepthLevel lvl = order.isBuy() ? b.getBidLevel(order.getLimitPrice()) : b.getAskLevel(order.getLimitPrice());
    if (lvl == null) return;
    List<DOMOrder> orders = lvl.getOrders();
    if (Util.isEmpty(orders)) return;
    // Adds up the quantities queued ahead of this order at its price, found by exchange order id;
    // for example orders of 3 and 5 ahead give 8. If its id isn't in the level, the position is
    // left unchanged.
    float q = 0;
    boolean handled = false;
    for (int i = 0; i < orders.size(); i++) {
      if (Util.compare(orders.get(i).getExchangeOrderId(), order.getExchOrderId())) {
        handled = true;
        break;
      }
      q += orders.get(i).getQuantity();
    }
    if (handled)
      order.setPositionInQueue(q);
  }

  @Override
  public void modifyOrder(MWOrder order) {
    MWOrder parentOrder = order.getParentOrder();

    // Server bracket child: amend the bracket when only the price changed, otherwise cancel/replace the parent
    if (parentOrder != null && !parentOrder.isForceClientAttached() && isBracketOrder(order)) {
      // A bracket child can be amended in place only when its price changed while quantity and
      // time in force stayed the same.
      boolean amendable = false;
      if ((order.isLimit() && order.getAdjustedLimitPrice() != order.getLimitPrice()) ||
              ((order.isStop() || order.isTrail()) && order.getAdjustedAuxPrice() != order.getAuxPrice())) {
        if (order.getQuantity() == order.getAdjustedQuantity() && order.getTif() == order.getAdjustedTif())
          amendable = true;
      }
      if (amendable) {
        try {
          parentOrder.setWaiting(true);
          parentOrder.setFailedMsg(null);
          beginWait(parentOrder);
          synchronized (parentOrder) {
            // Current and new prices become tick distances from the parent's adjusted trigger, or
            // from 0 for a trailing child whose aux price is already an offset. For example
            // trigger 100.00 and a limit moving from 102.00 to 103.00 with tick 0.25 give ticks 8
            // and modifyTicks 12.
            float minTick = order.getAcctInstrument().getMinTickFloat();
            float ref = order.isTrail() ? 0 : parentOrder.getAdjustedTriggerPrice();
            int ticks = Math.round(Math.abs((order.isLimit() ? order.getLimitPrice() : order.getAuxPrice()) - ref) / minTick);
            int modifyTicks = Math.round(Math.abs((order.isLimit() ? order.getAdjustedLimitPrice() : order.getAdjustedAuxPrice()) - ref) / minTick);
            // The amend is sent and waited on through the parent, since onBracketTierModify looks
            // up the parent by order number and notifies it.
            engine.modifyBracket(parentOrder.getAccountID(), parentOrder.getOrderId(), order.isLimit(), ticks, modifyTicks);
            try {
              parentOrder.wait(ORDER_TIMEOUT);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          checkOrderFailure(parentOrder);
          parentOrder.commitChanges();
          order.commitChanges();
        } finally {
          parentOrder.setWaiting(false);
          endWait(parentOrder);
        }
        return;
      }
      // Any other change to a bracket child cancels and resubmits the parent.
      resubmitOrder(parentOrder);
      return;
    }
    // Quantity change on an order with a server bracket is done by cancel/replace
    if (order.hasServerAttachedStopLimit() && order.getQuantity() != order.getAdjustedQuantity()) {
      // A quantity change on an order with server brackets is done by cancelling and resubmitting
      // it.
      resubmitOrder(order);
      return;
    }
    if (Util.in(order.getType(), OrderType.MIT, OrderType.LIT)) {
      // MIT and LIT triggers are compared with the last price, falling back to mid-or-last when
      // there is no last.
      float tp = order.getTriggerPrice();
      float atp = order.getAdjustedTriggerPrice();
      float last = order.getTicker().getLastPrice();
      if (last == 0) last = order.getTicker().getMidOrLast();
      // Trigger moved to the other side of the market: cancel and resubmit
      if (tp > last && atp < last || tp < last && atp > last) {
        // For example a trigger of 101 with last 100 moved to 99 is replaced by a fresh order
        // instead of modified.
        MWOrder newOrder = OrderCommands.copyForResubmit(order);
        cancelOrder(order);
        placeOrder(newOrder);
        return;
      }
    }

    try {
      order.setWaiting(true);
      order.setFailedMsg(null);
      // Whether the change affects queue priority is read before the modify is sent.
      boolean qAffected = isQueueAffected(order);
      beginWait(order);
      synchronized(order) {
        ROrder order2 = toRithmicOrder(order);
        engine.modifyOrders(new ROrder[] { order2 });
        try {
          order.wait(ORDER_TIMEOUT);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      checkOrderFailure(order);
      order.commitChanges();
      // Only a change that affects the queue resets and recomputes the queue position.
      if (qAffected) {
        order.setPositionInQueue(-1);
        order.setEstPositionInQueue(-1);
        updateQueuePosition(order);
        trackOrder(order);
      }
    } finally {
      order.setWaiting(false);
      endWait(order);
    }
  }

  @Override
  public void cancelOrders(List orders) {
    if (Util.isEmpty(orders)) return;
    // Account and order ids go in parallel arrays, one entry per order in list order.
    String[] keys = new String[orders.size()];
    String[] keys2 = new String[orders.size()];
    for (int i = 0; i < orders.size(); i++) {
      keys[i] = ((MWOrder) orders.get(i)).getOrderId();
      keys2[i] = ((MWOrder) orders.get(i)).getAccountID();
    }
    // Only one batch cancel runs at a time under cancelAllLock; finishCancel removes each reported
    // id from pendingCancelIds and notifies the lock.
    synchronized (cancelAllLock) {
      pendingCancelIds = new ArrayList();
      for (MWOrder o : (List<MWOrder>) orders) {
        // Orders already being cancelled are left out of the pending list.
        if (o.isCancelInProgress()) continue;
        pendingCancelIds.add(o.getOrderId());
        o.setCancelInProgress(true);
        o.setWaiting(true);
        o.setFailedMsg(null);
      }
      try {
        engine.cancelOrders(keys2, keys);
        // Waits up to ORDER_TIMEOUT once per order, leaving early when every pending id is
        // reported or when one wait used the whole timeout; with 3 orders the total wait is at
        // most 90 s.
        for (MWOrder order : (List<MWOrder>) orders) {
          long t1 = System.currentTimeMillis();
          try {
            cancelAllLock.wait(ORDER_TIMEOUT);
          } catch (Exception e) {
            e.printStackTrace();
          }
          if (Util.isEmpty(pendingCancelIds) || System.currentTimeMillis() - t1 >= ORDER_TIMEOUT) break;
        }
        for (MWOrder o : (List<MWOrder>) orders) {
          checkOrderFailure(o);
        }
      }
      finally {
        // The flags are cleared on every order whatever the outcome.
        for (MWOrder o : (List<MWOrder>) orders) {
          o.setWaiting(false);
          o.setCancelInProgress(false);
        }
      }
    }
  }

  /**
   * A new String rather than an interned literal, so each service instance has its own monitor.
   */
  private String cancelAllLock = new String("CANCEL_ALL_SYNC: " + System.currentTimeMillis());
  /**
   * Ids of the running batch cancel, replaced for each batch; finishCancel only touches it while
   * it holds ids.
   */
  private List pendingCancelIds;

  @Override
  public void cancelOrder(MWOrder order) {
    // Null, new and already cancelled orders are skipped, so nothing is sent for them.
    if (order == null || order.isNew() || order.isCancelled()) {
      return;
    }

    try {
      order.setWaiting(true);
      order.setFailedMsg(null);
      beginWait(order);
      synchronized(order) {
        engine.cancelOrder(order.getAccountID(), order.getOrderId());

        try {
          order.wait(ORDER_TIMEOUT);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      // A cancelled order has no queue position, so both the actual and estimated positions are
      // cleared.
      order.setPositionInQueue(-1);
      order.setEstPositionInQueue(-1);
      checkOrderFailure(order);
    } finally {
      order.setWaiting(false);
      endWait(order);
    }
  }

  @Override
  public void loadOrders() {
    if (!isRunning()) return;
    try {
      // Clear the orders of this service before replaying them
      OrderDirectory.clearOrders(this);
      // The exchange-id index is rebuilt by the replayed orders.
      ordersByExchangeId.clear();
      for (Account a : (List<Account>) getAccounts()) {
        engine.replayOpenOrders(a.getAccountID());
        // Besides the open orders, every order from time 0 up to now is replayed per account;
        // replies arrive through the replay callbacks into createOrUpdateOrder2.
        engine.replayAllOrders(a.getAccountID(), 0, (int) (currentTime() / 1000L));
      }
    } catch (MWException e) {
      Util.log.warning("RithmicService::loadOrders() unable to replay orders: " + e.getMessage());
      e.printStackTrace();
    }
  }

  @Override
  public void loadAccounts() {
    if (!isRunning()) return;
    engine.getAccounts();
  }

  @Override
  public void loadTrades() {
    // Executions are replayed from the latest stored trade of this source, or from time 0 when
    // none is stored.
    TradeHistory th = TradeHistoryDirectory.getLatest(getSourceType());
    if (th != null)
      replayExecutions(th.getTime());
    else
      replayExecutions(0L);
  }

  private void replayExecutions(long time) {
    // Times go to the engine as Unix seconds.
    int startTime = (int) (time / 1000L);
    int endTime = (int) (currentTime() / 1000L);
    try {
      for (Account a : (List<Account>) getAccounts()) {
        engine.replayExecutions(a.getAccountID(), startTime, endTime);
      }
    } catch (MWException e) {
      Util.log.warning("RithmicService::replayExecutions() unable to replay: " + e.getMessage());
    }
  }

  @Override
  public void replayPnl() {
    if (engine == null) return;
    // prepareReplay runs before the replies start arriving in onPnlReplay.
    prepareReplay();
    try {
      for (Account a : (List<Account>) getAccounts()) {
        engine.replayPnl(a.getAccountID());
      }
    } catch (MWException e) {
      Util.log.warning("RithmicService::replayPnl() unable to replay: " + e.getMessage());
    }
  }

  void runDboRowRebuilder() {
    while (isRunning()) {
      try {
        // Checks every 500 ms; a row is rebuilt once it has waited DBO_REBUILD_THRESHOLD (10 s)
        // since it was queued.
        Thread.sleep(500);
      } catch (Exception e) {
      }
      if (pendingDboRows.isEmpty()) continue;
      List<PendingDboRow> items = new ArrayList();
      synchronized (pendingDboRows) {
        // Due rows are taken out under the lock and rebuilt outside it, so onQuote is not held up
        // by engine calls.
        for (PendingDboRow r : new ArrayList<PendingDboRow>(pendingDboRows.values())) {
          if (System.currentTimeMillis() - r.timestamp >= DBO_REBUILD_THRESHOLD) {
            items.add(r);
            pendingDboRows.remove(r.key);
          }
        }
      }
      for (PendingDboRow r : items) {
        rebuildDboLevel(r.instrument, r.price);
      }
    }
  }

  void runMinTickUpdater() {
    try {
      while (true) {
        try {
          while (true) {
            // take blocks until registerInstrument queues an instrument.
            MWInstrument is = (MWInstrument) minTickQueue.take();
            if (is == null) continue;
            // An option reuses rules already fetched for another option on the same underlying
            // instead of asking the server.
            if (is.isOption() && is.getUnderlyingInstrument() != null) {
              List list = (List) minTickRulesByUnderlying.get(is.getUnderlyingInstrument());
              if (!Util.isEmpty(list)) {
                is.setMinTickRules(list);
                continue;
              }
            }
            // Otherwise fetch from server
            RPriceIncr[] incrs = getPriceIncrements(is.getSymbol(getSourceType()), getExchangeName(is));
            // An empty rule list is stored when the server gives no increments; knownInstruments
            // keeps the instrument from being queued again.
            if (incrs == null || incrs.length == 0) {
              is.setMinTickRules(new ArrayList());
              continue;
            }
            List rules = new ArrayList();
            for (RPriceIncr incr : incrs) {
              rules.add(incr.toRule());
            }
            is.setMinTickRules(rules);
            if (is.isOption() && is.getUnderlyingInstrument() != null) {
              minTickRulesByUnderlying.put(is.getUnderlyingInstrument(), rules);
            }
          }
        } catch (Throwable t) {
          Util.log.warning("RithmicService::updateMinTick() Error updating min tick! ");
          t.printStackTrace();
        }
      }
    } catch (Throwable t) {
      t.printStackTrace();
    } finally {
      Util.log.warning("RithmicService::consumeQuote() exiting thread");
    }
  }

  private MWOrder findOrderForReport(ROrderReport order) {
    // Reports and order lines share findOrderByIds; the exchange order id string is parsed to a
    // long.
    return findOrderByIds(order.orderNum, order.tag, Util.toLong(order.exchOrdId));
  }

  private MWOrder findOrderForLine(RLineInfo order) {
    return findOrderByIds(order.orderNum, order.tag, Util.toLong(order.exchOrdId));
  }

  /**
   * Tags are sent as "tag|ocaId" by toRithmicOrder; this returns the part before the first '|', or
   * the whole tag without one, so "A|B" gives "A".
   */
  private String extractOrderTag(String tag) {
    if (Util.isEmpty(tag)) return null;
    int i = tag.indexOf('|');
    if (i < 0) return tag;
    return tag.substring(0, i);
  }

  /**
   * Returns the part after the first '|', or null without one, so "A|B" gives "B".
   */
  private String extractOcaId(String tag) {
    if (Util.isEmpty(tag)) return null;
    int i = tag.indexOf('|');
    if (i < 0) return null;
    return tag.substring(i + 1);
  }

  /**
   * Finds the order by server order number, then by tag prefix, then among old orders; on a hit, a
   * non-empty exchange order id is stored on it and indexed in ordersByExchangeId.
   */
  private MWOrder findOrderByIds(String orderNum, String tag, long exchOrderNum) {
    MWOrder o1 = OrderDirectory.findOrder(orderNum);
    if (o1 == null)
      o1 = OrderDirectory.findByTag(extractOrderTag(tag));
    if (o1 == null)
      o1 = OrderDirectory.findOldOrder(orderNum);
    if (o1 == null) return null;
    if (!Util.isEmpty(Long.valueOf(exchOrderNum))) {
      o1.setExchOrderId("" + exchOrderNum);
      ordersByExchangeId.put(exchOrderNum, o1);
    }
    return o1;
  }

  private void createTradeHistory2(ROrderFillReport report) {
    // Zero-size fills and SOD reports record no trade.
    if (report.fillSize == 0) return;
    long time = RithmicUtil.toTimestamp(report.seconds, report.usecs);

    if (Util.compareIgnoreCase(report.reportType, "SOD")) {
      Util.log.info("RithmicService::createTradeHistory() ignoring sod report: " + report);
      return;
    }

    // The trade key combines symbol, exchange and report id.
    String fillId = report.symbol + ":" + report.exchange + ":" + report.reportId;
    MWInstrument is = findInstrument(report.symbol, report.exchange);
    if (is == null) {
      Util.log.warning("RithmicService::createTradeHistory() instrument not found: " + report.symbol + "." + report.exchange);
      return;
    }
    String ac = report.acctId;
    // A fill without an account is booked to the first known account.
    if (Util.isEmpty(ac)) {
      List list = getAccounts();
      if (!Util.isEmpty(list))
        ac = ((Account) list.get(0)).getAccountID();
    }
    TradeHistoryDirectory.register(MWInstrument.get(report.symbol, report.exchange, getSourceType()), fillId, getLoginInfo().getUsername(), ac,
            null, null, report.orderNum, time, report.exchange, RithmicUtil.toOrderAction(report.buySellType), report.fillSize, (float) report.fillPrice, 0.0, true, 0.0);
  }

  @Override
  public void onAccountList(RAccount[] accts) {
    boolean reload = false;
    // Accounts are rebuilt on the first list or when the sorted id lists differ; otherwise
    // existing accounts are updated in place.
    boolean firstTime = Util.isEmpty(getAccounts());
    List l = new ArrayList();
    for (RAccount a : accts) l.add(a.id);
    List existing = getAccountIds();
    Util.sort(existing);
    l = new ArrayList(l);
    Util.sort(l);
    if (firstTime || !Util.compare(existing, l)) {
      reload = true;
      clearAccounts();
      for (RAccount act : accts) {
        l.add(act.id);
        Account a = new Account(act.id);
        a.setFcmId(act.fcmId);
        a.setCashBalance(act.cashOnHand);
        a.setBalance(act.cashOnHand);
        a.setBaseCurrency("USD");
        a.setMinimumBalance(act.minAccountBalance);
        a.setMinimumMarginBalance(act.minMarginBalance);
        a.setLossLimit(act.lossLimit);
        a.setBuyLimit(act.buyLimit);
        a.setSellLimit(act.sellLimit);
        a.setStatus(act.status);
        addAccount(a);
        try {
          engine.subscribeAccount(act.id);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      notifyAccountsChanged();
      if (firstTime) refreshPositions();
    } else {
      // In an update, zero values and an empty status leave the stored field alone, so a partial
      // record doesn't wipe balances or limits.
      for (RAccount act : accts) {
        Account a = getAccount(act.id);
        a.setFcmId(act.fcmId);
        if (act.cashOnHand != 0) {
          a.setCashBalance(act.cashOnHand);
          a.setBalance(act.cashOnHand);
        }
        a.setBaseCurrency("USD");
        if (act.minAccountBalance != 0)
          a.setMinimumBalance(act.minAccountBalance);
        if (act.minMarginBalance != 0)
          a.setMinimumMarginBalance(act.minMarginBalance);
        if (act.lossLimit != 0)
          a.setLossLimit(act.lossLimit);
        if (act.buyLimit != 0)
          a.setBuyLimit(act.buyLimit);
        if (act.sellLimit != 0)
          a.setSellLimit(act.sellLimit);
        if (!Util.isEmpty(act.status))
          a.setStatus(act.status);
      }
    }

    // Notifies the key connect waits on, built from hashCode and interned the same way.
    String accountsKey = ("ACCOUNTS:" + hashCode()).intern();
    synchronized (accountsKey) { accountsKey.notifyAll(); }
    // After a rebuild, every account is subscribed once more on a background task.
    if (reload) {
      AsyncRunner.execute((Runnable) () -> {
        for (RAccount act : accts) {
          try {
            Util.log.info("RithmicService::onAccountList() subscribing account: " + act.id);
            engine.subscribeAccount(act.id);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    }
  }

  @Override
  public void onExchangeList(String[] exchanges) {
    // exchangeNames is replaced by the reported list, or by an empty list when there is none.
    if (exchanges == null) exchangeNames = Collections.emptyList();
    else exchangeNames = Util.list(exchanges);
    if (exchanges == null || exchanges.length == 0) return;
    // For each exchange, an option list with no symbol is requested in the background; replies go
    // through onOptionList to handleInstrumentList.
    AsyncRunner.execute((Runnable) () -> {
      // Request the option list of each exchange
      for (String e : exchanges) {
        try {
          String requestId = (e + ":" + nextRequestId()).intern();
          engine.getOptionList(e, null, null, requestId);
        } catch (Exception ee) {
          ee.printStackTrace();
        }
      }
    });
  }

  private String getExchangeKey(Ticker t) {
    return t == null ? "" : getExchangeName(t.getInstrument());
  }

  private String getExchangeName(MWInstrument is) {
    return is == null ? "" : resolveExchange(is.getExchange(getSourceType()));
  }

  /**
   * Maps an exchange to the name the server reported: an exact match stays, a name already holding
   * "-Delayed" stays, otherwise the "-Delayed" form is used when only that is listed. For example
   * "XYZ" becomes "XYZ-Delayed" when only the latter is listed.
   */
  private String resolveExchange(String exStr) {
    if (Util.isEmpty(exStr)) return "";
    if (exchangeNames.contains(exStr)) return exStr;
    if (Util.indexOfIgnoreCase(exStr, "-Delayed") >= 0) return exStr;
    String tmp = exStr + "-Delayed";
    if (exchangeNames.contains(tmp)) return tmp;
    return exStr;
  }

  /**
   * Cuts a name at "-Delayed", so "XYZ-Delayed" gives "XYZ".
   */
  private String stripDelayedSuffix(String exStr) {
    if (Util.isEmpty(exStr)) return "";
    int idx = exStr.indexOf("-Delayed");
    if (idx < 0) return exStr;
    return exStr.substring(0, idx);
  }

  @Override
  public void onMarketMode(String symbol, int exchId, int marketModeId, int startTime, String exchange, String status) {
  }

  @Override
  public void onPasswordChange(int rpCode, String rpText) {
  }

  @Override
  public void onPnlReplay(RPnlInfo[] pnl) {
    // P&L records are applied on one background task in arrival order.
    AsyncRunner.execute((Runnable) () -> {
      for (RPnlInfo r : pnl) updatePosition2(r);
    });
  }

  @Override
  public void onPnlUpdate(RPnlInfo r) {
    AsyncRunner.execute((Runnable) () -> updatePosition2(r));
  }

  private MWInstrument findInstrument(String symbol, String exchange) {
    try {
      // The exchange loses its "-Delayed" suffix before resolving.
      return resolveInstrument(symbol, null, null, stripDelayedSuffix(exchange));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  private void updatePosition2(RPnlInfo r) {
    try {
      // A record without a symbol is an account summary; each field is applied only when its use
      // flag equals 2.
      if (Util.isEmpty(r.symbol)) {
        Account account = getAccount(r.accountId);
        if (account == null) {
          Util.log.warning("RithmicService::updatePosition() Account: " + r.accountId + " not found!");
          return;
        }
        if (r.useAccountBalance == 2)
          account.setBalance(r.accountBalance);
        if (r.useCashOnHand == 2)
          account.setCashBalance(r.cashOnHand);
        if (r.useMarginBalance == 2)
          account.setMarginBalance(r.marginBalance);
        if (r.useAvailableBuyingPower == 2)
          account.setBuyingPower(r.availableBuyingPower);
        if (r.useReservedBuyingPower == 2)
          account.setReservedBuyingPower(r.reservedBuyingPower);
        if (r.useUsedBuyingPower == 2)
          account.setUsedBuyingPower(r.usedBuyingPower);
        if (r.useClosedPnl == 2)
          account.setClosed(r.closedPnl);
        if (r.useOpenPnl == 2)
          account.setOpen(r.openPnl);
      } else {
        // A symbol missing from the cache is resolved on another task, because resolving may block
        // on a server lookup.
        MWInstrument is = MWInstrument.get(r.symbol, r.exchange, getSourceType());
        if (is == null) {
          AsyncRunner.execute((Runnable) () -> {
            MWInstrument is2 = findInstrument(r.symbol, r.exchange);
            if (is2 == null) {
              Util.log.info("RithmicService::updatePosition() instrument not found! " + r.symbol + ":" + r.exchange);
              return;
            }
            applyPnlUpdate(r, is2);
          });
        } else
          applyPnlUpdate(r, is);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void applyPnlUpdate(RPnlInfo r, MWInstrument is) {
    // A flat position closes the open position when one exists and records closed P&L when it is
    // non-zero.
    if (r.usePosition == 2 && r.position == 0) {
      Position p = PositionDirectory.find(r.accountId + ":" + r.symbol + ":" + r.exchange);
      if (p != null) {
        AsyncRunner.execute((Runnable) () -> PositionDirectory.closed(p));
      }
      if (r.closedPnl != 0) {
        updateClosedPosition(r, is);
      }
    } else {
      // Otherwise closed P&L and the open position are updated independently.
      if (r.useClosedPnl == 2 && r.closedPnl != 0)
        updateClosedPosition(r, is);
      if (r.usePosition == 2 && r.position != 0)
        updateOpenPosition(r, is);
    }
  }

  private void updateOpenPosition(RPnlInfo r, MWInstrument is) {
    if (is == null) return;
    try {
      // Open positions are keyed "account:symbol:exchange"; closed ones add ":C".
      String key = r.accountId + ":" + r.symbol + ":" + r.exchange;
      Position p = PositionDirectory.find(key);
      boolean newPosition = p == null;
      LiveTicker ticker = LiveTicker.get(is);
      if (ticker == null) {
        Util.log.info("RithmicService::updatePosition() ticker not found! " + r.symbol + ":" + r.exchange);
        return;
      }

      if (r.usePosition == 2 && r.position == 0) {
        Util.log.info("RithmicService::updatePosition() ignoring empty position " + r.symbol + ":" + r.exchange);
        return;
      }
      float avg = ticker.round((float) r.avgOpenFillPrice);
      // When the average arrives as 0, it is derived from open P&L and a side price: bid for a
      // long, ask for a short, then last, then the other side.
      if (avg == 0f && r.useAvgOpenFillPrice == 2) {
        // Derive the average price from the open P&L
        Util.log.info("RithmicService::updatePosition() avgOpenFillPrice is 0! " + r.symbol + ":" + r.exchange);
        float basePrice = r.position > 0 ? ticker.getBidPrice() : ticker.getAskPrice();
        if (basePrice == 0) basePrice = ticker.getLastPrice();
        if (basePrice == 0) basePrice = r.position > 0 ? ticker.getAskPrice() : ticker.getBidPrice();
        double d = r.openPnl;
        if (ticker.getPLDivisor() > 0) d /= ticker.getPLDivisor();
        // For example long 2 with open P&L 100, point value 50, point size 1 and bid 4000 gives
        // 4000 + 100 / 2 / 50 * 1 = 4001; without point value or size the P&L per contract is
        // subtracted from the base price instead.
        if (ticker.getPointValue() > 0 && ticker.getPointSize() > 0)
          avg = basePrice + (float) ((d / r.position / ticker.getPointValue()) * ticker.getPointSize());
        else
          avg = basePrice - (float) (d / r.position);
      }
      // A P&L divisor scales the average down, so 12500 with divisor 100 becomes 125.00 after
      // rounding.
      if (ticker.getPLDivisor() > 0 && avg != 0) {
        avg = ticker.round(avg / (float) ticker.getPLDivisor());
      }
      if (p == null)
        p = new Position(key, r.accountId, "", ticker, true, getSourceType());
      boolean updated = false;
      float cost = ticker.round(avg);
      // Each field changes only when its use flag is 2 and the value differs; the directory hears
      // of a new position or of an actual change.
      if (r.useAvgOpenFillPrice == 2 && cost != p.getAvgPrice()) {
        updated = true;
        p.setAvgPrice(cost);
      }
      if (r.usePosition == 2 && Math.round(p.getQuantity()) != r.position) {
        updated = true;
        p.setQuantity((int) r.position);
      }
      if (r.useMarginBalance == 2 && r.marginBalance != p.getMaintenanceMargin()) {
        updated = true;
        p.setMaintenanceMargin(r.marginBalance);
      }

      // Unrealized P&L and market value are recomputed on every record.
      p.updateUnrealizedPnL();
      p.updateMarketValue();

      if (newPosition)
        PositionDirectory.created(p);
      else if (updated)
        PositionDirectory.updated(p);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void updateClosedPosition(RPnlInfo r, MWInstrument is) {
    if (is == null) return;
    try {
      // A record without a position flag is logged but still processed.
      if (r.usePosition != 2) {
        Util.log.warning("RithmicService::processClosedPosition() " + r);
      }
      String key = r.accountId + ":" + r.symbol + ":" + r.exchange + ":C";
      Position p = PositionDirectory.find(key);
      boolean newPosition = p == null;
      LiveTicker ticker = LiveTicker.get(is);
      if (ticker == null) {
        Util.log.info("RithmicService::updatePosition() ticker not found! " + r.symbol + ":" + r.exchange);
        return;
      }

      float avg = ticker.round((float) r.avgOpenFillPrice);
      if (ticker.getPLDivisor() > 0 && avg != 0) {
        avg = ticker.round(avg / (float) ticker.getPLDivisor());
      }
      if (p == null)
        p = new Position(key, r.accountId, "", ticker, false, getSourceType());
      boolean updated = false;
      if (r.useAvgOpenFillPrice == 2 && avg != p.getAvgPrice()) {
        updated = true;
        p.setAvgPrice(avg);
      }
      if (r.usePosition == 2 && r.position != Math.round(p.getQuantity())) {
        updated = true;
        p.setQuantity((int) r.position);
        // A closed position keeps its quantity in both the quantity and closed-quantity fields.
        p.setClosedQuantity((int) r.position);
      }
      if (r.useMarginBalance == 2)
        p.setMaintenanceMargin(r.marginBalance);
      if (r.useClosedPnl == 2 && p.getPnl() != r.closedPnl) {
        updated = true;
        p.setPnl(r.closedPnl);
      }
      if (newPosition)
        PositionDirectory.created(p);
      else if (updated)
        PositionDirectory.updated(p);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private RPriceIncr[] getPriceIncrements(String symbol, String exchange) {
    if (engine == null) return null;
    // Increments are cached by upper-cased "SYMBOL:EXCHANGE" in a static map shared by instances;
    // only a miss goes to the server.
    String key = symbol.toUpperCase() + ":" + exchange.toUpperCase();
    if (priceIncrements.containsKey(key)) return (RPriceIncr[]) priceIncrements.get(key);
    // onPriceIncrUpdate stores the array and then notifies the interned "PRICEINC:" key, ending
    // this wait.
    requestAndWait(("PRICEINC:" + key).intern(), () -> engine.getPriceIncrInfo(exchange, symbol));
    return (RPriceIncr[]) priceIncrements.get(key);
  }

  @Override
  public void onPriceIncrUpdate(String exchange, String symbol, RPriceIncr[] incrs) {
    if (symbol == null || exchange == null || incrs == null) return;
    // Null arguments are dropped; storing and notifying happen on a background task.
    AsyncRunner.execute((Runnable) () -> {
      String key = symbol.toUpperCase() + ":" + exchange.toUpperCase();
      priceIncrements.put(key, incrs);
      String k = ("PRICEINC:" + key).intern();
      synchronized (k) {
        k.notifyAll();
      }
    });
  }

  @Override
  public void onProductRmsList(RProductRmsInfo[] productInfo) {
    if (productInfo == null) return;
  }

  private MWInstrument toInstrument2(RRefData r) {
    // A null record or one with a non-zero code yields null.
    if (r == null || r.code != 0) return null;

    // An unknown instrument is created from the record's symbol, type, exchange and currency.
    MWInstrument is = MWInstrument.get(r.symbol, r.exchange, getSourceType());
    if (is == null) {
      if (Util.isEmpty(r.instrumentType))
        Util.log.severe("RithmicService::toInstrument() instrument type is null! " + r);
      is = new MWInstrument(r.symbol, RithmicUtil.toInstrumentType(r.instrumentType), r.exchange, r.currency, getSourceType());
    }
    // No other data present, don't update the instrument
    if (r.singlePointValue == 0 && Util.isEmpty(r.instrumentType) && Util.isEmpty(r.currency)) return is;

    if (!Util.isEmpty(r.underlying)) is.setUnderlying(r.underlying);
    if (!Util.isEmpty(r.productCode)) is.setProductCode(r.productCode);
    // Futures and spreads use the product code as underlying, replacing the underlying set just
    // above.
    if (Util.in(is.getType(), InstrumentType.FUTURE, InstrumentType.SPREAD) && !Util.isEmpty(r.productCode))
      is.setUnderlying(r.productCode);
    // A server point value replaces the instrument's point scaling: point size 1 and no P&L
    // divisor. An instrument edited (a manual tick override) keeps the point value given.
    if (r.singlePointValue != 0 && !is.isTickOverride()) {
      // A server point value replaces the instrument's scaling; with a tick override this block is
      // skipped.
      is.setPointValue(r.singlePointValue);
      is.setPointSize(1.0);
      is.setPLDivisor(0);
    }

    if (r.strikePrice != 0) {
      float f = 1;
      // Strikes are multiplied by the price magnifier when it exceeds 1, so 45.5 with magnifier
      // 100 gives 4550.
      if (is.getPriceMagnifier() > 1) f = (float) is.getPriceMagnifier();
      is.setStrikePrice(is.round(r.strikePrice * f));
    }

    // The yyyyMMdd expiry is parsed in EST, moved 8 hours forward and mapped to the instrument's
    // end of day.
    Date d = parseExpiry(r.expiration, expiryDateFormat);
    if (d != null) {
      long date = is.getEndOfDay(d.getTime() + 28800000L, true);
      is.setExpiryDate(new Date(date));
    }

    if (!Util.isEmpty(r.description)) is.setSourceDescription(r.description);

    if (!Util.isEmpty(r.putCallIndicator)) {
      if (Util.compareIgnoreCase(r.putCallIndicator, "PUT"))
        is.setOptionType(OptionType.PUT);
      else
        is.setOptionType(OptionType.CALL);
    }
    // The min tick comes from SymbolUtil for the underlying unless a tick override is set.
    if (!is.isTickOverride())
      is.setMinTick(SymbolUtil.getTickSize(is.getUnderlying()));
    // Registering queues the instrument for its min-tick rules.
    registerInstrument(is);
    return is;
  }

  @Override
  public void onInstrumentByUnderlying(String requestId, RRefData[] rec, String[] underlyings, String[] dates, String[] futures) {
    AsyncRunner.execute((Runnable) () -> handleInstrumentList(requestId, rec, underlyings, dates, futures));
  }

  @Override
  public void onOptionList(String requestId, RRefData[] rec, String[] underlyings, String[] dates, String[] futures) {
    AsyncRunner.execute((Runnable) () -> handleInstrumentList(requestId, rec, underlyings, dates, futures));
  }

  private void handleInstrumentList(String requestId, RRefData[] rec, String[] underlyings, String[] dates, String[] futures) {
    String k = requestId.intern();
    // A reply with no records and no dates but futures for a single underlying is stored as that
    // underlying's contract names, then the waiter is notified.
    if (rec.length == 0 && dates.length == 0 && underlyings.length == 1 && futures.length > 0) {
      List l = (List) contractsByUnderlying.get(underlyings[0]);
      if (l == null) {
        l = Collections.synchronizedList(new ArrayList());
        contractsByUnderlying.put(underlyings[0], l);
      }
      for (String future: futures) {
        if (!l.contains(future)) l.add(future);
      }

      synchronized (k) {
        k.notifyAll();
      }
      return;
    }

    // Otherwise the dates, underlyings, contracts and converted instruments are stored under the
    // request id for the waiting caller to remove.
    InstrumentLookup lookup = new InstrumentLookup();
    lookup.underlying = underlyings;
    lookup.expirations = dates;
    lookup.contracts = futures;
    for (RRefData r : rec) {
      if (r == null) continue;
      MWInstrument is = toInstrument2(r);
      lookup.instruments.add(is);
    }
    instrumentLookups.put(k, lookup);
    synchronized (k) {
      k.notifyAll();
    }
  }

  @Override
  public void onRefData(RRefData rec) {
    if (rec == null) return;
    AsyncRunner.execute((Runnable) () -> {
      // Whether the instrument existed is checked before toInstrument2 may create it.
      boolean exists = MWInstrument.get(rec.symbol, rec.exchange, getSourceType()) != null;
      MWInstrument is = toInstrument2(rec);
      // This key has the form lookupInstrument waits on; it is notified even when the record is
      // rejected, so the lookup doesn't run to its timeout.
      String k = ("LOOKUP:" + rec.symbol.toUpperCase() + ":" + rec.exchange.toUpperCase()).intern();
      if (is == null) {
        synchronized (k) {
          k.notifyAll();
        }
        return;
      }
      try {
        is.setResolved(true);
        MWInstrument.update(is);
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Threads waiting on an existing instrument's monitor are woken after the update.
      if (exists) {
        synchronized (is) {
          is.notifyAll();
        }
      }
      synchronized (k) {
        k.notifyAll();
      }
    });
  }

  @Override
  public void onSodUpdate(RSodReport sodRecord) {
  }

  @Override
  public void onStrategy(RStrategyLeg[] leg) {
  }

  @Override
  public void onExecutionReplay(ROrderFillReport[] report) {
    AsyncRunner.execute((Runnable) () -> {
      for (ROrderFillReport r : report) createTradeHistory2(r);
    });
  }

  @Override
  public void onBustReport(ROrderBustReport report) {
    AsyncRunner.execute((Runnable) () -> {
      try {
        // Each report handler runs on a background task, finds the order by number, tag or old id,
        // and logs an order it can't find.
        MWOrder order = findOrderForReport(report);
        if (order == null) {
          Util.log.severe("RithmicService::onBustReport() order not found: " + report.orderNum + " symbol: " + report.symbol);
          return;
        }

        // When the server number differs, the order is filed again under that number.
        if (!Util.compare(report.orderNum + "", order.getOrderId()))
          OrderDirectory.assignNewOrderId(order, report.orderNum + "");

        order.setStatus(OrderStatus.BUSTED);
        if (!Util.isEmpty(report.text)) {
          order.setRejectCode("BUSTED");
          order.setRejectReason(report.text);
        }
        // discardChanges drops unsent edits so the order shows the server's state.
        order.discardChanges();
        for (MWOrder o : (List<MWOrder>) order.getChildOrders()) {
          OrderDirectory.cancelOrder(o.getOrderId());
          bracketOrderIds.remove(o.getOrderId());
        }
        OrderDirectory.orderRejected(order.getOrderId());
        // A bust during a batch cancel completes that cancel; otherwise waiting callers are woken.
        if (order.isCancelInProgress())
          finishCancel(order);
        else
          notifyOrderWaiters(order);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    });
  }

  @Override
  public void onCancelReport(ROrderCancelReport report) {
    AsyncRunner.execute((Runnable) () -> {
      try {
        MWOrder order = findOrderForReport(report);
        if (order == null) {
          Util.log.severe("RithmicService::onCancelReport() order not found: " + report.orderNum + " symbol: " + report.symbol);
          return;
        }
        // Children are cancelled before the parent and their ids leave bracketOrderIds.
        for (MWOrder o : (List<MWOrder>) order.getChildOrders()) {
          OrderDirectory.cancelOrder(o.getOrderId());
          bracketOrderIds.remove(o.getOrderId());
        }
        OrderDirectory.cancelOrder(order.getOrderId());
        finishCancel(order);
      }
      catch (Throwable t) {
        t.printStackTrace();
      }
    });
  }

  private void finishCancel(MWOrder order) {
    synchronized (cancelAllLock) {
      // Only a running batch cancel is updated; the order's own waiters are woken in every case.
      if (!Util.isEmpty(pendingCancelIds)) {
        order.setWaiting(false);
        pendingCancelIds.remove(order.getOrderId());
        cancelAllLock.notifyAll();
      }
    }
    notifyOrderWaiters(order);
  }

  @Override
  public void onFailureReport(ROrderFailureReport report) {
    AsyncRunner.execute((Runnable) () -> {
      try {
        MWOrder order = findOrderForReport(report);
        if (order == null) {
          Util.log.severe("RithmicService::onFailureReport() order not found: " + report.orderNum + " symbol: " + report.symbol);
          return;
        }
        // The failure text is stored before the caller is woken.
        order.setFailedMsg(report.text);
        if (order.isCancelInProgress())
          finishCancel(order);
        else
          notifyOrderWaiters(order);
      }
      catch (Throwable t) {
        t.printStackTrace();
      }
    });
  }

  @Override
  public void onFillReport(ROrderFillReport report) {
    AsyncRunner.execute((Runnable) () -> {
      MWOrder order = findOrderForReport(report);
      if (order == null) {
        Util.log.severe("RithmicService::onFillReport() order not found: " + report.orderNum + " symbol: " + report.symbol);
        return;
      }
      // Fill totals come from the report as running totals, not increments.
      order.setAvgFillPrice((float) report.avgFillPrice);
      order.setLastFillPrice((float) report.fillPrice);
      order.setFilled(report.totalFilled);
      order.setRemaining(report.totalUnfilled);
      long time = RithmicUtil.toTimestamp(report.seconds, report.usecs);
      if (time > 0) order.setLastFillTime(time);
      // On a fill, server-held children are removed from the directory while client-held children
      // stay.
      if (order.hasChildren()) {
        for (MWOrder o : (List<MWOrder>) order.getChildOrders()) {
          if (o.isClientOrder()) continue;
          OrderDirectory.removeOrder(o);
        }
      }
      OrderDirectory.orderFilled(order);
      // Every fill also records a trade, and a recent one refreshes positions.
      createTradeHistory2(report);
      notifyOrderWaiters(order);
      refreshAfterFill(order);
    });
  }

  @Override
  public void onModifyReport(ROrderModifyReport report) {
    AsyncRunner.execute((Runnable) () -> {
      MWOrder order = findOrderForReport(report);
      if (order == null) {
        Util.log.severe("RithmicService::onModifyReport() order not found: " + report.orderNum + " symbol: " + report.symbol);
        return;
      }
      boolean updated = false;
      MWInstrument is = order.getAcctInstrument();
      // Report prices are rounded with is.round, and per order type only non-zero values that
      // differ are applied; a new size of 0 leaves the quantity alone.
      float limit = is.round((float) report.priceToFill);
      float trigger = is.round((float) report.triggerPrice);
      order.setStatus(OrderStatus.SUBMITTED);
      if (report.newSize != 0 && report.newSize != Math.round(order.getQuantity())) {
        order.setQuantity(report.newSize);
        updated = true;
      }
      order.setTif(RithmicUtil.toTif(report.orderDuration));
      OrderType type = order.getType();
      switch (type) {
        case LMT:
          if (limit != 0 && limit != order.getLimitPrice()) {
            order.setLimitPrice(limit);
            updated = true;
          }
          break;
        case STP:
        case MIT:
          if (trigger != 0 && trigger != order.getAuxPrice()) {
            order.setAuxPrice(trigger);
            updated = true;
          }
          break;
        case STPLMT:
        case LIT:
          if (limit != 0 && limit != order.getLimitPrice()) {
            order.setLimitPrice(limit);
            updated = true;
          }
          if (trigger != 0 && trigger != order.getAuxPrice()) {
            order.setAuxPrice(trigger);
            updated = true;
          }
          break;
        case TRAIL:
          if (trigger != 0 && trigger != order.getTrailStopPrice()) {
            order.setTrailStopPrice(trigger);
            updated = true;
          }
          break;
        default:
          break;
      }
      order.discardChanges();
      // Only an actual change is published as a modification, but waiters are always woken.
      if (updated) OrderDirectory.orderModified(order.getOrderId());
      notifyOrderWaiters(order);
    });
  }

  @Override
  public void onNotModifiedReport(ROrderNotModifiedReport report) {
    AsyncRunner.execute((Runnable) () -> {
      MWOrder order = findOrderForReport(report);
      if (order == null) {
        Util.log.severe("RithmicService::onNotModifiedReport() order not found: " + report.orderNum + " symbol: " + report.symbol);
        return;
      }
      if (!Util.compare(report.orderNum + "", order.getOrderId()))
        OrderDirectory.assignNewOrderId(order, report.orderNum + "");
      order.setFailedMsg(report.text);
      notifyOrderWaiters(order);
    });
  }

  @Override
  public void onOrderNotCancelled(ROrderNotCancelledReport report) {
    AsyncRunner.execute((Runnable) () -> {
      MWOrder order = findOrderForReport(report);
      if (order == null) {
        Util.log.severe("RithmicService::onOrderNotCancelled() order not found: " + report.orderNum + " symbol: " + report.symbol);
        return;
      }
      order.setFailedMsg(report.text);
      notifyOrderWaiters(order);
    });
  }

  @Override
  public void onOtherReport(ROrderReport report) {
    AsyncRunner.execute((Runnable) () -> {
      MWOrder order = findOrderForReport(report);
      if (order == null) {
        Util.log.severe("RithmicService::onOtherReport() order not found: " + report.orderNum + " symbol: " + report.symbol);
        return;
      }
    });
  }

  @Override
  public void onRejectReport(ROrderRejectReport report) {
    AsyncRunner.execute((Runnable) () -> {
      MWOrder order = findOrderForReport(report);
      if (order == null) {
        Util.log.severe("RithmicService::onRejectReport() order not found: " + report.orderNum + " symbol: " + report.symbol);
        return;
      }
      if (!Util.compare(report.orderNum + "", order.getOrderId()))
        OrderDirectory.assignNewOrderId(order, report.orderNum + "");

      if (!Util.isEmpty(report.text)) {
        order.setRejectCode("REJECTED");
        order.setRejectReason(report.text);
      }
      // Flagged once the reason is set: the flag is what mails the rejection.
      order.setRejected(true);
      // Children are cancelled and dropped from bracketOrderIds before the parent is marked
      // rejected.
      for (MWOrder o : (List<MWOrder>) order.getChildOrders()) {
        OrderDirectory.cancelOrder(o.getOrderId());
        bracketOrderIds.remove(o.getOrderId());
      }
      OrderDirectory.orderRejected(order.getOrderId());
      if (order.isCancelInProgress())
        finishCancel(order);
      else
        notifyOrderWaiters(order);
    });
  }

  @Override
  public void onStatusReport(ROrderStatusReport report) {
    AsyncRunner.execute((Runnable) () -> {
      MWOrder order = findOrderForReport(report);
      if (order == null) {
        Util.log.severe("RithmicService::onStatusReport() order not found: " + report.orderNum + " symbol: " + report.symbol);
        return;
      }
      if (!Util.compare(report.orderNum + "", order.getOrderId()))
        OrderDirectory.assignNewOrderId(order, report.orderNum + "");
      order.setStatus(OrderStatus.SUBMITTED);
      // Status reports set quantity to filled plus unfilled and overwrite the prices for the order
      // type, including zeros.
      order.setQuantity(report.totalUnfilled + report.totalFilled);
      order.setRemaining(report.totalUnfilled);
      order.setFilled(report.totalFilled);
      order.setTif(RithmicUtil.toTif(report.orderDuration));
      OrderType type = order.getType();
      switch (type) {
        case LMT:
          order.setLimitPrice((float) report.priceToFill);
          break;
        case STP:
        case MIT:
          order.setAuxPrice((float) report.triggerPrice);
          break;
        case STPLMT:
        case LIT:
          order.setLimitPrice((float) report.priceToFill);
          order.setAuxPrice((float) report.triggerPrice);
          break;
        case TRAIL:
          order.setTrailStopPrice((float) report.triggerPrice);
          break;
        default:
          break;
      }
      order.discardChanges();
      OrderDirectory.orderModified(order.getOrderId());
      notifyOrderWaiters(order);
    });
  }

  @Override
  public void onTriggerPulledReport(ROrderReport report) {
    AsyncRunner.execute((Runnable) () -> {
      MWOrder order = findOrderForReport(report);
      if (order == null) {
        Util.log.severe("RithmicService::onTriggerPulledReport() order not found: " + report.orderNum + " symbol: " + report.symbol);
        return;
      }
      // A trigger-pulled report marks the order partly filled; fill values are applied only when
      // an average fill price is reported.
      order.setStatus(OrderStatus.PARTIALLY_FILLED);
      if (report.avgFillPrice > 0) {
        order.setAvgFillPrice((float) report.avgFillPrice);
        order.setFilled(report.totalFilled);
        order.setRemaining(report.totalUnfilled);
        long time = RithmicUtil.toTimestamp(report.seconds, report.usecs);
        if (time > 0) order.setLastFillTime(time);
        OrderDirectory.orderFilled(order);
        refreshAfterFill(order);
      } else {
        OrderDirectory.orderModified(order.getOrderId());
      }

      notifyOrderWaiters(order);
    });
  }

  @Override
  public void onTradeCorrectReport(ROrderTradeCorrectReport report) {
    AsyncRunner.execute((Runnable) () -> {
      MWOrder order = findOrderForReport(report);
      if (order == null) {
        Util.log.severe("RithmicService::onTradeCorrectReport() order not found: " + report.orderNum + " symbol: " + report.symbol);
        return;
      }
    });
  }

  private void refreshAfterFill(MWOrder order) {
    // For example a fill 6 hours old gives 21,600,000 ms, above the 18,000,000 limit, so positions
    // are not refreshed.
    long t = currentTime() - order.getLastFillTime();
    // Only refresh positions for fills within the last 5 hours
    if (t < 18000000L) refreshPositions();
  }

  @Override
  public void onTriggerReport(ROrderTriggerReport report) {
    AsyncRunner.execute((Runnable) () -> {
      MWOrder order = findOrderForReport(report);
      if (order == null) {
        Util.log.severe("RithmicService::onTriggerReport() order not found: " + report.orderNum + " symbol: " + report.symbol);
        return;
      }
      order.setStatus(OrderStatus.TRIGGERED);
      if (report.avgFillPrice > 0) {
        order.setAvgFillPrice((float) report.avgFillPrice);
        order.setFilled(report.totalFilled);
        order.setRemaining(report.totalUnfilled);
        long time = RithmicUtil.toTimestamp(report.seconds, report.usecs);
        if (time > 0) order.setLastFillTime(time);
        OrderDirectory.orderFilled(order);
        refreshAfterFill(order);
      } else {
        OrderDirectory.orderModified(order.getOrderId());
      }
      notifyOrderWaiters(order);
    });
  }

  @Override
  public void onLineUpdate(RLineInfo info) {
    AsyncRunner.execute((Runnable) () -> createOrUpdateOrder2(info));
  }

  /**
   * Turns tick offsets into prices from the parent's trigger: targets go in the profit direction,
   * stops the other way, and a trailing stop returns the offset size alone. For a buy at 100.00, 8
   * ticks of 0.25 give target 102.00, stop 98.00 and trail 2.00; for a sell, 98.00 and 102.00.
   */
  private float computeBracketPrice(MWOrder order, int ticks, boolean limit, boolean isTrail) {
    MWInstrument is = order.getInstrument();
    float price = 0;
    if (limit) {
      price = is.round(order.getTriggerPrice() + (order.isBuy() ? ticks : -ticks) * is.getMinTickFloat());
      return price;
    }
    price = (order.isBuy() ? -ticks : ticks) * is.getMinTickFloat();
    // A trailing stop uses the offset alone
    if (!isTrail)
      price += order.getTriggerPrice();
    return is.round(Math.abs(price));
  }

  @Override
  public void onBracketUpdate(RBracketInfo b) {
    AsyncRunner.execute((Runnable) () -> {
      if (b == null) return;
      // Live updates are flagged so applyBracketInfo takes the update path.
      b.update = true;
      MWOrder o = findOrderByIds(b.orderNum, (String) null, 0);
      // Keep the bracket info until the parent order is known
      if (o == null) {
        // Infos are grouped by parent order number; createOrUpdateOrder2 applies and drops them
        // once that order appears.
        synchronized(pendingBracketInfos) {
          List list = (List) pendingBracketInfos.get(b.orderNum);
          if (list == null) {
            list = new ArrayList();
            pendingBracketInfos.put(b.orderNum, list);
          }
          list.add(b);
        }
      } else {
        applyBracketInfo(o, b);
      }
    });
  }

  @Override
  public void onBracketTierModify(RBracketTierModify b) {
    if (b == null) return;
    AsyncRunner.execute((Runnable) () -> {
      MWOrder o = findOrderByIds(b.orderNum, (String) null, 0);
      // If the parent order doesn't exist, then ignore
      if (o == null) return;
      // A target tier maps to the limit child and a stop tier to the stop or trail child; a
      // missing child is created on the side opposite the parent with the parent's quantity and
      // time in force.
      boolean isBuy = o.isBuy();
      if (b.target) {
        MWOrder o2 = o.getLimitOrder();
        if (o2 == null) {
          o2 = new MWOrder(o.getAccountID(), o.getTicker(), isBuy ? OrderAction.SELL : OrderAction.BUY, OrderType.LMT, o.getQuantity(), o.getTif(),
                  computeBracketPrice(o, b.ticks, true, false), OrderStatus.PRE_SUBMITTED);
          o2.setOffsetTicks(b.ticks);
          o2.setOCAId(o.getOrderId());
          OrderDirectory.createOrder(o2);
          OrderCommands.linkChild(o, o2);
          bracketOrderIds.add(o2.getOrderId());
          return;
        }
        // A child that isn't a server bracket order is left alone.
        if (!isBracketOrder(o2)) return;
        float price = computeBracketPrice(o, b.ticks, true, false);
        // An unchanged price on a child already pre-submitted needs no update.
        if (price == o2.getLimitPrice() && (o2.getStatus() == OrderStatus.PRE_SUBMITTED)) return;
        o2.setLimitPrice(price);
        o2.setOffsetTicks(b.ticks);
        o2.setStatus(OrderStatus.PRE_SUBMITTED);
        o2.setOCAId(o.getOrderId());
        o2.discardChanges();
        OrderDirectory.orderModified(o2.getOrderId());
        notifyOrderWaiters(o2);
        notifyOrderWaiters(o);
        return;
      } else {
        MWOrder o2 = o.getStopTrailOrder();
        if (o2 == null) {
          o2 = new MWOrder(o.getAccountID(), o.getTicker(), isBuy ? OrderAction.SELL : OrderAction.BUY, OrderType.STP, o.getQuantity(), o.getTif(),
                  computeBracketPrice(o, b.ticks, false, false), OrderStatus.PRE_SUBMITTED);
          o2.setOffsetTicks(b.ticks);
          o2.setOCAId(o.getOrderId());
          OrderDirectory.createOrder(o2);
          OrderCommands.linkChild(o, o2);
          bracketOrderIds.add(o2.getOrderId());
          return;
        }
        if (!isBracketOrder(o2)) return;
        float price = computeBracketPrice(o, b.ticks, false, o2.isTrail());
        if (price == o2.getAuxPrice() && (o2.getStatus() == OrderStatus.PRE_SUBMITTED)) return;
        o2.setAuxPrice(price);
        o2.setOffsetTicks(b.ticks);
        o2.setOCAId(o.getOrderId());
        o2.setStatus(OrderStatus.PRE_SUBMITTED);
        o2.discardChanges();
        OrderDirectory.orderModified(o2.getOrderId());
        notifyOrderWaiters(o2);
        notifyOrderWaiters(o);
        return;
      }
    });
  }

  @Override
  public void onBracketReplay(RBracketInfo[] brackets) {
    if (brackets == null) return;
    // Old pending infos are dropped on the calling thread, before the replayed ones are queued on
    // the background task.
    pendingBracketInfos.clear();
    AsyncRunner.execute((Runnable) () -> {
      for (RBracketInfo b : brackets) {
        MWOrder o = findOrderByIds(b.orderNum, (String) null, 0);
        // Keep the bracket info until the parent order is known
        if (o == null) {
          synchronized(pendingBracketInfos) {
            List list = (List) pendingBracketInfos.get(b.orderNum);
            if (list == null) {
              list = new ArrayList();
              pendingBracketInfos.put(b.orderNum, list);
            }
            list.add(b);
          }
        } else {
          applyBracketInfo(o, b);
        }
      }
    });
  }

  private void applyBracketInfo(MWOrder order, RBracketInfo b) {
    if (b.update)
      updateBracketOrders(order, b);
    else
      replaceBracketOrders(order, b);
  }

  private void updateBracketOrders(MWOrder order, RBracketInfo b) {
    boolean isBuy = order.isBuy();
    if (b.stops != null && b.stops.length > 0) {
      List<RBracketTier> tiers = new ArrayList();
      // Tiers with zero quantity are ignored; more than one live tier isn't mapped to single
      // children, so all orders are reloaded instead.
      for (RBracketTier tier : b.stops) { if (tier.qty != 0) tiers.add(tier); }
      if (tiers.size() > 0) {
        if (tiers.size() != 1) {
          AsyncRunner.execute((Runnable) () -> {
            loadOrders();
          });
          return;
        }
        RBracketTier tier = tiers.get(0);
        MWOrder o2 = order.getStopTrailOrder();
        // The child quantity is what remains of the tier, so 3 with 1 released gives 2; nothing
        // remaining means no change.
        int orderQty = tier.qty - tier.qtyReleased;
        if (orderQty <= 0) return;
        if (o2 == null) {
          o2 = new MWOrder(order.getAccountID(), order.getTicker(), isBuy ? OrderAction.SELL : OrderAction.BUY, OrderType.STP, orderQty, order.getTif(),
                  computeBracketPrice(order, tier.ticks, false, false), OrderStatus.PRE_SUBMITTED);
          o2.setOffsetTicks(tier.ticks);
          o2.setOCAId(order.getOrderId());
          OrderDirectory.createOrder(o2);
          OrderCommands.linkChild(order, o2);
          bracketOrderIds.add(o2.getOrderId());
          return;
        }
        if (!isBracketOrder(o2)) return;
        float price = computeBracketPrice(order, tier.ticks, false, o2.isTrail());
        if (price == o2.getAuxPrice() && o2.getQuantity() == orderQty && (o2.getStatus() == OrderStatus.PRE_SUBMITTED)) return;
        o2.setOffsetTicks(tier.ticks);
        o2.setQuantity(orderQty);
        o2.setAuxPrice(price);
        o2.setOCAId(order.getOrderId());
        o2.setStatus(OrderStatus.PRE_SUBMITTED);
        o2.discardChanges();
        OrderDirectory.orderModified(o2.getOrderId());
        notifyOrderWaiters(o2);
        notifyOrderWaiters(order);
      }
    }
    // Target tiers follow the same rules against the limit child.
    if (b.targets != null && b.targets.length > 0) {
      List<RBracketTier> tiers = new ArrayList();
      for (RBracketTier tier : b.targets) { if (tier.qty != 0) tiers.add(tier); }
      if (Util.isEmpty(tiers)) return;
      if (tiers.size() != 1) {
        AsyncRunner.execute((Runnable) () -> {
          loadOrders();
        });
        return;
      }
      RBracketTier tier = tiers.get(0);
      int orderQty = tier.qty - tier.qtyReleased;
      if (orderQty <= 0) return;
      MWOrder o2 = order.getLimitOrder();
      if (o2 == null) {
        o2 = new MWOrder(order.getAccountID(), order.getTicker(), isBuy ? OrderAction.SELL : OrderAction.BUY, OrderType.LMT, orderQty, order.getTif(),
                computeBracketPrice(order, tier.ticks, true, false), OrderStatus.PRE_SUBMITTED);
        o2.setOffsetTicks(tier.ticks);
        o2.setOCAId(order.getOrderId());
        OrderDirectory.createOrder(o2);
        OrderCommands.linkChild(order, o2);
        bracketOrderIds.add(o2.getOrderId());
        return;
      }
      if (!isBracketOrder(o2)) return;
      o2.setOffsetTicks(tier.ticks);
      float price = computeBracketPrice(order, tier.ticks, true, false);
      if (price == o2.getLimitPrice() && o2.getQuantity() == orderQty && (o2.getStatus() == OrderStatus.PRE_SUBMITTED)) return;
      o2.setQuantity(orderQty);
      o2.setLimitPrice(price);
      o2.setOCAId(order.getOrderId());
      o2.setStatus(OrderStatus.PRE_SUBMITTED);
      o2.discardChanges();
      OrderDirectory.orderModified(o2.getOrderId());
      notifyOrderWaiters(o2);
      notifyOrderWaiters(order);
      return;
    }
  }

  private void replaceBracketOrders(MWOrder order, RBracketInfo b) {
    boolean isBuy = order.isBuy();
    // Tiers are matched to existing children by position: each tier updates the child at the same
    // index, a tier with nothing left removes its child, extra tiers create new children, and
    // surplus children past the last tier are cancelled when more than one is left over.
    List orders = order.getLimitOrders();
    int idx = 0;
    while (idx < b.targets.length) {
      if (idx >= orders.size()) break;
      RBracketTier tier = b.targets[idx];
      MWOrder o2 = (MWOrder) orders.get(idx);
      idx++;
      int orderQty = tier.qty - tier.qtyReleased;
      if (orderQty <= 0) {
        OrderDirectory.removeOrder(o2);
        continue;
      }

      float price = computeBracketPrice(order, tier.ticks, true, false);
      if (price == o2.getLimitPrice() && o2.getQuantity() == orderQty && (o2.getStatus() == OrderStatus.PRE_SUBMITTED)) continue;
      o2.setOffsetTicks(tier.ticks);
      o2.setQuantity(orderQty);
      o2.setLimitPrice(price);
      if (isBracketOrder(o2)) {
        o2.setStatus(OrderStatus.PRE_SUBMITTED);
        o2.setOCAId(order.getOrderId());
      }
      o2.discardChanges();
      OrderDirectory.orderModified(o2.getOrderId());
    }
    if (idx < b.targets.length) {
      while (idx < b.targets.length) {
        RBracketTier tier = b.targets[idx];
        idx++;
        int orderQty = tier.qty - tier.qtyReleased;
        if (orderQty <= 0) continue;
        MWOrder o2 = new MWOrder(order.getAccountID(), order.getTicker(), isBuy ? OrderAction.SELL : OrderAction.BUY, OrderType.LMT, orderQty, order.getTif(),
                computeBracketPrice(order, tier.ticks, true, false), OrderStatus.PRE_SUBMITTED);
        o2.setOffsetTicks(tier.ticks);
        o2.setOCAId(order.getOrderId());
        OrderCommands.linkChild(order, o2);
        OrderDirectory.createOrder(o2);
        bracketOrderIds.add(o2.getOrderId());
      }
    } else {
      if (idx < orders.size() - 1) {
        while (idx < orders.size()) {
          MWOrder o2 = (MWOrder) orders.get(idx);
          idx++;
          OrderDirectory.cancelOrder(o2.getOrderId());
        }
      }
    }
    orders = order.getStopTrailOrders();
    idx = 0;
    while (idx < b.stops.length) {
      if (idx >= orders.size()) break;
      RBracketTier tier = b.stops[idx];
      MWOrder o2 = (MWOrder) orders.get(idx);
      idx++;
      int orderQty = tier.qty - tier.qtyReleased;
      if (orderQty <= 0) {
        OrderDirectory.removeOrder(o2);
        continue;
      }
      float price = computeBracketPrice(order, tier.ticks, false, o2.isTrail());
      if (price == o2.getAuxPrice() && o2.getQuantity() == orderQty && (o2.getStatus() == OrderStatus.PRE_SUBMITTED)) continue;
      o2.setQuantity(orderQty);
      o2.setAuxPrice(price);
      o2.setOffsetTicks(tier.ticks);
      // Status and OCA id are only set on server bracket orders
      if (isBracketOrder(o2)) {
        o2.setStatus(OrderStatus.PRE_SUBMITTED);
        o2.setOCAId(order.getOrderId());
      }
      o2.discardChanges();
      OrderDirectory.orderModified(o2.getOrderId());
    }
    if (idx < b.stops.length) {
      while (idx < b.stops.length) {
        RBracketTier tier = b.stops[idx];
        idx++;
        int orderQty = tier.qty - tier.qtyReleased;
        if (orderQty <= 0) continue;
        // New stop children become TRAIL orders when the bracket is trailing, priced with the
        // offset alone.
        float price = computeBracketPrice(order, tier.ticks, false, b.trailingStop);
        MWOrder o2 = new MWOrder(order.getAccountID(), order.getTicker(),
                isBuy ? OrderAction.SELL : OrderAction.BUY, b.trailingStop ? OrderType.TRAIL : OrderType.STP, orderQty, order.getTif(), price, OrderStatus.PRE_SUBMITTED);
        o2.setAuxPrice(price);
        o2.setOffsetTicks(tier.ticks);
        OrderCommands.linkChild(order, o2);
        OrderDirectory.createOrder(o2);
        bracketOrderIds.add(o2.getOrderId());
      }
    } else {
      if (idx < orders.size() - 1) {
        while (idx < orders.size()) {
          MWOrder o2 = (MWOrder) orders.get(idx);
          idx++;
          OrderDirectory.cancelOrder(o2.getOrderId());
        }
      }
    }
  }

  @Override
  public void onOrderReplay(RLineInfo[] lines) {
    AsyncRunner.execute((Runnable) () -> {
      for (RLineInfo r : lines) createOrUpdateOrder2(r);
    });
  }

  protected TradeRoute findTradeRoute(String tradeRoute, String exchStr) {
    // Finds a route by exact route name and by exchange ignoring case, after mapping the exchange
    // with resolveExchange.
    exchStr = resolveExchange(exchStr);
    for (TradeRoute r : (List<TradeRoute>) tradeRoutes) {
      if (Util.compare(tradeRoute, r.getTradeRoute()) && Util.compareIgnoreCase(exchStr, r.getExchange()))
        return r;
    }
    return null;
  }

  protected void createOrUpdateOrder2(RLineInfo line) {
    // Lines whose status maps to received, pending or modify-failed are ignored, as are lines with
    // an empty status.
    OrderStatus status = RithmicUtil.toOrderStatus(line.status, line.completionReason);

    if (Util.in(status, OrderStatus.RECEIVED, OrderStatus.PENDING_CANCEL, OrderStatus.PENDING_NEW, OrderStatus.PENDING_REPLACE, OrderStatus.MODIFY_FAILED))
      return;
    if (Util.isEmpty(line.status)) return; // Ignore empty status

    MWOrder order = findOrderForLine(line);
    boolean isNew = order == null;
    // A cancel for an unknown order creates nothing.
    if (order == null && status == OrderStatus.CANCELED) return;
    int qty = line.quantityToFill;
    int filled = line.filled;
    int outstanding = line.unfilled;
    // Derive missing quantities from the filled quantity
    if (qty == 0) qty = filled + outstanding;
    // For example quantity 0 with filled 2 and unfilled 3 gives 5; quantity 5 with filled 2 and
    // unfilled 0 gives 3 outstanding.
    if (outstanding == 0 && filled < qty) {
      outstanding = qty - filled;
    }

    boolean updated = false;
    // A line status of "R" sets the order's rejected flag further down; any other status clears
    // it.
    boolean forcedAccept = Util.compareIgnoreCase(line.status, "R");
    MWInstrument is = findInstrument(line.symbol, line.exchange);
    if (is == null) {
      Util.log.warning("RithmicService::createOrUpdateOrder() instrument is null! " + line.symbol + ":" + line.exchange + " " + line);
      return;
    }
    String accountId = line.accountId;
    // A line without account goes to the first known account.
    if (Util.isEmpty(accountId) && !Util.isEmpty(getAccounts()))
      accountId = ((Account) getAccounts().get(0)).getAccountID();
    long orderTime = RithmicUtil.toTimestamp(line.seconds, line.usecs);
    TradeRoute t = findTradeRoute(line.tradeRoute, line.exchange);
    if (t == null && !Util.isEmpty(line.tradeRoute))
      Util.log.warning("RithmicService::createOrUpdateOrder() trade route not found: " + line.tradeRoute + " " + line.exchange);
    // A filled order is final and later lines don't change it.
    if (order != null && order.isFilled()) return; // cannot update filled order
    // A new or destroyed order is rebuilt from the line, and a stop with trail ticks becomes a
    // TRAIL order.
    if (isNew || order.isDestroyed()) {
      if (Util.isEmpty(line.orderType))
        Util.log.warning("RithmicService::createOrUpdateOrder() missing order type: " + line);
      if (Util.isEmpty(line.orderType) && qty == 0 && line.filled == 0) {
        Util.log.warning("RithmicService::createOrUpdateOrder() empty order type and no quantity: " + line);
        return;
      }
      OrderType type = RithmicUtil.toOrderType(line.orderType);
      if (line.trailByTicks != 0 && type == OrderType.STP)
        type = OrderType.TRAIL;
      order = new MWOrder(accountId, line.orderNum + "", LiveTicker.get(is), RithmicUtil.toOrderAction(line.buySellType), type, status);
    }
    else if (line.trailByTicks != 0 && order.getType() == OrderType.STP)
      order.setType(OrderType.TRAIL);
    if (order != null) {
      // Tag and OCA id are split from the "tag|ocaId" form toRithmicOrder sends.
      order.setTag(extractOrderTag(line.tag));
      order.setOCAId(extractOcaId(line.tag));
    }
    if (order != null && !Util.isEmpty(line.exchOrdId)) {
      order.setExchOrderId(line.exchOrdId);
      ordersByExchangeId.put(Util.toLong(order.getExchOrderId()), order);
    }

    if (!Util.compare(order.getOrderId(), line.orderNum + ""))
      OrderDirectory.assignNewOrderId(order, line.orderNum + "");

    // OCAId for entry orders is the server id of the parent order, so treat as parentID
    if (!Util.isEmpty(line.originalOrderNum) && Util.isEmpty(order.getOCAId())) {
      // The parent id is set only when the tag carried no OCA id.
      order.setOCAId(line.originalOrderNum);
      order.setParentId(line.originalOrderNum);
    }

    try {
      order.setTradeRoute(t);
      if (!Util.isEmpty(line.orderDuration))
        order.setTif(RithmicUtil.toTif(line.orderDuration));
      if (qty != 0) order.setQuantity(qty);
      if ((line.maxShowQty != 0) && (line.maxShowQty != qty)) {
        order.setMaxShowQty(line.maxShowQty);
        order.setMaxShowQtyEnabled(true);
      }
      order.setRemaining(outstanding);
      if (!Util.isEmpty(line.status)) {
        // A cancel also cancels the children and drops them from bracketOrderIds; any other status
        // is copied onto the order.
        if (status == OrderStatus.CANCELED) {
          // Cancel child orders as well
          for (MWOrder o: (List<MWOrder>) order.getChildOrders()) {
            OrderDirectory.cancelOrder(o.getOrderId());
            bracketOrderIds.remove(o.getOrderId());
          }
          OrderDirectory.cancelOrder(order.getOrderId());
        }
        else
          order.setStatus(status);
      }
      else if (line.filled > 0) {
        if (line.unfilled > 0)
          order.setStatus(OrderStatus.PARTIALLY_FILLED);
        else
          order.setStatus(OrderStatus.FILLED);
      }
      else
        order.setStatus(OrderStatus.SUBMITTED);

      order.setRejected(forcedAccept);
      if (orderTime != 0) order.setOrderDate(new Date(orderTime));
      OrderType type = order.getType();
      if (type == null) {
        type = OrderType.MKT; // Default to market
        Util.log.warning("RithmicService::createOrUpdateOrder() missing order type: " + line);
      }
      float limit = is.round((float) line.priceToFill);
      float trigger = is.round((float) line.triggerPrice);
      switch (type) {
        case LMT:
          if (limit != 0 && limit != order.getLimitPrice()) {
            order.setLimitPrice(limit);
            updated = true;
          }
          break;
        case STP:
        case MIT:
          if (trigger != 0 && trigger != order.getAuxPrice()) {
            order.setAuxPrice(trigger);
            updated = true;
          }
          break;
        case STPLMT:
        case LIT:
          if (limit != 0 && limit != order.getLimitPrice()) {
            order.setLimitPrice(limit);
            updated = true;
          }
          if (trigger != 0 && trigger != order.getAuxPrice()) {
            order.setAuxPrice(trigger);
            updated = true;
          }
          break;
        case TRAIL:
          // The trail distance is trail ticks times tick size, so 4 ticks of 0.25 give 1.00.
          // Whichever of offset and trigger is larger in size becomes the stop price and the
          // smaller the offset, so trigger 99.00 yields offset 1.00 and stop 99.00.
          float trailOffset = is.round(line.trailByTicks * is.getMinTickFloat());
          if (trailOffset != 0 && order.getAuxPrice() != trailOffset) updated = true;
          if (trigger != 0 && order.getTrailStopPrice() != trigger) updated = true;
          if (Math.abs(trailOffset) > Math.abs(trigger)) {
            float f = trailOffset;
            trailOffset = trigger;
            trigger = f;
          }
          order.setAuxPrice(trailOffset);
          order.setTrailStopPrice(trigger);
          break;
        default:
          break;
      }
      if (!Util.isEmpty(line.orderNum))
        order.setOrderId(line.orderNum);
      if (line.avgFillPrice > 0 && line.avgFillPrice != order.getAvgFillPrice()) {
        order.setAvgFillPrice((float) line.avgFillPrice);
        order.setLastFillPrice((float) line.avgFillPrice);
        updated = true;
      }
      if ((line.filled > 0) && (line.filled != order.getFilled())) {
        order.setFilled(line.filled);
        order.setRemaining(outstanding);
        if (orderTime > 0) order.setLastFillTime(orderTime);
        updated = true;
      }
      // A new order that is already filled is filed as filled and positions refreshed, otherwise
      // it is created; an existing order is republished only when something changed.
      if (isNew) {
        if (order.isFilled()) {
          if (order.getLastFillTime() == 0)
            order.setLastFillTime(orderTime);
          OrderDirectory.orderFilled(order);
          notifyOrderWaiters(order);
          refreshAfterFill(order);
        }
        else
          OrderDirectory.createOrder(order);
        trackOrder(order);
      }
      else if (updated) {
        order.discardChanges();
        OrderDirectory.orderModified(order.getOrderId());
      }
      if (order.isActive())
        updateQueuePosition(order);
      // Apply offset ticks to relative prices when order is updated
      if (order.hasChildren()) {
        // Children with an offset are re-priced from the parent's trigger through
        // computeBracketPrice.
        for (MWOrder o : (List<MWOrder>) order.getChildOrders()) {
          if (o.getOffsetTicks() == 0) continue;
          float p = computeBracketPrice(order, o.getOffsetTicks(), o.isLimit(), o.isTrail());
          if (o.isLimit() && p != o.getLimitPrice()) {
            o.setLimitPrice(p);
            OrderDirectory.orderModified(o.getOrderId());
          }
          if (o.isStop() || o.isTrail()) {
            if (p == o.getAuxPrice()) continue;
            o.setAuxPrice(p);
            OrderDirectory.orderModified(o.getOrderId());
          }
        }
      }
      // Bracket infos that arrived before this order are applied now and dropped.
      List<RBracketInfo> list = (List<RBracketInfo>) pendingBracketInfos.remove(order.getOrderId());
      if (list != null) {
        for (RBracketInfo i : list)
          applyBracketInfo(order, i);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onOpenOrderReplay(RLineInfo[] lines) {
    AsyncRunner.execute((Runnable) () -> {
      for (RLineInfo r : lines)
        createOrUpdateOrder2(r);
    });
  }

  @Override
  public void onSettlementPrice(RSettlementPrice sp) {
    // Settlement prices go straight to the ticker.
    LiveTicker t = findTicker(sp.symbol, sp.exchange);
    if (t == null) return;
    t.update(TickType.SETTLE, sp.price);
  }

  private boolean isDboEnabled(String exchange) {
    // DBO needs the hover-lines setting and is never used for the one excluded exchange.
    if (!AppSettings.isShowHoverLines())
      return false;
    return !Util.in(Util.toString(exchange).toUpperCase(), new String[] {"EUREX"});
  }

  private boolean isDboActive(String symbol, String exchange) {
    if (!isDboEnabled(exchange)) return false;
    DboBuffer state = (DboBuffer) dboStates.get(symbol + ":" + exchange);
    // Sequence 0 means a rebuild is buffering and 1 that it completed; both count as active.
    if (state != null && (state.sequence == 1 || state.sequence == 0))
      return true;
    return false;
  }

  /**
   * Sets size and order count for each level in the snapshot, adding missing levels; levels absent
   * from the snapshot are left as they are.
   */
  private void applyBookSnapshot(RLimitOrderBook b, DepthBook book) {
    if (book == null) return;
    if (b.askPrices != null) {
      for (int i = 0; i < b.askPrices.length; i++) {
        float price = (float) b.askPrices[i];
        int size = b.askSizes[i];
        DepthLevel lvl = book.getAskLevel(price);
        if (lvl == null)
          lvl = book.addAskLevel(price, size).level;
        if (lvl != null) {
          lvl.setSize(size);
          lvl.setOrderCount(b.askNumOrders[i]);
        }
      }
    }
    if (b.bidPrices != null) {
      for (int i = 0; i < b.bidPrices.length; i++) {
        float price = (float) b.bidPrices[i];
        int size = b.bidSizes[i];
        DepthLevel lvl = book.getBidLevel(price);
        if (lvl == null)
          lvl = book.addBidLevel(price, size).level;
        if (lvl != null) {
          lvl.setSize(size);
          lvl.setOrderCount(b.bidNumOrders[i]);
        }
      }
    }
  }

  @Override
  public void onLimitOrderBook(RLimitOrderBook b) {
    try {
      LiveTicker t = findTicker(b.symbol, b.exchange);
      if (t == null) return;

      // In DBO mode the snapshot updates both the shown book and the book being rebuilt, and no
      // tick is dispatched.
      if (isDboActive(b.symbol, b.exchange)) {
        DepthBook book = getDepthBook(t);
        applyBookSnapshot(b, book);
        DboBuffer state = (DboBuffer) dboStates.get(b.symbol + ":" + b.exchange);
        if (state != null)
          applyBookSnapshot(b, state.depthSubscription);
        return;
      }
      // Otherwise the whole book is copied into one updater, with prices rounded by the ticker,
      // and dispatched as a complete snapshot.
      RithmicTickerUpdater update = new RithmicTickerUpdater(this, t);
      if (b.askPrices != null) {
        update.askCount = b.askPrices.length;
        update.askPrices = new float[b.askPrices.length];
        for (int i = 0; i < b.askPrices.length; i++) {
          update.askPrices[i] = t.round((float) b.askPrices[i]);
        }
        update.askSizes = new float[b.askSizes.length];
        for (int i = 0; i < b.askSizes.length; i++) {
          update.askSizes[i] = b.askSizes[i];
        }
        update.askOrders = new int[b.askNumOrders.length];
        for (int i = 0; i < b.askNumOrders.length; i++) {
          update.askOrders[i] = b.askNumOrders[i];
        }
      }
      if (b.bidPrices != null) {
        update.bidCount = b.bidPrices.length;
        update.bidPrices = new float[b.bidPrices.length];
        for (int i = 0; i < b.bidPrices.length; i++) {
          update.bidPrices[i] = t.round((float) b.bidPrices[i]);
        }
        update.bidSizes = new float[b.bidSizes.length];
        for (int i = 0; i < b.bidSizes.length; i++) {
          update.bidSizes[i] = b.bidSizes[i];
        }
        update.bidOrders = new int[b.bidNumOrders.length];
        for (int i = 0; i < b.bidNumOrders.length; i++) {
          update.bidOrders[i] = b.bidNumOrders[i];
        }
      }
      update.complete = true;
      dispatchTick(update);
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  @Override
  public void onQuote(int type, int updateType, int dataType, int symbol, int exchange, double price, int size, int numTrades, int quoteCount,
                      int aggressor, int sec, int usec, long sequence, long batchId) {
    // Type 10 is ignored; the symbol and exchange arrive as the ids assigned in subscribeTicker.
    if (type == 10) return;
    String sym = (String) symbolsById.get(symbol);
    String ex = (String) exchangesById.get(exchange);
    LiveTicker t = findTicker(sym, ex);
    if (t == null) return;
    MWInstrument is = t.getInstrument();
    float fPrice = (float) price;
    String dbo = sym + ":" + ex;
    switch (type) {
      // Type 0 updates a bid level and type 2 an ask level. In DBO mode only existing levels
      // change, and a level whose size differs from its displayed size by more than 15 and more
      // than 40% is queued for a level rebuild: size 100 against display 70 clears any queued row
      // (30%), while 100 against 40 queues one (60%).
      case 0: {
        DepthBook book = getDepthBook(t);
        if (book == null) return;
        DepthLevel lvl = book.getBidLevel(fPrice);
        if (isDboActive(sym, ex)) {
          if (lvl == null) return;
          lvl.setSize(size);
          lvl.setOrderCount(quoteCount);
          String k = dbo + ":" + fPrice;
          float diff = Math.abs(lvl.getSize() - lvl.getDisplaySize());
          synchronized (pendingDboRows) {
            // apply update immediately if the difference is at most 15 contracts or 40%
            if (diff <= 15 || diff / Math.max(lvl.getSize(), lvl.getDisplaySize()) <= 0.4)
              pendingDboRows.remove(k);
            else {
              PendingDboRow row = (PendingDboRow) pendingDboRows.get(k);
              // A row already queued keeps its first timestamp, so repeated drift doesn't postpone
              // its rebuild.
              if (row == null)
                pendingDboRows.put(k, new PendingDboRow(k, is, fPrice, System.currentTimeMillis()));
            }
          }
          return;
        }
        // Outside DBO mode a zero size removes the level, an existing level gets the new size and
        // counts, and a new price adds a level.
        if (size <= 0)
          book.removeLevel(lvl);
        else if (lvl != null) {
          checkLevelRebuild(is, fPrice, size, lvl.getSize());
          lvl.setCount(quoteCount);
          lvl.setOrderCount(quoteCount);
          lvl.setVolume(size);
          lvl.setSize(size);
        } else {
          BookLevelHolder holder = book.addBidLevel(fPrice, size);
          if (holder != null && holder.level != null) {
            holder.level.setCount(quoteCount);
            holder.level.setOrderCount(quoteCount);
            holder.level.setSize(size);
          }
        }
        return;
      }

      case 2: {
        DepthBook book = getDepthBook(t);
        if (book == null) return;
        DepthLevel lvl = book.getAskLevel(fPrice);
        if (isDboActive(sym, ex)) {
          if (lvl == null) return;
          lvl.setSize(size);
          lvl.setOrderCount(quoteCount);
          String k = dbo + ":" + fPrice;
          float diff = Math.abs(lvl.getSize() - lvl.getDisplaySize());
          synchronized (pendingDboRows) {
            // apply update immediately if the difference is at most 15 contracts or 40%
            if (diff <= 15 || diff / Math.max(lvl.getSize(), lvl.getDisplaySize()) <= 0.4)
              pendingDboRows.remove(k);
            else {
              PendingDboRow row = (PendingDboRow) pendingDboRows.get(k);
              if (row == null)
                pendingDboRows.put(k, new PendingDboRow(k, is, fPrice, System.currentTimeMillis()));
            }
          }
          return;
        }
        if (size <= 0)
          book.removeLevel(lvl);
        else if (lvl != null) {
          checkLevelRebuild(is, fPrice, size, lvl.getSize());
          lvl.setCount(quoteCount);
          lvl.setOrderCount(quoteCount);
          lvl.setVolume(size);
          lvl.setSize(size);
        } else {
          BookLevelHolder holder = book.addAskLevel(fPrice, size);
          if (holder != null && holder.level != null) {
            holder.level.setCount(quoteCount);
            holder.level.setOrderCount(quoteCount);
            holder.level.setSize(size);
          }
        }
        return;
      }

      // Type 8 resets the shown depth and asks for a book rebuild at most once a minute per
      // instrument; in DBO mode it does nothing.
      case 8:
        if (isDboActive(sym, ex)) // dbo enabled, do not rebuild
          return;
        if (getDepthBook(t) != null) {
          DboBuffer state2 = (DboBuffer) dboStates.get(dbo);
          if (state2 == null || state2.sequence == 1)
            resetDepthFor(t);
          rebuildBookThrottled(t.getInstrument());
        }
        return;

      default: {
        BaseTickerListener update = new BaseTickerListener(t);
        QuoteState state = getQuoteState(t.getInstrument());
        // Other types update top-of-book fields; best bid and ask are also kept in the
        // instrument's QuoteState so trades can carry them.
        switch (type) {
          case 1:
            state.bidPrice = fPrice;
            state.bidSize = size;
            update.bidPrice = fPrice;
            update.bidSize = size;
            break;
          case 3:
            state.askPrice = fPrice;
            state.askSize = size;
            update.askPrice = fPrice;
            update.askSize = size;
            break;
          case 4:
            update.openPrice = fPrice;
            break;
          case 5:
            update.highPrice = fPrice;
            break;
          case 6:
            update.lowPrice = fPrice;
            break;
          case 7:
            update.closePrice = fPrice;
            break;
          case 9:
            update.volume = size;
            break;
          case 11:
            // Only trades with updateType 2 are dispatched.
            if (updateType != 2) return;
            update.bidSize = state.bidSize;
            update.askSize = state.askSize;
            update.bidPrice = state.bidPrice;
            update.askPrice = state.askPrice;
            update.sequence = sequence;
            update.batchId = batchId;
            update.tradePrice = fPrice;
            update.tradeSize = size;
            update.lastSize = size;
            update.trade = true;
            update.tradeTime = RithmicUtil.toTimestamp(sec, usec);
            // A trade at or above the ask counts as an ask tick.
            update.askTick = update.tradePrice >= update.askPrice;

            // Align bid/ask with the reported aggressor side
            if (aggressor > 0 && update.askTick.booleanValue() != (aggressor == 1)) {
              // For example a trade at 100.25 with ask 100.50 and aggressor 1 sets ask 100.25 and
              // bid 100.00, and QuoteState keeps them.
              if (aggressor == 1) {
                update.askPrice = fPrice;
                update.bidPrice = fPrice - t.getMinTickFloat();
                update.askTick = true;
              } else if (aggressor == 2) {
                update.bidPrice = fPrice;
                update.askPrice = fPrice + t.getMinTickFloat();
                update.askTick = false;
              }
              state.bidPrice = update.bidPrice;
              state.askPrice = update.askPrice;
            }
            break;
          case 12:
            break;
          case 13:
            update.closePrice = fPrice;
            break;
          case 14:
            update.openPrice = fPrice;
            break;
          case 15:
            update.openInterest = size;
            break;
          case 16:
            update.settlePrice = fPrice;
            break;
          default:
            return;
        }

        dispatchTick(update);
        return;
      }
    }
  }

  @Override
  public void onDbo(final int type, int symbol, int exchange, double price, double triggerPrice, int size, int side,
                    int numOrders, int priority, int priceCode, int flags, long date, long sequenceId) {
    // DBO events carry the ids from subscribeTicker; events without a book, a price or a tick
    // index are dropped.
    final String sym = (String) symbolsById.get(symbol);
    final String ex = (String) exchangesById.get(exchange);
    final LiveTicker t = findTicker(sym, ex);
    DepthBook book = getDepthBook(t);
    final float fPrice = (float) price;
    final float tPrice = (float) triggerPrice;
    if (book == null || fPrice == 0) return;
    int priceInt = t.priceToInt(fPrice);
    if (priceInt == 0) return;
    String dbo = sym + ":" + ex;
    boolean isNew = false;
    DboBuffer state = (DboBuffer) dboStates.get(dbo);
    // Until the book's rebuild completes, events are buffered; a rebuild older than 5 seconds is
    // forced to complete with whatever the buffered book holds, and the buffered events are
    // replayed.
    if (state == null || state.sequence < 1) {
      if (state == null) {
        System.err.println("!!!!!! state is null!!!!!!");
        state = new DboBuffer();
        dboStates.put(dbo, state);
      }
      if (System.currentTimeMillis() - state.createdAt > 5000L) {
        Util.log.warning("RithmicService::onDbo() " + dbo + " stale rebuild!");
        DepthBook b = state.depthSubscription;
        if (b == null) {
          state.flushDbos(this);
          return;
        }
        state.sequence = 1;
        setDepthBook(t, b);
        resetDepthFor(t);
        state.flushDbos(this);
        return;
      }
      // The first buffered event moves sequence from -1 to 0, which makes isDboActive true.
      if (state.sequence == -1)
        state.sequence = 0;
      if (state.depthSubscription == null)
        state.depthSubscription = new DepthBook(t, -1);
      book = state.depthSubscription;
      isNew = true;
      // Queue events until the book rebuild completes
      if (type >= 0) {
        state.pendingDbos.add(new DboEvent(type, symbol, exchange, price, triggerPrice, size, side,
                numOrders, priority, priceCode, flags, date, sequenceId));
        return;
      }
    }
    boolean isAsk = side == 1;
    String key = dbo + ":" + fPrice;
    // A rebuild of one price level keeps its own buffer under "symbol:exchange:price"; while it is
    // pending its events are queued, and a negative type starts its private level.
    DboBuffer level = isNew ? null : (DboBuffer) dboStates.get(key);
    boolean pending = level != null && level.sequence < 1;
    DepthLevel lvl = null;
    if (pending) {
      if (type >= 0) {
        level.pendingDbos.add(new DboEvent(type, symbol, exchange, price, triggerPrice, size, side,
                numOrders, priority, priceCode, flags, date, sequenceId));
        return;
      } else {
        level.sequence = 0;
        if (level.depthLevelSubscription == null)
          level.depthLevelSubscription = new DepthLevel(fPrice, priceInt, 0, isAsk);
      }
      lvl = level.depthLevelSubscription;
    } else {
      // Otherwise the level is looked up by tick index and created for any type other than 2.
      lvl = isAsk ? book.getAskLevel(priceInt) : book.getBidLevel(priceInt);
      // Create new entry
      if (type != 2 && lvl == null) {
        lvl = isAsk ? book.addAskLevel(fPrice, size).level : book.addBidLevel(fPrice, size).level;
      }
    }
    // Type 2 timestamps the level and removes it once empty.
    if (type == 2) {
      if (lvl == null) return;
      lvl.setTimestamp(date);
      if (lvl.getSize() <= 0)
        book.removeLevel(lvl);
      return;
    }
    // A trigger price also timestamps the trigger's level and removes it when empty.
    if (tPrice != 0 && !pending) {
      int tPriceInt = t.priceToInt(tPrice);
      DepthLevel lvl2 = isAsk ? book.getAskLevel(tPriceInt) : book.getBidLevel(tPriceInt);
      if (lvl2 != null) {
        lvl2.setTimestamp(date);
        if (lvl2.getSize() <= 0)
          book.removeLevel(lvl2);
      }
    }
    DboEntry e = new DboEntry(date, sequenceId, size);
    // Type 1 removes an order entry and other types add one.
    if (type == 1) {
      if (lvl != null)
        lvl.removeEntry(e);
    } else {
      if (lvl != null)
        lvl.addEntry(e);
    }
    // Buffered and pending events don't redraw; live ones reset the shown depth.
    if (isNew || pending) return;
    resetDepthFor(t);
  }

  @Override
  public void onDboRebuildComplete(int symbol, int exchange, double price, int sequenceId) {
    final String sym = (String) symbolsById.get(symbol);
    final String ex = (String) exchangesById.get(exchange);
    final float fPrice = (float) price;
    String dbo = sym + ":" + ex;
    // A non-zero price names a single-level rebuild, keyed with the price.
    if (fPrice != 0)
      dbo = dbo + ":" + fPrice;
    final LiveTicker t = findTicker(sym, ex);
    if (t == null) return;
    DboBuffer state = (DboBuffer) dboStates.get(dbo);

    if (state == null) {
      state = new DboBuffer();
      dboStates.put(dbo, state);
    }

    // Sequence 1 marks the rebuild complete, so onDbo stops buffering for this key.
    state.sequence = 1;
    if (fPrice == 0) {
      DepthBook book = state.depthSubscription;
      if (book == null) {
        state.flushDbos(this);
        return;
      }
      // A whole-book rebuild installs the rebuilt book as the ticker's book.
      setDepthBook(t, book);
    } else {
      DepthLevel lvl = state.depthLevelSubscription;
      DepthBook book = getDepthBook(t);
      if (lvl == null || book == null) {
        state.flushDbos(this);
        return;
      }
      // If level is empty, remove it
      if (lvl.getSize() == 0) {
        DepthLevel lvl2 = lvl.isAsk() ? book.getAskLevel(lvl.getPriceInt()) : book.getBidLevel(lvl.getPriceInt());
        book.removeLevel(lvl2);
      } else {
        // A non-empty rebuilt level is merged into the shown level, or added at its price when
        // missing.
        DepthLevel lvl2 = lvl.isAsk() ? book.getAskLevel(t.priceToInt(fPrice)) : book.getBidLevel(t.priceToInt(fPrice));
        if (lvl2 != null) {
          lvl2.merge(lvl);
          lvl2.setVolume(lvl.getSize());
        } else {
          BookLevelHolder slot = lvl.isAsk() ? book.addAskLevel(lvl.getPrice(), lvl.getSize()) : book.addBidLevel(lvl.getPrice(), lvl.getSize());
          if (slot.level != null) {
            slot.level.merge(lvl);
            slot.level.setVolume(lvl.getSize());
          }
        }
      }
      // The row no longer waits for runDboRowRebuilder.
      pendingDboRows.remove(dbo);
    }
    resetDepthFor(t);
    // Buffered events are replayed last, on top of the rebuilt state.
    state.flushDbos(this);
  }

  private void rebuildBookThrottled(MWInstrument is) {
    if (engine == null) return;
    int hash = is.getUniqueId();
    Long lastTime = (Long) lastBookRebuildTimes.get(hash);
    long time = System.currentTimeMillis();
    // Rebuilds run at most once per BOOK_REBUILD_THRESHOLD (60 s) per instrument id, off the
    // calling thread.
    if (lastTime == null || time - lastTime >= BOOK_REBUILD_THRESHOLD) {
      lastBookRebuildTimes.put(hash, time);
      AsyncRunner.execute((Task) () -> {engine.rebuildBook(getExchangeName(is), is.getSymbol(getSourceType()));});
    }
  }

  private void rebuildDboLevel(MWInstrument is, float price) {
    if (engine == null) return;
    String ex = getExchangeName(is);
    if (!isDboEnabled(ex)) return;
    String sym = is.getSymbol(getSourceType());
    String key = sym + ":" + ex;
    DboBuffer state = (DboBuffer) dboStates.get(key);
    // Skipped while the whole book or this level is still rebuilding; otherwise a fresh buffer for
    // the level is stored before the engine is asked.
    if (state != null && state.sequence < 1) return;
    key = key + ":" + price;
    state = (DboBuffer) dboStates.get(key);
    if (state != null && state.sequence < 1) return;
    dboStates.put(key, new DboBuffer());
    try {
      engine.rebuildDbo(ex, sym, price);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onBar(String requestId, String tradeDate, int timePeriod, int usecs, double open, double high, double low, double close,
                    int volume, int minVolume, int maxVolume, int bidVolume, double openInterest, double settleOpenInterest) {
    requestId = requestId.intern();
    // Replies are matched to the HistoryQuery registered under the interned request id; each
    // unknown id is logged only once.
    HistoryQuery hq = (HistoryQuery) historyRequests.get(requestId);
    if (hq == null) {
      if (!unknownRequestIds.contains(requestId)) {
        Util.log.severe("RithmicService::onBar() request not found: " + requestId);
        unknownRequestIds.add(requestId);
      }
      return;
    }
    // Prices are multiplied by the magnifier when it exceeds 1, the inverse of the division in
    // toRithmicOrder.
    float magnifier = 1;
    if (hq.instrument.getPriceMagnifier() > 1)
      magnifier = (float) hq.instrument.getPriceMagnifier();
    // Bar size 0 means a tick request; the time is seconds plus microseconds in milliseconds, so
    // 100 s and 250000 us give 100250 ms.
    if (hq.barSize == 0) {
      long time = timePeriod * 1000L + usecs / 1000;
      RithmicQuote quote = new RithmicQuote(hq.instrument.round((float) close * magnifier), volume, time);
      // A non-zero maxVolume marks an ask-side trade, otherwise a non-zero bidVolume a bid-side
      // one, and the spread is set one tick wide around the price; with neither, bid and ask are
      // copied from the previous tick.
      if (maxVolume > 0 || bidVolume > 0) {
        quote.setAskTick(maxVolume > 0);
        quote.bidPrice = quote.isAskTick() ? quote.getPrice() - hq.instrument.getMinTickFloat() : quote.getPrice();
        quote.askPrice = quote.isAskTick() ? quote.getPrice() : quote.getPrice() + hq.instrument.getMinTickFloat();
        quote.stale = true;
      } else if (hq.ticks.size() > 0)
        quote.copyFrom((Tick2) hq.ticks.get(hq.ticks.size() - 1));
      hq.ticks.add(quote);
      return;
    }
    long startTime = timePeriod * 1000L;
    // Daily bars carry a trade date, parsed in EST and moved 6 hours forward before taking the
    // instrument's start of day.
    if (!Util.isEmpty(tradeDate)) {
      long time = parseTime(tradeDate, barDateFormat);
      startTime = hq.instrument.getStartOfDay(time + 21600000L, false);
    }
    BarBuilder bar = new BarBuilder(hq.periodId, startTime);
    bar.setOpen(hq.instrument.round((float) open * magnifier));
    bar.setHigh(hq.instrument.round((float) high * magnifier));
    bar.setLow(hq.instrument.round((float) low * magnifier));
    bar.setClose(hq.instrument.round((float) close * magnifier));
    bar.setVolume(volume);
    bar.setAvgPrice((float) openInterest);
    bar.setTickCount(minVolume);
    if (hq.barSize == 1440)
      bar.setSettlement((float) settleOpenInterest * magnifier);

    // Invalid bars and duplicates are dropped.
    if (bar.isValidFor(hq.instrument) && !hq.bars.contains(bar))
      hq.bars.add(bar);
  }

  @Override
  public void onBarEnd(String requestId, int rqhcCode) {
    requestId = requestId.intern();
    HistoryQuery hq = (HistoryQuery) historyRequests.get(requestId);
    if (hq == null) {
      if (!unknownRequestIds.contains(requestId)) {
        Util.log.severe("RithmicService::onBarEnd() request not found: " + requestId);
        unknownRequestIds.add(requestId);
      }
      return;
    }
    // Code 7 is recorded in barEndFlags before the waiter is woken.
    if (rqhcCode == 7)
      barEndFlags.put(requestId, true);
    synchronized (requestId) {
      requestId.notifyAll();
    }
  }

  @Override
  public void onAlert(RAlertInfo alert) {
    AsyncRunner.execute((Runnable) () -> {
      Util.log.info("RithmicService::onAlert() " + alert);
      // Types 2 and 3 end the session through handleLogout only while it is active; type 7 always
      // does.
      switch (alert.type) {
        case 2:
        case 3:
          if (!active) break;
          handleLogout();
          break;
        case 4: {
          // Only connection ids 1 and 2 count for types 4 and 5.
          if (alert.connectionId != 2 && alert.connectionId != 1) break;
          // During connect a type 4 alert only completes the handshake. Outside connect it
          // counts as a reconnect when the service is inactive, and then instruments, orders,
          // accounts and subscriptions are reloaded after 1 second.
          if (connecting) {
            connected = true;
            connectionError = "";
            synchronized (connectionLock) {
              connectionLock.notifyAll();
            }
            break;
          }
          if (!active) {
            Util.log.warning("RithmicService::onAlert() connection re-established ");
            active = true;
            AsyncRunner.execute((Runnable) () -> {
              try {
                reloadInstruments();
                reloadOrders();
                clearAccounts();
                restoreSubscriptions();
                initSession();
                ServiceHome.onConnected(this);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }, 1000L);
          }
          break;
        }
        case 5: {
          if (alert.connectionId != 2 && alert.connectionId != 1) break;
          // A failure records message and code text, which connect puts into its exception.
          connected = false;
          connectionError = alert.message + ": " + alert.codeStr;
          synchronized (connectionLock) {
            connectionLock.notifyAll();
          }
          break;
        }
        case 7:
          System.err.println("forced logout!");
          handleLogout();
          break;
        default:
          break;
      }
    });
  }

  @Override
  public void onTradeRouteList(RTradeRoute[] routes) {
    if (engine == null) return;
    AsyncRunner.execute((Runnable) () -> {
      // The new list replaces tradeRoutes once built; each distinct fcmId:ibId pair is subscribed
      // once.
      List routeList = Collections.synchronizedList(new ArrayList());
      Set set = new HashSet();
      for (RTradeRoute r : routes) {
        routeList.add(new TradeRoute(r.tradeRoute, r.exchange, r.fcmId, r.ibId, r.type, r.status));
        String key = r.fcmId + ":" + r.ibId;
        if (!set.contains(key)) {
          try {
            engine.subscribeTradeRoute(r.fcmId, r.ibId);
          } catch (Exception e) {
            e.printStackTrace();
          }
          set.add(key);
        }
      }
      tradeRoutes = routeList;
    });
  }

  @Override
  public void onBinaryContractList(String requestId, RRefData[] refData) {
  }

  @Override
  public void onTradeRoute(RTradeRoute route) {
    AsyncRunner.execute((Runnable) () -> {
      boolean updated = false;
      // Updates the status of every route matching all four ids; no match is logged.
      for (TradeRoute r : (List<TradeRoute>) tradeRoutes) {
        if (Util.compare(r.getTradeRoute(), route.tradeRoute) && Util.compare(r.getExchange(), route.exchange) &&
                Util.compare(r.getFcmId(), route.fcmId) && Util.compare(r.getIbId(), route.ibId)) {
          r.setStatus(route.status);
          updated = true;
        }
      }
      if (!updated)
        Util.log.warning("RithmicService::onTradeRoute() route not found: " + route);
    });
  }

  @Override
  public void onSearch(String requestId, RRefData[] refData) {
    requestId = requestId.intern();
    // The result is stored inside the monitor before notifying, so the woken caller finds it.
    synchronized (requestId) {
      searchResults.put(requestId, refData);
      requestId.notifyAll();
    }
  }

  private void subscribeAllTickers() {
    // Subscribes every current ticker again, each with newly allocated ids.
    if (hasNoTickers()) return;
    for (LiveTicker ticker : (List<LiveTicker>) getTickers())
      subscribeTicker(ticker);
  }

  /** Synchronized: requests sent at once (a chart's studies loading their trades) never share an id. */
  private synchronized Long nextRequestId() {
    return requestCounter++;
  }

  private void notifyOrderWaiters(MWOrder order) {
    // Wakes wait calls on the order's monitor from a background task, clearing the waiting flag
    // first.
    if (order == null) return;
    AsyncRunner.execute((Runnable) () -> {
      synchronized (order) {
        order.setWaiting(false);
        order.notifyAll();
      }
    });
  }

  protected synchronized String generateOrderTag(MWOrder o) {
    MWInstrument inst = o.getAcctInstrument();
    // Tags look like "MW-SYMBOL.EXCHANGE-<time in base 32>-<counter>"; synchronized so the counter
    // never hands out a value twice.
    String tm = java.lang.Long.toUnsignedString(System.currentTimeMillis(), 32).toUpperCase();
    String tag = "MW-" + inst.getSymbol(getSourceType()) + "." + getExchangeName(inst) + "-";
    return tag + tm + "-" + orderTagCounter++;
  }

  private void handleReplayError(MWInstrument is, MWException e) throws MWException {
    String m = e.getMessage();
    // A message containing "FORCED" becomes an invalid-symbol error naming the instrument key;
    // other errors are rethrown as they are.
    if (!Util.isEmpty(m) && m.toUpperCase().indexOf("FORCED") >= 0)
      e = new MWException(ErrorCodes.E_INVALID_SYMBOL, is.getKey());
    throw e;
  }

  private ROrder toRithmicOrder(MWOrder o) {
    ROrder order = new ROrder();
    MWInstrument is = o.getAcctInstrument();
    // Prices are rounded to the tick. For a trailing order the aux price is the offset, turned
    // into ticks, and the trigger becomes the aux price; offset 1.25 with tick 0.25 gives 5 trail
    // ticks.
    double price = is.round((double) o.getAdjustedLimitPrice());
    double aux = is.round((double) o.getAdjustedAuxPrice());
    int trailTicks = 0;
    if (o.isTrail()) {
      trailTicks = (int) Math.round(aux / is.getMinTick());
      aux = is.round((double) o.getAdjustedTriggerPrice());
    }

    // A magnifier other than 0 or 1 divides prices back to server units, so 12345 with magnifier
    // 100 gives 123.45.
    if (is.getPriceMagnifier() != 0.0 && is.getPriceMagnifier() != 1.0) {
      price = Util.roundDouble(price / is.getPriceMagnifier(), 8);
      aux = Util.roundDouble(aux / is.getPriceMagnifier(), 8);
    }
    order.accountId = o.getAccountID();
    order.exchange = getExchangeName(is);
    order.symbol = is.getSymbol(getSourceType());
    order.tradeRoute = getTradeRoute2(o);
    order.orderNum = o.getOrderId();
    order.type = RithmicUtil.toRithmicType(o.getType());
    order.action = RithmicUtil.toRithmicAction(o.getAction());
    order.duration = RithmicUtil.toRithmicDuration(o.getAdjustedTif());
    order.tag = o.getTag();
    // The OCA id rides in the tag after '|', with a tag generated first when the order has none.
    if (!Util.isEmpty(o.getOCAId())) {
      if (Util.isEmpty(order.tag))
        order.tag = generateOrderTag(o) + "|" + o.getOCAId();
      else
        order.tag = order.tag + "|" + o.getOCAId();
    }

    order.limit = price;
    order.trigger = aux;
    // Quantity is sent unsigned and rounded.
    order.qty = Math.round(Math.abs(o.getAdjustedQuantity()));
    if (getDescriptor().supportsMaxShowQty(o.getInstrument())) {
      order.maxShowQty = Math.round(Math.abs(o.getAdjustedMaxShowQty()));
      // A max show quantity equal to the order quantity is sent as 0
      if (order.maxShowQty == order.qty)
        order.maxShowQty = 0;
    } else order.maxShowQty = 0;
    if (o.isTrail()) {
      order.trail = true;
      order.trailTicks = Math.abs(trailTicks);
      order.trailPriceId = 6;
    }
    // MIT and LIT orders name their own symbol and exchange as the trigger source.
    if (Util.in(o.getType(), OrderType.LIT, OrderType.MIT)) {
      order.triggerExchange = getExchangeName(is);
      order.triggerSymbol = is.getSymbol(getSourceType());
    }
    return order;
  }

  private String getTradeRoute2(MWOrder o) {
    // Uses the order's route, else the instrument preset's route when its exchange lists that
    // route or lists none, else the exchange's first route with a warning.
    String str = "";
    if (o.getTradeRoute() != null) {
      str = o.getTradeRoute().getTradeRoute();
    } else {
      List l = searchInstruments(Util.toString(o.getAcctInstrument().getExchange(getSourceType())));
      OrderPreset p = o.getAcctInstrument().getOrderPreset();
      if (p != null && !Util.isEmpty(p.getTradeRoute())) {
        if (!Util.isEmpty(l)) {
          for (TradeRoute tr : (List<TradeRoute>) l) {
            if (Util.compare(tr.getTradeRoute(), p.getTradeRoute()))
              str = p.getTradeRoute();
          }
        }
        else
          str = p.getTradeRoute();
      }
      if (!Util.isEmpty(l) && Util.isEmpty(str)) {
        str = ((TradeRoute) l.get(0)).getTradeRoute();
        Util.log.warning("RithmicService::getTradeRoute() trade route not specified, using default: " + str);
      }
    }
    if (Util.isEmpty(str))
      Util.log.warning("RithmicService::getTradeRoute() trade route not specified! " + o);
    return str;
  }

  /**
   * True for children recorded by sendBracketOrder or created from bracket reports.
   */
  private boolean isBracketOrder(MWOrder o) {
    if (o == null) return false;
    return bracketOrderIds.contains(o.getOrderId());
  }

  /**
   * Casts to an inferred unchecked type so any Throwable leaves without a throws clause.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Created by connect and destroyed on the next connect; several methods do nothing while it is
   * null.
   */
  private REngine engine;
  /**
   * Last book rebuild time per instrument unique id, read by rebuildBookThrottled.
   */
  private Map lastBookRebuildTimes = Collections.synchronizedMap(new HashMap());
  /**
   * Instruments waiting for min-tick rules, bounded at 5000.
   */
  private BlockingQueue minTickQueue = new LinkedBlockingQueue(5000);
  /**
   * Instruments already queued, so none is queued twice.
   */
  private List knownInstruments = Collections.synchronizedList(new ArrayList());
  // Min tick rules by underlying
  private Map minTickRulesByUnderlying = Collections.synchronizedMap(new HashMap());
  /**
   * Counter behind nextRequestId, used only inside that synchronized method.
   */
  private long requestCounter = 0;
  /**
   * Each service's own monitor: an interned literal would be shared by every service, so one
   * service's alert would end another's connect wait with no result.
   */
  private String connectionLock = new String("RITHMIC_CONN_SYNC");
  /**
   * null until onAlert answers the handshake, then true or false.
   */
  private Boolean connected = null;
  private boolean connecting = false;
  private String connectionError = "";
  /**
   * Counter for generateOrderTag, guarded by that method's lock.
   */
  private int orderTagCounter = 0;
  /**
   * Next ids handed to the engine by subscribeTicker.
   */
  private int nextSymbolId = 1;
  private int nextExchangeId = 1;
  /**
   * Exchange names from onExchangeList, empty until it arrives.
   */
  private List exchangeNames = Collections.emptyList();
  /**
   * Replaced whole by onTradeRouteList; volatile so readers see the new list.
   */
  private volatile List tradeRoutes = Collections.synchronizedList(new ArrayList());
  // Underlying instruments to contract names
  private Map contractsByUnderlying = Collections.synchronizedMap(new HashMap());
  /**
   * Orders by exchange order id, filled from reports and order lines.
   */
  private Map ordersByExchangeId = Collections.synchronizedMap(new HashMap());
  /**
   * Bracket infos keyed by parent order number, waiting for that order.
   */
  private Map pendingBracketInfos = Collections.synchronizedMap(new HashMap());
  /**
   * Order ids of server-attached bracket children.
   */
  private Set bracketOrderIds = Collections.synchronizedSet(new HashSet());
  /**
   * DBO buffers keyed "symbol:exchange" for the book and "symbol:exchange:price" for a single
   * level.
   */
  private Map dboStates = Collections.synchronizedMap(new HashMap());
  /**
   * DBO rows keyed "symbol:exchange:price" that wait for a level rebuild.
   */
  private Map pendingDboRows = Collections.synchronizedMap(new HashMap());
  /**
   * These maps are static and shared by every instance of this service, apart from the id maps,
   * which belong to each instance. Request keys include a counter so they do not collide.
   */
  private static Map historyRequests = Collections.synchronizedMap(new HashMap());
  private static Map searchResults = Collections.synchronizedMap(new HashMap());
  private static Map priceIncrements = Collections.synchronizedMap(new HashMap());
  private static Map barEndFlags = Collections.synchronizedMap(new HashMap());
  /**
   * Ids from subscribeTicker back to names, kept per instance.
   */
  private Map symbolsById = Collections.synchronizedMap(new HashMap());
  private Map exchangesById = Collections.synchronizedMap(new HashMap());
  private static Map instrumentLookups = Collections.synchronizedMap(new HashMap());
  /**
   * Symbols that failed to resolve, never cleared.
   */
  private static List unresolvedSymbols = Collections.synchronizedList(new ArrayList());
  /**
   * Request ids already logged as unknown.
   */
  private static List unknownRequestIds = Collections.synchronizedList(new ArrayList());

  /**
   * Timeouts in milliseconds: connect 60 s, history 120 s, orders 30 s; book rebuilds at most once
   * a minute, DBO rows after 10 s.
   */
  private static final long CONNECT_TIMEOUT = 60000L;
  private static final long HISTORY_TIMEOUT = 120000L;
  private static final long ORDER_TIMEOUT = 30000L;
  private static final long BOOK_REBUILD_THRESHOLD = 60000L;
  private static final long DBO_REBUILD_THRESHOLD = 10000L;
  private static final int MAX_LOG_FILES = 20;

  /**
   * Each format parses in EST: yyyyMM for contract months, yyyyMMdd for expiries and daily bar
   * dates.
   */
  private static SimpleDateFormat contractMonthFormat = new SimpleDateFormat("yyyyMM");
  static {
    contractMonthFormat.setTimeZone(Util.EST);
  }
  private static SimpleDateFormat expiryDateFormat = new SimpleDateFormat("yyyyMMdd");
  static {
    expiryDateFormat.setTimeZone(Util.EST);
  }
  private static SimpleDateFormat barDateFormat = new SimpleDateFormat("yyyyMMdd");
  static {
    barDateFormat.setTimeZone(Util.EST);
  }

}
