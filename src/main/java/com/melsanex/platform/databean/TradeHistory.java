/*
 * Represents one executed trade in an account and keeps its P&L and pips up to date. A trade is
 * built either from a CSV line with fromCSV or through the public constructor; both end in init.
 * init works out a signed open quantity for entry trades and may register a listener that
 * recomputes P&L when the position changes. fill applies opposite-side quantities against that
 * open quantity and adds to realizedPnl, and updatePnl combines realizedPnl with unrealized P&L
 * from the ticker's price and the position's exit trades. For writing, addIds must first add this
 * trade's exchange, user, ticker key and account to the shared id map, then toCSV writes the line
 * using that map.
 */
package com.melsanex.platform.databean;

import bean.DataBean;
import com.melsanex.common.Util;
import com.melsanex.platform.common.AllowedOptionRegistry;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.CsvFields;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.Labels;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.order_mgmt.Trade;
import com.melsanex.platform.service.AccountBinding;
import com.melsanex.platform.service.ServiceHome;
import listener.PLUpdateListener;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

/**
 * Ordered newest first through compareTo; equality goes by instrument, account and id, not by
 * execution time.
 */
public class TradeHistory extends DataBean implements Trade, Comparable<TradeHistory>
{
  /**
   * Reads columns 0 to 15 by position: the symbol, exchange, account and user columns hold ids
   * that are turned back into values through data. Returns null for an empty line or when the
   * symbol resolves to no instrument.
   */
  public static TradeHistory fromCSV(String csvData, Map<String, String> data)
  {
    List<String> values = CsvFields.splitLine(csvData);
    if (Util.isEmpty(values)) return null;

    String symbol = CsvFields.lookup(values.get(1), data);
    MWInstrument instr = MWInstrument.resolveFromKey(symbol);
    if (instr == null)
    {
      Util.log.warning("TradeHistory::fromCSV() unable to resolve instrument: "+symbol);
      return null;
    }

    TradeHistory o = new TradeHistory();
    o.id = values.get(0);
    o.ticker = LiveTicker.get(instr);
    o.exchange = CsvFields.lookup(values.get(2), data);
    // An exchange equal to the instrument's own is kept as null, so getExchange falls back to the
    // instrument.
    if (Util.compare(o.exchange, instr.getExchange())) o.exchange = null;
    o.accountId = CsvFields.lookup(values.get(3), data);
    o.userId = CsvFields.lookup(values.get(4), data);
    o.orderId = values.get(5);
    o.positionId = values.get(6);
    o.transId = values.get(7);
    // Any code other than "B" (any case) becomes SELL, so only BUY and SELL come back from a file.
    o.action = Util.compareIgnoreCase(Util.decodeCsv(values.get(8)), "B") ? OrderAction.BUY : OrderAction.SELL;
    o.entry = CsvFields.parseBoolean(values.get(9));
    o.execTime = CsvFields.parseLong(values.get(10));
    o.price = CsvFields.parseFloat(values.get(11));
    String qty = values.get(12);
    // A value with a decimal point that ends in a digit, such as "1.5", is read as a plain float.
    // Anything else, such as "3" or "1.", goes through parseQuantity, and if that throws,
    // Util.toFloat is used instead and a warning is logged.
    if (qty.indexOf('.') >= 0 && Character.isDigit(qty.charAt(qty.length() - 1)))
      o.quantity = CsvFields.parseFloat(qty);
    else
    {
      try {
        o.quantity = AllowedOptionRegistry.parseQuantity(qty);
      }
      catch (Exception e) {
        o.quantity = Util.toFloat(qty);
        Util.log.warning("TradeHistory::fromCSV() unable to parse quantity: "+qty);
      }
    }
    o.pnl = CsvFields.parseDouble(values.get(13));
    o.balance = CsvFields.parseDouble(values.get(14));
    o.commission = CsvFields.parseDouble(values.get(15));
    // A stored commission of 0 is recomputed from the ticker for this quantity.
    if (o.commission == 0) o.commission = o.ticker.calcCommission(o.getQuantity());

    // toCSV writes the id as empty when it equals transId, or orderId when transId is empty. This
    // restores it in the same order, transId first, so the id survives a round trip.
    if (Util.isEmpty(o.id))
    {
      if (!Util.isEmpty(o.transId)) o.id = o.transId;
      else if (!Util.isEmpty(o.orderId)) o.id = o.orderId;
    }

    // Must run last, because init reads entry, action, quantity, positionId and the account that
    // were set above.
    o.init();
    return o;
  }

  /**
   * Field order must match the column indexes read in fromCSV (0 to 15). Symbol, exchange, account
   * and user are written through the id map that addIds filled. The P&L is written as held: getPnl
   * gives 0 while the account is not logged in.
   */
  public static void toCSV(TradeHistory th, Map<String, String> data, PrintWriter w)
  {
    String exch = th.exchange;
    // An exchange equal to the ticker's exchange symbol is written as empty, which keeps it out of
    // the id map.
    if (Util.compare(exch, th.ticker.getExchangeSymbol()))
      exch = "";
    String userId = th.userId;
    // The user of a simulated account is not written, and addIds skips it by the same rule.
    if (Util.compare(th.accountId, "simulated"))
      userId = null;
    String id = th.id;
    if (Util.compare(id, th.transId) || (Util.isEmpty(th.transId) && Util.compare(id, th.orderId))) id = null;
    // Action is written as "B" or "S" in column 8, which is the only form fromCSV reads back.
    CsvFields.writeLine(w, id, CsvFields.lookup(th.ticker.getKey(), data), CsvFields.lookup(exch, data),
        CsvFields.lookup(th.accountId, data), CsvFields.lookup(userId, data),
        th.orderId, th.positionId, th.transId, th.isBuy() ? "B" : "S", th.entry, th.execTime,
        Util.formatFloatShort(th.price, 8), AllowedOptionRegistry.quantityToString(th.quantity), Util.formatDoubleShort(th.pnl, 4),
        Util.formatDoubleShort(th.balance, 4), Util.formatDoubleShort(th.commission, 8));
  }

  /**
   * Applies the same blanking of exchange and user as toCSV, so every value that toCSV looks up
   * already has an entry. It returns the updated counter, which the caller passes to the next
   * trade that shares the map.
   */
  public static int addIds(TradeHistory th, Map<String, String> ids, int count)
  {
    String exch = th.exchange;
    if (Util.compare(exch, th.ticker.getExchangeSymbol())) exch = "";
    count = CsvFields.addId(exch, ids, count);
    String userId = th.userId;
    if (Util.compare(th.accountId, "simulated"))
      userId = null;
    count = CsvFields.addId(userId, ids, count);
    if (th.ticker != null) count = CsvFields.addId(th.ticker.getKey(), ids, count);
    count = CsvFields.addId(th.accountId, ids, count);
    return count;
  }

  private TradeHistory() {}

  /**
   * The quantity is stored as an absolute value, so direction lives only in action. An exchange
   * equal to the ticker's exchange symbol is dropped in favour of the instrument's exchange.
   */
  public TradeHistory(Ticker ticker, String id, String userId, String accountId, String transId, String positionId, String orderId, long execTime,
      String exchange, OrderAction action, float quantity, float price, boolean entry, double pnl, double commission, double balance)
  {
    this.ticker = ticker;
    this.id = id;
    this.userId = userId;
    this.accountId = accountId;
    this.transId = transId;
    this.positionId = positionId;
    this.orderId = orderId;
    this.execTime = execTime;
    this.exchange = exchange;
    if (Util.compare(this.exchange, ticker.getExchangeSymbol()))
      this.exchange = null;
    this.action = action;
    this.quantity = Math.abs(quantity);
    this.price = price;
    this.entry = entry;
    this.pnl = pnl;
    this.commission = commission;
    this.balance = balance;
    if (commission == 0) this.commission = ticker.calcCommission(quantity);
    init();
  }

  /**
   * openQuantity is signed: a buy entry of 5 gives +5 and a sell entry of 5 gives -5. Exits keep
   * 0, so fill passes their quantities straight through.
   */
  private void init()
  {
    if (this.entry)
    {
      openQuantity = Math.abs(quantity);
      if (!isBuy()) openQuantity *= -1;
    }
    // A listener is registered only for live, non-replay entries that have a position id and
    // belong to an account with P&L support.
    if (isEntry() && !Util.isEmpty(positionId) && !isReplay() && supportsPL())
      PositionDirectory.addPLListener(getMWInstrument(), getAccountId(), plListener);
    updatePnl();
    updatePips();
  }

  @Override
  public void destroy()
  {
    // Unregisters the position listener so that later position updates no longer recompute this
    // trade.
    destroyed = true;
    PositionDirectory.removePLListener(plListener);
  }

  @Override
  public boolean equals(Object o)
  {
    // A non-TradeHistory argument, or a null id on this side when the other id is set, ends in the
    // catch and gives false.
    if (o == this) return true;

    try {
      TradeHistory th = (TradeHistory)o;
      if (!Util.compare(th.getMWInstrument(), getMWInstrument())) return false;
      if (!Util.compare(accountId, th.accountId)) return false;
      // When neither side has an id, the trades match only if both have the same non-null orderId.
      if (id == null && th.id == null)
      {
        if (orderId == null || th.orderId == null) return false;
        return orderId.equals(th.orderId);
      }
      return id.equals(th.id);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
      return false;
    }
  }

  @Override
  public int compareTo(TradeHistory th)
  {
    if (th == this) return 0;
    if (th.execTime > execTime) return 1;
    if (th.execTime < execTime) return -1;
    if (id == null) return th.id == null ? 0 : -1;
    if (th.id == null) return 1;
    return id.compareTo(th.id);
  }

  @Override
  public String formatPrice(float value)
  {
    return getMWInstrument().formatValue(value);
  }

  @Override
  public String format(String prop)
  {
    switch (prop)
    {
    case "price":
    case "avgPrice":
    case "entryPrice":
    case "exitPrice":
    {
      if (getMWInstrument() == null) return "";
      // getProperty returns a boxed float for each of these four properties.
      float value = (Float)getProperty(prop);
      if (!getMWInstrument().isValueValid(value)) return "";
      return formatPrice(value);
    }
    case "quantity": return AllowedOptionRegistry.formatQuantity(Math.abs(quantity), getMWInstrument());
    case "pips": return (pips == 0 ? "" : Util.formatDouble(pips, 1));
    case "underlying": return getMWInstrument() == null ? "" : getMWInstrument().getUnderlying();
    case "action": return isBuy() ? Labels.get("LBL_BOT") : Labels.get("LBL_SLD");
    case "pnl": {
      double val = getPnl();
      // A P&L of exactly 0 shows blank, and so does one from an account without P&L support.
      if (val == 0) return "";
      return AllowedOptionRegistry.formatCurrency(val);
    }
    case "balance": return AllowedOptionRegistry.formatCurrency(getBalance());
    case "commission": {
      if (getMWInstrument() != null && getMWInstrument().isCrypto())
        return Util.formatDoubleShort(getCommission(), 8);
      return AllowedOptionRegistry.formatCurrency(getCommission());
    }
    case "entry": if (entry) return Labels.get("LBL_ENTRY"); return Labels.get("LBL_EXIT");
    case "execTime":return AllowedOptionRegistry.formatTime(execTime, AppSettings.getChartTimeZone());
    case "symbol": return getMWInstrument() == null ? "" : getMWInstrument().getSymbol();
    case "symbolDisplay": return getMWInstrument() == null ? "" : getMWInstrument().getSymbolDisplay();
    case "exchange": return Util.toString(this.getExchange());
    case "transId": return transId;
    case "orderId": return orderId;
    case "serviceType": return getServiceType() == null ? "" : getServiceType().toString();
    default: return Util.toString(getProperty(prop));
    }
  }

  @Override
  public Object getProperty(String prop)
  {
    switch (prop)
    {
    case "entryPrice": return getEntryPrice();
    case "exitPrice": return getExitPrice();
    case "price":
    case "avgPrice": return getPrice();
    case "realizedPnl": return realizedPnl;
    case "pnl": return getPnl();
    case "commission": return getCommission();
    case "symbol": return getMWInstrument().getSymbol();
    case "symbolDisplay": return getMWInstrument().getSymbolDisplay();
    case "underlying": return getMWInstrument().getUnderlying();
    case "instrument": return getMWInstrument();
    case "execTime": return getTime();
    case "action": return getAction();
    case "serviceType": return getServiceType();
    case "serviceName": return getServiceName();
    case "accountId": return getAccountId();
    case "accountName": return getAccount() == null ? "" : getAccount().getDisplayName();
    case "accountCurrency": return getAccount() == null ? "" : getAccount().getBaseCurrency();
    case "connectionName": return getConnectionName();
    case "orderId": return this.getOrderId();
    case "positionId": return getPositionId();
    case "buy": return isBuy();
    case "quantity": return getQuantity();
    case "userId": return getUserId();
    case "entry": return isEntry();
    case "linkedTrade": return getLinkedTrade();
    // Replay trades always use orderId. Other trades use the first non-empty value among transId,
    // orderId, positionId and id.
    case "ticket": {
      if (isReplay()) return orderId;
      if (!Util.isEmpty(transId)) return transId;
      if (!Util.isEmpty(orderId)) return orderId;
      if (!Util.isEmpty(positionId)) return positionId;
      return id;
    }
    case "pips": return pips;
    case "open": return isOpen();
    case "transId": return transId;
    case "id": return getId();
    case "exchange": return getExchange();
    default: return super.getProperty(prop);
    }
  }

  private String getServiceName()
  {
    AccountBinding cs = ServiceHome.getConnection(getAccount());
    return (cs != null ? cs.getService().getServiceType().toString() : "");
  }

  private String getConnectionName()
  {
    AccountBinding cs = ServiceHome.getConnection(getAccount());
    return (cs != null ? cs.getService().getName() : "");
  }

  @Override
  public String getKey()
  {
    String id = this.id;
    if (Util.isEmpty(id)) id = transId;
    if (Util.isEmpty(id)) id = orderId;
    return getMWInstrument().getKey()+"|"+getAccountId()+"|"+id;
  }

  public String getOrderId() { return orderId; }
  public String getId() { return id; }
  public void setId(String id) { this.id = id; }
  public String getAccountId() { return accountId; }
  public Instrument getInstrument() { return ticker; }
  public double getCommission() { return commission; }
  public void setCommission(double commission)
  {
    // The change event fires only when the value actually changes.
    if (commission == this.commission) return;
    double old = this.commission;
    this.commission = commission;
    firePropertyChange("commission", old, commission);
  }

  public long getTime() { return execTime; }
  public boolean isBuy() { return action == OrderAction.BUY || action == OrderAction.BUY_TO_COVER; }
  public float getQuantity() { return quantity; }
  public void setQuantity(float qty) { quantity = Math.abs(qty); }
  public float getAvgPrice() { return getPrice(); }
  public Account getAccount() { return ServiceHome.findAccount(accountId); }
  public String getUserId() { return userId; }

  public Position getPosition()
  {
    // Only open entries resolve a position; exits and closed entries give null.
    if (isOpen() && !Util.isEmpty(positionId))
      return PositionDirectory.find(positionId);
    return null;
  }

  public String getPositionId() { return positionId; }

  public String getTransId() { return transId; }
  public void setTransId(String transId)
  {
    if (Util.compare(this.transId, transId)) return;
    String old = this.transId;
    this.transId = transId;
    firePropertyChange("transId", old, transId);
  }

  public MWInstrument getMWInstrument() { return ticker.getInstrument(); }
  public String getExchange() {
    if (!Util.isEmpty(exchange)) return exchange;
    MWInstrument i = getMWInstrument();
    return (i == null ? null : i.getExchange());
  }
  public OrderAction getAction() { return action; }
  public float getPrice() { return price; }
  public double getBalance() { return balance; }
  public boolean isEntry() { return entry; }
  public boolean isOpen()
  {
    // Only an entry with a position id can be open, and only while that position is found in the
    // directory and reports itself open.
    if (isEntry() && !Util.isEmpty(getPositionId()))
    {
      Position pos = PositionDirectory.find(getPositionId());
      if (pos == null) return false;
      return pos.isOpen();
    }

    return false;
  }

  public TradeHistory getLinkedTrade() { return linkedTrade; }
  public void setLinkedTrade(TradeHistory th) { linkedTrade = th; }

  /**
   * An exit has no entry price of its own and takes it from its linked entry. It gives 0 when
   * there is no linked entry.
   */
  private float getEntryPrice()
  {
    if (isEntry()) return price;
    if (linkedTrade != null && linkedTrade.isEntry())
      return linkedTrade.getPrice();
    return 0;
  }

  private float getExitPrice()
  {
    if (isEntry()) return 0;
    return getPrice();
  }

  private ServiceType getServiceType()
  {
    return getMWInstrument().getSourceType();
  }

  private String getBaseCurrency()
  {
    return AllowedOptionRegistry.getAccountCurrency(getAccountId());
  }

  /**
   * Applies a fill against this entry and returns the quantity it did not absorb. Example:
   * openQuantity +10 with qty -4 realizes P&L on 4 units, leaves +6 and returns 0. With qty -15 it
   * realizes on 10, sets 0 and returns -5 for the next entry. A same-sign qty, or a trade with no
   * open quantity, returns qty unchanged.
   */
  public float fill(float qty, float price)
  {
    if (openQuantity == 0) return qty;

    if ((openQuantity > 0 && qty > 0) || (openQuantity < 0 && qty < 0))
      return qty;

    MWInstrument i = getMWInstrument();
    if (Math.abs(openQuantity) > Math.abs(qty))
    {
      // The P&L sign comes from -qty, so a sell fill of -4 against a long entry counts as closing
      // 4 long units.
      realizedPnl += i.calcPnLAndConvert(getEntryPrice(), price, -qty, getBaseCurrency());
      openQuantity += qty;
      updateInfo();
      return 0;
    }
    realizedPnl += i.calcPnLAndConvert(getEntryPrice(), price, openQuantity, getBaseCurrency());
    float retQty = qty+openQuantity;
    openQuantity = 0;
    updatePnl();
    return retQty;
  }

  public double getPnl()
  {
    // Accounts without P&L support always report 0, whatever is stored.
    if (!supportsPL()) return 0;
    return pnl;
  }

  private void setPnl(double pnl)
  {
    double old = this.pnl;
    this.pnl = pnl;
    firePropertyChange("pnl", old, pnl);
  }

  private void setPips(float pips)
  {
    if (pips == this.pips) return;
    float old = this.pips;
    this.pips = pips;
    firePropertyChange("pips", old, this.pips);
  }

  public void updateInfo()
  {
    updatePips();
    updatePnl();
  }

  /**
   * Returns without change for a missing account, for accounts that either ServiceHome capability
   * check matches, or when P&L is unsupported. Entries get realized plus unrealized P&L; exits
   * only copy it.
   */
  private void updatePnl()
  {
    Account acct = getAccount();
    if (acct == null) return;
    if (ServiceHome.hasOandaAccount(acct) || ServiceHome.hasAccountCapabilityC(acct) || !supportsPL()) return;

    if (isEntry())
    {
      if (acct.isSimulatedAccount())
      {
        setPnl(0);
        realizedPnl = 0;
        return;
      }

      // The price is chosen for the side of the open quantity.
      float mp = ticker.getCurrentPrice(openQuantity);
      // No market price yet (trades read before quotes): nothing gained or lost, not a loss of all.
      if (!ticker.isValueValid(mp)) mp = getEntryPrice();
      MWInstrument inst = getMWInstrument();
      if (isReplay())
      {
        // In replay, only this entry's own fills count: realized P&L plus unrealized P&L on what
        // remains open.
        if (openQuantity == 0) setPnl(realizedPnl);
        else setPnl(realizedPnl + inst.calcPnLAndConvert(getEntryPrice(), mp, openQuantity, getBaseCurrency()));
        return;
      }

      // The position's other trades are taken as its exits; this entry is removed from the list so
      // it does not count itself.
      List<TradeHistory> exitTrades = TradeHistoryDirectory.getByPosition(getPositionId());
      exitTrades.remove(this);
      if (Util.isEmpty(exitTrades))
      {
        // no other trades for this position
        setPnl(realizedPnl + inst.calcPnLAndConvert(getEntryPrice(), mp, openQuantity, getBaseCurrency()));
        return;
      }
      // Don't bother checking if all open quantity is covered.
      float openQty = this.openQuantity;
      // What fill realized on this entry: an exit closing several entries carries the P&L of all
      // of them, so its own P&L is no one entry's.
      double pnl = realizedPnl;
      for(TradeHistory t : exitTrades)
      {
        if (t.isEntry())
        {
          Util.log.severe("TradeHistory::getPnl() linked trade is entry!!! id: "+getId()+" linked id: "+t.getId());
          continue;
        }
        // Signed exit quantities are netted against the entry: a +10 buy entry with a 4-unit sell
        // exit leaves openQty 6, and the unrealized part is priced on those 6 units.
        float qty = Math.abs(t.getQuantity());
        if (!t.isBuy()) qty *= -1;
        openQty += qty;
      }
      // A net of zero means the exits cover the entry, so its P&L is what they realized on it.
      if (openQty == 0) // We might be closed
      {
        setPnl(pnl);
      }
      else if (isOpen())
      {
        setPnl(pnl + inst.calcPnLAndConvert(getEntryPrice(), mp, openQty, getBaseCurrency()));
      }
      else
      {
        setPnl(pnl);
      }
      return;
    }

    // An exit's P&L is copied from its linked entry only once; after it becomes non-zero, later
    // calls leave it alone.
    if (getPnl() != 0) return; // if its already set don't override it
    // if its not an entry just copy the entry PnL
    if (linkedTrade != null)
      setPnl(linkedTrade.getPnl());
  }

  /**
   * Pips are the price distance divided by the point size. For example, 1.1050 against 1.1000 with
   * a point size of 0.0001 gives 50. The sign follows P&L: positive only when P&L is above 0.
   */
  private void updatePips()
  {
    if (!supportsPips()) return;

    float pips;
    if (linkedTrade != null)
      pips = (float)Math.abs((getPrice()-linkedTrade.getPrice())/getMWInstrument().getPointSize());
    else
    {
      float mp = 0;
      // Sells are measured against the ask and buys against the bid, with the last price used when
      // that side is 0.
      if (quantity > 0 && !isBuy()) mp = ticker.getAskPrice();
      else if (quantity > 0) mp = ticker.getBidPrice();
      if (mp == 0) mp = ticker.getLastPrice();
      pips = (float)Math.abs((getPrice()-mp)/getMWInstrument().getPointSize());
    }
    if (getPnl() > 0) setPips(pips);
    else setPips(-1*pips);
  }

  @Override
  public String toString()
  {
    return "TradeHistory::acct: "+accountId+" id: "+id+" userId: "+userId+" symbol: "+getMWInstrument().getKey()+" orderId: "+orderId+" posId: "+positionId+
        " action: "+action+" qty: "+quantity+" price: "+price+" entry: "+entry+" pnl: "+pnl;
  }

  /**
   * Replay accounts always support P&L. For other accounts the answer is cached once an account is
   * found; while the account is missing it returns false and caches nothing.
   */
  public boolean supportsPL()
  {
    if (isReplay()) return true;
    if (this.supportsPL != null) return supportsPL;
    Account acct = getAccount();
    if (acct == null) return false;

    supportsPL = ServiceHome.isAccountSettingsMissing(acct);
    return supportsPL;
  }

  public boolean supportsPips()
  {
    // Only cash instruments whose accounts support P&L, and which neither ServiceHome capability
    // check matches, get pips.
    if (!getMWInstrument().isCash()) return false;
    if (!supportsPL()) return false;

    return (!ServiceHome.hasOandaAccount(getAccount()) && !ServiceHome.hasAccountCapabilityC(getAccount()));
  }

  public boolean isReplay()
  {
    Account acct = getAccount();
    if (acct == null)
    {
      // When the account cannot be found, a replay trade is recognised by its account id prefix.
      if (Util.isEmpty(accountId)) return false;
      return accountId.startsWith("REPLAY-");
    }
    return acct.isReplay();
  }

  private String id, userId, accountId, positionId, orderId, transId;
  private double balance;
  private long execTime;
  private String exchange;
  private OrderAction action;
  private float quantity;
  private float price;
  private boolean entry;
  /**
   * Tri-state cache for supportsPL, where null means not yet decided.
   */
  private Boolean supportsPL = null;
  /**
   * realizedPnl only grows through fill; pnl is the figure published with change events.
   */
  private double pnl, realizedPnl;
  private float pips;
  private double commission;
  private TradeHistory linkedTrade;

  /**
   * Signed open size of an entry, reduced by fill toward 0; it stays 0 for exit trades.
   */
  private float openQuantity;
  private Ticker ticker;

  /**
   * Updates once the entry has no quantity open are ignored.
   */
  private PLUpdateListener plListener = (instr, acctId, pl) -> {
    if (openQuantity == 0) return;
    updatePnl();
    updatePips();
  };
}
