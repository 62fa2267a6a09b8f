/*
 * Connects the platform to a crypto exchange's REST and WebSocket APIs for instruments, accounts,
 * balances, orders, trades, bars, trade ticks and quote and depth subscriptions. connect() must
 * run first: it picks the base URLs, stores the API key and secret, loads the exchange's symbol
 * info into a static map, records the clock offset, checks the account and gets listen keys, then
 * opens the public stream and one user stream per listen key. Every REST call goes through
 * keyedGet, signedGet, signedPost or signedDelete, which run inside runRequest; the signed ones
 * append a server-timed HMAC-SHA256 signature. The static maps exchangeSymbols, liveTickers and
 * lastBarTimes are shared by every instance, and parseOrder, findInstrument, findSymbolInfo and
 * the parse and format helpers are package-visible. When sockets close, connect(), resetStreams
 * and retryConnect reopen them, trying again every ten seconds while logged in.
 */
package binance;

import com.melsanex.common.AsyncRunner;
import com.melsanex.common.CommonErrorCodes;
import com.melsanex.common.MWException;
import com.melsanex.common.Util;
import com.melsanex.common.util.ResultHolder;
import com.melsanex.common.util.HttpResult;
import com.melsanex.common.util.HttpClient;
import com.melsanex.common.util.JsonBuilder;
import com.melsanex.common.util.ParamEncoder;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Balance;
import com.melsanex.platform.databean.BalanceDirectory;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.OrderPreset;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.databean.TradeHistory;
import com.melsanex.platform.databean.TradeHistoryDirectory;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.service.SymbolUtil;
import com.melsanex.platform.service.BaseService;
import com.melsanex.platform.service.ConnectionParams;
import com.melsanex.platform.service.RequestThrottle;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.EventDispatcher;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ScheduledFuture;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import event.OhlcBar;
import event.Tick2;

import lombok.SneakyThrows;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service for the Binance exchange: market data, accounts and order routing.
 */
public class BinanceService2 extends BaseService
{
  /**
   * Used when neither the system property nor the app setting supplies a URL; see baseUrl.
   */
  static final String defaultApiBaseUrl = "https://api.binance.com";
  static final String defaultWsBaseUrl = "wss://stream.binance.com:9443";
  // Set at connect: a system property, else the setting, else the default.
  private String apiBaseUrl = defaultApiBaseUrl, wsBaseUrl = defaultWsBaseUrl;

  public BinanceService2()
  {
    super(new BinanceService());
  }

  @Override
  protected void doWakeup()
  {
    // Reconnects only when the base class reports that it is needed; the wake-up timer is turned
    // on by isWakeupEnabled below.
    if (needsReconnect())
    {
      Util.log.info("BNService::doWakeup() reconnecting");
      reconnect();
    }
  }

  @Override
  protected boolean isWakeupEnabled() { return true; }

  /**
   * Wake-up period in milliseconds: 70 000, so a dropped connection is checked a little more often
   * than once a minute.
   */
  @Override
  protected int getWakeupInterval() { return 70000; }

  /**
   * Cap of 300 live subscriptions reported to the base class.
   */
  @Override
  protected int getMaxSubscriptions() { return 300; }

  @Override
  public boolean connect(ConnectionParams params, boolean isBackFill) throws MWException
  {
    try
    {
      // The key and secret are stored first because the signed requests below and the account ids
      // built by spotAccountId and its siblings all read them.
      apiKey = params.getApiKey();
      apiSecret = params.getApiSecret();
      // For each URL a non-empty system property wins, then a non-empty app setting, then the
      // built-in default.
      apiBaseUrl = baseUrl("binance.apiUrl", AppSettings.getBinanceApiUrl(), defaultApiBaseUrl);
      wsBaseUrl = baseUrl("binance.wsUrl", AppSettings.getBinanceWsUrl(), defaultWsBaseUrl);
      // Symbol info is loaded even in offline mode, so instruments can still be found and created
      // from it; a failed load leaves the symbol map as it was.
      loadExchangeInfo();
      if (isOfflineMode()) { connected = true; return true; }
      // Stores serverTime minus the local clock as the offset. Example: server 1 000 500 ms and
      // local 1 000 000 ms give +500 ms. A failed request or a zero serverTime leaves the offset
      // unchanged.
      HttpResult r = publicGet("/api/v3/time");
      if (r.isSuccess())
      {
        long t = new JSONObject(r.getBody()).getLong("serverTime", 0);
        if (t != 0) setTimeOffset(t - System.currentTimeMillis());
      }
      // connected stays false through the checks below; only the full, non-back-fill path sets it
      // to true at the end.
      connected = false;
      // Without an API key only public data is available, so the account check and the listen keys
      // are skipped.
      if (!Util.isEmpty(apiKey))
      {
        // A failed account read stops the login. When the body is JSON its msg field becomes the
        // error text, with "Invalid API Key" as the fallback; a non-JSON body always gives that
        // fallback.
        HttpResult a = signedGet("/api/v3/account", null);
        if (!a.isSuccess())
        {
          Util.log.warning("BNService::connect() unable to load spot account: " + a.getCode() + " " + a.getBody());
          throw new MWException(ErrorCodes.E_CONNECTION_FAILED, a.getCode(), JsonBuilder.isJson(a.getBody()) ? new JSONObject(a.getBody()).str("msg", "Invalid API Key") : "Invalid API Key");
        }

        // Each key is requested by POST with no previous key and comes back null on failure. Login
        // fails only when all three are empty, so a key with spot access alone is enough.
        spotListenKey = fetchListenKey("/api/v3/userDataStream", null);
        crossListenKey = fetchListenKey("/sapi/v1/userDataStream", null);
        if (Util.isEmpty(spotListenKey) && Util.isEmpty(crossListenKey) && Util.isEmpty(isoListenKey))
          throw new MWException(ErrorCodes.E_CONNECTION_FAILED, "Unable to load listen keys");
      }
    }
    catch(MWException me) { throw me; }
    catch(Exception e) { e.printStackTrace(); throw new MWException(ErrorCodes.E_CONNECTION_FAILED, Util.getMessage(e)); }

    // A back-fill connection needs only REST, so no sockets, monitor, keep-alive or consumer are
    // started.
    if (isBackFill) return true;

    // The public socket is opened and the data consumer started before the subscriptions are
    // restored, since subscribe() returns early when the public stream is not open.
    connectPublicStream();
    connectUserStreams();
    startMonitor();
    // The future is kept so that disconnect() can cancel it.
    keepAliveFuture = AsyncRunner.schedule(keepAliveTask, 300000L); // 5 mins

    dataConsumer.start();
    restoreSubscriptions();

    connected = true;
    ServiceHome.onConnected(this);
    return true;
  }

  /**
   * The key and secret last used to connect, as the passwords are: the profile keeps them only when
   * saved, and the wake-up's reconnect logs in with this.
   */
  @Override
  public ConnectionParams getLoginInfo()
  {
    ConnectionParams p = super.getLoginInfo();
    if (apiKey != null) { p.setApiKey(apiKey); p.setApiSecret(apiSecret); }
    return p;
  }

  private static String baseUrl(String property, String setting, String def)
  {
    // An empty property counts as unset and falls through to the setting, and an empty setting
    // falls through to the default.
    String url = System.getProperty(property);
    if (Util.isEmpty(url)) url = setting;
    return Util.isEmpty(url) ? def : url;
  }

  @Override
  protected List findInstruments(String symbol, String description, InstrumentType type, String ignore_exchange, String baseCurrency, boolean futuresOnly)
  {
    // Two sources feed the result: instruments already registered for this source, then exchange
    // symbols that have no instrument yet.
    List list = new ArrayList();
    // A null symbol is treated as empty, which matches every registered instrument by symbol.
    if (symbol == null) symbol = "";
    symbol = symbol.toUpperCase();
    List<MWInstrument> instruments = MWInstrument.getAll();
    for(MWInstrument inst : instruments)
    {
      if (inst.getSourceType() != getSourceType()) continue;
      try
      {
        // A registered instrument is kept when the query is a prefix of its raw source symbol or
        // of its normalized form. A non-empty ignore_exchange keeps only instruments on that
        // exchange, a non-empty description must appear in the title or the description, and
        // expired instruments are always dropped.
        String sym = inst.getSymbol(getSourceType()).toUpperCase();
        String sym2 = SymbolUtil.normalize(sym);
        if ((!Util.isEmpty(symbol) && !sym.startsWith(symbol) && !sym2.startsWith(symbol))
            || (!Util.isEmpty(ignore_exchange) && !Util.compare(ignore_exchange, inst.getExchange()))
            || (type != null && type != inst.getType())
            || inst.isExpired()
            || (!Util.isEmpty(description) && !Util.contains(inst.getTitle(), description) && !Util.contains(inst.getDescription(), description)))
          continue;
        list.add(inst);
      }
      catch(Exception e) { e.printStackTrace(); }
    }
    // An exact match is added even when the filters above rejected it, but never twice.
    MWInstrument target = MWInstrument.get(symbol, getSourceType());
    if (target != null && !list.contains(target)) list.add(target);

    // Normalized symbols already listed, so the pass below does not add a second instrument for
    // any of them.
    Set exists_sym = new HashSet();
    for (Object o : list)
    {
      MWInstrument inst = (MWInstrument)o;
      exists_sym.add(SymbolUtil.normalize(inst.getSymbol().toUpperCase()));
    }
    // Each unlisted exchange symbol that starts with the normalized query is added; an empty query
    // adds them all. These are built by createInstrument but not registered, unlike in
    // findInstrument.
    String sym2 = SymbolUtil.normalize(symbol);
    for (JSONObject obj : (Collection<JSONObject>)exchangeSymbols.values())
    {
      String sym = obj.str("symbol").toUpperCase();
      if (exists_sym.contains(sym) || !sym.startsWith(sym2)) continue;
      list.add(createInstrument(obj));
    }

    return list;
  }
  
  /**
   * Returns the registered instrument for the normalized symbol. Failing that, it builds one from
   * the exchange symbol info, registers it so the next lookup hits the registry, and returns it.
   * The result is null when the exchange does not list the symbol.
   */
  final MWInstrument findInstrument(String symbol)
  {
    String sym = SymbolUtil.normalize(symbol.toUpperCase());
    MWInstrument inst = MWInstrument.getByKey(sym+"."+getSourceType().getName());
    if (inst != null) return inst;

    // exchangeSymbols is keyed by the exchange's raw symbol, so a lookup only hits when the
    // normalized form matches that key.
    JSONObject obj = (JSONObject)exchangeSymbols.get(sym);
    if (obj == null) return null;

    inst = createInstrument(obj);
    if (inst != null) MWInstrument.createAndRegister(inst);
    return inst;
  }

  /**
   * Builds a crypto instrument on the "Binance" exchange from one symbol-info object. Its tick
   * size and its order-preset quantity come from the symbol's filters.
   */
  private MWInstrument createInstrument(JSONObject obj)
  {
    String symbol = obj.str("symbol");
    String base_currency = obj.str("quoteAsset");
    if (Util.isEmpty(base_currency)) base_currency = SymbolUtil.getQuoteCurrency(symbol);
    // Example: BTCUSDT with baseAsset BTC and quoteAsset USDT becomes BTC/USDT with currency USDT.
    // Without both assets the raw symbol is kept, and the currency comes from SymbolUtil when
    // quoteAsset is empty.
    if (obj.has("quoteAsset") && obj.has("baseAsset")) symbol = obj.str("baseAsset")+"/"+obj.str("quoteAsset");
    MWInstrument inst = new MWInstrument(symbol, InstrumentType.CRYPTO_CURRENCY, "Binance", base_currency, getSourceType());
    inst.setUnderlying("");

    JSONObject price_filter = null;
    JSONObject qty_filter = null;
    // Defaults to 1, so the preset quantity is just minQty when no MIN_NOTIONAL filter gives
    // avgPriceMins.
    int avg_price_mins = 1;
    for(JSONObject f : (List<JSONObject>)obj.getObjList("filters"))
    {
      if (Util.compare(f.str("filterType"), "PRICE_FILTER")) price_filter = f;
      if (Util.compare(f.str("filterType"), "LOT_SIZE")) qty_filter = f;
      if (Util.compare(f.str("filterType"), "MIN_NOTIONAL") && f.has("avgPriceMins"))
      {
        avg_price_mins = f.getInt("avgPriceMins");
      }
    }

    // With no PRICE_FILTER, the tick size falls back to SymbolUtil's value for the symbol.
    if (price_filter != null) inst.setMinTick(price_filter.getDouble("tickSize"));
    else inst.setMinTick(SymbolUtil.getCryptoMinTick2(symbol));

    // The preset is created on first sight and updated in place after that; with no LOT_SIZE
    // filter an existing preset is left alone.
    if (qty_filter != null)
    {
      OrderPreset p = listener.PresetStore.get(inst);
      if (p == null)
      {
        p = new OrderPreset(inst);
        listener.PresetStore.put(p);
      }
      // Example: minQty 0.001 and avgPriceMins 5 give a default quantity of 0.005, and stepSize
      // becomes the quantity increment.
      p.setQuantity(qty_filter.getFloat("minQty")*avg_price_mins);
      p.setQuantityInc(qty_filter.getFloat("stepSize"));
    }

    return inst;
  }

  /**
   * Fills the static symbol map from exchangeInfo. A failed request returns quietly and a parse
   * error is only printed, so callers cannot tell whether the load worked.
   */
  private void loadExchangeInfo()
  {
    HttpResult r = publicGet("/api/v3/exchangeInfo");
    if (!r.isSuccess()) return;
    try
    {
      JSONObject json = new JSONObject(r.getBody());
      for(JSONObject symbol : (List<JSONObject>)json.getObjList("symbols"))
      {
        // put replaces an entry with the same symbol, so a second load refreshes entries without
        // clearing symbols the exchange no longer returns.
        exchangeSymbols.put(symbol.str("symbol"), symbol);
      }
    }
    catch(Exception e) { e.printStackTrace(); }
  }

  @Override
  public void loadAccounts() throws MWException
  {
    // Accounts are cleared first, so a session without a key, or with a failed spot read, ends
    // with no accounts.
    clearAccounts();

    if (Util.isEmpty(apiKey)) return;
    
    // Each account type is read only when its listen key exists. A failed spot read throws with
    // the HTTP code and body, while failed cross and isolated reads are skipped quietly.
    if (!Util.isEmpty(spotListenKey))
    {
      HttpResult r = signedGet("/api/v3/account", null);
      if (!r.isSuccess()) throw new MWException(ErrorCodes.E_LOAD_ACCOUNTS, r.getCode(), r.getBody());

      try
      {
        JSONObject json = new JSONObject(r.getBody());
        // The id embeds the API key, so two keys never share an account id.
        Account a = new Account(spotAccountId());
        a.setAccountName("Spot(BN)");
        a.setType(json.str("type"));
        a.setUseAccountName(true);
        // The spot account gets BTC as its base currency but no totals; the margin accounts below
        // also take the BTC-valued total and net asset figures.
        a.setBaseCurrency("BTC");

        addAccount(a);

        List list = json.getObjList("balances");
        // The balances in the response replace this account's entries in BalanceDirectory.
        updateBalances(a.getAccountID(), list);
      }
      catch(Exception e) { e.printStackTrace(); }
    }

    if (!Util.isEmpty(crossListenKey))
    {
      HttpResult r = signedGet("/sapi/v1/margin/account", null);
      if (r.isSuccess())
      {
        try
        {
          JSONObject json = new JSONObject(r.getBody());
          Account a = new Account(crossAccountId());
          a.setAccountName("Cross Margin(BN)");
          a.setType("CROSS-MARGIN");
          a.setUseAccountName(true);
          a.setBaseCurrency("BTC");
          a.setBalance(json.getDouble("totalAssetOfBtc"));
          a.setNetLiquidationValue(json.getDouble("totalNetAssetOfBtc"));

          addAccount(a);

          List list = json.getObjList("userAssets");
          updateBalances(a.getAccountID(), list);
        }
        catch(Exception e) { e.printStackTrace(); }
      }
    }

    if (!Util.isEmpty(isoListenKey))
    {
      HttpResult r = signedGet("/sapi/v1/margin/isolated/account", null);
      if (r.isSuccess())
      {
        try
        {
          JSONObject json = new JSONObject(r.getBody());
          Account a = new Account(isoAccountId());
          a.setAccountName("Isolated Margin(BN)");
          a.setType("ISO-MARGIN");
          a.setUseAccountName(true);
          a.setBaseCurrency("BTC");
          a.setBalance(json.getDouble("totalAssetOfBtc"));
          a.setNetLiquidationValue(json.getDouble("totalNetAssetOfBtc"));

          addAccount(a);

          List list = json.getObjList("userAssets");
          updateBalances(a.getAccountID(), list);
        }
        catch(Exception e) { e.printStackTrace(); }
      }
    }
  }

  /**
   * Turns exchange balance objects into Balance records for one account and hands the whole list
   * to BalanceDirectory.update.
   */
  private void updateBalances(String acct_id, List balances)
  {
    List list = new ArrayList();
    for(JSONObject obj : (List<JSONObject>)balances)
    {
      // Accepts both the short keys f, l and a and the long keys free, locked and asset, so either
      // spelling of a balance can be passed in.
      float free = obj.getFloat(obj.has("f") ? "f" : "free");
      float locked = obj.getFloat(obj.has("l") ? "l" : "locked");
      // Assets with nothing free and nothing locked are left out of the list.
      if (free == 0 && locked == 0) continue;
      String asset = obj.str(obj.has("a") ? "a" : "asset").toUpperCase();
      // An existing Balance for the account and asset is reused, so its other fields survive the
      // update.
      Balance b = BalanceDirectory.get(acct_id, asset);
      if (b == null) b = new Balance(acct_id, asset);

      b.setAvailable(free);
      b.setHeld(locked);
      list.add(b);
    }
    BalanceDirectory.update(list, acct_id);
  }

  @Override
  public void loadTrades()
  {
    // Without a key there are no private trades to read.
    if (Util.isEmpty(apiKey)) return;
    // Guards against a second load starting while one is running; the finally block clears the
    // flag even when a load fails.
    if (tradesLoading) return;
    tradesLoading = true;
    try
    {
      // A fixed set of common pairs is always read, plus every symbol that appears in saved trades
      // for the spot, cross and isolated accounts.
      List<String> symbols = Util.list(new String[]{"BNBUSDT", "BNBBTC", "BTCUSDT", "BTCEUR", "BTCBUSD", "BTCUSDC", "ETHBTC"});

      Account a = getAccount(spotAccountId());
      if (a != null)
      {
        List<TradeHistory> trades = TradeHistoryDirectory.loadByAccount(a);
        for(TradeHistory th : trades)
        {
          String symbol = instrumentSymbol(th.getMWInstrument());
          if (!symbols.contains(symbol)) symbols.add(symbol);
        }
      }

      a = getAccount(crossAccountId());
      if (a != null)
      {
        List<TradeHistory> trades = TradeHistoryDirectory.loadByAccount(a);
        for(TradeHistory th : trades)
        {
          String symbol = instrumentSymbol(th.getMWInstrument());
          if (!symbols.contains(symbol)) symbols.add(symbol);
        }
      }

      a = getAccount(isoAccountId());
      if (a != null)
      {
        List<TradeHistory> trades = TradeHistoryDirectory.loadByAccount(a);
        for(TradeHistory th : trades)
        {
          String symbol = instrumentSymbol(th.getMWInstrument());
          if (!symbols.contains(symbol)) symbols.add(symbol);
        }
      }
      
      // Each symbol is read from the spot and cross trade endpoints. A symbol with no instrument
      // is skipped here, and loadMyTrades skips any account that is not loaded.
      for(String symbol : symbols)
      {
        MWInstrument inst = findInstrument(symbol);
        if (inst == null) continue;
        loadMyTrades("/api/v3/myTrades", Map.of("symbol",symbol), spotAccountId(), inst);
        loadMyTrades("/sapi/v1/margin/myTrades", Map.of("symbol",symbol), crossAccountId(), inst);
      }
    }
    catch (Exception e) { e.printStackTrace(); }
    finally { tradesLoading = false; }
  }
  
  /**
   * Registers each trade from one signed myTrades call that the directory does not already hold. A
   * failed request is only printed.
   */
  private void loadMyTrades(String path, Map params, String accountId, MWInstrument inst)
  {
    if (getAccount(accountId) == null) return;
    try
    {
      HttpResult r = signedGet(path, params);
      if (!r.isSuccess())
      {
        System.err.println("error load trades: "+r.getMessage()+" "+r.getCode()+" "+r.getBody());
        return;
      }

      JSONArray list = new JSONArray(r.getBody());
      for(JSONObject obj : (List<JSONObject>)list.asObjList())
      {
        String trade_id = obj.str("id");
        // The exchange trade id is the duplicate key, so reading the same page again adds nothing.
        if (TradeHistoryDirectory.exists(inst, accountId, trade_id)) continue;
        // The trade id fills both id slots; isBuyer gives BUY, otherwise SELL; quantity, price and
        // commission are read as floats.
        TradeHistoryDirectory.register(inst, trade_id, "", accountId, trade_id, "", obj.str("orderId"), obj.getLong("time"), "",
            obj.is("isBuyer") ? OrderAction.BUY : OrderAction.SELL,
            obj.getFloat("qty"), obj.getFloat("price"), obj.getFloat("commission"), true, 0);
      }
    }
    catch(Exception e) { e.printStackTrace(); }
  }
  
  @Override
  public void loadOrders()
  {
    // The loading check comes before the clear, so a call during a load leaves the directory as it
    // is.
    if (ordersLoading) return;

    // first clear any local state
    OrderDirectory.clearOrders(this);

    // Without a key the directory stays cleared.
    if (Util.isEmpty(apiKey)) return;

    // request order state from broker
    ordersLoading = true;
    try
    {
      // The isolated-margin orders come from the same margin endpoint with isIsolated=TRUE; each
      // call is skipped when its account is not loaded.
      loadOpenOrders("/api/v3/openOrders", null, spotAccountId());
      loadOpenOrders("/sapi/v1/margin/openOrders", null, crossAccountId());
      loadOpenOrders("/sapi/v1/margin/openOrders", Map.of("isIsolated","TRUE"), isoAccountId());
    }
    catch(Exception e)
    {
      Util.log.warning("BNService::loadOrders() error: "+Util.getMessage(e));
    }
    finally
    {
      ordersLoading = false;
    }
  }
  
  /**
   * Reads one open-orders endpoint and passes each order to parseOrder for the account. A failed
   * request is only printed.
   */
  private void loadOpenOrders(String path, Map params, String accountId)
  {
    if (getAccount(accountId) == null) return;
    try
    {
      HttpResult r = signedGet(path, params);
      if (!r.isSuccess())
      {
        System.err.println("error load orders: "+r.getMessage()+" "+r.getCode()+" "+r.getBody());
        return;
      }

      System.err.println(r.getBody());
      JSONArray list = new JSONArray(r.getBody());
      for(JSONObject obj : (List<JSONObject>)list.asObjList())
      {
        // parseOrder returns null and skips any order whose symbol has no instrument.
        parseOrder(obj, accountId);
      }
    }
    catch(Exception e) { e.printStackTrace(); }
  }
  
  /**
   * Sends a limit leg and a stop leg as one exchange OCO list. Validation rejects anything else
   * before any request is made.
   */
  @Override
  public void placeOCO(List orders) throws MWException
  {
    if (Util.isEmpty(apiKey)) return;
    // Rules: exactly two orders, one of type LMT and one stop, with the same account instrument,
    // the same action and the same adjusted quantity.
    if (orders.size() != 2) throw new MWException(ErrorCodes.E_BN_OCO_INVALID);

    MWOrder lmt = null;
    MWOrder stp = null;

    for(MWOrder o : (List<MWOrder>)orders)
    {
      if (o.getType() == OrderType.LMT) lmt = o;
      else if (o.isStop()) stp = o;
    }
    if (lmt == null || stp == null) throw new MWException(ErrorCodes.E_BN_OCO_INVALID);

    // The instrument is compared by reference and the quantities as exact floats, so 0.1 against
    // 0.10000001 is rejected.
    if (lmt.getAcctInstrument() != stp.getAcctInstrument()) throw new MWException(ErrorCodes.E_BN_OCO_INVALID);
    if (lmt.getAction() != stp.getAction()) throw new MWException(ErrorCodes.E_BN_OCO_INVALID);
    if (lmt.getAdjustedQuantity() != stp.getAdjustedQuantity()) throw new MWException(ErrorCodes.E_BN_OCO_INVALID);

    // Client ids are generated only for orders that lack them, so the success path below can match
    // the exchange's reply to each leg.
    if (Util.isEmpty(lmt.getClientId())) lmt.setClientId(OrderDirectory.genOrderTag(lmt));
    if (Util.isEmpty(stp.getClientId())) stp.setClientId(OrderDirectory.genOrderTag(stp));
    
    // One generated id serves both as the local OCA group id and as the exchange's
    // listClientOrderId.
    String oco_id = OrderDirectory.genOCOID();

    lmt.setOCAId(oco_id);
    stp.setOCAId(oco_id);
    
    MWInstrument inst = lmt.getInstrument();
    // The lmt leg's account decides the endpoint; isIsolated is added only for the isolated
    // account.
    boolean is_cross = Util.compare(lmt.getAccountID(), crossAccountId());
    boolean is_isolated = Util.compare(lmt.getAccountID(), isoAccountId());
    // LinkedHashMap keeps the insertion order, which is the order the parameters are encoded and
    // signed in.
    Map params = new LinkedHashMap();
    params.put("symbol", instrumentSymbol(lmt.getInstrument()));
    if (is_isolated) params.put("isIsolated", "TRUE");
    params.put("listClientOrderId", oco_id);
    params.put("side", lmt.isBuy() ? "BUY" : "SELL");
    params.put("quantity", formatFloat(lmt.getAdjustedQuantity()));
    // limit order conditions
    params.put("limitClientOrderId", lmt.getClientId());
    params.put("price", inst.format(lmt.getAdjustedLimitPrice()));
    if (lmt.isAdjustedMaxShowQtyEnabled())
      params.put("limitIcebergQty", formatFloat(lmt.getAdjustedMaxShowQty()));
    // stop order conditions
    params.put("stopClientOrderId", stp.getClientId());
    params.put("stopPrice", inst.format(stp.getAdjustedAuxPrice()));
    // Only a stop-limit leg sends a limit price and time-in-force; a plain stop leg sends just
    // stopPrice.
    if (stp.getType() == OrderType.STPLMT)
    {
      params.put("stopLimitPrice", inst.format(stp.getAdjustedLimitPrice()));
      params.put("stopLimitTimeInForce", formatTif(stp.getAdjustedTif()));
    }
    if (stp.isAdjustedMaxShowQtyEnabled())
      params.put("stopIcebergQty", formatFloat(stp.getAdjustedMaxShowQty()));
    // ACK asks only for ids, which is all the success path reads.
    params.put("newOrderRespType", "ACK");

    HttpResult r = signedPost(is_cross || is_isolated ? "/sapi/v1/margin/order/oco" : "/api/v3/order/oco", params);
    try
    {
System.err.println(r.getCode() + " - " + r.getBody());
      // On rejection both legs get the code REJECTED and the exchange's msg as the reason. The
      // exchange's numeric code replaces the HTTP code in the error text.
      if (!r.isSuccess())
      {
        lmt.setRejectCode("REJECTED");
        stp.setRejectCode("REJECTED");

        String body = r.getBody();
        int code = r.getCode();
        if (JsonBuilder.isJson(body))
        {
          JSONObject json = new JSONObject(body);
          if (json.has("msg")) body = json.str("msg");
          if (json.has("code")) code = json.getInt("code");
        }
        
        lmt.setRejectReason(body);
        stp.setRejectReason(body);
        // Flagged once the reason is set: the flag is what mails the rejection.
        lmt.setRejected(true);
        stp.setRejected(true);

        // A leg that was never submitted gets the error thrown to the caller. Otherwise both legs
        // are marked rejected in the directory and the method returns.
        if (lmt.isNew()) throw new MWException(ErrorCodes.E_PLACE_OCO_ORDER, code+": "+body);
        OrderDirectory.orderRejected(lmt.getOrderId());
        OrderDirectory.orderRejected(stp.getOrderId());
        return;
      }

      // Each returned order is matched to a leg by client id and receives its exchange order id.
      JSONObject json = new JSONObject(r.getBody());
      List list = json.getObjList("orders");
      for (JSONObject obj : (List<JSONObject>)list)
      {
        String client_id = obj.str("clientOrderId");
        String order_id = obj.str("orderId");
        if (Util.compare(lmt.getClientId(), client_id)) markSubmitted(lmt, order_id);
        if (Util.compare(stp.getClientId(), client_id)) markSubmitted(stp, order_id);
      }
    }
    catch(Exception e) { throw new MWException(ErrorCodes.E_PLACE_OCO_ORDER, Util.getMessage(e)); }
  }
  
  /**
   * pendingOrders holds orders that are between cancel and replace in modifyOrder. The lock makes
   * the check and the add one step, so an order appears once.
   */
  private void addPendingOrder(MWOrder o)
  {
    synchronized(pendingOrders)
    {
      if (!pendingOrders.contains(o))
        pendingOrders.add(o);
    }
  }

  private void removePendingOrder(MWOrder o)
  {
    synchronized(pendingOrders)
    {
      pendingOrders.remove(o);
    }
  }

  /**
   * Package-visible so other classes can tell that an order is being replaced.
   */
  final boolean isPendingOrder(MWOrder o)
  {
    synchronized(pendingOrders)
    {
      return pendingOrders.contains(o);
    }
  }

  private String formatFloat(float flt) { return Util.formatFloat(flt); }
  
  @Override
  public void placeOrder(MWOrder o) throws MWException
  {
    try
    {
      // A missing client id is generated before sending, and the exchange echoes it back as
      // newClientOrderId.
      if (Util.isEmpty(o.getClientId())) o.setClientId(OrderDirectory.genOrderTag(o));
      boolean is_cross = Util.compare(o.getAccountID(), crossAccountId());
      boolean is_isolated = Util.compare(o.getAccountID(), isoAccountId());
      MWInstrument inst = o.getInstrument();

      Map params = new LinkedHashMap();
      // The symbol comes from the account instrument, while prices are formatted by
      // o.getInstrument().
      params.put("symbol", instrumentSymbol(o.getAcctInstrument()));
      if (is_isolated) params.put("isIsolated", "TRUE");
      params.put("side", o.isBuy() ? "BUY" : "SELL");
      params.put("type", formatOrderType(o.getType()));
      params.put("newClientOrderId", o.getClientId());
      // Time-in-force and price are sent only for limit and stop-limit orders; a market or stop
      // order carries neither.
      if (o.isLimit() || o.getType() == OrderType.STPLMT) params.put("timeInForce", formatTif(o.getAdjustedTif()));
      params.put("quantity", formatFloat(o.getAdjustedQuantity()));
      // An iceberg quantity is sent only when it is enabled and greater than zero.
      if (o.isAdjustedMaxShowQtyEnabled() && o.getAdjustedMaxShowQty() > 0)
        params.put("icebergQty", formatFloat(o.getAdjustedMaxShowQty()));
      if (o.isLimit() || o.getType() == OrderType.STPLMT)
        params.put("price", inst.format(o.getAdjustedLimitPrice()));
      if (o.isStop()) params.put("stopPrice", inst.format(o.getAdjustedAuxPrice()));

      // A side effect is forwarded unless it is empty or NO_SIDE_EFFECT.
      if (!Util.isEmpty(o.getSideEffect()) && !Util.compare(o.getSideEffect(), "NO_SIDE_EFFECT"))
        params.put("sideEffectType", o.getSideEffect());
      params.put("newOrderRespType", "ACK");

      // Cross and isolated accounts use the margin endpoint; every other account uses spot.
      String url_path = "/api/v3/order";
      if (is_cross || is_isolated) url_path = "/sapi/v1/margin/order";
      HttpResult r = signedPost(url_path, params);
System.err.println(r.getMessage());
for(String key : (Set<String>)params.keySet()) { System.err.println(key + "=" + params.get(key)); }
System.err.println(r.getBody());
      // The rejection is handled as in placeOCO: the msg becomes the reason and the exchange code
      // leads the error text.
      if (!r.isSuccess())
      {
        o.setRejectCode("REJECTED");

        String body = r.getBody();
        int code = r.getCode();
        if (JsonBuilder.isJson(body))
        {
          JSONObject json = new JSONObject(body);
          if (json.has("msg")) body = json.str("msg");
          if (json.has("code")) code = json.getInt("code");
        }
        o.setRejectReason(body);
        o.setRejected(true);

        // A new order throws to the caller. An order that already existed is rejected through the
        // directory instead.
        if (o.isNew()) throw new MWException(ErrorCodes.E_PLACE_ORDER, code+": "+body);
        OrderDirectory.orderRejected(o.getOrderId());
        return;
      }

      JSONObject json = new JSONObject(r.getBody());
      String order_id = json.str("orderId");
      markSubmitted(o, order_id);
    }
    catch(MWException me) { throw me; }
    catch(Exception e) { e.printStackTrace(); throw new MWException(ErrorCodes.E_PLACE_ORDER, Util.getMessage(e)); }
  }

  /**
   * Records the exchange id first so the directory can find the order by it. Only then does an
   * unfilled order get committed, dated and set to SUBMITTED.
   */
  private void markSubmitted(MWOrder order, String order_id)
  {
    OrderDirectory.assignNewOrderId(order, order_id);
    // An order already filled keeps its status rather than going back to SUBMITTED.
    if (order.isFilled()) return;

    order.commitChanges();
    order.setOrderDate(new Date());
    order.setStatus(OrderStatus.SUBMITTED);
    OrderDirectory.orderModified(order_id);
  }
  
  /**
   * Replaces an order by cancelling it on the exchange and placing it again with its current
   * values. It stays in pendingOrders for the whole exchange.
   */
  @Override
  public void modifyOrder(MWOrder o) throws MWException
  {
    try
    {
      // If the cancel throws, placeOrder is never reached, and the finally block still removes the
      // order from pendingOrders.
      addPendingOrder(o);
      // cancel the existing order, then place it again with the new values
      sendCancelRequest(o);

      placeOrder(o);
    }
    finally
    {
      removePendingOrder(o);
    }
  }
  
  /**
   * Cancels on the exchange by exchange order id and throws E_CANCEL_ORDER with the exchange code
   * and msg when the request fails. It does not touch the local directory.
   */
  private void sendCancelRequest(MWOrder o) throws MWException
  {
    try
    {
      JSONObject json = null;
      boolean is_cross = Util.compare(o.getAccountID(), crossAccountId());
      boolean is_isolated = Util.compare(o.getAccountID(), isoAccountId());
      String url_path = "/api/v3/order";
      if (is_cross || is_isolated) url_path = "/sapi/v1/margin/order";
      
      Map params = new LinkedHashMap();
      params.put("symbol", instrumentSymbol(o.getAcctInstrument()));
      if (is_isolated) params.put("isIsolated", "TRUE");
      // This is the exchange's order id, which markSubmitted or parseOrder put on the order.
      params.put("orderId", o.getOrderId());

      HttpResult r = signedDelete(url_path, params);
      if (!r.isSuccess())
      {
System.err.println(r.getMessage() + " " + r.getBody());
        String body = r.getBody();
        int code = r.getCode();
        if (JsonBuilder.isJson(body))
        {
          json = new JSONObject(body);
          if (json.has("msg")) body = json.str("msg");
          if (json.has("code")) code = json.getInt("code");
        }
        throw new MWException(ErrorCodes.E_CANCEL_ORDER, code+": "+body);
      }
    }
    catch(MWException me) { throw me; }
    catch(Exception e) { e.printStackTrace(); throw new MWException(ErrorCodes.E_CANCEL_ORDER, Util.getMessage(e)); }
  }
  
  /**
   * The exchange cancel comes first; the local directory is updated only when it succeeds.
   */
  @Override
  public void cancelOrder(MWOrder o) throws MWException
  {
    sendCancelRequest(o);

    OrderDirectory.cancelOrder(o.getOrderId());
    // The other legs of an OCO group are cancelled locally only; one exchange cancel is sent, for
    // this order.
    if (o.isOCO())
    {
      List<MWOrder> group = OrderDirectory.findByOCAId(o.getOCAId());
      for(MWOrder x : group)
      {
        if (x == o) continue; // already handled above
        OrderDirectory.cancelOrder(x.getOrderId());
      }
    }
  }
  
  @Override
  public void disconnect()
  {
    // stopping stays true during the teardown and is cleared in the finally block together with
    // closing.
    stopping = true;
    try
    {
      if (publicStream != null) publicStream.disconnect(1000, "ok");
      if (spotUserStream != null) spotUserStream.disconnect(1000, "ok");
      if (crossUserStream != null) crossUserStream.disconnect(1000, "ok");
      if (isoUserStream != null) isoUserStream.disconnect(1000, "ok");
      // Each listen key still held is deleted on the exchange through a signed DELETE.
      if (!Util.isEmpty(spotListenKey))
        signedDelete("/api/v3/userDataStream", Map.of("listenKey",spotListenKey));
      if (!Util.isEmpty(crossListenKey))
        signedDelete("/sapi/v1/userDataStream", Map.of("listenKey",crossListenKey));
      if (!Util.isEmpty(isoListenKey))
        signedDelete("/sapi/v1/userDataStream/isolated", Map.of("listenKey",isoListenKey));
    }
    catch(Exception e) { e.printStackTrace(); }
    finally
    {
      // The sockets and the spot key are dropped and every consumer, the monitor and the
      // keep-alive are stopped, even when a close call threw.
      publicStream = null;
      spotUserStream = null;
      crossUserStream = null;
      spotListenKey = null;

      connected = false;
      stopMonitor();
      dataConsumer.stop();
      if (spotConsumer != null) spotConsumer.stop();
      if (crossConsumer != null) crossConsumer.stop();
      if (isoConsumer != null) isoConsumer.stop();
      if (keepAliveFuture != null) { keepAliveFuture.cancel(true); keepAliveFuture = null; }
      closing = stopping = false;
    }
    connected = false;
  }
  
  @Override
  public List getBars(DataRequest request, long start_time, long end_time)
  {
    // Pages backward through klines of up to 1000 bars until the rounded start is reached or a
    // page comes back empty. A sorted set merges the pages.
    if (request.isCancelled()) return Collections.EMPTY_LIST;
    int minutes = request.getBarMinutes();
    // Example: start 10:20 and end 15:40 become 10:00 and 16:00.
    long get_start_time = Util.roundHour(start_time);
    long get_end_time = Util.roundHourUp(end_time);
    SortedSet allBars = new TreeSet();
    try
    {
      while(true)
      {
        List bars = loadBars(request.getInstrument(), minutes, get_end_time, 1000);
        if (Util.isEmpty(bars)) break;
        allBars.addAll(bars);

        // The next page ends where the earliest bar of this page starts.
        get_end_time = ((event.Bar)bars.get(0)).getStartTime();
        if (get_end_time <= get_start_time) break;
      }
    }
    catch(Exception e) { e.printStackTrace(); }
    return new ArrayList(allBars);
  }

  /** Pages of 1000 trades read back for a chart's history of trades. */
  static final int MAX_TRADE_PAGES = 20;

  @SneakyThrows
  @Override
  public List getTicks(DataRequest request, long start_time, long end_time)
  {
    TreeSet allTradeBars = new TreeSet();
    Tick2 base = null;
    // For a recent end_time the latest 1000 trades are both the first results and the starting
    // point for going back.
    if (end_time >= getServerTime()-60000)
    {
      HttpResult r = keyedGet("/api/v3/trades", Map.of("symbol", instrumentSymbol(request.getInstrument()), "limit", "1000"));
      base = parseTrades(r, allTradeBars);
    }
    else
    {
      // For an older end_time, only the five minutes before it are queried. The last aggregated
      // trade, with its last trade id "l", becomes the starting point; the aggregated trades
      // themselves are not added to the result.
      HttpResult r = keyedGet("/api/v3/aggTrades", Map.of("symbol", instrumentSymbol(request.getInstrument()), "startTime", ""+(end_time-300000), "endTime", ""+end_time));
      if (r == null) return new ArrayList();
      if (!r.isSuccess()) throw new MWException(r.getCode(), CommonErrorCodes.E_HTTP_GET_CODE, new Object[]{r.getMessage(), r.getCode()});
      try
      {
        JSONArray arr = new JSONArray(r.getBody());
        for(JSONObject obj : (List<JSONObject>)arr.asObjList())
        {
          base = new ContractBar(obj.getFloat("p"), obj.getFloat("q"), obj.getLong("T"), obj.getLong("l"), obj.is("m"));
        }
      }
      catch(Exception e) { e.printStackTrace(); }
    }
    // No starting trade means an empty result.
    if (base == null) return new ArrayList();
    // Stops when the first trades already reach back to start_time.
    if (base.getTime() <= start_time) return new ArrayList(allTradeBars);

    // At most MAX_TRADE_PAGES pages back: a busy market's trades over days would take thousands.
    for (int page = 0; base.getTime() > start_time && page < MAX_TRADE_PAGES; page++)
    {
      // Each page starts 1000 ids before the current base. Example: base id 50 000 reads from id
      // 49 000, and that page's first trade becomes the next base.
      HttpResult r = keyedGet("/api/v3/historicalTrades", Map.of("symbol", instrumentSymbol(request.getInstrument()), "fromId", ""+(base.getId()-1000), "limit", "1000"));
      base = parseTrades(r, allTradeBars);
      if (base == null) break;
    }
    return new ArrayList(allTradeBars);
  }
  
  /**
   * Adds every trade of one response to the set and returns the first as the next page's base. The
   * result is null for a missing or failed response; a parse error keeps the trades read so far.
   */
  private Tick2 parseTrades(HttpResult r, SortedSet allTradeBars)
  {
    if (r == null) return null;
    if (!r.isSuccess()) return null;
    ContractBar base = null;
    try
    {
      JSONArray arr = new JSONArray(r.getBody());
      for(JSONObject obj : (List<JSONObject>)arr.asObjList())
      {
        ContractBar bar = new ContractBar(obj.getFloat("price"), obj.getFloat("qty"), obj.getLong("time"), obj.getLong("id"), obj.is("isBuyerMaker"));
        allTradeBars.add(bar);
        if (base == null) base = bar;
      }
    }
    catch(Exception e) { e.printStackTrace(); }
    return base;
  }
  
  /**
   * Reads up to count klines ending at end_time, rounded to the minute, for the given size in
   * minutes. It returns an empty list when lastBarTimes already holds a time at or past that end.
   */
  @SneakyThrows
  private List loadBars(MWInstrument inst, int minutes, long end_time, int count)
  {
    List barList = new ArrayList();
    end_time = Util.roundMinute(end_time);
    synchronized(lastBarTimes)
    {
      // lastBarTimes is static and keyed by instrument key, so the check covers every instance.
      Long lastTime = (Long)lastBarTimes.get(inst.getKey());
      if (lastTime != null && lastTime >= end_time) { return barList; }
    }
    // A size the exchange doesn't serve (45 minutes, 2 days, a month) is loaded in the largest
    // size it serves that divides it; the chart's series joins those bars into its own.
    for (int served : new int[] {10080, 4320, 1440, 720, 480, 360, 240, 120, 60, 30, 15, 5, 3, 1})
      if (minutes % served == 0 && (served != 4320 || minutes == served)) { minutes = served; break; }
    // Example: 10080 gives 1w, 4320 gives 3d, 240 gives 4h and 15 gives 15m. For 45 minutes the
    // loop above gives 15 and therefore 15m, and for 2880 minutes it gives 1440 and therefore 1d.
    String barSize = minutes % 10080 == 0 ? minutes/10080+"w" : minutes % 1440 == 0 ? minutes/1440+"d" : minutes % 60 == 0 ? minutes/60+"h" : minutes+"m";

    // A null result, as when a back-fill is cancelled, gives an empty list; a failed one throws
    // with the HTTP code.
    HttpResult results = keyedGet("/api/v3/klines", Map.of("symbol", instrumentSymbol(inst), "endTime", ""+end_time, "interval", ""+barSize, "limit", ""+count));
    if (results == null) return barList;
    if (!results.isSuccess())
    {
      Util.log.warning("BNService::getBars() error getting ohlc bars. HTTP Code: "+results.getCode() +" "+results.getMessage());
      throw new MWException(results.getCode(), CommonErrorCodes.E_HTTP_GET_CODE, new Object[]{results.getMessage(), results.getCode()});
    }

    try
    {
      BarSize barsize = BarSize.getBarSize(BarSizeType.LINEAR, minutes);

      JSONArray list = new JSONArray(results.getBody());
      for(JSONArray sa : (List<JSONArray>)list.asArrayList())
      {
        // Kline arrays hold open time at 0, then open, high, low, close and volume at 1 to 5, and
        // the trade count at 8.
        long begin = sa.getLong(0);
        // Only bars that start before the rounded end time are kept.
        if (begin >= end_time) continue;
        OhlcBar bar = new OhlcBar(barsize, begin, sa.getFloat(2), sa.getFloat(3), sa.getFloat(1), sa.getFloat(4), sa.getFloat(5));
        bar.setTradeCount(sa.getInt(8));
        // Bars that fail isValidFor for the instrument are dropped.
        if (bar.isValidFor(inst)) barList.add(bar);
      }
    }
    catch(Exception e) { e.printStackTrace(); }
    
    return barList;    
  }

  private String tickerSymbol(Ticker ticker) { return instrumentSymbol(ticker.getInstrument()); }

  /**
   * Example: BTC/USDT becomes BTCUSDT, the form the REST endpoints and stream names use.
   */
  private String instrumentSymbol(MWInstrument inst) { return Util.replace(inst.getSymbol(getSourceType()), "/", "").toUpperCase(); }

  /**
   * Sends one message on the public stream through requestThrottle.
   */
  private void sendWsMessage(JSONObject json)
  {
    if (publicStream == null || json == null) return;
    runThrottled(requestThrottle, () -> 
    {
      // Checked again inside the task, because a throttled send may run after disconnect has
      // cleared the socket.
      if (publicStream == null) return;
      publicStream.sendText(json.toString(), true);
    });
  }

  @Override
  protected void subscribe(List quoteSubs, List quoteUnsubs, List bookSubs, List bookUnsubs, List tradeSubs, List tradeUnsubs)
  {
    // Nothing is sent while the public socket is down; the requested changes are dropped here.
    if (publicStream == null || !publicStream.isOpen())
    {
      Util.log.warning("BNService::subscribe() connection lost!");
      return;
    }

    // The quote tickers are passed to addQuoteTickers before any stream names are built.
    addQuoteTickers(quoteSubs);

    List<String> stream = new ArrayList();
    List<String> unstream = new ArrayList();

    JSONObject json = null;
    for(Object o : quoteSubs)
    {
      LiveTicker ticker = (LiveTicker)o;
      // Each quoted ticker gets two streams. Example: BTC/USDT gives btcusdt@trade and
      // btcusdt@bookTicker.
      stream.add(tickerSymbol(ticker).toLowerCase()+"@trade");
      stream.add(tickerSymbol(ticker).toLowerCase()+"@bookTicker");
      // liveTickers maps the uppercase plain symbol to its ticker.
      liveTickers.put(tickerSymbol(ticker), ticker);
    }

    for(Object o : quoteUnsubs)
    {
      LiveTicker ticker = (LiveTicker)o;
      unstream.add(tickerSymbol(ticker).toLowerCase()+"@trade");
      unstream.add(tickerSymbol(ticker).toLowerCase()+"@bookTicker");
    }

    for(Object o : bookSubs)
    {
      LiveTicker ticker = (LiveTicker)o;
      stream.add(tickerSymbol(ticker).toLowerCase()+"@depth");
      DepthBook book = new DepthBook(ticker, -1);

      try
      {
        // The book starts from a REST snapshot of up to 5000 levels per side, taken before the
        // depth stream is subscribed. A failed snapshot still publishes an empty book.
        HttpResult r = keyedGet("/api/v3/depth", Map.of("symbol", tickerSymbol(ticker), "limit", "5000"));
        if (r.isSuccess())
        {
          JSONObject json2 = new JSONObject(r.getBody());
          if (json2.has("asks"))
          {
            JSONArray arr = json2.getJSONArray("asks");
            for(JSONArray arr2: (List<JSONArray>)arr.asArrayList())
            {
              float prc = arr2.getFloat(0);
              float qty = arr2.getFloat(1);
              book.addAsk(prc, qty);
            }
          }
          if (json2.has("bids"))
          {
            JSONArray arr = json2.getJSONArray("bids");
            for(JSONArray arr2: (List<JSONArray>)arr.asArrayList())
            {
              float prc = arr2.getFloat(0);
              float qty = arr2.getFloat(1);
              book.addBid(prc, qty);
            }
          }
        }
      }
      catch(Exception e) { e.printStackTrace(); }

      // The book is set and an update fired right away, so listeners see the snapshot before any
      // stream change.
      setDepthBook(ticker, book);
      liveTickers.put(tickerSymbol(ticker), ticker);
      fireDepthUpdate(ticker);
    }

    for(Object o : bookUnsubs)
    {
      LiveTicker ticker = (LiveTicker)o;
      unstream.add(tickerSymbol(ticker).toLowerCase()+"@depth");
    }

    // All changes go out as at most one SUBSCRIBE and one UNSUBSCRIBE message, each with the next
    // request id.
    if (!Util.isEmpty(stream))
    {
      json = new JSONObject();
      json.put("method", "SUBSCRIBE");
      json.put("id", nextRequestId());
      json.put("params", stream);
      sendWsMessage(json);
    }
    if (!Util.isEmpty(unstream))
    {
      json = new JSONObject();
      json.put("method", "UNSUBSCRIBE");
      json.put("id", nextRequestId());
      json.put("params", unstream);
      sendWsMessage(json);
    }
  }

  /**
   * An open public socket is closed before a new one replaces it.
   */
  private void connectPublicStream() throws MWException
  {
    if (publicStream != null) publicStream.disconnect(1000, "ok");
    // The combined-stream URL starts with no streams; subscribe() adds them later with SUBSCRIBE
    // messages.
    publicStream = openWebSocket(wsBaseUrl + "/stream?streams=", dataConsumer);
  }
  
  /**
   * Opens a user-data socket for each listen key held, each with its own consumer bound to its
   * account id. Any old sockets and consumers are closed or stopped first.
   */
  private void connectUserStreams() throws MWException
  {
    if (Util.isEmpty(apiKey)) return;
    if (spotUserStream != null) { spotUserStream.disconnect(1000, "ok"); spotUserStream = null; }
    if (crossUserStream != null) { crossUserStream.disconnect(1000, "ok"); crossUserStream = null; }
    if (isoUserStream != null) { isoUserStream.disconnect(1000, "ok"); isoUserStream = null; }
    
    if (!Util.isEmpty(spotListenKey))
    {
      if (spotConsumer != null) spotConsumer.stop();
      spotConsumer = new UserStreamConsumer(this, "Binance Spot Consumer", spotAccountId());
      spotUserStream = openWebSocket(wsBaseUrl + "/ws/"+spotListenKey, spotConsumer);
      // The consumer is started only after its socket has connected.
      spotConsumer.start();
    }
    if (!Util.isEmpty(crossListenKey))
    {
      if (crossConsumer != null) crossConsumer.stop();
      crossConsumer = new UserStreamConsumer(this, "Binance Cross Consumer", crossAccountId());
      crossUserStream = openWebSocket(wsBaseUrl + "/ws/"+crossListenKey, crossConsumer);
      crossConsumer.start();
    }
    if (!Util.isEmpty(isoListenKey))
    {
      if (isoConsumer != null) isoConsumer.stop();
      isoConsumer = new UserStreamConsumer(this, "Binance Iso Consumer", isoAccountId());
      isoUserStream = openWebSocket(wsBaseUrl + "/ws/"+isoListenKey, isoConsumer);
      isoConsumer.start();
    }

  }

  /**
   * With no previous key this POSTs for a new listen key; with one it PUTs that key to keep it
   * alive. Any failure gives null.
   */
  private String fetchListenKey(String url, String prev_key)
  {
    HttpResult r = null;
    if (Util.isEmpty(prev_key))
      r = HttpClient.post(apiBaseUrl + url, Map.of("X-MBX-APIKEY",apiKey,"Content-Type","application/x-www-form-urlencoded"), null, 60000);
    else
      r = HttpClient.put(apiBaseUrl + url, Map.of("X-MBX-APIKEY",apiKey,"Content-Type","application/x-www-form-urlencoded"), Map.of("listenKey",prev_key), 60000);

    if (!r.isSuccess())
    {
      System.err.println("BNService::getListenKey() error getting listen key: " + r.getMessage() + " code: "+r.getCode());
      return null;
    }
    try
    {
      JSONObject json = new JSONObject(r.getBody());
      String key = json.str("listenKey");
      // A reply without listenKey, as a keep-alive PUT may give, keeps the previous key.
      if (Util.isEmpty(key)) return prev_key;
      return key;
    }
    catch(Exception e) { e.printStackTrace(); }
    return null;
  }

  /**
   * Keeps alive only the keys whose sockets exist. A failed PUT sets that key to null.
   */
  final void refreshListenKeys()
  {
    if (Util.isEmpty(apiKey)) return;
    try
    {
      if (spotUserStream != null && !Util.isEmpty(spotListenKey)) spotListenKey = fetchListenKey("/api/v3/userDataStream", spotListenKey);
      if (crossUserStream != null && !Util.isEmpty(crossListenKey))
      {
        crossListenKey = fetchListenKey("/sapi/v1/userDataStream", crossListenKey);
System.err.println("cross key: "+(Util.isEmpty(crossListenKey) ? "none" : "****"));
      }
      if (isoUserStream != null && !Util.isEmpty(isoListenKey)) isoListenKey = fetchListenKey("/sapi/v1/userDataStream/isolated", isoListenKey);
    }
    catch(Exception e) { e.printStackTrace(); }
  }

  /**
   * Reads the balances, open orders and trades again, in case a stream message was missed.
   */
  final void fullRefresh()
  {
    if (!isLoggedIn()) return;
    // A failed account load is only logged, so orders and trades are still read again.
    try { loadAccounts(); }
    catch(MWException e) { Util.log.warning("BNService::fullRefresh() " + e.getMessage()); }
    loadOrders();
    loadTrades();
  }

  /**
   * Forgets the sockets that closed by themselves, so that connect() opens them again.
   */
  final void resetStreams()
  {
    if (publicStream != null && !publicStream.isOpen()) publicStream = null;
    if (spotUserStream != null && !spotUserStream.isOpen()) spotUserStream = null;
    if (crossUserStream != null && !crossUserStream.isOpen()) crossUserStream = null;
    if (isoUserStream != null && !isoUserStream.isOpen()) isoUserStream = null;
  }

  /**
   * Opens again the streams that closed: the public stream with its subscriptions, and the user
   * streams with listen keys asked for again (an expired key is replaced). Tries again later when
   * a socket can't be opened or no listen key can be had.
   */
  final synchronized void connect()
  {
    // stopping is set while the streams are rebuilt and cleared in the finally block, even after a
    // failure.
    stopping = true;
    try
    {
      // A fresh public socket has no subscriptions, so they are restored right after it opens.
      if (publicStream == null)
      {
        connectPublicStream();
        restoreSubscriptions();
      }
      // The user streams are rebuilt when the spot socket is missing, or when a cross or isolated
      // key exists without its socket.
      if (!Util.isEmpty(apiKey) && (spotUserStream == null || (!Util.isEmpty(crossListenKey) && crossUserStream == null) || (!Util.isEmpty(isoListenKey) && isoUserStream == null)))
      {
        // A new spot key is always requested. A cross key is requested only if one was held
        // before, and the isolated key is kept as it is.
        spotListenKey = fetchListenKey("/api/v3/userDataStream", null);
        if (!Util.isEmpty(crossListenKey)) crossListenKey = fetchListenKey("/sapi/v1/userDataStream", null);
        // As at login, one listen key is enough; with none the server is tried again later.
        if (Util.isEmpty(spotListenKey) && Util.isEmpty(crossListenKey) && Util.isEmpty(isoListenKey))
          throw new MWException(ErrorCodes.E_CONNECTION_FAILED, "Unable to load listen keys");
        connectUserStreams();
      }
    }
    catch(MWException e)
    {
      Util.log.warning("BNService::connect() " + e.getMessage());
      // Any failure, including a socket that would not open, schedules another attempt.
      retryConnect();
    }
    finally { stopping = false; }
  }

  /**
   * Opens the closed streams again in ten seconds, while still logged in.
   */
  final void retryConnect()
  {
    // Runs once, after ten seconds. A failure inside connect() schedules the next attempt, so
    // retries continue until one succeeds, the service shuts down or the user logs out.
    AsyncRunner.schedule(() ->
    {
      if (isShutdown() || !isLoggedIn()) return;
      resetStreams();
      connect();
    }, 10000L);
  }

  /**
   * Connects the socket before returning it, with a BinanceSocketListener holding this service and
   * the given consumer. Any failure becomes E_CONNECTION_FAILED.
   */
  private WebSocket openWebSocket(String url, EventDispatcher consumer) throws MWException
  {
    try
    {
      return new WebSocketFactory().createSocket(url).addListener(new BinanceSocketListener(this, consumer)).connect();
    }
    catch(Exception e)
    {
      e.printStackTrace();
      throw new MWException(ErrorCodes.E_CONNECTION_FAILED, Util.getMessage(e));
    }
  }

  private HttpResult publicGet(String url) { return keyedGet(url, null); }

  /**
   * Sends the API key header without a signature. When the back-fill is cancelled the request is
   * skipped and nothing is set in the holder, which is why callers check for a null result.
   */
  private HttpResult keyedGet(String url, Map params)
  {
    ResultHolder ref = new ResultHolder();
    runRequest(() ->
    {
      String url2 = apiBaseUrl + url;
      if (ServiceHome.isBackFillCancelled()) return;
      ref.set(HttpClient.get2(url2, Map.of("X-MBX-APIKEY",apiKey), params, 60000));
    });
    return (HttpResult)ref.get();
  }

  /**
   * Like keyedGet, but the parameters carry a timestamp and a signature added by signParams.
   */
  private HttpResult signedGet(String url, Map params)
  {
    ResultHolder ref = new ResultHolder();
    runRequest(() ->
    {
      String url2 = apiBaseUrl + url;
      if (ServiceHome.isBackFillCancelled()) return;
      ref.set(HttpClient.get2(url2, Map.of("X-MBX-APIKEY",apiKey), signParams(params), 60000));
    });
    return (HttpResult)ref.get();
  }

  /**
   * The signed parameters go in a form-encoded body. A failure is logged with the URL and rethrown
   * as an MWException.
   */
  private HttpResult signedPost(String url, Map params)
  {
    ResultHolder ref = new ResultHolder();
    runRequest(() ->
    {
      try
      {
        ref.set(HttpClient.post2(apiBaseUrl + url, Map.of("X-MBX-APIKEY",apiKey,"Content-Type","application/x-www-form-urlencoded"),
            ParamEncoder.encode(signParams(params)), "application/x-www-form-urlencoded", 60000));
      }
      catch(MWException me)
      {
        Util.log.info("BNService::post() Error: " + me.getMessage() + " url: " + apiBaseUrl + url + " params: "+ParamEncoder.encode(signParams(params)));
        throw me;
      }
      catch(Exception e)
      {
        Util.log.info("BNService::post() Error: " + Util.getMessage(e) + " url: " + apiBaseUrl + url);
        throw new MWException(e, CommonErrorCodes.E_HTTP_POST, new Object[]{Util.getMessage(e)});
      }
    });
    return (HttpResult)ref.get();
  }

  /**
   * Sends the signed parameters with a DELETE; other errors are wrapped as E_HTTP_DELETE.
   */
  private HttpResult signedDelete(String url, Map params)
  {
    ResultHolder ref = new ResultHolder();
    runRequest(() ->
    {
      try
      {
        ref.set(HttpClient.delete2(apiBaseUrl + url, Map.of("X-MBX-APIKEY",apiKey,"Content-Type","application/x-www-form-urlencoded"),
            signParams(params), 60000));
      }
      catch(MWException me) { throw me; }
      catch(Exception e)
      {
        Util.log.info("BNService::delete() Error: " + Util.getMessage(e) + " url: " + apiBaseUrl + url);
        throw new MWException(e, CommonErrorCodes.E_HTTP_DELETE, new Object[]{Util.getMessage(e)});
      }
    });
    return (HttpResult)ref.get();
  }

  /**
   * HMAC-SHA256 of the encoded parameter string, keyed with the API secret and returned as
   * lowercase hex.
   */
  private String sign(String data)
  {
    try
    {
      SecretKeySpec signingKey = new SecretKeySpec(apiSecret.getBytes(), "HmacSHA256");
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(signingKey);
      byte[] hash = mac.doFinal(data.getBytes());
      return new String(Hex.encodeHex(hash));
    }
    catch(Exception e)
    {
      Util.log.warning("BNService::sign() unable to sign request: " + Util.getMessage(e));
      return data;
    }
  }
  
  /**
   * Copies the parameters so the caller's map, often an immutable Map.of, is never changed, then
   * appends recvWindow, timestamp and finally signature.
   */
  private Map signParams(Map params)
  {
    Map p = params == null ? new LinkedHashMap() : new LinkedHashMap(params);
    String timestamp = String.valueOf(getServerTime());
    // recvWindow is in milliseconds, 60 000 here.
    p.put("recvWindow", "60000");
    p.put("timestamp", timestamp);

    // The signature covers the exact encoding of every parameter before it and is appended last,
    // so nothing may be added after this line.
    p.put("signature", sign(ParamEncoder.encode(p)));
    
    return p;
  }
  
  /**
   * Account ids combine a type prefix with the API key, so spot, cross and isolated accounts stay
   * distinct.
   */
  private String spotAccountId() { return "SPOT-"+apiKey; }
  private String crossAccountId() { return "CROSS-"+apiKey; }
  private String isoAccountId() { return "ISO-"+apiKey; }

  /**
   * Handles the public stream's messages; connect() starts it and disconnect() stops it.
   */
  private EventDispatcher dataConsumer = new BinanceMarketStream(this, "Binance Data Consumer");

/**
 * Example: "btc/usdt" becomes BTCUSDT before the lookup; an empty symbol gives null.
 */
static JSONObject findSymbolInfo(String symbol)
{
  if (Util.isEmpty(symbol)) return null;
  symbol = Util.replace(symbol, "/", "").toUpperCase();
  return (JSONObject)exchangeSymbols.get(symbol);
}

  /**
   * Ids start at 1 and rise by one per message; synchronized so concurrent subscribe calls never
   * share one.
   */
  private synchronized int nextRequestId() { return requestCounter++; }
  
  /**
   * Paces the messages sent by sendWsMessage.
   */
  private RequestThrottle requestThrottle = new RequestThrottle(1000, 5);

  private int requestCounter = 1;
  private String apiKey, apiSecret;
  private String spotListenKey;
  private String crossListenKey;
  private String isoListenKey;
  private WebSocket publicStream;
  private WebSocket spotUserStream;
  private WebSocket crossUserStream;
  private WebSocket isoUserStream;
  private UserStreamConsumer spotConsumer;
  private UserStreamConsumer crossConsumer;
  private UserStreamConsumer isoConsumer;
  private boolean tradesLoading = false;
  private boolean ordersLoading = false;
  /**
   * A synchronized list, with explicit locks in the helpers above so that a check and an add
   * happen as one step.
   */
  private List pendingOrders = Collections.synchronizedList(new ArrayList());
  
  ScheduledFuture keepAliveFuture;
  private Runnable keepAliveTask = new KeepAliveTask(this);

  /**
   * Static maps, shared by every instance of the service.
   */
  private static Map lastBarTimes = new HashMap();
  static Map liveTickers = Collections.synchronizedMap(new HashMap());
  private static Map exchangeSymbols = Collections.synchronizedMap(new HashMap());
  
  /**
   * Maps GTC, IOC and FOK to TIF values; anything else, or empty, gives null.
   */
  static TIF parseTif(String s)
  {
    if (Util.isEmpty(s)) return null;
    switch(s)
    {
      case "GTC": return TIF.GTC;
      case "IOC": return TIF.IOC;
      case "FOK": return TIF.FOK;
      default: System.err.println("unknown tif: "+s); break;
    }
    return null;
  }
  
  /**
   * The reverse of parseTif; other TIF values give null.
   */
  static String formatTif(TIF tif)
  {
    if (Util.isEmpty(tif)) return null;
    switch(tif)
    {
      case GTC: return "GTC";
      case IOC: return "IOC";
      case FOK: return "FOK";
      default: System.err.println("unknown tif: "+tif); break;
    }
    return null;
  }
  
  /**
   * Creates or updates the local order for an exchange order object and returns it. The result is
   * null when the symbol has no instrument.
   */
  MWOrder parseOrder(JSONObject json, String accountId)
  {
    String orderId = json.str("orderId");
    String symbol = json.str("symbol");
    MWInstrument inst = findInstrument(symbol);
    if (inst == null)
    {
      Util.log.warning("BNService::toOrder() instrument not found: "+symbol);
      return null;
    }

    // The order is looked up by account and exchange order id, so the same order read twice is
    // updated rather than duplicated.
    MWOrder order = OrderDirectory.findOrder(accountId, orderId);
    boolean is_new = false;
    OrderStatus status = parseOrderStatus(json.str("status"));
    if (order == null)
    {
      is_new = true;
      // Only a new order takes side and type from the message; an existing one keeps its own.
      order = new MWOrder(accountId, orderId, LiveTicker.get(inst), parseOrderAction(json.str("side")), parseOrderType(json.str("type")), status);
    }

    order.setTif(parseTif(json.str("timeInForce")));
    order.setCreated(json.getLong("time"));
    order.setQuantity(json.getFloat("origQty"));
    order.setClientId(json.str("clientOrderId"));
    // Any orderListId other than -1 becomes the OCA id, so the legs of one list share a group.
    if (json.getInt("orderListId") != -1) order.setOCAId(""+json.getInt("orderListId"));

    if (json.has("transactTime")) order.setLastFillTime(json.getLong("transactTime"));
    // The limit price is read only for limit types and the stop price only for stop types.
    if (order.isLimit()) order.setLimitPrice(json.getFloat("price"));
    if (order.isStop()) order.setAuxPrice(json.getFloat("stopPrice"));

    // A zero executed quantity leaves any earlier fill as it is.
    float filled = json.getFloat("executedQty");
    if (filled > 0) order.setFilled(filled);

    float max_show_qty = json.getFloat("icebergQty");
    order.setMaxShowQtyEnabled(max_show_qty > 0);
    if (max_show_qty > 0) order.setMaxShowQty(max_show_qty);
    // Told last, once the fill is on the order: its windows and mail read it then.
    order.setStatus(status);

    // A new order is created in the directory; an existing one is reported as modified.
    if (is_new)
      OrderDirectory.createOrder(order);
    else
      OrderDirectory.orderModified(order.getOrderId());

    return order;
  }
  
  static OrderAction parseOrderAction(String s)
  {
    if (Util.isEmpty(s)) return null;
    switch(s)
    {
      case "BUY": return OrderAction.BUY;
      case "SELL": return OrderAction.SELL;
      default: System.err.println("unknown order action: "+s); break;
    }
    return null;
  }

  /**
   * TAKE_PROFIT, TAKE_PROFIT_LIMIT and LIMIT_MAKER all map to LMT, so formatOrderType would send
   * such an order back as LIMIT.
   */
  static OrderType parseOrderType(String s)
  {
    if (Util.isEmpty(s)) return null;
    switch(s)
    {
      case "LIMIT": return OrderType.LMT;
      case "MARKET": return OrderType.MKT;
      case "STOP_LOSS": return OrderType.STP;
      case "STOP_LOSS_LIMIT": return OrderType.STPLMT;
      case "TAKE_PROFIT": return OrderType.LMT;
      case "TAKE_PROFIT_LIMIT": return OrderType.LMT;
      case "LIMIT_MAKER": return OrderType.LMT;
      default: System.err.println("unknown order type: "+s); break;
    }
    return null;
  }

  /**
   * Only LMT, MKT, STP and STPLMT have exchange names; other types give null.
   */
  static String formatOrderType(OrderType type)
  {
    if (Util.isEmpty(type)) return null;
    switch(type)
    {
      case LMT: return "LIMIT";
      case MKT: return "MARKET";
      case STP: return "STOP_LOSS";
      case STPLMT: return "STOP_LOSS_LIMIT";
      default: System.err.println("unknown order type: "+type); break;
    }
    return null;
  }

  /**
   * REJECTED maps to BUSTED and NEW to SUBMITTED; unknown or empty statuses give null.
   */
  static OrderStatus parseOrderStatus(String s)
  {
    if (Util.isEmpty(s)) return null;
    switch(s)
    {
      case "NEW": return OrderStatus.SUBMITTED;
      case "PARTIALLY_FILLED": return OrderStatus.PARTIALLY_FILLED;
      case "FILLED": return OrderStatus.FILLED;
      case "CANCELED": return OrderStatus.CANCELED;
      case "PENDING_CANCEL": return OrderStatus.PENDING_CANCEL;
      case "REJECTED": return OrderStatus.BUSTED;
      case "EXPIRED": return OrderStatus.EXPIRED;
      default: System.err.println("unknown order status: "+s); break;
    }
    return null;
  }
}
