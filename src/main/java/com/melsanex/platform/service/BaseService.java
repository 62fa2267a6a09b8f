package com.melsanex.platform.service;

import com.melsanex.common.AsyncRunner;
import com.melsanex.common.MWException;
import com.melsanex.common.Util;
import com.melsanex.platform.common.ChartLinkOpener;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.ConnectionInfo;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;

/**
 * A connection to a broker or data source, as its subclass drives it. These are the operations
 * every service offers (one name each):
 * <ul>
 * <li>connect(params, flag) / disconnect() - log in and out; the flag is the caller's editing or
 * test-only/backfill mode;</li>
 * <li>subscribe(quoteSubs, quoteUnsubs, bookSubs, bookUnsubs, tradeSubs, tradeUnsubs) - change
 * the live subscriptions (lists of LiveTicker);</li>
 * <li>getBars(request, start, end) / getTicks(request, start, end) - history;</li>
 * <li>placeOrder, placeOCO, modifyOrder, cancelOrder, cancelOrders - orders;</li>
 * <li>loadAccounts, loadOrders, loadTrades - read the account state after login;</li>
 * <li>findInstruments / resolveInstrument - instrument search.</li>
 * </ul>
 * This base keeps what they share: the accounts, the tickers asked for and subscribed, their depth
 * books, the clock offset of the server, the wake-up monitor and the waits for answers.
 */
public abstract class BaseService {
  private final BaseService2 descriptor;
  private ConnectionInfo connectionInfo;
  private String password, marketDataPassword;

  protected volatile boolean connected, active, closing;
  /** Set while the service closes its own sockets, so their listeners don't reconnect them. */
  public volatile boolean stopping;
  protected long lastConnectTime;
  private volatile boolean shutdown;
  private volatile long timeOffset;
  private volatile long lastTickTime;

  private final Map<String, Account> accounts = Collections.synchronizedMap(new LinkedHashMap<>());
  private final Set<LiveTicker> quoteRequests = Collections.synchronizedSet(new LinkedHashSet<>());
  private final Set<LiveTicker> depthRequests = Collections.synchronizedSet(new LinkedHashSet<>());
  private final Set<LiveTicker> quoteSubscribed = Collections.synchronizedSet(new LinkedHashSet<>());
  private final Set<LiveTicker> depthSubscribed = Collections.synchronizedSet(new LinkedHashSet<>());
  private final Map<LiveTicker, DepthBook> depthBooks = Collections.synchronizedMap(new LinkedHashMap<>());
  private final Set<Object> waiting = Collections.synchronizedSet(new HashSet<>());
  private ScheduledFuture<?> monitor;

  protected BaseService(BaseService2 descriptor) {
    this.descriptor = descriptor;
  }

  // ---- identity

  public BaseService2 getDescriptor() { return descriptor; }
  public ServiceType getServiceType() { return descriptor.getServiceType(); }

  /** The source the instruments of this service belong to: the family's base (RITHMIC for its brokers). */
  public ServiceType getSourceType() {
    ServiceType t = getServiceType();
    return t != null && (t.isRithmic() || t.isCQG()) ? t.getBaseService() : t;
  }

  /** The connection's name: the service, and the user when known. */
  public String getName() {
    String user = connectionInfo == null ? null : connectionInfo.getUsername();
    return descriptor.getServiceName() + (Util.isEmpty(user) ? "" : " (" + user + ")");
  }

  /** The saved profile of the connection. */
  public ConnectionInfo getConnectionInfo() {
    if (connectionInfo == null) connectionInfo = new ConnectionInfo(getServiceType());
    return connectionInfo;
  }

  public void setConnectionInfo(ConnectionInfo info) { connectionInfo = info; }

  /** The login of the connection in plain text, with the passwords last used to connect. */
  public ConnectionParams getLoginInfo() {
    ConnectionParams p = getConnectionInfo().toCredentials();
    if (password != null) p.setPassword(password);
    if (marketDataPassword != null) p.setDataPassword(marketDataPassword);
    return p;
  }

  protected void setPassword(String pw) { password = pw; }
  protected void setMarketDataPassword(String pw) { marketDataPassword = pw; }

  // ---- the operations of a service

  /** Logs in; returns false when the service refused without an error. */
  public abstract boolean connect(ConnectionParams params, boolean flag) throws MWException;

  public abstract void disconnect();

  /** Changes the live subscriptions. Lists hold LiveTickers. */
  protected abstract void subscribe(List quoteSubs, List quoteUnsubs, List bookSubs, List bookUnsubs, List tradeSubs, List tradeUnsubs);

  public List getBars(DataRequest request, long start, long end) throws MWException { return new ArrayList(); }
  public List getTicks(DataRequest request, long start, long end) throws MWException { return new ArrayList(); }

  public abstract void placeOrder(MWOrder order) throws MWException;

  /** Places orders that cancel each other when one fills; by default one by one, sharing a group id. */
  public void placeOCO(List orders) throws MWException {
    String oca = OrderDirectory.genOCOID();
    for (MWOrder o : (List<MWOrder>)orders) {
      if (Util.isEmpty(o.getOCAId())) o.setOCAId(oca);
      placeOrder(o);
    }
  }

  public void modifyOrder(MWOrder order) throws MWException {
    throw new MWException("E_NOT_SUPPORTED", "Orders can not be modified on " + descriptor.getServiceName());
  }

  public abstract void cancelOrder(MWOrder order) throws MWException;

  public void cancelOrders(List orders) {
    for (MWOrder o : (List<MWOrder>)orders) {
      try { cancelOrder(o); }
      catch (MWException e) { Util.log.warning("BaseService::cancelOrders() " + e.getMessage()); }
    }
  }

  public void loadAccounts() throws MWException {}
  public void loadOrders() {}
  public void loadTrades() {}
  /** Asks for the positions and P&L again. */
  public void replayPnl() {}

  /** Instruments matching the search. */
  protected List findInstruments(String symbol, String description, InstrumentType type, String key, String exchange, boolean activeOnly) {
    return new ArrayList();
  }

  public MWInstrument resolveInstrument(String symbol, InstrumentType type, String key, String exchange) throws MWException {
    MWInstrument i = MWInstrument.get(symbol, exchange, getSourceType());
    if (i != null) return i;
    List l = findInstruments(symbol, null, type, key, exchange, false);
    return l.isEmpty() ? null : (MWInstrument)l.get(0);
  }

  /** The instruments of a user's search: symbol (or its start), description, type and exchange, each optional. */
  public List lookupInstruments(String symbol, String description, InstrumentType type, String exchange) {
    return findInstruments(symbol, description, type, null, exchange, true);
  }

  /** The option series of an underlying: of the option type, expiry and strike when given. */
  public List lookupOptionSeries(String symbol, InstrumentType type, String exchange, OptionType optionType, Long expirationDate, Double strikePrice) {
    return getOptionSeries(symbol, type, exchange, optionType, expirationDate, strikePrice, strikePrice != null);
  }

  /** The expiry dates (times) listed for the symbol's options or contracts. */
  public List lookupExpirations(String symbol, InstrumentType type, String exchange) {
    return getExpirations(symbol, type, exchange);
  }

  /** The panel the user searches this service's instruments in. */
  public search.InstrumentSearchPanel createSearchPanel() { return new search.InstrumentSearchPanel(this, "MSG_SEARCH_INSTRUMENTS"); }

  /** The routes or instruments offered on the exchange. */
  public List searchInstruments(String exchange) { return new ArrayList(); }
  public List getContractsByUnderlying(String underlying) { return new ArrayList(); }
  public List getExchanges() { return descriptor.getExchangeList(); }
  public boolean isIgnoredInstrument(MWInstrument i) { return false; }
  protected List getExpirations(String symbol, InstrumentType type, String exchange) { return new ArrayList(); }
  protected List getStrikePrices(String symbol, InstrumentType type, String exchange, Long expirationDate) { return new ArrayList(); }
  protected List getOptionSeries(String symbol, InstrumentType type, String exchange, OptionType optionType, Long expirationDate, Double strikePrice, boolean matchStrike) { return new ArrayList(); }

  // ---- state and session

  /** Logged in: connected, or active (a service keeping its own connection state). */
  public boolean isLoggedIn() { return connected || active; }
  /** Logged in and not shutting down. */
  public boolean isRunning() { return (active || connected) && !shutdown; }
  public boolean isShutdown() { return shutdown; }
  /** Stops the service for good (program exit). */
  public void shutdown() {
    shutdown = true;
    stopMonitor();
    wakeWaiters();
  }
  public boolean isOfflineMode() { return ServiceHome.isWorkOffline(); }

  /**
   * Starts a new session after login, in which the service subscribes every ticker asked for
   * (getTickers()); later requests are sent as changes.
   */
  protected void initSession() {
    lastConnectTime = currentTime();
    lastTickTime = System.currentTimeMillis();
    synchronized (this) {
      quoteSubscribed.addAll(quoteRequests);
      depthSubscribed.addAll(depthRequests);
    }
  }

  /** Forgets the session: subscriptions go (the requests stay, to be restored) and waiters wake. */
  protected void clearSession() {
    quoteSubscribed.clear();
    depthSubscribed.clear();
    depthBooks.clear();
    wakeWaiters();
  }

  /** Called when the session ends in the service's own resetting. */
  protected void resetSession() {
    active = false;
    clearSession();
  }

  /** The server logged the service out. */
  protected void handleLogout() {
    connected = false;
    active = false;
    clearSession();
    ServiceHome.onDisconnected(this);
  }

  /** Logs in again with the last login and restores the subscriptions. */
  protected void reconnect() {
    try {
      disconnect();
      if (connect(getLoginInfo(), false)) {
        restoreSubscriptions();
        ServiceHome.onConnected(this);
      }
    }
    catch (Exception e) { Util.log.warning("BaseService::reconnect() " + getName() + ": " + Util.getMessage(e)); }
  }

  /** Logged in but nothing has come for three wake-up intervals while tickers are subscribed. */
  protected boolean needsReconnect() {
    return connected && !closing && !quoteSubscribed.isEmpty() && System.currentTimeMillis() - lastTickTime > 3L * getWakeupInterval();
  }

  protected boolean isWakeupEnabled() { return false; }
  protected int getWakeupInterval() { return 60000; }
  protected void doWakeup() {}
  protected int getMaxSubscriptions() { return Integer.MAX_VALUE; }

  /** Starts calling doWakeup() every wake-up interval. */
  protected synchronized void startMonitor() {
    stopMonitor();
    if (!isWakeupEnabled()) return;
    monitor = scheduleWakeup();
  }

  private ScheduledFuture<?> scheduleWakeup() {
    return AsyncRunner.schedule(() -> {
      if (shutdown) return;
      try { doWakeup(); }
      finally { synchronized (this) { if (monitor != null) monitor = scheduleWakeup(); } }
    }, getWakeupInterval());
  }

  protected synchronized void stopMonitor() {
    if (monitor != null) monitor.cancel(false);
    monitor = null;
  }

  // ---- time

  /** The server's clock less the local clock. */
  public void setTimeOffset(long offset) {
    timeOffset = offset;
    ServiceHome.setTimeOffset(offset);
  }

  public long getServerTime() { return System.currentTimeMillis() + timeOffset; }
  public long currentTime() { return getServerTime(); }

  protected static String formatExpiry(long time, SimpleDateFormat f) {
    synchronized (f) { return f.format(new Date(time)); }
  }

  protected static String formatExpiry(Long time, SimpleDateFormat f) {
    return time == null ? null : formatExpiry(time.longValue(), f);
  }

  /** The time of the text, or 0 when it does not parse. */
  protected static long parseTime(String s, SimpleDateFormat f) {
    if (Util.isEmpty(s)) return 0;
    try { synchronized (f) { return f.parse(s).getTime(); } }
    catch (Exception e) { return 0; }
  }

  /** The date of the text, or null when it does not parse. */
  protected static Date parseExpiry(String s, SimpleDateFormat f) {
    long t = parseTime(s, f);
    return t == 0 ? null : new Date(t);
  }

  // ---- requests

  /** Runs a request on the caller's thread, which waits for its answer; its error is logged. */
  protected void runRequest(Request<? extends Exception> r) {
    try { r.run(); }
    catch (Exception e) { Util.log.warning("BaseService::runRequest() " + getName() + ": " + Util.getMessage(e)); }
  }

  /** Runs a request when the throttle allows. */
  protected void runThrottled(RequestThrottle throttle, Runnable r) { throttle.execute(r); }

  /** Marks something the service waits on; a disconnect wakes every such wait. */
  protected void beginWait(Object key) { if (key != null) waiting.add(key); }
  protected void endWait(Object key) { if (key != null) waiting.remove(key); }

  private void wakeWaiters() {
    for (Object o : new ArrayList<>(waiting)) {
      synchronized (o) { o.notifyAll(); }
    }
  }

  /** A request to the server, which may fail with its error. */
  public interface Request<E extends Exception> {
    void run() throws E;
  }

  /**
   * Sends a request and waits (30 s at most) until the answer's handler calls notifyAll on the
   * same key text (interned). The request's error is thrown at once.
   */
  protected <E extends Exception> void requestAndWait(String key, Request<E> request) throws E { requestAndWait(key, 30000L, request); }

  protected <E extends Exception> void requestAndWait(String key, long timeout, Request<E> request) throws E {
    String k = key.intern();
    beginWait(k);
    try {
      synchronized (k) {
        request.run();
        k.wait(timeout);
      }
    }
    catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    finally { endWait(k); }
  }

  // ---- orders

  /** Keeps the sent order in the order directory. */
  protected void trackOrder(MWOrder order) {
    if (order != null && OrderDirectory.findOrder(order.getOrderId()) != order) OrderDirectory.createOrder(order);
  }

  /** Shows the broker's refusal of the order, if it refused it. */
  protected void checkOrderFailure(MWOrder order) {
    if (order == null || (Util.isEmpty(order.getFailedMsg()) && !order.isRejected())) return;
    String msg = !Util.isEmpty(order.getFailedMsg()) ? order.getFailedMsg() : order.getRejectReason();
    Util.log.warning("BaseService::checkOrderFailure() " + order + ": " + msg);
    ChartLinkOpener.showError(null, "TITLE_E_SUBMIT_ORDER", msg);
  }

  /**
   * A depth level of the instrument changed from oldSize to size: orders ahead in the queue of this
   * service's working limit orders at that price left it, so their estimated places move up (an
   * order not yet placed in the queue stands behind the size the level had).
   */
  protected void checkLevelRebuild(MWInstrument is, float price, float size, float oldSize) {
    for (MWOrder o : (List<MWOrder>)OrderDirectory.getOpenOrders(is)) {
      if (!o.isLimit() || getAccount(o.getAccountID()) == null || is.round(o.getLimitPrice()) != is.round(price)) continue;
      int est = o.getEstPositionInQueue();
      if (est < 0) est = Math.round(oldSize);
      else if (size < oldSize) est = Math.max(0, est - Math.round(oldSize - size));
      o.setEstPositionInQueue(Math.min(est, Math.round(size)));
    }
  }

  /** True when sending the order's changes would lose its place in the queue (new price or more quantity). */
  protected boolean isQueueAffected(MWOrder order) {
    if (order == null || !order.isLimit()) return false;
    return order.getAdjustedLimitPrice() != order.getLimitPrice() || Math.abs(order.getAdjustedQuantity()) > Math.abs(order.getQuantity());
  }

  /** Reads the orders again. */
  protected void reloadOrders() {
    OrderDirectory.clearOrders(this);
    loadOrders();
  }

  /** Instruments of this source are looked up again when next used. */
  protected void reloadInstruments() {
    for (MWInstrument i : (List<MWInstrument>)MWInstrument.getAll()) if (i.getSourceType() == getSourceType()) i.setResolved(false);
  }

  /** Asks for the positions again (in the background). */
  protected void refreshPositions() { AsyncRunner.execute(this::replayPnl); }

  /** Drops this service's positions before they are replayed. */
  protected void prepareReplay() {
    for (Position p : PositionDirectory.getAll()) if (getAccount(p.getAccountID()) != null) PositionDirectory.removed(p);
  }

  // ---- accounts

  public void addAccount(Account a) { if (a != null) accounts.put(a.getAccountID(), a); }
  public void clearAccounts() { accounts.clear(); }
  public Account getAccount(String id) { return id == null ? null : accounts.get(id); }
  public List getAccounts() { synchronized (accounts) { return new ArrayList<>(accounts.values()); } }
  public List getAccountIds() { synchronized (accounts) { return new ArrayList<>(accounts.keySet()); } }
  protected void notifyAccountsChanged() { ServiceHome.fireAccountsChanged(this); }

  // ---- tickers and subscriptions

  /** A ticker wants quotes. */
  public void requestQuotes(LiveTicker t) {
    if (quoteRequests.add(t)) flushSubscriptions();
  }

  /** A ticker wants depth (and so quotes). */
  public void requestDepth(LiveTicker t) {
    quoteRequests.add(t);
    if (depthRequests.add(t)) flushSubscriptions();
  }

  public void releaseDepth(LiveTicker t) {
    if (depthRequests.remove(t)) flushSubscriptions();
  }

  /** A ticker no longer wants anything. */
  public void releaseQuotes(LiveTicker t) {
    boolean changed = quoteRequests.remove(t) | depthRequests.remove(t);
    if (changed) flushSubscriptions();
  }

  /** Sends the subscription changes (held back while ServiceHome batches changes, or offline). */
  public void flushSubscriptions() {
    if (!connected && !active) return;
    if (ServiceHome.isHeld()) return;
    List qs = new ArrayList(), qu = new ArrayList(), bs = new ArrayList(), bu = new ArrayList();
    synchronized (this) {
      for (LiveTicker t : new ArrayList<>(quoteRequests)) {
        if (quoteSubscribed.contains(t)) continue;
        if (quoteSubscribed.size() + qs.size() >= getMaxSubscriptions()) break;
        qs.add(t);
      }
      for (LiveTicker t : new ArrayList<>(quoteSubscribed)) if (!quoteRequests.contains(t)) qu.add(t);
      for (LiveTicker t : new ArrayList<>(depthRequests)) if (!depthSubscribed.contains(t)) bs.add(t);
      for (LiveTicker t : new ArrayList<>(depthSubscribed)) if (!depthRequests.contains(t)) bu.add(t);
      quoteSubscribed.addAll(qs);
      quoteSubscribed.removeAll(qu);
      depthSubscribed.addAll(bs);
      depthSubscribed.removeAll(bu);
      for (Object t : bu) depthBooks.remove(t);
    }
    if (qs.isEmpty() && qu.isEmpty() && bs.isEmpty() && bu.isEmpty()) return;
    try { subscribe(qs, qu, bs, bu, new ArrayList(), new ArrayList()); }
    catch (Exception e) { Util.log.warning("BaseService::flushSubscriptions() " + getName() + ": " + Util.getMessage(e)); }
  }

  /** Subscribes again everything asked for (after a login). */
  protected void restoreSubscriptions() {
    synchronized (this) {
      quoteSubscribed.clear();
      depthSubscribed.clear();
    }
    flushSubscriptions();
  }

  /** Marks the tickers as subscribed for quotes. */
  protected void addQuoteTickers(List tickers) {
    if (tickers != null) for (Object t : tickers) quoteSubscribed.add((LiveTicker)t);
  }

  /** The tickers asked for (quotes, and depth for some). */
  public List getTickers() { synchronized (quoteRequests) { return new ArrayList<>(quoteRequests); } }
  public boolean hasNoTickers() { return quoteRequests.isEmpty(); }
  public boolean isQuoteSubscribed(LiveTicker t) { return quoteRequests.contains(t); }
  public boolean isShowDepthEnabled(LiveTicker t) { return depthRequests.contains(t); }
  /** Only quotes (no depth) are wanted for the ticker. */
  protected boolean isQuoteOnly(LiveTicker t) { return !isShowDepthEnabled(t); }

  /** Forgets the ticker's subscription and book (the request stays). */
  protected void removeTicker(LiveTicker t) {
    quoteSubscribed.remove(t);
    depthSubscribed.remove(t);
    depthBooks.remove(t);
  }

  /** The subscribed ticker of the symbol (in this source's form) on the exchange. */
  public LiveTicker findTicker(String symbol, String exchange) {
    if (symbol == null) return null;
    List<LiveTicker> l = new ArrayList<>(quoteRequests);
    for (LiveTicker t : l) {
      if (!symbol.equalsIgnoreCase(t.getSymbol(getSourceType()))) continue;
      String ex = t.getInstrument().getExchange();
      if (Util.isEmpty(exchange) || Util.isEmpty(ex) || exchange.equalsIgnoreCase(ex)) return t;
    }
    return null;
  }

  /** Applies an update received for a ticker. */
  public void dispatchTick(BaseTickerListener update) {
    if (update == null || update.getTicker() == null) return;
    lastTickTime = System.currentTimeMillis();
    try { update.update(update.getTicker(), this); }
    catch (Exception e) { Util.log.warning("BaseService::dispatchTick() " + Util.getMessage(e)); }
    // The book changes level by level without telling anyone; its depth listeners (DOM, order
    // book) hear of it with each quote or trade of the ticker.
    DepthBook b = getDepthBook(update.getTicker());
    if (b != null) b.fireUpdate();
  }

  // ---- depth books

  private final Map<MWInstrument, QuoteState> quoteStates = Collections.synchronizedMap(new LinkedHashMap<>());

  /** The last best bid and ask received for the instrument. */
  protected QuoteState getQuoteState(MWInstrument i) { return quoteStates.computeIfAbsent(i, k -> new QuoteState()); }

  public DepthBook getDepthBook(LiveTicker t) { return t == null ? null : depthBooks.get(t); }
  public DepthBook getDepthBook(MWInstrument i) { return i == null ? null : getDepthBook(LiveTicker.get(i)); }

  /** Installs the ticker's book and tells its depth listeners. */
  public void setDepthBook(LiveTicker t, DepthBook book) {
    if (t == null) return;
    if (book == null) depthBooks.remove(t);
    else depthBooks.put(t, book);
    if (book != null) t.notifyBookUpdate(book);
  }

  /** Tells the ticker's depth listeners that its book changed. */
  public void fireDepthUpdate(LiveTicker t) {
    DepthBook b = getDepthBook(t);
    if (b != null) t.notifyBookUpdate(b);
  }

  /** Tidies the ticker's book and shows it again. */
  protected void resetDepthFor(LiveTicker t) {
    DepthBook b = getDepthBook(t);
    if (b == null) return;
    b.refresh();
    t.notifyBookUpdate(b);
  }

  @Override
  public String toString() { return getName(); }
}
