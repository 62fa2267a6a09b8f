/*
 * Draws one trading order on a price chart as a label row with optional cancel, transmit, discard
 * and close buttons, and lets the user drag a second "adjusted" label to propose a new price. Two
 * cached prices, triggerPrice and adjustedTriggerPrice, are fed from order and ticker property
 * events and read by updateBounds, draw, the scale bounds and the label text. Bursts of events are
 * folded into at most one queued AsyncRunner refresh through refreshPending, which rebuilds labels
 * (updateButtons), repositions them (refresh/updateBounds) and notifies the chart. A drag only
 * changes the cached adjusted price through clampAdjustedPrice; release or adjustPrice writes it
 * into the order and may submit it. Listeners added in the constructor are removed again in
 * destroy or cleanup, or on the first event after the proxy is detached.
 */
package com.melsanex.platform.ui.draw.component.graph;

import orders.OrderItem;
import com.melsanex.platform.common.BrandInfo.AppIdentity;
import com.melsanex.platform.ui.draw.ChartPane;
import core.ItemData;
import core.Palette;
import dialogs.OrderTicketDialog;

import com.melsanex.common.AsyncRunner;
import com.melsanex.common.Enums.Text;
import com.melsanex.common.MWException;
import com.melsanex.common.ColorConstants;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.ui.fx.CursorSource;
import com.melsanex.platform.common.AllowedOptionRegistry;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.ChartLinkOpener;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.Enums.Cursor;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.Enums.Size;
import com.melsanex.platform.common.OrderCommands;
import com.melsanex.platform.common.themes.Colors;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.ui.draw.Graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ContextMenu;
import javafx.scene.input.MouseEvent;

/**
 * Registered in its constructor as a property listener on its order and on the order's ticker; it
 * keeps a reference to both until destroy or cleanup unregisters it.
 */
public class OrderProxy extends com.melsanex.platform.ui.draw.component.ChartComponent implements PropertyChangeListener {
    /**
     * Line colours for filled orders: lightColor is picked on dark themes and darkColor on light
     * themes.
     */
    static final Color lightColor = UIUtil.getColor(236, 233, 216);
    static final Color darkColor = UIUtil.getColor(80, 80, 80);

    /**
     * triggerPrice places the main label and adjustedTriggerPrice places the adjust label. Each is
     * only overwritten by a nonzero value, so 0 means "not loaded yet", and getMinValue relies on
     * that.
     */
    private float adjustedTriggerPrice, triggerPrice;
    /**
     * Created lazily by updateButtons and set back to null when a button does not apply; every use
     * checks for null except mainLabel, which several methods read directly once updateButtons has
     * run.
     */
    private com.melsanex.platform.ui.draw.TextLabel mainLabel, adjustLabel, transmitLabel, cancelLabel, discardLabel, closeLabel;
    /**
     * True while setSelected discards pending changes, so the order events that discardChanges
     * fires are ignored by handleOrderChange instead of reloading half-discarded prices.
     */
    private boolean discarding = false;
    /**
     * Rebuilt by updateConnectorLines on every draw; each element is a Line2D with three segments
     * per linked order.
     */
    private List connectorLines;
    private List ocaLines;
    private List netLines;
    /**
     * Filled triangle at the parent's end of the parent connector; null when there is no parent
     * proxy on the chart.
     */
    private Polygon arrowHead;
    /**
     * Read and written from the event thread and cleared on the AsyncRunner thread, hence
     * volatile; while true, no further refresh is queued.
     */
    private volatile boolean refreshPending = false;
    /**
     * Set by price changes and consumed by updateScaleIfPending, so the chart rescales once, after
     * the queued refresh has loaded the new prices.
     */
    private volatile boolean scalePending = false;

    /**
     * The parent must be a Graph, or the cast throws ClassCastException.
     */
    public OrderProxy(com.melsanex.platform.ui.draw.ItemContainer parent, MWOrder order) {
        this(new OrderItem(order), (Graph)parent);
    }

    /**
     * The ticker listener is limited to lastPrice, plus bidPrice and askPrice unless the
     * instrument only has a last price; handleTickerChange uses these to follow market and
     * trailing orders.
     */
    public OrderProxy(OrderItem data, Graph graph) {
        super(data, graph, Feature.TRADE);
        MWOrder order = getOrder();
        order.addPropertyChangeListener(this);
        order.getTicker().addPropertyChangeListener("lastPrice", this);
        if(!ServiceHome.isLastPriceOnly(order.getInstrument())) {
            order.getTicker().addPropertyChangeListener("bidPrice", this);
            order.getTicker().addPropertyChangeListener("askPrice", this);
        }
        // These one-pixel insets are added around the computed area at the end of updateBounds.
        setInsets(1, 1, 1, 1);
    }

    /**
     * The proxy mirrors an external order, so the generic edit actions (resize, rotate, copy,
     * delete, snap, extend, properties) are all off and it is marked transient.
     */
    @Override
    public boolean isResizable() { return false; }
    @Override
    public boolean isRotatable() { return false; }
    @Override
    protected boolean isCopyable() { return false; }
    @Override
    public boolean isDeletable() { return false; }
    @Override
    public boolean isSnappable() { return false; }
    @Override
    public boolean isExtendable() { return false; }
    @Override
    public boolean isTransient() { return true; }
    @Override
    public boolean hasProperties() { return false; }
    /**
     * Market orders and exit strategies have no price to drag; getCursor uses this to decide
     * whether to show the move cursor.
     */
    @Override
    public boolean isMovable() {
        MWOrder order = getOrder();
        return order != null && !order.isMarket() && !order.isExitStrategy();
    }

    /**
     * Synchronized like refresh and updateButtons so teardown does not interleave with a
     * background label rebuild. With no order it returns before super.destroy.
     */
    @Override
    public synchronized void destroy() {
        MWOrder order = getOrder();
        if(order == null) return;
        order.removePropertyChangeListener(this);
        Ticker ticker = order.getTicker();
        if(ticker != null) ticker.removePropertyChangeListener(this);
        getData().destroy();
        super.destroy();
    }

    /**
     * Reloads the cached prices before rebuilding labels, since the label text and colours depend
     * on them.
     */
    @Override
    protected void reload() {
        refreshFromOrder();
        updateButtons();
    }

    /**
     * Three cases: a filled order offers removal of all filled orders for its account instrument,
     * a cancelled, pending or exit-strategy order adds no items of its own, and a working order
     * gets edit, transmit (only when adjusted), cancel, cancel-all and preset quantities. Base
     * menu items always follow.
     */
    @Override
    public void buildContextMenu(ContextMenu menu, Point point) {
        MWOrder order = getOrder();
        if(order == null) return;

        if(order.isFilled()) {
            addMenuItem(menu, "REMOVE_FILLED_ORDERS", event -> {
	            OrderDirectory.removeFilledOrders(order.getAcctInstrument());
	            ChartPane chart = (ChartPane)getGraph();
	            if(chart != null) chart.refreshOrders();
            });
        }
        else if(order.isCancelled() || order.isCancelInProgress() || order.isUpdateInProgress() || order.isExitStrategy()) {}
        else {
            addMenuItem(menu, "EDIT_ORDER_TICKET", event -> new OrderTicketDialog(getOrder(), (getGraph()).getWindow()).show());

            if(order.isAdjusted()) addMenuItem(menu, "TRANSMIT_ORDER", event -> OrderCommands.transmitOrder(order));
            // A new, unsent order is labelled discard and a sent one cancel; both go through
            // OrderCommands.cancelOrder.
            addMenuItem(menu, order.isNew() ? "DISCARD_ORDER" : "CANCEL_ORDER", event -> OrderCommands.cancelOrder(order));
            addMenuItem(menu, "CANCEL_ALL", event -> OrderCommands.cancelAll(order.getAcctInstrument(), null, (getGraph()).getDrawContext()));
            addSeparator(menu);

            MWInstrument acctInstrument = order.getAcctInstrument();
            for(Float preset : acctInstrument.getPresetQuantities()) {
                // The current quantity is skipped, so presets 1, 2 and 5 on a quantity-2 order
                // produce items for 1 and 5 only.
                if(preset == order.getQuantity()) continue;
                addMenuItem(menu, AllowedOptionRegistry.formatQuantity(preset, acctInstrument), event -> OrderCommands.setQuantity(order, preset));
            }
        }
        super.buildContextMenu(menu, point);
    }

    @Override
    public void doubleClicked(Point point, int clicks) {
        // Double clicks on a button are left to clicked, so a button never also opens the ticket.
        if(isOnButton(point)) return;
        MWOrder order = getOrder();
        if(order == null || order.isCancelled() || order.isFilled() || order.isExitStrategy()) return;
        new OrderTicketDialog(order, (getGraph()).getWindow()).show();
    }

    /**
     * Unlike destroy, this returns without calling super.cleanup when the order or its ticker is
     * missing.
     */
    @Override
    public void cleanup() {
        MWOrder order = getOrder();
        if(order == null) return;
        Ticker ticker = order.getTicker();
        if(ticker == null) return;
        order.removePropertyChangeListener(this);
        ticker.removePropertyChangeListener(this);
        super.cleanup();
    }

    /**
     * Only the main and adjust labels act as drag handles; the small buttons are excluded.
     */
    @Override
    public boolean isOnHandle(Point2D point) {
        if(mainLabel.contains(point.getX(), point.getY())) return true;
        if(adjustLabel != null && adjustLabel.contains(point.getX(), point.getY())) return true;
        return false;
    }


    @Override
    public void propertyChange(PropertyChangeEvent event) {
       // A detached proxy unregisters itself on the first event it still receives and ignores it.
       if(detached) { cleanup(); return; }     // Cleanup
       if(event.getSource() == getOrder())
           handleOrderChange(event);
       else if(event.getSource() == getOrder().getTicker())
           handleTickerChange(event);
    }

    /**
     * Runs on the thread that fires the order event. Adjusted-price changes matching the order
     * type update the cached adjusted price directly; type, account and trail stop changes reload
     * both prices at once and repaint on the UI thread.
     */
    private void handleOrderChange(PropertyChangeEvent event) {
       if(discarding) return;
       String propertyName = event.getPropertyName();
       // Properties outside this list never trigger a refresh.
       if(!Util.in(propertyName, new String[] { "adjustedLimitPrice", "adjustedAuxPrice", "type", "accountID",
               "trailStopPrice", "status", "adjusted", "action", "adjustedTif", "adjustedQuantity", "adjustedGTD",
               "quantity", "limitPrice", "auxPrice", "lastFillPrice"}))
           return;

       ChartPane chart = (ChartPane)getGraph();
       MWOrder order = getOrder();
       if(chart == null || order == null) return;

       // Handle some unique cases
       if(propertyName.equals("adjustedLimitPrice") && order.isLimit()) adjustedTriggerPrice = order.getAdjustedTriggerPrice();
       else if(propertyName.equals("adjustedAuxPrice") && (order.isTrigger() || order.isTriggerLimit())) adjustedTriggerPrice = order.getAdjustedTriggerPrice();
       else if(Util.in(propertyName, new String[] { "adjustedAuxPrice" }) && order.isTrail()) adjustedTriggerPrice = order.getAdjustedTriggerPrice();
       else if(Util.in(propertyName, new String[] { "type", "accountID", "trailStopPrice" })) {
           refreshFromOrder();
           UIUtil.runLater(() -> chart.repaint());
       }

       // Only price fields can move the label outside the chart's current value range, so only
       // they request a rescale.
       if(Util.in(propertyName, "limitPrice", "adjustedLimitPrice", "auxPrice", "adjustedAuxPrice")) {
           scalePending = true;
       }

       // Coalesces bursts of order events. While one async refresh is queued, later
       // events only update the cached prices above. The pending refresh reads the order's current
       // state when it runs, so the dropped events lose nothing.
       if(refreshPending) return;
       refreshPending = true;
       AsyncRunner.execute(() -> {
           // The flag is cleared before the state is read, so an event arriving during the
           // refresh queues another one, and a failed refresh cannot block all later ones.
           refreshPending = false;
           refreshAfterChange();
           updateScaleIfPending();
       });

    }

    /**
     * Only market and trailing orders follow the ticker, because their working price moves with
     * the market. A filled order takes its average fill price for both caches, and zeros leave the
     * cache alone. A refresh is queued only if a cached price actually changed, e.g. a sell trail
     * whose trigger goes from 100.50 to 100.75.
     */
    private void handleTickerChange(PropertyChangeEvent event) {
       MWOrder order = getOrder();
       if(order != null && (order.isMarket() || order.isTrail())) {
           // A trailing child of an unfilled parent is not live yet, so its prices are not
           // followed.
           if(order.isTrail() && order.getParentOrder() != null && !order.getParentOrder().isFilled()) return;
           float trigger = order.isFilled() ? order.getAvgFillPrice() : order.getTriggerPrice();
           float adjusted = order.isFilled() ? order.getAvgFillPrice() : order.getAdjustedTriggerPrice();
           boolean changed = false;
           if(trigger != 0) { if(trigger != triggerPrice) changed = true; triggerPrice = trigger; }
           if(adjusted != 0) { if(adjustedTriggerPrice != adjusted) changed = true; adjustedTriggerPrice = adjusted; }
           if(!changed) return;

           // Same coalescing as in handleOrderChange: an already queued refresh will read the
           // newest cached prices.
           if(refreshPending) return;
           refreshPending = true;
           AsyncRunner.execute(() -> {
               refreshPending = false;
               updateButtons();
               refresh();
               notifyChanged();
               updateScaleIfPending();
           });
       }
    }

    /**
     * The flag is cleared before rescaling, so a price event arriving during updateScale sets it
     * again for the next refresh.
     */
    private void updateScaleIfPending() {
       if(!scalePending) return;
       scalePending = false;
       ChartPane chart = (ChartPane)getGraph();
       if(chart != null) chart.updateScale();
    }

    /**
     * Labels are rebuilt before refresh because updateBounds sizes the bounds from the labels'
     * widths.
     */
    private void refreshAfterChange() {
       updateButtons();
       refresh();
       notifyChanged();
    }

    /**
     * Also called for linked orders (refreshLinkedOrders) and after discarding changes in
     * setSelected.
     */
    public void refreshFromOrder() {
        loadPrices();
        updateButtons();
    }

    /**
     * A filled order shows its average fill price on both labels.
     */
    private void loadPrices() {
        MWOrder order = getOrder();
        if(order == null) return;
        float trigger = order.isFilled() ? order.getAvgFillPrice() : order.getTriggerPrice();
        float adjusted = order.isFilled() ? order.getAvgFillPrice() : order.getAdjustedTriggerPrice();
        // Zeros keep the previous value, so a temporarily unset price does not jump the label to
        // the zero line.
        if(trigger != 0) triggerPrice = trigger;
        if(adjusted != 0) adjustedTriggerPrice = adjusted;
    }

    /**
     * Pads by 23 pixels' worth of value so the whole label fits inside the scale when the chart
     * includes this item.
     */
    @Override
    public double getMaxValue() {
        return Util.max(triggerPrice, adjustedTriggerPrice) + pixelsToValue(23);
    }

    @Override
    public double getMinValue() {
        double min = Util.min(triggerPrice, adjustedTriggerPrice);
        // If one price is still 0, the lower bound falls back to the other, e.g. trigger 101 with
        // adjusted 0 gives 101 minus the padding instead of 0.
        if(min == 0) min = Util.max(triggerPrice, adjustedTriggerPrice);
        return min - pixelsToValue(23);
    }

    /**
     * The order spans all time, so a time range never excludes it.
     */
    @Override
    public long getStartTime() { return 0; }

    @Override
    public long getEndTime() { return Long.MAX_VALUE; }

    /**
     * Synchronized with updateButtons and destroy.
     */
    @Override
    public synchronized void refresh() {
        MWOrder order = getOrder();
        if(isDestroyed() || order == null) return;
        // Buttons are dropped when hidden; when they should show but the transmit label is
        // missing, updateButtons recreates them.
        if(!isModifiable()) {
            closeLabel = transmitLabel = cancelLabel = discardLabel = null;
        }
        else if(transmitLabel == null) updateButtons();
        // Only the trigger price is reloaded here; the adjusted price is owned by drags and order
        // events.
        float trigger = order.isFilled() ? order.getAvgFillPrice() : order.getTriggerPrice();
        if(trigger != 0) triggerPrice = trigger;
        super.refresh();
    }

    /**
     * Exit strategies never get buttons; otherwise buttons appear when selected or when the
     * setting shows them always.
     */
    private boolean isModifiable() { 
        MWOrder order = getOrder();
        if(order == null || order.isExitStrategy()) return false;
        return isSelected() ? true : AppSettings.isShowOrderButtons();
    }

    @Override
    public CursorSource getCursor(Point point) {
        if(!isMovable()) return Cursor.DEFAULT;
        // When an adjust label exists, only it shows the move cursor, matching drags that move the
        // adjusted price.
        if(adjustLabel != null) {
            if(adjustLabel.contains(point.x, point.y)) return Cursor.SELECT_MOVE;
        }
        else if(mainLabel.contains(point.x, point.y)) return Cursor.SELECT_MOVE;
        return Cursor.DEFAULT;
    }

    /** Moves the adjusted price by the given amount */
    public void adjustPrice(float delta) {
       // Clamp first so the order receives the clamped value, then rebuild labels so they show the
       // new adjusted fields, then move and repaint.
       clampAdjustedPrice(delta);
       pushAdjustedPrices();
       updateButtons();
       updateBounds();
       getContainer().repaint();
    }

    /**
     * Works in price units: the target is adjustedTriggerPrice + delta rounded to the instrument's
     * tick, and nothing changes if rounding lands on the current value. The result stays in the
     * cache; callers write it to the order. Types other than trail, LMT and STP are only rounded.
     */
    private void clampAdjustedPrice(float delta) {
        MWOrder order = getOrder();
        if(order.isMarket() || order.isFilled()) return;
        Account account = order.getAccount();
        float spread = ServiceHome.getMinPriceOffset(account, order.getAcctInstrument());
        MWInstrument acctInstrument = order.getAcctInstrument();
        float minTickFloat = acctInstrument.getMinTickFloat();

        float newPrice = acctInstrument.round(adjustedTriggerPrice + delta);
        if(newPrice == adjustedTriggerPrice) return;

        // Trailing orders must stay at least maxTicks ticks from the base trail price, above it
        // for buys and below it for sells. With tick 0.25 and 5 ticks the gap is 1.25, so a buy
        // trail with base 100 dragged to 100.5 becomes 101.25.
        if(order.isTrail()) {
            float baseTrailPrice = order.getBaseTrailPrice();
            // Default gap is 5 ticks, widened to 50 or 10 for accounts that ServiceHome reports as
            // wide or medium trail accounts.
            int maxTicks = 5;
            if(ServiceHome.isWideTrailAccount(account)) maxTicks = 50;
            else if(ServiceHome.isMediumTrailAccount(account)) maxTicks = 10;
            float minDelta = maxTicks * minTickFloat;
            if(order.isBuy() && newPrice < baseTrailPrice + minDelta) newPrice = baseTrailPrice + minDelta;
            else if(order.isSell() && newPrice > baseTrailPrice - minDelta) newPrice = baseTrailPrice - minDelta;
            adjustedTriggerPrice = newPrice;
            return;
        }
        // Only an unfilled parent constrains the child; 0 means no parent limit.
        MWOrder parentOrder = order.getParentOrder();
        float parentPrice = (parentOrder != null && !parentOrder.isFilled()) ? parentOrder.getTriggerPrice() : 0;

        if(order.getType() == com.melsanex.platform.common.Enums.OrderType.LMT) {
            // A child limit must stay 5 ticks on the profit side of its parent: below it for buys,
            // above for sells. With tick 0.5 and parent 50, a buy limit at 48 is moved to 47.5.
            if(parentPrice != 0) {
               float minDelta = 5 * minTickFloat;
               if(order.isBuy() && newPrice > parentPrice - minDelta) newPrice = parentPrice - minDelta;
               else if(order.isSell() && newPrice < parentPrice + minDelta) newPrice = parentPrice + minDelta;
            }
            else {
                // Without a parent, a limit may not cross the market: buy at most ask - spread,
                // sell at least bid + spread, or bid and ask themselves for accounts using bid/ask
                // limits. Skipped without a full quote or in replay.
                float ask = order.getTicker().getAskPrice(), bid = order.getTicker().getBidPrice();
                if(ask > 0 && bid > 0 && !order.isReplay()) {
                   float buy = ask - spread;
                   float sell = bid + spread;
                   if(ServiceHome.usesBidAskLimits(account)) {
                      buy = bid;
                      sell = ask;
                   }
                   if(order.isBuy() && newPrice > buy) newPrice = buy;
                   else if(order.isSell() && newPrice < sell) newPrice = sell;
                }
            }
        }
        else if(order.getType() == com.melsanex.platform.common.Enums.OrderType.STP) {
            // A child stop sits 5 ticks on the loss side of its parent: below for sells, above for
            // buys.
            if(parentPrice != 0) {
               float minDelta = 5 * minTickFloat;
               if(order.isSell() && newPrice > parentPrice - minDelta) newPrice = parentPrice - minDelta;
               else if(order.isBuy() && newPrice < parentPrice + minDelta) newPrice = parentPrice + minDelta;
            }
            else {
                // Without a parent, a buy stop stays at or above ask + spread and a sell stop at
                // or below bid - spread, e.g. ask 100, spread 0.5 moves a buy stop at 100.25 to
                // 100.5.
                float ask = order.getTicker().getAskPrice(), bid = order.getTicker().getBidPrice();
                if(ask > 0 && bid > 0 && !order.isReplay()) {
                   if(order.isBuy() && newPrice < ask + spread) newPrice = ask + spread;
                   else if(order.isSell() && newPrice > bid - spread) newPrice = bid - spread;
                }
            }
        }
        adjustedTriggerPrice = newPrice;
    }

    /**
     * Value shown on the adjust label while dragging. Offset-based trails show the aux offset,
     * pip-based orders the distance from the base trail price in points, others the raw price.
     * Example: buy, base 1.1000, adjusted 1.0950, point 0.0001 gives 50.0.
     */
    private float getDisplayValue(MWOrder order) {
       MWInstrument acctInstrument = order.getAcctInstrument();
        
        if (order.isTrail()) {
            if (ServiceHome.usesTrailOffset(order.getAccount())) {
                return calcAuxPrice(adjustedTriggerPrice, order);
            }
            else if (order.getTrailStopPrice() > 0 && order.isAdjustedUsePips())
                return Util.roundFloat((float) (calcAuxPrice(adjustedTriggerPrice, order) / acctInstrument.getPointSize()), 2);
        }
        if (order.isAdjustedUsePips()) {
            float baseTrailPrice = order.getBaseTrailPrice();
            return Util.roundFloat(((order.isBuy() ? baseTrailPrice - adjustedTriggerPrice : adjustedTriggerPrice - baseTrailPrice)) / (float) acctInstrument.getPointSize(), 1);
        }
        return adjustedTriggerPrice;
    }

    /**
     * Writes the cached adjusted price into the order field that its type uses; each setter fires
     * an order event that handleOrderChange turns into a refresh. Market and filled orders are
     * left untouched.
     */
    private void pushAdjustedPrices() {
        MWOrder order = getOrder();
        if(order == null || order.isMarket() || order.isFilled()) return;
        MWInstrument acctInstrument = order.getAcctInstrument();

        // Pip-based orders store the signed distance in points, rounded to one decimal, as in
        // getDisplayValue.
        if(order.isAdjustedUsePips()) {
           float baseTrailPrice = order.getBaseTrailPrice();
           float adj = Util.roundFloat(((order.isBuy() ? baseTrailPrice - adjustedTriggerPrice : adjustedTriggerPrice - baseTrailPrice)) / (float) acctInstrument.getPointSize(), 1);
           if(order.isLimit()) order.setAdjustedLimitPrice(adj);
           else order.setAdjustedAuxPrice(adj);
        }
        else if(order.isTrail() && ServiceHome.usesTrailOffset(order.getAccount())) order.setAdjustedAuxPrice(calcAuxPrice(adjustedTriggerPrice, order));
        else if(Util.in(order.getType(), com.melsanex.platform.common.Enums.OrderType.STPLMT, com.melsanex.platform.common.Enums.OrderType.LIT)) {
            // Stop-limit and LIT orders get the same price in both fields.
            order.setAdjustedLimitPrice(adjustedTriggerPrice);
            order.setAdjustedAuxPrice(adjustedTriggerPrice);
        }
        else if(order.isLimit()) order.setAdjustedLimitPrice(adjustedTriggerPrice);
        else order.setAdjustedAuxPrice(adjustedTriggerPrice);
    }

    /**
     * Shifts the current aux offset by how far the price moved from the trigger, growing as the
     * price moves away from the market. Buy with aux 2, trigger 102, price 103 gives 3; sell with
     * aux 2, trigger 98, price 97 gives 3.
     */
    private float calcAuxPrice(float price, MWOrder order) {
        if(order.isBuy()) return order.getAuxPrice() + (price - order.getTriggerPrice());
        return order.getAuxPrice() + (order.getTriggerPrice() - price);
    }

    /**
     * Converts the pointer y to a tick-rounded price and clamps the difference from the cached
     * price. The order is not written until released.
     */
    @Override
    public void dragged(Point2D point) {
       MWOrder order = getOrder();
       if(order.isMarket() || order.isFilled() || order.isExitStrategy()) return;

       float price = (float)Util.round(getGraph().yToValue(point.getY()), order.getAcctInstrument().getMinTick());
       if(adjustedTriggerPrice == price) return;
       // Set before updateButtons so the adjust label appears and formatLabel switches to
       // getDisplayValue.
       dragging = true;

       clampAdjustedPrice(price - adjustedTriggerPrice);
       updateButtons();
       updateBounds();
    }

    @Override
    public void released(MouseEvent event) {
       dragging = false;
       // The drag result reaches the order only here.
       pushAdjustedPrices();
       updateButtons();

       MWOrder order = getOrder();
       // Auto-transmit only resends sent, working orders that end up adjusted; new orders are
       // never sent from a drag.
       if(!AppSettings.isAutoTransmit() || order.isMarket() || order.isFilled() || order.isNew()) return;

       if(order.isAdjusted()) {
           // With a modifier key held, every order sharing this one's account, type, side and
           // price is moved together.
           if(UIUtil.isModifierDown(event)) submitAllSimilar();
           else submitOrder();
       }
    }

    /**
     * Child orders and other members of the same OCA group are reloaded and repainted, since their
     * connectors and constraints depend on this one.
     */
    public void refreshLinkedOrders() {
        MWOrder order = getOrder();
        if(order == null) return;
        // Find any children of this order and refresh those proxies
        for(String childId : order.getChildren()) {
            OrderProxy child = findProxy(childId);
            if(child != null) { child.refreshFromOrder(); child.repaint(); }
        }
        // Find OCA orders and refresh those proxies
        for(MWOrder order2 : OrderDirectory.findOCOOrders(order.getOCAId(), order.getAcctInstrument())) {
            OrderProxy proxy = findProxy(order2.getOrderId());
            if(proxy != null && proxy != this) { proxy.refreshFromOrder(); proxy.repaint(); }
        }
    }

    /**
     * Bounds are checked first to skip the per-label tests cheaply. A new order is hit only
     * through its adjust row; others through the main row or the adjust row, with transmit counted
     * only beside an adjust label.
     */
    @Override
    public boolean contains(double x, double y) {
        if(detached) return false;
        if(!getBounds().contains(x, y)) return false;
        MWOrder order = getOrder();
        if(order == null) return false;
        if(order.isNew()) {
           if(adjustLabel != null && adjustLabel.contains(x, y)) return true;
           if(transmitLabel != null && transmitLabel.contains(x, y)) return true;
           if(discardLabel != null && discardLabel.contains(x, y)) return true;
           return super.contains(x, y);
        }
        if(mainLabel.contains(x, y)) return true;
        if(closeLabel != null && closeLabel.contains(x, y)) return true;
        if(cancelLabel != null && cancelLabel.contains(x, y)) return true;
        if(adjustLabel != null) {
           if(adjustLabel.contains(x, y)) return true;
           if(transmitLabel != null && transmitLabel.contains(x, y)) return true;
        }
        return super.contains(x, y);
    }

   @Override
   protected void draw(Graphics2D g2) {
       MWOrder order = getOrder();
       Graph graph = getGraph();
       // Fields are copied into locals so each null check and later use refer to the same label
       // even if a background updateButtons replaces them during painting.
       com.melsanex.platform.ui.draw.TextLabel mainLabel = this.mainLabel, adjust = adjustLabel;
       if(order == null || graph == null || mainLabel == null) return;
       int y = (int)mainLabel.getLocation().getY();
       boolean dark = getTheme().isDark();

       com.melsanex.platform.ui.draw.TextLabel transmit = this.transmitLabel, cancel = this.cancelLabel, discard = this.discardLabel, close = closeLabel;

       // Draw the order line
       if((!order.isFilled() && AppSettings.isShowOrderLines()) || (order.isFilled() && AppSettings.isShowFilledOrderLines())) {
          // Filled orders use the neutral pair; buy colours depend on the green/blue setting and
          // the theme.
          if(order.isFilled()) g2.setColor(dark ? lightColor : darkColor);
          else if(order.isBuy()) {
              if(AppSettings.isBuySellGreen())
                  g2.setColor(dark ? Colors.getBuyLineGreenLight() : Colors.getBuyGreen());
              else
                  g2.setColor(dark ? Colors.getBuyLineBlueLight() : Colors.getBuyLineBlue());
          }
          else g2.setColor(dark ? Colors.getSellLineLight() : Colors.getSellLine());
          // The dashed order line runs across the plot at the main label's y but is broken from
          // the label's left edge to the rightmost button.
          Rectangle rectangle = graph.getPlotBounds();
          g2.setStroke(com.melsanex.platform.common.Strokes.DASH_LINE);
          int leftBound = (int)mainLabel.getX(), rightBound = (int)mainLabel.getMaxX();
          if(transmit != null) rightBound = Util.max(rightBound, (int)transmit.getMaxX());
          if(cancel != null) rightBound = Util.max(rightBound, (int)cancel.getMaxX());
          if(discard != null) rightBound = Util.max(rightBound, (int)discard.getMaxX());
          if(close != null) rightBound = Util.max(rightBound, (int)close.getMaxX());

          g2.drawLine(rectangle.x, y, leftBound, y);
          g2.drawLine(rightBound, y, (int)rectangle.getMaxX(), y);
       }
       // Destroy can happen on another thread while painting; connectors would then look up
       // proxies of a torn-down chart.
       if(this.isDestroyed()) return;
       updateConnectorLines();

       // Without a group colour the connectors are white on dark themes and black on light ones.
       Color groupColor = order.getGroupColor();
       if(groupColor == null) {
          if(getTheme().isDark()) groupColor = ColorConstants.WHITE;
          else groupColor = ColorConstants.BLACK;
       }
       g2.setColor(groupColor);
       g2.setStroke(com.melsanex.platform.common.Strokes.SOLID_LINE);
       // OCA and net lines are drawn only when the order belongs to such a group; the parent
       // connector always is when present.
       if(!Util.isEmpty(order.getOCAId())) for(Object element : ocaLines) g2.draw((Line2D)element);
       if(order.isNetClose()) for(Object element : netLines) g2.draw((Line2D)element);
       for(Object element : connectorLines) g2.draw((Line2D)element);
       if(arrowHead != null) g2.fill(arrowHead);

       g2.setColor(getTheme().LINE);

       // A new order has no main label drawn, only its adjust row with transmit and discard.
       if(order.isNew()) {
           if(adjust != null) adjust.draw(g2);
           if(transmit != null) transmit.draw(g2);
           if(discard != null) discard.draw(g2);
           return;
       }
       if(order.isFilled() && close != null) close.draw(g2);
       // A short dashed bracket left of the labels joins the main row's y to the adjusted y, 5
       // pixels wide.
       if(adjust != null) {
          int x = (int)adjust.getX();
          int x2 = x - 5;
          int adjustedY = (int) getGraph().valueToY(adjustedTriggerPrice);
          g2.setStroke(com.melsanex.platform.common.Strokes.DASH_LINE);
          g2.drawLine(x, y, x2, y);
          g2.drawLine(x, adjustedY, x2, adjustedY);
          g2.drawLine(x2, y, x2, adjustedY);
       }
      
       // Group members get a 2 pt border in the group colour; selection then overrides the stroke
       // with a dashed one.
       if(order.getGroupColor() != null) { mainLabel.setBorderColor(order.getGroupColor()); mainLabel.setStroke(com.melsanex.platform.common.Strokes.SOLID_LINE_2PT); }
       else { mainLabel.setBorderColor(Palette.OUTLINE); mainLabel.setStroke(com.melsanex.platform.common.Strokes.SOLID_LINE); }

       if(isSelected()) mainLabel.setStroke(com.melsanex.platform.common.Strokes.DASH_LINE_2);
       mainLabel.draw(g2);
       if(cancel != null) cancel.draw(g2);
       if(adjust != null) { 
           adjust.draw(g2); 
           if(transmit != null) transmit.draw(g2);
       }
   }

    /**
     * Fans out labels whose trigger prices land within 15 pixels of each other: each active proxy
     * after this one in the chart's list adds 25 pixels. For three active orders at nearly the
     * same price, the last gets 0, the middle 25 and the first 50.
     */
    private int getStackOffset() {
        ChartPane chart = (ChartPane)getGraph();
        if(chart == null) return 0;
        List list = chart.getOrderProxies();
        if(list.size() <= 1) return 0;
        int offset = 0;
        MWOrder order = getOrder();
        // Inactive orders are neither shifted nor counted.
        if(order == null || !order.isActive()) return 0;
        int triggerPY = (int) chart.getY(triggerPrice);
        // Walking backwards and stopping at this proxy counts only the proxies listed after it.
        for(Object element : Util.reverse(list)) {
           OrderProxy p = (OrderProxy)element;
           if(p == this) break;
           if(p == null) continue;
           MWOrder o2 = p.getOrder();
           if(o2 == null || !o2.isActive()) continue;
           int price = (int) chart.getY(p.triggerPrice);
           if(Math.abs(triggerPY - price) < 15) offset += 25;
        }
        return offset;
    }

    /**
     * Collects orders with the same account instrument, account, type, side and unadjusted price,
     * then moves them all to one price taken from this order's adjusted price.
     */
    private void submitAllSimilar() {
        List<MWOrder> list = new ArrayList<>();
        MWOrder order = getData().getOrder();
        float orderPrice = order.getUnadjustedOrderPrice();
        for(MWOrder o2 : OrderDirectory.findOrders(order.getAcctInstrument())) {
            if(!Util.compare(o2.getAccountID(), order.getAccountID())) continue;
            if(o2.getType() != order.getType()) continue;
            if(o2.getAction() != order.getAction()) continue;
            if(o2.getUnadjustedOrderPrice() != orderPrice) continue;
            list.add(o2);
        }
        // A group of one is sent as a plain submit.
        if(list.size() <= 1) { submitOrder(); return; }

        Graph graph = getGraph();
        if(graph == null) return;
        float spread = ServiceHome.getMinPriceOffset(order.getAccount(), order.getAcctInstrument());
        Ticker ticker = graph.getTicker();
        float price = 0;
        // The shared price is the adjusted price clamped to the market with the account's min
        // offset: a sell limit or buy stop no lower than bid + spread, and a buy limit or sell
        // stop no higher than ask - spread. The clamp is skipped while either side of the quote
        // is missing.
        boolean quoted = ticker.getBidPrice() > 0 && ticker.getAskPrice() > 0;
        if(order.isLimit()) {
            price = order.getAdjustedLimitPrice();
            if(quoted && order.isSell() && price < ticker.getBidPrice() + spread) price = ticker.getBidPrice() + spread;
            else if(quoted && order.isBuy() && price > ticker.getAskPrice() - spread) price = ticker.getAskPrice() - spread;
        }
        else if(order.isStop()) {
            price = order.getAdjustedAuxPrice();
            if(quoted && order.isBuy() && price < ticker.getBidPrice() + spread) price = ticker.getBidPrice() + spread;
            else if(quoted && order.isSell() && price > ticker.getAskPrice() - spread) price = ticker.getAskPrice() - spread;
        }
        // The graph stays busy until the background submit ends; finally clears it even on
        // failure.
        graph.setBusy(true);
        final float finalPrice = price;
        AsyncRunner.execute(() -> {
	        DrawContext ctx = graph.getDrawContext();
	        try {
		        // An exception ends the loop, so orders after the failing one are not submitted;
		        // the error is shown in a dialog.
		        for(MWOrder o2 : list) {
			        o2.setOrderPrice(finalPrice);
			        ServiceHome.submitOrder(o2, ctx);
		        }
		        graph.deselect(this);
	        }
	        catch(Exception e) { ctx.showError("TITLE_E_SUBMIT_ORDER", e.getMessage()); }
	        finally { graph.setBusy(false); }
        });
    }    

    /**
     * Runs the submit on AsyncRunner with the graph marked busy. A new order with children is sent
     * as a bracket with its stop/trail and limit children; otherwise the order is submitted alone.
     */
    public void submitOrder() {
       final MWOrder order = getData().getOrder();
       final Graph graph = getGraph();
       graph.setBusy(true);
       AsyncRunner.execute(() -> {
	       DrawContext ctx = graph.getDrawContext();
	       try {
		       if(order.isNew() && order.hasChildren())
			       ServiceHome.submitBracketOrder(order, order.getStopTrailOrder(), order.getLimitOrder(), ctx);
		       else ServiceHome.submitOrder(order, ctx);
		       // Deselect only after a successful submit, which also drops the buttons when they
		       // show on selection only.
		       graph.deselect(OrderProxy.this);
	       }
	       catch(Exception e) { ctx.showError("TITLE_E_SUBMIT_ORDER", e.getMessage()); }
	       finally { graph.setBusy(false); }
       });
    }
    
    /**
     * Only the action buttons count; the main and adjust labels are drag handles.
     */
    private boolean isOnButton(Point point) {
       if(transmitLabel != null && transmitLabel.contains(point.x, point.y)) return true;
       if(cancelLabel != null && cancelLabel.contains(point.x, point.y)) return true;
       if(discardLabel != null && discardLabel.contains(point.x, point.y)) return true;
       if(closeLabel != null && closeLabel.contains(point.x, point.y)) return true;
       return false;
    }

    @Override
    protected void drawOverlay(Graphics2D g2) {}

    /**
     * Right end of the main row, taken from the last button present in the order cancel, discard,
     * close; connectors start here.
     */
    public int getRightEdge() {
       double x = mainLabel.getMaxX();
       if(cancelLabel != null) x = cancelLabel.getMaxX();
       if(discardLabel != null) x = discardLabel.getMaxX();
       if(closeLabel != null) x = closeLabel.getMaxX();
       return (int)x;
    }

    /**
     * Vertical middle of the main label, where connector lines attach.
     */
    private double getCenterY2() {
       return mainLabel.getBounds().getCenterY();
    }

    /**
     * The graph must be a ChartPane; with no graph there are no proxies to find.
     */
    private OrderProxy findProxy(String orderId) {
        if(getGraph() == null) return null;
        return ((ChartPane)getGraph()).findOrderProxy(orderId);
    }

    /**
     * Places every label and computes the item's hit and paint area. It does nothing until the
     * graph is ready and reads mainLabel, so updateButtons must have run first.
     */
    @Override
    protected void updateBounds() {
        Graph graph = getGraph();
        if(isDestroyed() || graph == null || !graph.isReady() || graph.isDestroyed()) return;
        Rectangle rectangle = graph.getPlotBounds();
        if(rectangle == null) return;

        MWOrder order = getOrder();
        double centerHeight = mainLabel.getHeight();
        int left = rectangle.x, right = left + rectangle.width;
        int stackOffset = getStackOffset();
        int adjustedY = (int) graph.valueToY(adjustedTriggerPrice);
        int exitY = (int) graph.valueToY(triggerPrice);
        // While a new order is dragged, its main row follows the adjusted price.
        if(order.isNew() && isDragging()) exitY = adjustedY;

        // Row width depends on state: new orders add transmit and discard, filled orders add
        // close, and working orders use the adjust row if it is wider.
        double width = mainLabel.getWidth();
        if(cancelLabel != null) width += cancelLabel.getWidth();
        if(order.isNew()) {
            if(transmitLabel != null) width += transmitLabel.getWidth();
            if(discardLabel != null) width += discardLabel.getWidth();
        }
        else if(order.isFilled()) {
            if(closeLabel != null) width += closeLabel.getWidth();
        }
        else {
            if(adjustLabel != null) {
                double adjustWidth = adjustLabel.getWidth();
                if(transmitLabel != null) adjustWidth += transmitLabel.getWidth();
                if(discardLabel != null) adjustWidth += discardLabel.getWidth();
                if(adjustWidth > width) width = adjustWidth;
            }
        }
        // Left alignment starts 10 px inside the plot plus the stack offset; filled and working
        // orders read separate alignment settings.
        int x = left + 10 + stackOffset;
        Align align = Align.LEFT;
        if(order.isFilled()) align = AppSettings.getFilledOrderAlign();
        else align = AppSettings.getOrderAlign();

        // Right alignment: plot x 0, width 800, row width 120 and no offset gives 800 - 120 - 15 -
        // 0 - 10 = 655.
        if(align == Align.RIGHT) {
           x = right - (int) width - 15 - stackOffset;
           x -= 10;
        }
        else if(align == Align.MIDDLE) {
            // Middle alignment centres the row in the graph width, then applies the stack offset.
            x = (graph.getGraphWidth() - (int)width)/2 + left + stackOffset;
        }
        // Labels are centred vertically on their price's y.
        mainLabel.setLocation(x, exitY - centerHeight / 2);
        if(cancelLabel != null) {
            cancelLabel.setLocation(mainLabel.getMaxX(), mainLabel.getY());
        }
        if(closeLabel != null) closeLabel.setLocation(mainLabel.getMaxX(), mainLabel.getY());
        if(adjustLabel != null) {
           adjustLabel.setLocation(x, adjustedY - centerHeight / 2);
           if(transmitLabel != null) transmitLabel.setLocation(adjustLabel.getMaxX(), adjustLabel.getY());
           if(discardLabel != null) {
               double discardX = adjustLabel.getMaxX();
               if(transmitLabel != null) discardX = transmitLabel.getMaxX();
               discardLabel.setLocation(discardX, adjustLabel.getY());
           }
        }
        // When order lines are shown, the area spans the whole plot width so the line is part of
        // the item; otherwise it starts at the label.
        Rectangle bounds = new Rectangle();
        if((!order.isFilled() && AppSettings.isShowOrderLines()) || (order.isFilled() && AppSettings.isShowFilledOrderLines())) {
            bounds.x = left;
            bounds.width = rectangle.width;
        }
        else bounds.x = (int) mainLabel.getX();
        // Set the bounds covering both the trigger / stop buttons
        if(order.isNew()) {
           // A new order's area starts at the adjusted y with zero height and grows to cover its
           // adjust row.
           bounds.y = adjustedY;
           if(adjustLabel != null) Rectangle2D.union(bounds, adjustLabel.getBounds(), bounds);
           if(transmitLabel != null) Rectangle2D.union(bounds, transmitLabel.getBounds(), bounds);
           if(discardLabel != null) Rectangle2D.union(bounds, discardLabel.getBounds(), bounds);
        }
        else {
           // Otherwise the area spans from trigger y to adjusted y and then every label present.
           bounds.y = Util.min(exitY, adjustedY);
           bounds.height = Util.max(exitY, adjustedY) - bounds.y;
           if(mainLabel != null) Rectangle2D.union(bounds, mainLabel.getBounds(), bounds);
           if(cancelLabel != null) Rectangle2D.union(bounds, cancelLabel.getBounds(), bounds);
           if(adjustLabel != null) {
              Rectangle2D.union(bounds, adjustLabel.getBounds(), bounds);
              if(transmitLabel != null) Rectangle2D.union(bounds, transmitLabel.getBounds(), bounds);
           }
           if(closeLabel != null) Rectangle2D.union(bounds, closeLabel.getBounds(), bounds);
        }
        // Set the bounds to also cover any dependent orders
        for(MWOrder order2 : OrderDirectory.findDependentOrders(getOrder())) {
            OrderProxy proxy = findProxy(order2.getOrderId());
            if(proxy == null) continue;
            // Reaches the x where the connectors' vertical segment runs (farthest right edge + 13,
            // as in updateConnectorLines) and takes in each dependent proxy's own area.
            int x2 = Math.max(getRightEdge(), proxy.getRightEdge()) + 13;
            if(bounds.getMaxX() < x2) bounds.width = x2 - bounds.x;
            Rectangle2D.union(bounds, proxy.getBounds(), bounds);
        }

        Insets insets = getInsets();
        if(insets != null) {
            bounds.x -= insets.left;
            bounds.y -= insets.top;
            bounds.width += insets.left + insets.right;
            bounds.height += insets.top + insets.bottom;
        }
        // Extra height and, when the row is not at the plot's left edge and there is an adjust
        // label, 8 extra pixels on the left cover the bracket drawn 5 pixels left of the labels.
        bounds.height += 4;
        if(bounds.x > left && adjustLabel != null) { bounds.x -= 8; bounds.width += 8; }
        setBounds(bounds);
        // The offset is minus half the size in each direction.
        setOffset(-1.0 * bounds.getWidth() / 2, -1.0 * bounds.getHeight() / 2);
    }

    /**
     * Text starts empty; updateButtons sets it via formatLabel and packs the label.
     */
    private com.melsanex.platform.ui.draw.TextLabel createLabel() {
        com.melsanex.platform.ui.draw.TextLabel text = new com.melsanex.platform.ui.draw.TextLabel("", AppIdentity.labelFont(), new java.awt.Insets(1, 3, 1, 2), true);
        text.setForeground(Colors.getActionFG());
        text.setOutline(Text.Outline.ROUNDED);
        return text;
    }

    /** Updates the connector lines to the parent, OCA and net orders */
    private void updateConnectorLines() {
       MWOrder order = getOrder();
       if(connectorLines == null) connectorLines = new ArrayList();
       connectorLines.clear();
       arrowHead = null;
       // The vertical segment sits 13 px right of the farthest right edge among this proxy and its
       // dependents, e.g. own edge 400 and a dependent at 430 give x = 443.
       int x = getRightEdge();
       for(MWOrder order2 : OrderDirectory.findDependentOrders(getOrder())) {
           OrderProxy proxy = findProxy(order2.getOrderId());
           if(proxy == null) continue;
           int x2 = proxy.getRightEdge();
           if(x2 > x) x = x2; 
       }

       x += 13;
       OrderProxy parent = findProxy(order.getParentId());
       // Parent connector: right from this row, vertical to the parent's row, then left to the
       // parent's right edge, where a tiny arrow points left (angle PI).
       if(!order.isParentEmpty() && parent != null) {
          double x1 = getRightEdge();
          double x2 = parent.getRightEdge();
          double y1 = getCenterY2();
          double y2 = parent.getCenterY2();

          connectorLines.add(new Line2D.Double(x1, y1, x, y1));
          connectorLines.add(new Line2D.Double(x, y1, x, y2));
          connectorLines.add(new Line2D.Double(x, y2, x2, y2));
          arrowHead = createArrow(Size.TINY, Math.PI, x2, y2);
       }

       if(ocaLines == null) ocaLines = new ArrayList();
       ocaLines.clear();
       // Each other OCA member gets the same three-segment shape without an arrow; this proxy is
       // skipped.
       if(!Util.isEmpty(order.getOCAId())) {
           for(MWOrder order2 : OrderDirectory.findOCOOrders(order.getOCAId(), order.getAcctInstrument())) {
               OrderProxy proxy = findProxy(order2.getOrderId());
               if(proxy == null || proxy == this) continue;
               int x1 = getRightEdge();
               int x2 = proxy.getRightEdge();
               double y1 = getCenterY2();
               double y2 = proxy.getCenterY2();

               ocaLines.add(new Line2D.Double(x1, y1, x, y1));
               ocaLines.add(new Line2D.Double(x, y1, x, y2));
               ocaLines.add(new Line2D.Double(x, y2, x2, y2));
           }  
       }

       if(netLines == null) netLines = new ArrayList();
       netLines.clear();
       // For a net-close order, each other net order of the account instrument is linked the same
       // way.
       if(order.isNetClose()) {
           for(MWOrder order2 : OrderDirectory.findNetOrders(order.getAcctInstrument())) {
               OrderProxy proxy = findProxy(order2.getOrderId());
               if(proxy == null || proxy == this) continue;
               int x1 = getRightEdge();
               int x2 = proxy.getRightEdge();
               double y1 = getCenterY2();
               double y2 = proxy.getCenterY2();

               netLines.add(new Line2D.Double(x1, y1, x, y1));
               netLines.add(new Line2D.Double(x, y1, x, y2));
               netLines.add(new Line2D.Double(x, y2, x2, y2));
           }
       }
    }

    /**
     * The data is always an OrderItem, set by the constructor.
     */
    @Override
    public OrderItem getData() {
       return (OrderItem)super.getData();
    }

    /**
     * Returns null once no data is attached, which every caller that checks for null relies on.
     */
    public MWOrder getOrder() {
       if(getData() == null) return null;
       return getData().getOrder();
    }

   @Override
   public String toString() {
      return super.toString();
   }

    /**
     * Rebuilds label text, colours and which buttons exist, from order state and isModifiable.
     * Synchronized with refresh and destroy, since it runs both on the UI path and in queued
     * refreshes. Main text is rebuilt every call and capped at 300 px wide.
     */
    private synchronized void updateButtons() {
        MWOrder order = getOrder();
        if(order == null) return;
        if(mainLabel == null) mainLabel = createLabel();
        mainLabel.setText(formatLabel(false));
        mainLabel.setMaxWidth(300);
        mainLabel.pack();

        // Hidden buttons are dropped first; the blocks below only create buttons when isModifiable
        // holds.
        if(!isModifiable()) closeLabel = discardLabel = transmitLabel = cancelLabel = null;

        // Cancelled and filled orders are greyed and lose every action; a filled one may instead
        // get the X close button.
        if(order.getStatus() == com.melsanex.platform.common.Enums.OrderStatus.CANCELED || order.isFilled()) {
           mainLabel.setBackground(Colors.getBtnDisabled());
           mainLabel.setForeground(ColorConstants.GRAY);
           cancelLabel = transmitLabel = discardLabel = adjustLabel = null;
           // The close button is created once and kept while present.
           if(order.isFilled() && isModifiable() && closeLabel == null) {
               closeLabel = new com.melsanex.platform.ui.draw.TextLabel("X", AppIdentity.buttonFont(), new java.awt.Insets(1, 6, 1, 5), true);
               closeLabel.setOutline(Text.Outline.ROUNDED);
               closeLabel.setBackground(getTheme().CANCEL_BG);
               closeLabel.setStroke(com.melsanex.platform.common.Strokes.DASH_LINE);
               closeLabel.setForeground(ColorConstants.BLACK);
           }
           return;
        }

        // Buy colour depends on the green/blue setting.
        if(order.isBuy()) {
           if(AppSettings.isBuySellGreen())
               mainLabel.setBackground(Colors.getBuyBtnGreen());      
           else
               mainLabel.setBackground(Colors.getBuyBtnBlue());
        } else mainLabel.setBackground(Colors.getSellBtn());

        // Cancel is reused once created and only offered for orders already sent.
        if(cancelLabel == null && !order.isNew() && isModifiable()) {
           cancelLabel = new com.melsanex.platform.ui.draw.TextLabel("C", AppIdentity.buttonFont(), new java.awt.Insets(1, 5, 1, 4), true);
           cancelLabel.setOutline(Text.Outline.ROUNDED);
           cancelLabel.setBackground(getTheme().CANCEL_BG);
           cancelLabel.setForeground(ColorConstants.BLACK);
        }

        // A pending adjustment, a new order or a running drag needs the adjust row; the main label
        // turns grey to mark the old price.
        if(order.isAdjusted() || order.isNew() || isDragging()) {
            if(adjustLabel == null) adjustLabel = createLabel();

            if(order.isBuy()) {
                if(AppSettings.isBuySellGreen())
                    adjustLabel.setBackground(Colors.getBuyBtnGreen());
                else
                    adjustLabel.setBackground(Colors.getBuyBtnBlue());
            }
            else adjustLabel.setBackground(Colors.getSellBtn());
            mainLabel.setBackground(ColorConstants.GRAY);

            // Transmit is recreated on every call. Children of a new parent get none, since they
            // go out with the parent's bracket.
            if(isModifiable() && (order.getParentOrder() == null || !order.getParentOrder().isNew())) {
               transmitLabel = new com.melsanex.platform.ui.draw.TextLabel("T", AppIdentity.buttonFont(), new java.awt.Insets(1, 6, 1, 5), true);
               transmitLabel.setOutline(Text.Outline.ROUNDED);
               transmitLabel.setForeground(Colors.getActionFG());
               if(order.isBuy()) {
                   if(AppSettings.isBuySellGreen()) {
                       if(getTheme().isDark())
                           transmitLabel.setBackground(Colors.getBuyGreenLight());
                       else
                          transmitLabel.setBackground(Colors.getBuyGreen());
                   }
                   else {
                       if(getTheme().isDark())
                          transmitLabel.setBackground(Colors.getBuyBlueLight());
                       else
                          transmitLabel.setBackground(Colors.getBuyBlue());
                   }
               }
               else transmitLabel.setBackground(Colors.getSellAction());
               // Provisional position; updateBounds sets the final one.
               transmitLabel.setLocation(adjustLabel.getMaxX(), adjustLabel.getY());
            }

            // New orders use dashed outlines and a discard button in place of cancel; sent orders
            // use default strokes.
            if(order.isNew()) {
               if(adjustLabel != null) adjustLabel.setStroke(com.melsanex.platform.common.Strokes.DASH_LINE);
               if(transmitLabel != null) transmitLabel.setStroke(com.melsanex.platform.common.Strokes.DASH_LINE);
               if(isModifiable()) {
                   discardLabel = new com.melsanex.platform.ui.draw.TextLabel("D", AppIdentity.buttonFont(), new java.awt.Insets(1, 6, 1, 5), true);
                   discardLabel.setOutline(Text.Outline.ROUNDED);
                   discardLabel.setBackground(getTheme().CANCEL_BG);
                   discardLabel.setStroke(com.melsanex.platform.common.Strokes.DASH_LINE);
                   discardLabel.setForeground(ColorConstants.BLACK);
               }
               cancelLabel = null;
            }
            else {
               if(adjustLabel != null) adjustLabel.setStroke((BasicStroke)null);
               if(transmitLabel != null) transmitLabel.setStroke((BasicStroke)null);
            }
            if(adjustLabel != null) {
                adjustLabel.setText(formatLabel(true));
                adjustLabel.setMaxWidth(300);
                adjustLabel.pack();
            }
        }
        else {
           // Without a pending adjustment, the adjust row and close button are cleared.
           adjustLabel = transmitLabel = discardLabel = closeLabel = null;
        }

        // Exit strategies get a dimmed main label: darker on dark themes, brighter on light ones.
        if(order.isExitStrategy()) {
            Color mainColor = mainLabel.getBackground();
            Color newColor;
            if(getGraph().getTheme().isDark()) newColor = mainColor.darker().darker();
            else newColor = mainColor.brighter().brighter();
            mainLabel.setBackground(newColor);
        }
    }

    /**
     * Builds text shaped as prefix TYPE quantity@price. The adjusted form reads the adjusted
     * fields, or getDisplayValue during a drag; the plain form shows filled, remaining or total
     * quantity. Market and filled orders return early with their own forms.
     */
    private String formatLabel(boolean adjusted) {
       MWOrder order = getOrder();
       if(order == null) return "";
       String price = "", qty = "", prefix = "";
       MWInstrument acctInstrument = order.getAcctInstrument();
      
       if(adjusted) {
          if(isDragging()) {
             float value = getDisplayValue(order);
             price = order.isAdjustedUsePips() ? Util.formatFloat(value, 1) : acctInstrument.formatValue(value);
             if(order.isTrail() && ServiceHome.usesTrailOffset(order.getAccount())) price += " (" + acctInstrument.formatValue(adjustedTriggerPrice) + ")";
          }
          else if(order.isTrigger()) price = order.format("adjustedAuxPrice");
          else if(order.isTrail()) { 
             price = order.format("adjustedAuxPrice");
             if(ServiceHome.usesTrailOffset(order.getAccount())) price += " (" + order.format("adjustedTriggerPrice") + ")";
          }
          else if(order.isTriggerLimit()) {
             // A stop-limit shows one price when stop and limit match, otherwise the stop followed
             // by the limit in parentheses.
             if(order.getAdjustedAuxPrice() == order.getAdjustedLimitPrice()) price = order.format("adjustedAuxPrice");
             else price = order.format("adjustedAuxPrice") + "(" + order.format("adjustedLimitPrice") + ")";
          }
          else if(order.isLimit()) price = order.format("adjustedLimitPrice");
          qty = order.format("adjustedQuantity");
       }
       else {
          if(order.isTrigger()) price = order.format("auxPrice");
          else if(order.isTrail()) { 
             price = order.format("auxPrice");
             if(ServiceHome.usesTrailOffset(order.getAccount())) price += " (" + order.format("triggerPrice") + ")";
          }
          else if(order.isTriggerLimit()) {
             if(order.getAuxPrice() == order.getLimitPrice()) price = order.format("auxPrice");
             else price = order.format("auxPrice") + "(" + order.format("limitPrice") + ")";
          }
          else if(order.isLimit()) price = order.format("limitPrice");
          if(order.isFilled()) qty = order.format("filled");
          else if(order.getRemaining() > 0) qty = order.format("remaining");
          else qty = order.format("quantity");
       }

       // Accounts with an open/close flag prefix "+" for entries and "-" for closing or net-close
       // orders.
       if(ServiceHome.usesOpenCloseFlag(order.getAccount())) {
          if(order.isEntryOrder() && !order.isNetClose()) prefix = "+";
          else prefix = "-";
       }
 
       // Simulated and replay orders get a suffix on the type name.
       String type = order.getType().name();
       if(order.isSimulatedOrder()) type += "-SIM";
       else if(order.isReplay()) type += "-RP";

       // An unfilled market order shows the current market price.
       if(order.isMarket()) {
           if(!order.isFilled()) return prefix + type + " " + qty + "@" + order.getAcctInstrument().formatValue(order.getMktPrice());
           price = order.format("lastFillPrice");
       }
       
       // Filled orders read as BOT or SLD with filled quantity and last fill price.
       if(order.isFilled()) {
          String fprice = order.format("lastFillPrice");
          if(order.isBuy()) prefix += "BOT ";
          else prefix += "SLD ";
          return prefix + type + " " + order.format("filled") + "@" + fprice;
       }

       // A leading "*" marks exit strategies.
       if(order.isExitStrategy()) prefix = "*" + prefix;
       return prefix + type + " " + qty + "@" + price;
    }

   @Override
   public void setSelected(boolean selected) {
      // Repeated calls with the same state do nothing, so the rebuild and discard below run once
      // per change.
      if(selected == isSelected()) return;
      super.setSelected(selected);

      // When buttons only show on selection, labels and dependents are rebuilt on each selection
      // change.
      if(!AppSettings.isShowOrderButtons()) {
          updateButtons();
          refresh();
          refreshDependents();
      }
      
      // Deselecting with an adjust row discards untransmitted changes on sent orders, skipped
      // while an update is in flight. New orders keep their adjusted price.
      if(!selected && adjustLabel != null) {
         // Deselecting discards price changes that were not transmitted
         MWOrder order = getOrder();
         if(order == null) return;
         if(!order.isNew()) {
             // Suppresses the order events fired by discardChanges; finally resets it even if
             // discarding throws.
             discarding = true;
             try {
                 if(!order.isUpdateInProgress()) order.discardChanges();
                 refreshFromOrder();
             }
             finally { discarding = false; }
         }
         refresh();
         notifyChanged();
      }
   }

   /**
    * Dependents are refreshed unless working orders are right-aligned.
    */
   private void refreshDependents() {
       if(AppSettings.getOrderAlign() == Align.RIGHT) return;
       for(MWOrder order : OrderDirectory.findDependentOrders(getOrder())) {
           OrderProxy other = findProxy(order.getOrderId());
           if(other != null) {
              other.refresh();
              other.repaint();
           }
       }
   }

   @Override
   public void setHighlighted(boolean highlighted) {
      ChartPane chart = (ChartPane)getGraph();
      // Ignored without a chart, after destroy, or when the state is unchanged.
      if(chart == null || isDestroyed() || highlighted == isHighlighted()) return;
      super.setHighlighted(highlighted);

      // A highlighted order is brought to the front and the chart's order layout recomputed.
      if(highlighted) { chart.bringToFront(this); chart.updateOrderLayout(); }

      if(!AppSettings.isShowOrderButtons()) {
          updateButtons();
          refresh();
          notifyChanged();
          refreshDependents();
      }
   }

   @Override
   public void clicked(Point point, int i) {
       MWOrder order = getData().getOrder();
       // Exit strategies ignore clicks.
       if(order.isExitStrategy()) return;

       // Buttons are tested in order transmit, cancel, discard, close, and the first hit wins.
       if(transmitLabel != null && transmitLabel.contains(point.x, point.y)) { // Transmit Button Clicked
          submitOrder();
          return;
       }
       final Graph graph = getGraph();
       // Cancel runs in the background with the graph busy; errors are logged, shown in a dialog
       // and still clear the busy flag.
       if(cancelLabel != null && cancelLabel.contains(point.x, point.y)) {
           graph.setBusy(true);
           AsyncRunner.execute(() -> {
	           try {
		           ServiceHome.cancelOrder(order);
		           graph.deselect(this);
	           }
	           catch(Exception e) {
	               // Stack traces are printed only for exceptions other than MWException.
	               if(!(e instanceof MWException)) e.printStackTrace();
	               Util.log.warning("OrderProxy::clicked() error cancelling order: " + e.getMessage());
	               ChartLinkOpener.showError(graph.getWindow(), "TITLE_E_CANCEL_ORDER", e.getMessage());
	           }
	           finally { graph.setBusy(false); }
           });
           return;
       }
       // Discard removes the unsent order from the directory; any exception still clears the busy
       // flag.
       if(discardLabel != null && discardLabel.contains(point.x, point.y)) {
           graph.setBusy(true);
           AsyncRunner.execute(() -> {
	           try {
		           OrderDirectory.discardOrder(order);
		           graph.deselect(this);
	           }
	           finally { graph.setBusy(false); }
           });
           return;
       }

       // Close works only for filled orders.
       if(closeLabel != null && closeLabel.contains(point.x, point.y) && order.isFilled()) {
           graph.setBusy(true);
           AsyncRunner.execute(() -> {
	           try {
		           // Deselect before removal, then move selection to the next item.
		           graph.deselect(this);           // Deselect first
		           OrderDirectory.removeOrder(order);
		           graph.selectNext(this);           // Select next item
		           graph.repaint();
	           }
	           finally { graph.setBusy(false); }
           });
       }
   }

   /**
    * Exposes the OrderItem as the generic item data.
    */
   @Override
   public ItemData getItemData() {
      return getData();
   }

}
