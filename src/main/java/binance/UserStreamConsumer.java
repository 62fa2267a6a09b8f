package binance;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.databean.Balance;
import com.melsanex.platform.databean.BalanceDirectory;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.TradeHistoryDirectory;
import com.melsanex.platform.service.EventDispatcher;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads one account's user-data stream: executionReport events update its orders (new, filled,
 * cancelled, expired, rejected) and add fills to the trade history; outboundAccountPosition events
 * update its balances.
 */
class UserStreamConsumer extends EventDispatcher {
  final BinanceService2 service;
  final String accountId;

  UserStreamConsumer(BinanceService2 service, String name, String accountId) {
    super(name);
    this.service = service;
    this.accountId = accountId;
  }

  @Override
  protected void processEvent(Object ev, long eventTime) {
    JSONObject json = (JSONObject)ev;
    String type = json.str("e");
    if (type == null) return;
    switch (type) {
      case "executionReport":
        handleExecution(json);
        return;
      case "outboundAccountPosition":
        handleBalances(json.getJSONArray("B"));
        return;
      case "listenKeyExpired":
        // The server closes the socket too; the socket listener then opens new streams.
        Util.log.warning("BNService::" + accountId + " listen key expired");
        return;
    }
  }

  private void handleExecution(JSONObject ev) {
    String exec = ev.str("x");
    if (exec == null) return;
    String orderId = ev.str("i");
    // A cancel report carries the cancel request's id in "c" and the order's own in "C".
    String clientId = Util.compare(exec, "CANCELED") ? ev.str("C") : ev.str("c");

    MWOrder order = OrderDirectory.findOrder(accountId, orderId);
    boolean starts = Util.compare(exec, "NEW") || Util.compare(exec, "TRADE");
    if (order == null && starts) {
      // The report can come before the reply to the order request: the order being sent is found
      // by its client id and takes the exchange's id.
      for (MWOrder o : OrderDirectory.getAll()) {
        if (Util.isEmpty(clientId) || !Util.compare(o.getClientId(), clientId) || !Util.compare(o.getAccountID(), accountId)) continue;
        if (!o.isNew() && !service.isPendingOrder(o)) continue;
        OrderDirectory.assignNewOrderId(o, orderId);
        order = o;
        break;
      }
    }
    // Orders unknown here are only taken up when the report starts or fills them.
    if (order == null && !starts) return;
    // An order being cancelled to be placed again keeps living under its next id.
    if (order != null && service.isPendingOrder(order) && !starts) return;

    switch (exec) {
      case "CANCELED":
      case "EXPIRED":
        if (order.getStatus() != OrderStatus.CANCELED) OrderDirectory.cancelOrder(orderId);
        return;

      case "REJECTED":
        order.setRejectCode("REJECTED");
        order.setRejectReason(ev.str("r"));
        order.setRejected(true);
        OrderDirectory.orderRejected(orderId);
        return;

      case "TRADE":
        // The fill's prices go on the order before parseOrder tells its status.
        float filled = ev.getFloat("z");
        if (order != null) fillPrices(order, ev, filled);
        order = service.parseOrder(toOrderJson(ev, clientId, true), accountId);
        if (order == null) return;
        fillPrices(order, ev, filled);
        if (order.getStatus() == OrderStatus.FILLED) OrderDirectory.orderFilled(order);
        addTrade(order, ev);
        return;

      default:
        service.parseOrder(toOrderJson(ev, clientId, false), accountId);
    }
  }

  private static void fillPrices(MWOrder order, JSONObject ev, float filled) {
    order.setLastFillPrice(ev.getFloat("L"));
    if (filled > 0) order.setAvgFillPrice(ev.getFloat("Z") / filled);
  }

  /** The report in the form of an order of the REST answers, as parseOrder reads it. */
  private static JSONObject toOrderJson(JSONObject ev, String clientId, boolean fill) {
    JSONObject o = new JSONObject();
    o.put("orderId", ev.str("i"));
    o.put("symbol", ev.str("s"));
    o.put("status", ev.str("X"));
    o.put("side", ev.str("S"));
    o.put("type", ev.str("o"));
    o.put("timeInForce", ev.str("f"));
    o.put("time", ev.getLong("O"));
    o.put("origQty", ev.str("q"));
    o.put("clientOrderId", clientId);
    o.put("orderListId", ev.getLong("g"));
    if (fill) o.put("transactTime", ev.getLong("T"));
    o.put("price", ev.str("p"));
    o.put("stopPrice", ev.str("P"));
    o.put("executedQty", ev.str("z"));
    o.put("icebergQty", ev.str("F"));
    return o;
  }

  private void addTrade(MWOrder order, JSONObject ev) {
    String tradeId = ev.str("t");
    if (TradeHistoryDirectory.exists(order.getInstrument(), accountId, tradeId)) return;
    TradeHistoryDirectory.register(order.getInstrument(), tradeId, "", accountId, tradeId, "", ev.str("i"), ev.getLong("T"), "",
        BinanceService2.parseOrderAction(ev.str("S")), ev.getFloat("l"), ev.getFloat("L"), ev.getFloat("n"), true, 0);
  }

  /** Only the assets that changed are listed; an asset with nothing free or locked is dropped. */
  private void handleBalances(JSONArray changes) {
    if (changes == null) return;
    List<Balance> list = BalanceDirectory.getBalances(accountId);
    for (JSONObject obj : (List<JSONObject>)changes.asObjList()) {
      String asset = obj.str("a").toUpperCase();
      float free = obj.getFloat("f");
      float locked = obj.getFloat("l");
      Balance b = BalanceDirectory.get(accountId, asset);
      if (free == 0 && locked == 0) {
        if (b != null) list.remove(b);
        continue;
      }
      if (b == null) {
        b = new Balance(accountId, asset);
        list.add(b);
      }
      b.setAvailable(free);
      b.setHeld(locked);
    }
    BalanceDirectory.update(list, accountId);
  }
}
