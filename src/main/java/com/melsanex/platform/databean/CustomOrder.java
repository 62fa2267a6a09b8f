package com.melsanex.platform.databean;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderCombo;
import com.melsanex.platform.service.ServiceHome;

import actions.ActionKey;
import app.orderbook.TradeContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An order the user defined, offered as a chart action under its name: a combo bought or sold,
 * its entry a number of ticks from the market (above it for positive ticks), in the trade
 * context's account and quantity (or its own quantity when it has one). The custom orders are kept
 * in custom_orders.json in the workspace.
 */
public class CustomOrder implements ActionKey {
  private final String name;
  private final OrderCombo combo;
  private final OrderAction action;
  private final int offsetTicks;
  private final float quantity;

  public CustomOrder(String name, OrderCombo combo, OrderAction action, int offsetTicks, float quantity) {
    this.name = name;
    this.combo = combo == null ? OrderCombo.LIMIT : combo;
    this.action = action == null ? OrderAction.BUY : action;
    this.offsetTicks = offsetTicks;
    this.quantity = quantity;
  }

  /** The action's name: the order's own. */
  @Override
  public String name() { return name; }

  public OrderCombo getCombo() { return combo; }
  public OrderAction getAction() { return action; }
  public int getOffsetTicks() { return offsetTicks; }
  public float getQuantity() { return quantity; }

  /** Places the order for the context: its instrument, account, exit strategy and quantity. */
  public void submit(TradeContext context) {
    Ticker t = context.getActiveTicker();
    if (t == null) return;
    float base = action == OrderAction.SELL ? t.getAskPrice() : t.getBidPrice();
    if (!t.isValueValid(base)) base = t.getLastPrice();
    float price = t.round(base + offsetTicks * t.getMinTickFloat());
    float qty = quantity > 0 ? quantity : context.getQuantity();
    context.submitOrder(() -> ServiceHome.placeComboOrder(combo, t, context.getAccount(), action, qty, price, context.getExitStrategy(), context));
  }

  public JSONObject toJSON() {
    JSONObject m = new JSONObject();
    m.put("name", name);
    m.put("combo", combo.name());
    m.put("action", action.name());
    m.put("offsetTicks", offsetTicks);
    m.put("quantity", quantity);
    return m;
  }

  public static CustomOrder fromJSON(JSONObject m) {
    return new CustomOrder(m.str("name"), OrderCombo.valueOf(m.str("combo")), OrderAction.valueOf(m.str("action")),
        m.getInt("offsetTicks", 0), m.getFloat("quantity", 0f));
  }

  /** The custom orders of the workspace (none when it keeps no file of them). */
  public static List<CustomOrder> getAll() {
    List<CustomOrder> v = new ArrayList<>();
    File f = Workspace.findFile("custom_orders");
    if (f == null) return v;
    String text = Util.readFile(f);
    if (Util.isEmpty(text)) return v;
    try {
      JSONArray a = new JSONArray(text);
      for (int i = 0; i < a.length(); i++) v.add(fromJSON(a.getJSONObject(i)));
    }
    catch (Exception e) {
      Util.log.warning("CustomOrder::getAll() " + f + ": " + e.getMessage());
    }
    return v;
  }
}
