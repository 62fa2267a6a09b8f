package com.melsanex.platform.service;

import com.melsanex.common.AsyncRunner;
import com.melsanex.common.MWException;
import com.melsanex.common.Util;
import com.melsanex.common.util.LockedCollection;
import com.melsanex.platform.common.AllowedOptionRegistry;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.ChartLinkOpener;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Labels;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderCombo;
import com.melsanex.platform.common.Enums.OrderExpiry;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.ConnectionInfo;
import com.melsanex.platform.databean.ExitStrategy;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.RollSettings;
import com.melsanex.platform.databean.Columns;
import com.melsanex.platform.databean.TableColumnInfo;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.service.rithmic.PartnerRithmicService;
import com.melsanex.platform.service.rithmic.RithmicService;
import com.melsanex.platform.service.rithmic.RithmicServiceBase;

import app.chartwindow.OrderContext;
import binance.BinanceService;
import binance.BinanceService2;
import event.Bar;
import event.OhlcBar;
import event.TickerCanvas;
import listener.TradeHistoryListener;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The connections of the program and their services. Each saved connection profile
 * (ConnectionInfo, kept in connections.json in the workspace) gets a service made for its
 * ServiceType from the kind registered for that type: a descriptor (BaseService2) and a service
 * built on it. Orders go to the service of their account; data requests to the connected service
 * of the instrument's source.
 */
public class ServiceHome {
  private static final Map<ServiceType, Supplier<BaseService2>> descriptors = new LinkedHashMap<>();
  private static final Map<ServiceType, Function<BaseService2, BaseService>> factories = new LinkedHashMap<>();
  private static final Map<ServiceType, BaseService2> definitions = new LinkedHashMap<>();
  private static final List<AccountBinding> connections = new ArrayList<>();
  private static final LockedCollection<RealTimeListener> connectionListeners = new LockedCollection<>();
  private static final LockedCollection<TradeHistoryListener> statusListeners = new LockedCollection<>();
  private static volatile long timeOffset;
  private static volatile boolean workOffline, shuttingDown;
  private static int holdCount;

  static {
    register(ServiceType.BINANCE, BinanceService::new, d -> new BinanceService2());
    for (ServiceType t : ServiceType.values()) {
      if (!t.isRithmic()) continue;
      if (t == ServiceType.TOP_STEP) register(t, PartnerRithmicService::new, RithmicService::new);
      else register(t, () -> new RithmicServiceBase(t), RithmicService::new);
    }
    Runtime.getRuntime().addShutdownHook(new Thread(() -> shuttingDown = true));
  }

  /** Registers the kind of service made for connections of the type. */
  public static void register(ServiceType type, Supplier<BaseService2> descriptor, Function<BaseService2, BaseService> service) {
    synchronized (definitions) {
      descriptors.put(type, descriptor);
      factories.put(type, service);
      definitions.remove(type);
    }
  }

  /** The descriptor of the type, or null when the program has no service of that type. */
  public static BaseService2 getServiceDefinition(ServiceType type) {
    if (type == null) return null;
    synchronized (definitions) {
      BaseService2 d = definitions.get(type);
      if (d == null && descriptors.containsKey(type)) {
        d = descriptors.get(type).get();
        definitions.put(type, d);
      }
      return d;
    }
  }

  // ---- connections

  /** The saved connection profiles. */
  public static List<ConnectionInfo> getConnections() {
    List<ConnectionInfo> l = new ArrayList<>();
    synchronized (connections) { for (AccountBinding b : connections) l.add(b.getConnectionInfo()); }
    return l;
  }

  private static List<AccountBinding> bindings() {
    synchronized (connections) { return new ArrayList<>(connections); }
  }

  /** Adds a connection profile and makes its service. */
  public static BaseService addConnection(ConnectionInfo info) {
    AccountBinding b = findBinding(info);
    if (b != null) return b.getService();
    Function<BaseService2, BaseService> f = factories.get(info.getType());
    if (f == null) {
      Util.log.warning("ServiceHome::addConnection() no service for " + info.getType());
      return null;
    }
    BaseService s = f.apply(descriptors.get(info.getType()).get());
    s.setConnectionInfo(info);
    synchronized (connections) { connections.add(new AccountBinding(info, s)); }
    return s;
  }

  /** Drops a connection profile, logging its service out; its accounts' listeners are told. */
  public static void removeConnection(ConnectionInfo info) {
    AccountBinding b = findBinding(info);
    if (b == null) return;
    synchronized (connections) { connections.remove(b); }
    BaseService s = b.getService();
    for (Account a : (List<Account>)s.getAccounts()) for (TradeHistoryListener l : statusListeners.getList()) l.onAccountRemoved(a);
    if (s.isLoggedIn()) AsyncRunner.execute(s::disconnect);
  }

  /** The service of a connection profile (made if the profile is new). */
  public static BaseService getService(ConnectionInfo info) {
    AccountBinding b = findBinding(info);
    return b != null ? b.getService() : addConnection(info);
  }

  private static AccountBinding findBinding(ConnectionInfo info) {
    for (AccountBinding b : bindings()) if (b.getConnectionInfo() == info) return b;
    return null;
  }

  /** The connection whose service holds the account. */
  public static AccountBinding getConnection(Account account) {
    if (account == null) return null;
    for (AccountBinding b : bindings()) if (b.getService().getAccount(account.getAccountID()) != null) return b;
    return null;
  }

  /** Reads the saved connection profiles (connections.json in the workspace). */
  public static void loadConnections() {
    File f = Workspace.findFile("connections");
    if (f == null) return;
    String text = Util.readFile(f);
    if (Util.isEmpty(text)) return;
    try {
      for (JSONObject o : new JSONArray(text).asObjList()) {
        ConnectionInfo info = new ConnectionInfo(o);
        if (info.getType() != null && getServiceDefinition(info.getType()) != null) addConnection(info);
      }
    }
    catch (Exception e) { Util.log.warning("ServiceHome::loadConnections() " + Util.getMessage(e)); }
  }

  /** Writes the connection profiles (passwords as stored, enciphered). */
  public static void saveConnections() {
    JSONArray a = new JSONArray();
    for (ConnectionInfo info : getConnections()) a.put(info.toJSON());
    Util.compareAndWrite(new File(Workspace.findDir("connections"), "connections.json"), a.toString(2));
  }

  /**
   * Whether the login dialogs may connect: LoginDialog enables its Connect button only while this
   * is true (and the user name and password are filled in). Connecting is always allowed.
   */
  public static boolean isAutoConnect() { return true; }

  public static void setWorkOffline(boolean b) { workOffline = b; }
  public static boolean isWorkOffline() { return workOffline; }

  /** The services that are logged in. */
  public static List<BaseService> getConnectedServices() {
    List<BaseService> l = new ArrayList<>();
    for (AccountBinding b : bindings()) if (b.getService().isRunning()) l.add(b.getService());
    return l;
  }

  /** A service logged in: it reads its accounts, trades and orders and listeners hear of it. */
  public static void onConnected(BaseService s) {
    AsyncRunner.execute(() -> {
      try { s.loadAccounts(); }
      catch (MWException e) { Util.log.warning("ServiceHome::onConnected() " + e.getMessage()); }
      s.loadTrades();
      s.loadOrders();
      s.flushSubscriptions();
      for (RealTimeListener l : connectionListeners.getList()) l.connectionChanged(s);
    });
  }

  /** A service lost its session. */
  public static void onDisconnected(BaseService s) {
    for (RealTimeListener l : connectionListeners.getList()) l.connectionChanged(s);
  }

  public static void fireAccountsChanged(BaseService s) {
    for (RealTimeListener l : connectionListeners.getList()) l.connectionChanged(s);
  }

  public static void addConnectionListener(RealTimeListener l) { connectionListeners.add(l); }
  public static void removeConnectionListener(RealTimeListener l) { connectionListeners.remove(l); }
  public static void addStatusListener(TradeHistoryListener l) { statusListeners.add(l); }
  public static void removeStatusListener(TradeHistoryListener l) { statusListeners.remove(l); }

  // ---- services of instruments and accounts

  /**
   * The service giving live data of the instrument's source: a logged-in one first, else one not
   * yet logged in (tickers asking it for quotes are then subscribed when it logs in); null when no
   * connection serves the source.
   */
  public static BaseService getRealTimeService(MWInstrument inst) {
    if (inst == null) return null;
    ServiceType src = inst.getSourceType();
    BaseService offline = null;
    for (AccountBinding b : bindings()) {
      BaseService s = b.getService();
      if (!(src == null || s.getSourceType() == src || s.getServiceType() == src || src.isCompatible(s.getServiceType()))) continue;
      if (s.isRunning()) return s;
      if (offline == null) offline = s;
    }
    return offline;
  }

  public static BaseService getRealTimeService(LiveTicker t) { return t == null ? null : getRealTimeService(t.getInstrument()); }

  /** The service holding the account, or null. */
  public static BaseService getService(String accountId) {
    for (AccountBinding b : bindings()) if (b.getService().getAccount(accountId) != null) return b.getService();
    return null;
  }

  public static Account findAccount(String accountId) {
    if (accountId == null) return null;
    for (AccountBinding b : bindings()) {
      Account a = b.getService().getAccount(accountId);
      if (a != null) return a;
    }
    return null;
  }

  /** The first account of the service trading the instrument. */
  public static String getDefaultAccountId(MWInstrument inst) {
    BaseService s = getRealTimeService(inst);
    if (s == null) {
      List<BaseService> l = getConnectedServices();
      if (l.isEmpty()) return null;
      s = l.get(0);
    }
    List ids = s.getAccountIds();
    return ids.isEmpty() ? null : (String)ids.get(0);
  }

  private static BaseService2 descriptorOf(Account a) {
    BaseService s = a == null ? null : getService(a.getAccountID());
    return s == null ? null : s.getDescriptor();
  }

  private static boolean offers(Account a, MWInstrument inst, OrderType type) {
    BaseService2 d = descriptorOf(a);
    return d != null && Util.in(type, (Object[])d.getOrderTypes(inst));
  }

  // ---- what an account allows

  /** Trailing stops can be placed on the account. */
  public static boolean canPlaceOrders(Account a) { return offers(a, null, OrderType.TRAIL) || (descriptorOf(a) != null && descriptorOf(a).supportsTrailingStops()); }
  /** The account's trailing stops start from a price (the quote moved by the offset). */
  public static boolean canModifyPositions(Account a) { BaseService2 d = descriptorOf(a); return d != null && d.supportsTrailingStops(); }
  /** The account's trailing stops take their offset as a price distance. */
  public static boolean hasPendingOrders(Account a) { return descriptorOf(a) != null; }
  public static boolean allowsStopOrders(Account a, MWInstrument inst) { return offers(a, inst, OrderType.STP); }
  public static boolean allowsStopLimitOrders(Account a, MWInstrument inst) { return offers(a, inst, OrderType.STPLMT); }
  /** Orders on the account can be tied to one position (hedging accounts). */
  public static boolean canTradeAccount(Account a) { BaseService2 d = descriptorOf(a); return a != null && d != null && d.supportsHedging(); }
  public static boolean hasOandaAccount(Account a) { BaseService s = a == null ? null : getService(a.getAccountID()); return s != null && Util.in(s.getServiceType(), ServiceType.OANDA, ServiceType.OANDAV20); }
  /** The broker reports the P&L of each trade itself (none of the connected kinds does). */
  public static boolean hasAccountCapabilityC(Account a) { return false; }
  /** True when the platform works out the P&L of the account's trades (every known account). */
  public static boolean isAccountSettingsMissing(Account a) { return a != null; }
  public static boolean supportsPositions() {
    for (BaseService s : getConnectedServices()) if (s.getDescriptor().supportsPositions()) return true;
    return false;
  }

  /** The instrument can be traded on a connected account. */
  public static boolean canTradeInstrumentSim(MWInstrument inst) {
    BaseService s = getRealTimeService(inst);
    return s != null && !s.getAccounts().isEmpty() && s.getDescriptor().canTrade(inst);
  }

  /** How far from the market a stop must be at least: one tick. */
  public static float getMinPriceOffset(Account a, MWInstrument inst) { return inst == null ? 0 : inst.getMinTickFloat(); }

  /** The account's trailing stops take their trail as a price distance. */
  public static boolean usesTrailOffset(Account a) { return hasPendingOrders(a); }

  /**
   * A trailing stop keeps a least distance from its trail price: 50 ticks on a crypto exchange
   * (wide, its ticks are tiny against the price), 10 on a currency account (medium), else 5.
   */
  public static boolean isWideTrailAccount(Account a) { BaseService2 d = descriptorOf(a); return d != null && Util.in(InstrumentType.CRYPTO_CURRENCY, (Object[])d.getInstrumentTypes()); }
  public static boolean isMediumTrailAccount(Account a) { BaseService2 d = descriptorOf(a); return d != null && Util.in(InstrumentType.CASH, (Object[])d.getInstrumentTypes()); }

  /**
   * The account's limits may only rest at or behind the best price on their side (a buy at the
   * bid, a sell at the ask): a crypto exchange's limit through the spread trades at once.
   */
  public static boolean usesBidAskLimits(Account a) { return isWideTrailAccount(a); }

  /** The account's orders say whether they open or close a position (a hedging account). */
  public static boolean usesOpenCloseFlag(Account a) { return a != null && a.isHedging(); }

  /** The instrument's source gives last prices only (no bid and ask). */
  public static boolean isLastPriceOnly(MWInstrument inst) {
    BaseService s = getRealTimeService(inst);
    return s != null && !s.getDescriptor().supportsQuotes(inst);
  }

  // ---- what the data sources offer

  public static boolean hasFutures() {
    for (BaseService s : getConnectedServices()) if (s.getDescriptor().supportsFutures()) return true;
    return false;
  }

  private static BaseService2 dataDescriptor(MWInstrument inst) {
    BaseService s = inst == null ? null : getRealTimeService(inst);
    if (s == null) {
      List<BaseService> l = getConnectedServices();
      if (!l.isEmpty()) s = l.get(0);
    }
    return s == null ? null : s.getDescriptor();
  }

  public static boolean hasHistoricalPrices(MWInstrument inst) { BaseService2 d = dataDescriptor(inst); return d != null && d.supportsHistory(); }
  /** Tick history is available. */
  public static boolean hasBarData(MWInstrument inst) { BaseService2 d = dataDescriptor(inst); return d != null && d.supportsHistory(); }
  /** The services' historical trades say whether each traded at the bid or the ask. */
  public static boolean hasHistoricalBidAsk(MWInstrument inst) { return hasBarData(inst); }
  public static boolean hasVolumeData(MWInstrument inst) { return inst == null || !inst.isCash(); }
  public static boolean hasOptionData(MWInstrument inst) { BaseService2 d = dataDescriptor(inst); return d != null && Util.in(InstrumentType.FUTURE_OPTION, (Object[])d.getInstrumentTypes()); }
  public static boolean isPriceSupported(MWInstrument inst) { return inst == null || !inst.isCash(); }
  public static boolean supportsTickBars(MWInstrument inst) { return hasBarData(inst); }
  public static boolean supportsConstantVolume(MWInstrument inst) { return hasBarData(inst) && hasVolumeData(inst); }

  private static BaseService2 primary() {
    List<AccountBinding> l = bindings();
    return l.isEmpty() ? null : l.get(0).getService().getDescriptor();
  }

  /** The main connection quotes bid and ask only (forex dealers). */
  public static boolean isBidAskService() {
    BaseService2 d = primary();
    if (d == null) return false;
    for (InstrumentType t : d.getInstrumentTypes()) if (t != InstrumentType.CASH) return false;
    return d.getInstrumentTypes().length > 0;
  }

  /** The main connection trades on last prices (an exchange feed). */
  public static boolean isLastPriceService() { return primary() != null && !isBidAskService(); }
  /** The main connection is a futures broker. */
  public static boolean isPrimaryConfigService() { BaseService2 d = primary(); return d != null && d.getServiceType().isRithmic(); }
  /** The main connection is a crypto exchange. */
  public static boolean isSecondaryConfigService() { BaseService2 d = primary(); return d != null && d.supportsApiKey(); }

  /** The default symbols of the connections. */
  public static List<String> getSupportedSymbols() {
    List<String> l = new ArrayList<>();
    for (AccountBinding b : bindings()) {
      String[] syms = b.getService().getDescriptor().getDefaultSymbols();
      if (syms != null) for (String s : syms) if (!l.contains(s)) l.add(s);
    }
    return l;
  }

  public static TableColumnInfo[] getAccountColumns() { BaseService2 d = primary(); return d == null || d.getAccountColumns() == null ? Columns.Account.RITHMIC : d.getAccountColumns(); }
  public static TableColumnInfo[] getTradeHistoryColumns() { BaseService2 d = primary(); return d == null || d.getTradeHistoryColumns() == null ? Columns.TradeHistory.RITHMIC : d.getTradeHistoryColumns(); }
  public static List getQuoteColumns() {
    BaseService2 d = primary();
    TableColumnInfo[] c = d == null ? null : d.getDefaultQuoteColumns();
    return c == null ? new ArrayList() : new ArrayList(java.util.Arrays.asList(c));
  }

  // ---- time and batching

  /** The server's time (the local clock moved by the offset the connected service measured). */
  public static long getServerTime() { return System.currentTimeMillis() + timeOffset; }

  /** How far the server's clock is ahead of the local one. */
  public static void setTimeOffset(long offset) { timeOffset = offset; }

  /** True once the program is closing: background loads stop and are not logged. */
  public static boolean isBackFillCancelled() { return shuttingDown; }

  /** Holds subscription changes back until the matching resetAll(). */
  public static synchronized void refreshAll() { holdCount++; }

  /** Ends a refreshAll(); the last one sends the held subscription changes. */
  public static void resetAll() {
    synchronized (ServiceHome.class) {
      if (holdCount > 0) holdCount--;
      if (holdCount > 0) return;
    }
    for (BaseService s : getConnectedServices()) s.flushSubscriptions();
  }

  public static synchronized boolean isHeld() { return holdCount > 0; }

  /** Bars of the instrument's time bar size from the service of its source, oldest first. */
  public static List getHistoricalBars(MWInstrument inst, BarSize size, long start, long end) throws MWException {
    if (inst.isCustomContinuous()) return getContinuousHistory(inst, start, end, (c, from, to) -> getHistoricalBars(c, size, from, to));
    BaseService s = getRealTimeService(inst);
    if (s == null) throw new MWException(ErrorCodes.E_CONNECTION_FAILED, "No connection for " + inst);
    return s.getBars(new DataRequest(inst, size.getIntervalMinutes()), start, end);
  }

  /** Trades of the instrument from the service of its source, oldest first. */
  public static List getHistoricalTicks(MWInstrument inst, long start, long end) throws MWException {
    if (inst.isCustomContinuous()) return getContinuousHistory(inst, start, end, ServiceHome::getHistoricalTicks);
    BaseService s = getRealTimeService(inst);
    if (s == null) throw new MWException(ErrorCodes.E_CONNECTION_FAILED, "No connection for " + inst);
    return s.getTicks(new DataRequest(inst, 0), start, end);
  }

  /** Bars or trades of one dated contract from start to end. */
  private interface History { List get(MWInstrument contract, long start, long end) throws MWException; }

  /**
   * The history of a continuous future built across its root's contracts: each period from the
   * contract active then (from the roll of the contract before it, by the root's roll settings, or
   * its expiry where they name no roll day, up to its own roll), the last one up to end from the
   * active contract. With back-adjust on, the price gap at each roll (the later contract's price
   * less the earlier's, at the earlier one's last bar or trade) is added to everything before it.
   */
  private static List getContinuousHistory(MWInstrument inst, long start, long end, History h) throws MWException {
    MWInstrument c = inst.getActiveContract();
    if (c == null) throw new MWException(ErrorCodes.E_CONNECTION_FAILED, "No active contract for " + inst);
    RollSettings rs = inst.getRollSettings(null);
    boolean adjust = rs.getAdjustMethod() == Enums.BackAdjustMethod.DIFFERENCE;
    List<MWInstrument> earlier = new ArrayList<>();
    for (Object o : SymbolUtil.getContractsBetween(c, start, end)) { // newest first
      ExpiringContract ec = (ExpiringContract) o;
      MWInstrument known = MWInstrument.get(ec.getSymbol(), c.getSourceType());
      if (ec.getExpiry().getTime() < c.getExpiryTime()) earlier.add(known != null ? known : ec.buildInstrument(c.getSourceType()));
    }
    List ret = new ArrayList();
    List laterPre = null;
    Object laterFirst = null;
    float adj = 0;
    for (int i = 0; c != null && end > start; i++) {
      MWInstrument prev = i < earlier.size() ? earlier.get(i) : null;
      RollInfo ri = prev == null ? null : getRollInfo(prev, rs);
      long from = prev == null ? start : Math.max(start, Math.min(end, ri == null ? prev.getExpiryTime() : ri.rollTime));
      // To measure the gap, the contract is also asked for the 4 days (a weekend) before its period.
      List part = from >= end ? new ArrayList() : h.get(c, adjust && from > start ? from - 4 * 86400000L : from, end);
      List pre = new ArrayList(), body = new ArrayList();
      for (Object o : part) if (timeOf(o) < end) (timeOf(o) < from ? pre : body).add(o);
      if (adjust && laterPre != null && !body.isEmpty()) {
        Object last = body.get(body.size() - 1), at = laterFirst;
        for (Object o : laterPre) if (timeOf(o) <= timeOf(last)) at = o;
        if (at != null) adj += priceOf(at) - priceOf(last);
      }
      for (int k = body.size() - 1; k >= 0; k--) ret.add(shifted(body.get(k), adj));
      laterPre = pre;
      laterFirst = body.isEmpty() ? laterFirst : body.get(0);
      end = from;
      c = prev;
    }
    java.util.Collections.reverse(ret);
    return ret;
  }

  private static long timeOf(Object o) { return o instanceof Bar ? ((Bar) o).getStartTime() : ((Tick) o).getTime(); }

  private static float priceOf(Object o) { return o instanceof Bar ? ((Bar) o).getClose() : ((Tick) o).getPrice(); }

  /** A bar or trade with its prices moved by d. */
  private static Object shifted(Object o, float d) {
    if (d == 0) return o;
    if (o instanceof Bar) {
      Bar b = (Bar) o;
      return new OhlcBar(null, b.getStartTime(), b.getHigh() + d, b.getLow() + d, b.getOpen() + d, b.getClose() + d, b.getVolume());
    }
    Tick t = (Tick) o;
    TickerCanvas m = new TickerCanvas(t.getPrice() + d, t.getVolumeAsFloat(), t.getTime());
    m.setAskTick(t.isAskTick());
    return m;
  }

  /** When the contract rolls to the next one under the settings. */
  public static RollInfo getRollInfo(MWInstrument inst, RollSettings rs) { return RollInfo.of(inst, rs); }

  // ---- orders

  private static BaseService serviceFor(MWOrder o) throws MWException {
    BaseService s = getService(o.getAccountID());
    if (s == null || !s.isRunning()) throw new MWException(ErrorCodes.E_CONNECTION_FAILED, "No connection for account " + o.getAccountID());
    return s;
  }

  /** Sends the order to the service of its account. */
  public static void placeOrder(MWOrder order, OrderContext context) throws MWException {
    BaseService s = serviceFor(order);
    OrderDirectory.createOrder(order);
    s.placeOrder(order);
  }

  /** Sends the orders: as one OCA group when they share a group id, else one by one. */
  public static void placeOrders(List orders, OrderContext context) throws MWException {
    if (Util.isEmpty(orders)) return;
    MWOrder first = (MWOrder)orders.get(0);
    boolean oca = !Util.isEmpty(first.getOCAId());
    for (MWOrder o : (List<MWOrder>)orders) {
      OrderDirectory.createOrder(o);
      if (!Util.compare(o.getOCAId(), first.getOCAId())) oca = false;
    }
    BaseService s = serviceFor(first);
    if (oca && orders.size() > 1) s.placeOCO(orders);
    else for (MWOrder o : (List<MWOrder>)orders) s.placeOrder(o);
  }

  /** Transmits an order: a new one is placed, a working one with changes is modified. */
  public static void submitOrder(MWOrder order, Object context) throws MWException {
    if (order.isNew() || order.getStatus() == OrderStatus.PRE_SUBMITTED) placeOrder(order, context instanceof OrderContext ? (OrderContext)context : null);
    else if (order.isAdjusted()) modifyOrder(order);
  }

  public static void modifyOrder(MWOrder order) throws MWException { serviceFor(order).modifyOrder(order); }

  /** Cancels a working order; one never transmitted is just dropped. */
  public static void cancelOrder(MWOrder order) throws MWException {
    if (order.isNew() || order.getStatus() == OrderStatus.PRE_SUBMITTED) {
      OrderDirectory.discardOrder(order);
      return;
    }
    serviceFor(order).cancelOrder(order);
  }

  /**
   * With "confirm close position" (read as isShowVolumeBars) on, the user closing a position from a
   * window (a non-null context) says yes first; true when there is nothing to ask or the answer is yes.
   */
  public static boolean confirmClose(Account account, MWInstrument inst, Object context) {
    float pos = PositionDirectory.getPosition(inst, account);
    return pos == 0 || context == null || !AppSettings.isShowVolumeBars() || ChartLinkOpener.confirm(context, "LBL_CONFIRM_CLOSE_POSITION",
        Labels.get("MSG_CONFIRM_CLOSE_POSITION", AllowedOptionRegistry.formatQuantity(pos, inst), inst.getSymbol(), account));
  }

  /**
   * Closes the account's net position in the instrument with a market order, cancelling its
   * working orders in the instrument first when asked.
   */
  public static void flattenPosition(Account account, MWInstrument inst, boolean cancelOrders, OrderContext context) throws MWException {
    if (account == null || inst == null) return;
    float pos = PositionDirectory.getPosition(inst, account);
    if (!confirmClose(account, inst, context)) return;
    if (cancelOrders) {
      for (MWOrder o : (List<MWOrder>)OrderDirectory.getOpenOrders(inst)) {
        if (Util.compare(o.getAccountID(), account.getAccountID()) && o.isActive()) cancelOrder(o);
      }
    }
    if (pos == 0) return;
    MWOrder o = new MWOrder(account.getAccountID(), LiveTicker.get(inst), pos > 0 ? OrderAction.SELL : OrderAction.BUY, OrderType.MKT);
    o.setQuantity(Math.abs(pos));
    o.setTif(inst.getDefaultTIF());
    o.setEntryOrder(false);
    placeOrder(o, context);
  }

  /**
   * Closes the account's position in the instrument and opens the same size the other way, with
   * one market order of twice the position. Working orders in the instrument are cancelled first.
   */
  public static void reversePosition(Account account, MWInstrument inst, OrderContext context) throws MWException {
    if (account == null || inst == null) return;
    float pos = PositionDirectory.getPosition(inst, account);
    if (pos == 0) return;
    for (MWOrder o : (List<MWOrder>)OrderDirectory.getOpenOrders(inst)) {
      if (Util.compare(o.getAccountID(), account.getAccountID()) && o.isActive()) cancelOrder(o);
    }
    MWOrder o = new MWOrder(account.getAccountID(), LiveTicker.get(inst), pos > 0 ? OrderAction.SELL : OrderAction.BUY, OrderType.MKT);
    o.setQuantity(Math.abs(pos) * 2);
    o.setTif(inst.getDefaultTIF());
    placeOrder(o, context);
  }

  /**
   * Moves the working stops that protect the account's position to its average price, offset by
   * the given ticks into profit; with no working stop, a stop is placed there for the position.
   */
  public static void breakEven(Account account, MWInstrument inst, int offsetTicks, OrderContext context) throws MWException {
    if (account == null || inst == null) return;
    float pos = PositionDirectory.getPosition(inst, account);
    if (pos == 0) return;
    float avg = PositionDirectory.getAvgPrice(inst, account);
    float price = inst.round(avg + (pos > 0 ? 1 : -1) * offsetTicks * inst.getMinTickFloat());
    // A stop at break even must lie behind the market: the position has to be in profit by more.
    LiveTicker t = LiveTicker.get(inst);
    float mkt = t.getCurrentPrice(pos);
    if (t.isValueValid(mkt) && (pos > 0 ? price >= mkt : price <= mkt))
      throw new MWException(ErrorCodes.E_PLACE_ORDER, "The position is not far enough in profit to stop it at " + inst.formatValue(price));
    boolean moved = false;
    for (MWOrder o : (List<MWOrder>)OrderDirectory.getOpenOrders(inst)) {
      if (!Util.compare(o.getAccountID(), account.getAccountID()) || !o.isActive()) continue;
      // A stop protects the position when it closes it: a sell stop for a long, a buy stop for a short.
      if (!(o.isStop() || o.isTrail()) || o.isBuy() == (pos > 0)) continue;
      if (o.isTrail()) o.setTrailStopPrice(price);
      else o.setAdjustedAuxPrice(price);
      if (o.getType() == OrderType.STPLMT) o.setAdjustedLimitPrice(price);
      modifyOrder(o);
      moved = true;
    }
    if (moved) return;
    MWOrder o = new MWOrder(account.getAccountID(), LiveTicker.get(inst), pos > 0 ? OrderAction.SELL : OrderAction.BUY, OrderType.STP);
    o.setQuantity(Math.abs(pos));
    o.setAuxPrice(price);
    o.setTif(inst.getDefaultTIF());
    o.setEntryOrder(false);
    placeOrder(o, context);
  }

  /**
   * Places an entry with its attached stop (or trailing stop) and target: they go with it as one
   * bracket where the service keeps brackets, and wait for its fill otherwise.
   */
  public static void submitBracketOrder(MWOrder entry, MWOrder stop, MWOrder target, Object context) throws MWException {
    OrderContext ctx = context instanceof OrderContext ? (OrderContext)context : null;
    OrderDirectory.createOrder(entry);
    for (MWOrder child : new MWOrder[] {stop, target}) {
      if (child == null) continue;
      OrderDirectory.createOrder(child);
      child.setParentId(entry.getOrderId());
      child.setStatus(OrderStatus.PRE_SUBMITTED);
    }
    if (stop != null || target != null) holdUntilFilled(entry, ctx);
    placeOrder(entry, ctx);
  }

  // ---- the one-click orders of the trade windows (DOM, order book, chart)

  /** How many ticks from its entry (or from the market) a combo's other order starts. */
  public static final int COMBO_OFFSET_TICKS = 10;

  public static void buyMarket(Ticker ticker, Account account, float qty, TIF tif, ExitStrategy es, OrderContext context) {
    market(ticker, account, OrderAction.BUY, qty, tif, es, context);
  }

  public static void sellMarket(Ticker ticker, Account account, float qty, TIF tif, ExitStrategy es, OrderContext context) {
    market(ticker, account, OrderAction.SELL, qty, tif, es, context);
  }

  /** A buy limit at the bid, offsetTicks below it. */
  public static void buyLimitAtBid(Ticker ticker, Account account, float qty, TIF tif, int offsetTicks, ExitStrategy es, OrderContext context) {
    if (!check(ticker, account, qty, context)) return;
    float price = ticker.round(bid(ticker) - offsetTicks * ticker.getMinTickFloat());
    send(context, es, entry(ticker, account, OrderAction.BUY, OrderType.LMT, qty, tif, null, price));
  }

  /** A sell limit at the ask, offsetTicks above it. */
  public static void sellLimitAtAsk(Ticker ticker, Account account, float qty, TIF tif, int offsetTicks, ExitStrategy es, OrderContext context) {
    if (!check(ticker, account, qty, context)) return;
    float price = ticker.round(ask(ticker) + offsetTicks * ticker.getMinTickFloat());
    send(context, es, entry(ticker, account, OrderAction.SELL, OrderType.LMT, qty, tif, null, price));
  }

  /** A buy limit joining the bid. */
  public static void buyLimit(Ticker ticker, Account account, float qty, TIF tif, OrderExpiry expiry, OrderContext context) {
    if (check(ticker, account, qty, context)) send(context, null, entry(ticker, account, OrderAction.BUY, OrderType.LMT, qty, tif, expiry, bid(ticker)));
  }

  /** A sell limit joining the ask. */
  public static void sellLimit(Ticker ticker, Account account, float qty, TIF tif, OrderExpiry expiry, OrderContext context) {
    if (check(ticker, account, qty, context)) send(context, null, entry(ticker, account, OrderAction.SELL, OrderType.LMT, qty, tif, expiry, ask(ticker)));
  }

  /** A buy stop one tick above the ask. */
  public static void placeStopBuy(Ticker ticker, Account account, float qty, TIF tif, OrderExpiry expiry, OrderContext context) {
    if (check(ticker, account, qty, context)) send(context, null, entry(ticker, account, OrderAction.BUY, OrderType.STP, qty, tif, expiry, away(ticker, OrderAction.BUY, false, 1)));
  }

  /** A sell stop one tick below the bid. */
  public static void placeStopSell(Ticker ticker, Account account, float qty, TIF tif, OrderExpiry expiry, OrderContext context) {
    if (check(ticker, account, qty, context)) send(context, null, entry(ticker, account, OrderAction.SELL, OrderType.STP, qty, tif, expiry, away(ticker, OrderAction.SELL, false, 1)));
  }

  /** A buy market-if-touched one tick below the bid. */
  public static void placeMitBuy(Ticker ticker, Account account, float qty, TIF tif, OrderExpiry expiry, OrderContext context) {
    if (check(ticker, account, qty, context)) send(context, null, entry(ticker, account, OrderAction.BUY, OrderType.MIT, qty, tif, expiry, away(ticker, OrderAction.BUY, true, 1)));
  }

  /** A sell market-if-touched one tick above the ask. */
  public static void placeMitSell(Ticker ticker, Account account, float qty, TIF tif, OrderExpiry expiry, OrderContext context) {
    if (check(ticker, account, qty, context)) send(context, null, entry(ticker, account, OrderAction.SELL, OrderType.MIT, qty, tif, expiry, away(ticker, OrderAction.SELL, true, 1)));
  }

  // At a price (a click on a DOM row or a chart's price axis).

  public static void buyLimit(Ticker ticker, Account account, float qty, float price, ExitStrategy es, OrderContext context) {
    if (check(ticker, account, qty, context)) send(context, es, entry(ticker, account, OrderAction.BUY, OrderType.LMT, qty, null, null, price));
  }

  public static void sellLimit(Ticker ticker, Account account, float qty, float price, ExitStrategy es, OrderContext context) {
    if (check(ticker, account, qty, context)) send(context, es, entry(ticker, account, OrderAction.SELL, OrderType.LMT, qty, null, null, price));
  }

  public static void placeStopBuy(Ticker ticker, Account account, float qty, float price, ExitStrategy es, OrderContext context) {
    if (check(ticker, account, qty, context)) send(context, es, entry(ticker, account, OrderAction.BUY, OrderType.STP, qty, null, null, price));
  }

  public static void placeStopSell(Ticker ticker, Account account, float qty, float price, ExitStrategy es, OrderContext context) {
    if (check(ticker, account, qty, context)) send(context, es, entry(ticker, account, OrderAction.SELL, OrderType.STP, qty, null, null, price));
  }

  public static void placeMitBuy(Ticker ticker, Account account, float qty, float price, ExitStrategy es, OrderContext context) {
    if (check(ticker, account, qty, context)) send(context, es, entry(ticker, account, OrderAction.BUY, OrderType.MIT, qty, null, null, price));
  }

  public static void placeMitSell(Ticker ticker, Account account, float qty, float price, ExitStrategy es, OrderContext context) {
    if (check(ticker, account, qty, context)) send(context, es, entry(ticker, account, OrderAction.SELL, OrderType.MIT, qty, null, null, price));
  }

  /** A combo whose entry goes at the market's side for the action (the bid for a buy limit, ...). */
  public static void placeComboOrder(OrderCombo combo, Ticker ticker, Account account, OrderAction action, float qty, TIF tif, OrderExpiry expiry, OrderContext context) {
    if (combo == null || !check(ticker, account, qty, context)) return;
    boolean buy = action != OrderAction.SELL;
    OrderType type = entryType(combo.name().split("_")[0]);
    float price = type == OrderType.STP ? away(ticker, action, false, 1) : buy ? bid(ticker) : ask(ticker);
    send(context, null, combo(combo, ticker, account, action, qty, tif, expiry, price));
  }

  /** A combo whose entry goes at the price. */
  public static void placeComboOrder(OrderCombo combo, Ticker ticker, Account account, OrderAction action, float qty, float price, ExitStrategy es, OrderContext context) {
    if (combo == null || !check(ticker, account, qty, context)) return;
    send(context, es, combo(combo, ticker, account, action, qty, null, null, price));
  }

  /**
   * The orders of a combo. LIMIT, MARKET and STOP are one entry (a limit or stop on the wrong side
   * of the market becomes the other); ENTRY_EXIT (LIMIT_S, MKT_T, STOP_ML, ...) is an entry with an
   * attached closing order COMBO_OFFSET_TICKS away: a stop (S), stop limit (SL), trailing stop (T,
   * TL) on the losing side, a market-if-touched (MIT) or limit-if-touched (ML) target on the
   * winning side. OCO_... are two entries that cancel each other: OCO_LIMIT, OCO_STOP and OCO_MIT
   * one each way of the market, OCO_A_B one of each type for the action.
   */
  private static List<MWOrder> combo(OrderCombo combo, Ticker ticker, Account account, OrderAction action, float qty, TIF tif, OrderExpiry expiry, float price) {
    List<MWOrder> orders = new ArrayList<>();
    String name = combo.name();
    float tick = ticker.getMinTickFloat();
    boolean buy = action != OrderAction.SELL;
    OrderAction other = buy ? OrderAction.SELL : OrderAction.BUY;
    float ref = ticker.isValueValid(price) ? price : ticker.getMidOrLast();
    if (name.startsWith("OCO_")) {
      String[] p = name.substring(4).split("_");
      String oca = OrderDirectory.genOCOID();
      if (p.length == 1) {
        OrderType t = p[0].equals("STOP") ? OrderType.STP : p[0].equals("MIT") ? OrderType.MIT : OrderType.LMT;
        orders.add(entry(ticker, account, action, t, qty, tif, expiry, offset(ref, tick, action, t, COMBO_OFFSET_TICKS)));
        orders.add(entry(ticker, account, other, t, qty, tif, expiry, offset(ref, tick, other, t, COMBO_OFFSET_TICKS)));
      }
      else {
        OrderType a = p[0].equals("STOP") ? OrderType.STP : p[0].equals("MIT") ? OrderType.MIT : OrderType.LMT;
        OrderType b = p[1].equals("STOP") ? OrderType.STP : p[1].equals("MIT") ? OrderType.MIT : p[1].equals("SL") ? OrderType.STPLMT : OrderType.LMT;
        orders.add(entry(ticker, account, action, a, qty, tif, expiry, offset(ref, tick, action, a, COMBO_OFFSET_TICKS)));
        // Two legs of the same side of the market (a limit and a touch order) keep apart.
        boolean aUp = a == OrderType.STP || a == OrderType.STPLMT, bUp = b == OrderType.STP || b == OrderType.STPLMT;
        int ticks = aUp == bUp ? 2 * COMBO_OFFSET_TICKS : COMBO_OFFSET_TICKS;
        orders.add(entry(ticker, account, action, b, qty, tif, expiry, offset(ref, tick, action, b, ticks)));
      }
      for (MWOrder o : orders) o.setOCAId(oca);
      return orders;
    }
    String[] p = name.split("_");
    OrderType type = entryType(p[0]);
    if (type != OrderType.MKT) {
      // A limit above a buyer's market (below a seller's) would fill at once: it rests as a stop.
      float mkt = buy ? ask(ticker) : bid(ticker);
      boolean through = ticker.isValueValid(mkt) && (buy ? price > mkt : price < mkt);
      if (p.length == 1 && type == OrderType.LMT && through) type = OrderType.STP;
      else if (p.length == 1 && type == OrderType.STP && ticker.isValueValid(mkt) && !through && price != mkt) type = OrderType.LMT;
    }
    MWOrder entry = entry(ticker, account, action, type, qty, tif, expiry, price);
    orders.add(entry);
    if (p.length == 1) return orders;
    String exit = name.substring(p[0].length() + 1);
    OrderType et;
    switch (exit) {
      case "S": et = OrderType.STP; break;
      case "SL": et = OrderType.STPLMT; break;
      case "T": case "TL": et = OrderType.TRAIL; break;
      case "MIT": et = OrderType.MIT; break;
      default: et = OrderType.LIT; break;
    }
    boolean target = et == OrderType.MIT || et == OrderType.LIT;
    float base = type == OrderType.MKT ? ticker.getMidOrLast() : price;
    float dist = COMBO_OFFSET_TICKS * tick;
    float exitPrice = ticker.round(base + (buy == target ? dist : -dist));
    MWOrder child = new MWOrder(account.getAccountID(), ticker, other, et);
    child.setQuantity(qty);
    child.setTif(entry.getTif());
    child.setEntryOrder(false);
    if (et == OrderType.TRAIL) {
      child.setAuxPrice(dist);
      child.setTrailStopPrice(exitPrice);
    }
    else child.setAuxPrice(exitPrice);
    if (et == OrderType.STPLMT || et == OrderType.LIT) child.setLimitPrice(exitPrice);
    child.setStatus(OrderStatus.PRE_SUBMITTED);
    orders.add(child);
    return orders;
  }

  private static OrderType entryType(String part) {
    switch (part) {
      case "MARKET": case "MKT": return OrderType.MKT;
      case "STOP": return OrderType.STP;
      default: return OrderType.LMT;
    }
  }

  // The price ticks away from ref on the side where an order of the type rests for the action:
  // limits and touch orders below the market for a buy, stops above.
  private static float offset(float ref, float tick, OrderAction action, OrderType type, int ticks) {
    boolean up = (action != OrderAction.SELL) == (type == OrderType.STP || type == OrderType.STPLMT);
    return ref + (up ? ticks : -ticks) * tick;
  }

  private static void market(Ticker ticker, Account account, OrderAction action, float qty, TIF tif, ExitStrategy es, OrderContext context) {
    if (check(ticker, account, qty, context)) send(context, es, entry(ticker, account, action, OrderType.MKT, qty, tif, null, 0));
  }

  // Tells the user (over the window the order came from) why no order can be placed.
  private static boolean check(Ticker ticker, Account account, float qty, OrderContext context) {
    String msg = null;
    if (ticker == null) msg = "No instrument";
    else if (account == null) msg = "No account";
    else if (qty <= 0) msg = "No quantity";
    else if (!isRunning(account)) msg = "No connection for account " + account.getAccountID();
    if (msg == null) return true;
    ChartLinkOpener.showError(context, "TITLE_E_SUBMIT_ORDER", msg);
    return false;
  }

  private static boolean isRunning(Account account) {
    BaseService s = getService(account.getAccountID());
    return s != null && s.isRunning();
  }

  private static float bid(Ticker t) {
    return t.isValueValid(t.getBidPrice()) ? t.getBidPrice() : t.getLastPrice();
  }

  private static float ask(Ticker t) {
    return t.isValueValid(t.getAskPrice()) ? t.getAskPrice() : t.getLastPrice();
  }

  // Ticks beyond the market: past the ask for a buy stop, under the bid for a buy touch order.
  private static float away(Ticker t, OrderAction action, boolean touch, int ticks) {
    boolean buy = action != OrderAction.SELL;
    float tick = t.getMinTickFloat();
    if (buy) return touch ? t.round(bid(t) - ticks * tick) : t.round(ask(t) + ticks * tick);
    return touch ? t.round(ask(t) + ticks * tick) : t.round(bid(t) - ticks * tick);
  }

  /** A new entry order; an order expiring at the end of the session is a day order. */
  private static MWOrder entry(Ticker ticker, Account account, OrderAction action, OrderType type, float qty, TIF tif, OrderExpiry expiry, float price) {
    MWOrder o = new MWOrder(account.getAccountID(), ticker, action, type);
    o.setQuantity(qty);
    if (expiry == OrderExpiry.END_OF_SESSION) tif = TIF.DAY;
    o.setTif(tif != null ? tif : ticker.getInstrument().getDefaultTIF());
    price = ticker.round(price);
    if (type == OrderType.LMT) o.setLimitPrice(price);
    else if (type != OrderType.MKT) o.setAuxPrice(price);
    if (type == OrderType.STPLMT || type == OrderType.LIT) o.setLimitPrice(price);
    o.setEntryOrder(true);
    // Offsets in pips, as the order-submission settings ask, for a hedging account's orders.
    o.setUsePips(AppSettings.isAnimate() && account.isHedging());
    return o;
  }

  /**
   * Where the service keeps no brackets (or the entry goes without one, as with an exit strategy),
   * the closing orders attached to an entry wait on the platform and go out when it fills; they
   * are dropped when it is cancelled or rejected.
   */
  private static boolean holdUntilFilled(MWOrder entry, OrderContext context) {
    BaseService s = getService(entry.getAccountID());
    if (s == null || (s.getDescriptor().supportsBrackets() && !entry.isForceClientAttached())) return false;
    entry.addPropertyChangeListener("status", new java.beans.PropertyChangeListener() {
      @Override
      public void propertyChange(java.beans.PropertyChangeEvent evt) {
        if (!entry.isFilled() && !entry.isCancelled()) return;
        entry.removePropertyChangeListener("status", this);
        for (MWOrder c : (List<MWOrder>)entry.getChildOrders()) {
          if (c.getStatus() != OrderStatus.PRE_SUBMITTED || c.isExitStrategy()) continue;
          if (!entry.isFilled()) {
            OrderDirectory.discardOrder(c);
            continue;
          }
          c.setStatus(OrderStatus.NEW);
          AsyncRunner.execute(() -> {
            try {
              placeOrder(c, context);
            }
            catch (Exception e) {
              ChartLinkOpener.showError(context, "TITLE_E_SUBMIT_ORDER", Util.getMessage(e));
            }
          });
        }
      }
    });
    return true;
  }

  private static void send(OrderContext context, ExitStrategy es, MWOrder... orders) {
    List<MWOrder> l = new ArrayList<>();
    for (MWOrder o : orders) l.add(o);
    send(context, es, l);
  }

  /**
   * Sends the orders off the calling thread (a service waits for the broker's answer): an entry
   * with attached closing orders as a bracket, OCO legs as one group. The exit strategy waits on
   * the entries from before they are sent, so a fill at once still places its exits.
   */
  private static void send(OrderContext context, ExitStrategy es, List<MWOrder> orders) {
    MWOrder first = orders.get(0);
    OrderDirectory.createOrder(first);
    List<MWOrder> entries = new ArrayList<>();
    for (MWOrder o : orders) {
      OrderDirectory.createOrder(o);
      if (o.getStatus() == OrderStatus.PRE_SUBMITTED) o.setParentId(first.getOrderId());
      else entries.add(o);
    }
    if (es != null) {
      // The strategy's stops and targets wait on the platform as placeholders and are placed when
      // an entry fills; they must not go out with the entry as a bracket of the service.
      for (MWOrder o : entries) o.setForceClientAttached(true);
      es.attach(context, first.getTif(), entries.toArray(new MWOrder[0]));
    }
    // Orders this program holds and sends itself are warned of, as the order-submission settings
    // ask: closing orders attached to an entry (clientAttach, read as isShowLegend2) and an exit
    // strategy's stop and target, which cancel each other (clientOCO, read as isAutoReconnect).
    if (entries.size() < orders.size() && holdUntilFilled(first, context) && AppSettings.isShowLegend2())
      ChartLinkOpener.showWarning(context, "LBL_SHOW_ATTACH_WARNING", Labels.get("MSG_CLIENT_ATTACH"));
    if (es != null && AppSettings.isAutoReconnect()) ChartLinkOpener.showWarning(context, "LBL_SHOW_OCO_WARNING", Labels.get("MSG_CLIENT_OCO"));
    AsyncRunner.execute(() -> {
      try {
        if (entries.size() > 1) placeOrders(entries, context);
        else placeOrder(first, context);
      }
      catch (Exception e) {
        for (MWOrder o : entries) OrderDirectory.orderRejected(o.getOrderId());
        ChartLinkOpener.showError(context, "TITLE_E_SUBMIT_ORDER", Util.getMessage(e));
      }
    });
  }
}
