package com.melsanex.platform.databean;

import bean.DataBean;
import com.melsanex.common.Util;
import com.melsanex.platform.common.AllowedOptionRegistry;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.OrderMail;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.TradeRoute;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An order of an account on a ticker. Its prices: the limit price of limit orders, the aux
 * (trigger) price of stop, MIT, trailing and stop-limit orders. Changes the user makes before
 * transmitting (dragging on the chart, the ticket) are kept as "adjusted" values beside the ones
 * the broker has; commitChanges() takes them over, discardChanges() drops them. Closing orders
 * (targets and stops) attached to an entry name it as their parent; orders of one OCA group
 * cancel each other.
 */
public class MWOrder extends DataBean {
  private String orderId, accountId, parentId, tradeId, ocaId, tag, clientId, exchOrderId, failedMsg, rejectCode, rejectReason, sideEffect;
  private final Ticker ticker;
  private OrderAction action;
  private OrderType type;
  private OrderStatus status;
  private TIF tif;
  private float quantity, filled, limitPrice, auxPrice, avgFillPrice, lastFillPrice, trailStopPrice, maxShowQty, positionInQueue;
  private long created = System.currentTimeMillis(), lastFillTime;
  private Date orderDate;
  private int offsetTicks, estPositionInQueue = -1;
  private boolean usePips, entryOrder = true, netClose, maxShowQtyEnabled, rejected, waiting, cancelInProgress, forceClientAttached, exitStrategy;
  private TradeRoute tradeRoute;
  // Values changed by the user and not yet sent (null when unchanged).
  private Float adjLimitPrice, adjAuxPrice, adjQuantity, adjMaxShowQty;
  private TIF adjTif;
  private Boolean adjUsePips, adjMaxShowQtyEnabled;

  public MWOrder(String accountId, Ticker ticker, OrderAction action, OrderType type) {
    this(accountId, null, ticker, action, type, OrderStatus.NEW);
  }

  public MWOrder(String accountId, Ticker ticker, OrderAction action, OrderType type, OrderStatus status) {
    this(accountId, null, ticker, action, type, status);
  }

  public MWOrder(String accountId, String orderId, Ticker ticker, OrderAction action, OrderType type, OrderStatus status) {
    this.accountId = accountId;
    this.orderId = orderId;
    this.ticker = ticker;
    this.action = action;
    this.type = type;
    this.status = status;
  }

  /** An order with its quantity, TIF and price (both prices for a stop-limit). */
  public MWOrder(String accountId, Ticker ticker, OrderAction action, OrderType type, float quantity, TIF tif, float price, OrderStatus status) {
    this(accountId, null, ticker, action, type, status);
    this.quantity = quantity;
    this.tif = tif;
    if (type == OrderType.LMT || type == OrderType.STPLMT || type == OrderType.LIT) limitPrice = price;
    if (type != OrderType.LMT && type != OrderType.MKT) auxPrice = price;
  }

  // ---- identity

  public String getOrderId() { return orderId; }
  /** Set by OrderDirectory when the order is created or the broker gives its own id. */
  public void setOrderId(String id) { orderId = id; }
  @Override public String getKey() { return orderId; }
  public String getAccountID() { return accountId; }
  public Account getAccount() { return ServiceHome.findAccount(accountId); }
  public Ticker getTicker() { return ticker; }
  public MWInstrument getInstrument() { return ticker.getInstrument(); }
  /** The instrument as the account trades it. */
  public MWInstrument getAcctInstrument() { return ticker.getInstrument(); }
  public OrderAction getAction() { return action; }
  public OrderType getType() { return type; }
  public void setType(OrderType t) { OrderType o = type; type = t; firePropertyChange("type", o, t); }
  public OrderStatus getStatus() { return status; }
  /**
   * A completed order (filled, cancelled, expired) stays so: the broker's reports may be handled out
   * of order, and a late report of an earlier state must not make it look working. A bust may still
   * follow a fill.
   */
  public void setStatus(OrderStatus s) {
    OrderStatus o;
    // Checked and set as one step: the service handles its reports on several threads at once.
    synchronized (this) {
      if (Util.in(status, OrderStatus.FILLED, OrderStatus.CANCELED, OrderStatus.EXPIRED) && s != status && s != OrderStatus.BUSTED) return;
      o = status; status = s;
    }
    firePropertyChange("status", o, s);
    if (o != s) OrderDirectory.fireChanged();
    if (s == OrderStatus.FILLED && o != s) OrderMail.orderDone(this, true);
  }
  public String getTag() { return tag; }
  public void setTag(String t) { tag = t; }
  public String getClientId() { return clientId; }
  public void setClientId(String c) { clientId = c; }
  public String getExchOrderId() { return exchOrderId; }
  public void setExchOrderId(String e) { exchOrderId = e; }
  public TradeRoute getTradeRoute() { return tradeRoute; }
  public void setTradeRoute(TradeRoute r) { tradeRoute = r; }
  public String getSideEffect() { return sideEffect; }
  public void setSideEffect(String s) { sideEffect = s; }
  public long getCreated() { return created; }
  public void setCreated(long t) { created = t; }
  public Date getOrderDate() { return orderDate; }
  public void setOrderDate(Date d) { orderDate = d; }

  // ---- kind

  public boolean isBuy() { return action == OrderAction.BUY || action == OrderAction.BUY_TO_COVER; }
  public boolean isSell() { return !isBuy(); }
  public boolean isMarket() { return type == OrderType.MKT; }
  public boolean isLimit() { return type == OrderType.LMT; }
  public boolean isStop() { return type == OrderType.STP || type == OrderType.STPLMT; }
  public boolean isTrail() { return type == OrderType.TRAIL; }
  /** Triggered orders with one price: stop and MIT. */
  public boolean isTrigger() { return type == OrderType.STP || type == OrderType.MIT; }
  /** Triggered orders that then work at a limit: stop-limit and LIT. */
  public boolean isTriggerLimit() { return type == OrderType.STPLMT || type == OrderType.LIT; }

  // ---- state

  /** Made and not yet transmitted. */
  public boolean isNew() { return status == OrderStatus.NEW; }
  public boolean isFilled() { return status == OrderStatus.FILLED; }
  public boolean isCancelled() { return rejected || status == OrderStatus.CANCELED || status == OrderStatus.EXPIRED; }
  /** Working at the broker. */
  public boolean isActive() {
    return !rejected && Util.in(status, OrderStatus.SUBMITTED, OrderStatus.RECEIVED, OrderStatus.PENDING_NEW, OrderStatus.PENDING_REPLACE,
        OrderStatus.PENDING_CANCEL, OrderStatus.PARTIALLY_FILLED, OrderStatus.TRIGGERED, OrderStatus.MODIFY_FAILED);
  }
  public boolean isRejected() { return rejected; }
  public void setRejected(boolean r) {
    boolean o = rejected; rejected = r; firePropertyChange("rejected", o, r);
    if (r && !o) OrderMail.orderDone(this, false);
  }
  public String getRejectCode() { return rejectCode; }
  public void setRejectCode(String c) { rejectCode = c; }
  public String getRejectReason() { return rejectReason; }
  public void setRejectReason(String r) { rejectReason = r; }
  public String getFailedMsg() { return failedMsg; }
  public void setFailedMsg(String m) { failedMsg = m; }
  /** Waiting for the broker's answer to a request. */
  public void setWaiting(boolean w) { boolean o = waiting; waiting = w; firePropertyChange("waiting", o, w); }
  public boolean isUpdateInProgress() { return waiting; }
  public boolean isCancelInProgress() { return cancelInProgress; }
  public void setCancelInProgress(boolean c) { boolean o = cancelInProgress; cancelInProgress = c; firePropertyChange("cancelInProgress", o, c); }
  public boolean isSimulatedOrder() { return Util.compare(accountId, "simulated"); }
  public boolean isReplay() { return accountId != null && accountId.startsWith("REPLAY-"); }
  /** A placeholder of an exit strategy, placed when its entry fills. */
  public boolean isExitStrategy() { return exitStrategy; }
  public void setExitStrategy(boolean e) { exitStrategy = e; }

  // ---- quantities and prices

  public float getQuantity() { return quantity; }
  public void setQuantity(float q) { float o = quantity; quantity = q; adjQuantity = null; firePropertyChange("quantity", o, q); }
  public float getFilled() { return filled; }
  public void setFilled(float f) { float o = filled; filled = f; firePropertyChange("filled", o, f); }
  public float getRemaining() { return Math.max(0, Math.abs(quantity) - Math.abs(filled)); }
  public void setRemaining(float r) { setFilled(Math.abs(quantity) - r); }
  public float getLimitPrice() { return limitPrice; }
  public void setLimitPrice(float p) { float o = limitPrice; limitPrice = p; adjLimitPrice = null; firePropertyChange("limitPrice", o, p); }
  public float getAuxPrice() { return auxPrice; }
  public void setAuxPrice(float p) { float o = auxPrice; auxPrice = p; adjAuxPrice = null; firePropertyChange("auxPrice", o, p); }
  public float getAvgFillPrice() { return avgFillPrice; }
  public void setAvgFillPrice(float p) { float o = avgFillPrice; avgFillPrice = p; firePropertyChange("avgFillPrice", o, p); }
  public float getLastFillPrice() { return lastFillPrice; }
  public void setLastFillPrice(float p) { float o = lastFillPrice; lastFillPrice = p; firePropertyChange("lastFillPrice", o, p); }
  public long getLastFillTime() { return lastFillTime; }
  public void setLastFillTime(long t) { lastFillTime = t; }
  public float getTrailStopPrice() { return trailStopPrice; }
  public void setTrailStopPrice(float p) { float o = trailStopPrice; trailStopPrice = p; firePropertyChange("trailStopPrice", o, p); }
  public TIF getTif() { return tif; }
  public void setTif(TIF t) { tif = t; adjTif = null; }
  public float getMaxShowQty() { return maxShowQty; }
  public void setMaxShowQty(float q) { maxShowQty = q; adjMaxShowQty = null; }
  public boolean isMaxShowQtyEnabled() { return maxShowQtyEnabled; }
  public void setMaxShowQtyEnabled(boolean e) { maxShowQtyEnabled = e; adjMaxShowQtyEnabled = null; }
  public int getOffsetTicks() { return offsetTicks; }
  public void setOffsetTicks(int t) { offsetTicks = t; }
  public void setPositionInQueue(float q) { float o = positionInQueue; positionInQueue = q; firePropertyChange("positionInQueue", o, q); }
  public float getPositionInQueue() { return positionInQueue; }
  public void setEstPositionInQueue(int q) { estPositionInQueue = q; }
  public int getEstPositionInQueue() { return estPositionInQueue; }

  /**
   * The price the order works at: the limit price of a limit order, the market price of a market
   * order, the stop price of a trailing stop (its aux price is the distance), else its aux price.
   */
  public float getTriggerPrice() { return triggerPrice(limitPrice, auxPrice); }

  private float triggerPrice(float limit, float aux) {
    if (isLimit()) return limit;
    if (isMarket()) return getMktPrice();
    if (isTrail()) return ticker.isValueValid(trailStopPrice) ? trailStopPrice : isBuy() ? getMktPrice() + aux : getMktPrice() - aux;
    return aux;
  }
  public float getUnadjustedOrderPrice() { return getTriggerPrice(); }

  /** The market price the order would trade against: the ask for buys, the bid for sells. */
  public float getMktPrice() {
    float p = isBuy() ? ticker.getAskPrice() : ticker.getBidPrice();
    return ticker.isValueValid(p) ? p : ticker.getLastPrice();
  }

  /** The price a trailing order measures its distance from: the trail price once set, else the market. */
  public float getBaseTrailPrice() {
    return ticker.isValueValid(trailStopPrice) ? (isBuy() ? trailStopPrice - auxPrice : trailStopPrice + auxPrice) : getMktPrice();
  }

  // ---- adjusted (not yet transmitted) values

  public float getAdjustedLimitPrice() { return adjLimitPrice != null ? adjLimitPrice : limitPrice; }
  public void setAdjustedLimitPrice(float p) { float o = getAdjustedLimitPrice(); adjLimitPrice = p; firePropertyChange("adjustedLimitPrice", o, p); }
  public float getAdjustedAuxPrice() { return adjAuxPrice != null ? adjAuxPrice : auxPrice; }
  public void setAdjustedAuxPrice(float p) { float o = getAdjustedAuxPrice(); adjAuxPrice = p; firePropertyChange("adjustedAuxPrice", o, p); }
  public float getAdjustedQuantity() { return adjQuantity != null ? adjQuantity : quantity; }
  public void setAdjustedQuantity(float q) { float o = getAdjustedQuantity(); adjQuantity = q; firePropertyChange("adjustedQuantity", o, q); }
  public TIF getAdjustedTif() { return adjTif != null ? adjTif : tif; }
  public void setAdjustedTif(TIF t) { adjTif = t; }
  public float getAdjustedMaxShowQty() { return adjMaxShowQty != null ? adjMaxShowQty : maxShowQty; }
  public boolean isAdjustedMaxShowQtyEnabled() { return adjMaxShowQtyEnabled != null ? adjMaxShowQtyEnabled : maxShowQtyEnabled; }
  public boolean isAdjustedUsePips() { return adjUsePips != null ? adjUsePips : usePips; }
  public float getAdjustedTriggerPrice() { return triggerPrice(getAdjustedLimitPrice(), getAdjustedAuxPrice()); }

  /**
   * Moves the order to a price, as a change to transmit: the limit of a limit order, the trigger of
   * any other (a stop limit and a limit-if-touched keep their limit at it).
   */
  public void setOrderPrice(float price) {
    if (isLimit()) setAdjustedLimitPrice(price);
    else setAdjustedAuxPrice(price);
    if (isTriggerLimit()) setAdjustedLimitPrice(price);
  }

  /** True while a value was changed and not yet transmitted. */
  public boolean isAdjusted() {
    return (adjLimitPrice != null && adjLimitPrice != limitPrice) || (adjAuxPrice != null && adjAuxPrice != auxPrice)
        || (adjQuantity != null && adjQuantity != quantity) || (adjTif != null && adjTif != tif)
        || (adjMaxShowQty != null && adjMaxShowQty != maxShowQty)
        || (adjMaxShowQtyEnabled != null && adjMaxShowQtyEnabled != maxShowQtyEnabled)
        || (adjUsePips != null && adjUsePips != usePips);
  }

  /** Takes over the changed values (when they are sent). */
  public void commitChanges() {
    if (adjLimitPrice != null) setLimitPrice(adjLimitPrice);
    if (adjAuxPrice != null) setAuxPrice(adjAuxPrice);
    if (adjQuantity != null) setQuantity(adjQuantity);
    if (adjTif != null) setTif(adjTif);
    if (adjMaxShowQty != null) setMaxShowQty(adjMaxShowQty);
    if (adjMaxShowQtyEnabled != null) setMaxShowQtyEnabled(adjMaxShowQtyEnabled);
    if (adjUsePips != null) usePips = adjUsePips;
    adjUsePips = null;
  }

  /** Drops the changed values. */
  public void discardChanges() {
    float oldL = getAdjustedLimitPrice(), oldA = getAdjustedAuxPrice();
    adjLimitPrice = adjAuxPrice = adjQuantity = adjMaxShowQty = null;
    adjTif = null;
    adjUsePips = adjMaxShowQtyEnabled = null;
    firePropertyChange("adjustedLimitPrice", oldL, limitPrice);
    firePropertyChange("adjustedAuxPrice", oldA, auxPrice);
  }

  // ---- links

  public String getParentId() { return parentId; }
  public void setParentId(String id) { parentId = id; }
  public boolean isParentEmpty() { return Util.isEmpty(parentId); }
  public MWOrder getParentOrder() { return isParentEmpty() ? null : OrderDirectory.findOrder(parentId); }
  public String getTradeId() { return tradeId; }
  public void setTradeId(String id) { tradeId = id; }
  public String getOCAId() { return ocaId; }
  public void setOCAId(String id) { ocaId = id; }
  public boolean isOCO() { return !Util.isEmpty(ocaId); }
  public void setUsePips(boolean b) { usePips = b; adjUsePips = null; }
  public boolean isEntryOrder() { return entryOrder; }
  public void setEntryOrder(boolean b) { entryOrder = b; }
  /** Closes the net position rather than one position of a hedging account. */
  public boolean isNetClose() { return netClose; }
  public void setNetClose(boolean b) { netClose = b; }
  public boolean isForceClientAttached() { return forceClientAttached; }
  public void setForceClientAttached(boolean b) { forceClientAttached = b; }

  /** The closing orders attached to this one. */
  public List getChildOrders() { return OrderDirectory.findByParent(orderId); }

  public List<String> getChildren() {
    List<String> ids = new ArrayList<>();
    for (MWOrder o : (List<MWOrder>)getChildOrders()) ids.add(o.getOrderId());
    return ids;
  }

  public boolean hasChildren() { return !getChildOrders().isEmpty(); }

  public List getLimitOrders() {
    List l = new ArrayList();
    for (MWOrder o : (List<MWOrder>)getChildOrders()) if (o.isLimit() && !o.isCancelled()) l.add(o);
    return l;
  }

  public List getStopTrailOrders() {
    List l = new ArrayList();
    for (MWOrder o : (List<MWOrder>)getChildOrders()) if ((o.isStop() || o.isTrail()) && !o.isCancelled()) l.add(o);
    return l;
  }

  public MWOrder getLimitOrder() { List l = getLimitOrders(); return l.isEmpty() ? null : (MWOrder)l.get(0); }
  public MWOrder getStopTrailOrder() { List l = getStopTrailOrders(); return l.isEmpty() ? null : (MWOrder)l.get(0); }

  /**
   * A closing order held by the platform until its entry fills: not sent with its entry as the
   * broker's bracket (its entry forced client-side attachment, or is gone).
   */
  public boolean isClientOrder() {
    MWOrder parent = getParentOrder();
    return status == OrderStatus.PRE_SUBMITTED && !isParentEmpty() && (parent == null || parent.isForceClientAttached());
  }

  /** Has closing orders waiting to go to the broker with it as one bracket (an exit strategy's placeholders are not: it places its own exits). */
  public boolean hasServerAttachedStopLimit() {
    if (forceClientAttached) return false;
    for (MWOrder o : (List<MWOrder>)getChildOrders()) if (o.getStatus() == OrderStatus.PRE_SUBMITTED && !o.isExitStrategy()) return true;
    return false;
  }

  /** Brings the attached closing orders to the entry's side and quantity before it is sent. */
  public void resolveClosingOrders() {
    OrderAction closing = isBuy() ? OrderAction.SELL : OrderAction.BUY;
    for (MWOrder o : (List<MWOrder>)getChildOrders()) {
      if (o.getStatus() != OrderStatus.PRE_SUBMITTED) continue;
      o.action = closing;
      if (o.getAdjustedQuantity() == 0 || Math.abs(o.getAdjustedQuantity()) > Math.abs(getAdjustedQuantity())) o.setQuantity(getAdjustedQuantity());
    }
  }

  /** A colour of the OCA group the order belongs to, or null. */
  public Color getGroupColor() {
    if (Util.isEmpty(ocaId)) return null;
    float hue = (ocaId.hashCode() & 0xffff) / 65535f;
    return Color.getHSBColor(hue, 0.6f, 0.9f);
  }

  @Override
  public String format(String prop) {
    MWInstrument i = getInstrument();
    switch (prop) {
      case "limitPrice": case "auxPrice": case "avgFillPrice": case "lastFillPrice": case "triggerPrice": case "trailStopPrice":
      case "adjustedLimitPrice": case "adjustedAuxPrice": case "adjustedTriggerPrice": {
        float v = ((Number)getProperty(prop)).floatValue();
        return i.isValueValid(v) ? i.formatValue(v) : "";
      }
      case "quantity": case "adjustedQuantity": case "filled": case "remaining":
        return AllowedOptionRegistry.formatQuantity(Math.abs(((Number)getProperty(prop)).floatValue()), i);
      default: return super.format(prop);
    }
  }

  @Override
  public String toString() {
    return "MWOrder[" + orderId + " " + accountId + " " + action + " " + quantity + " " + (ticker == null ? "" : ticker.getSymbol()) + " " + type
        + (isLimit() || isTriggerLimit() ? " lmt " + limitPrice : "") + (isLimit() || isMarket() ? "" : " aux " + auxPrice) + " " + tif + " " + status + "]";
  }
}
