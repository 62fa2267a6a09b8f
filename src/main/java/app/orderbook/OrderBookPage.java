/*
 * Hosts an order book panel inside a chart window, adding an optional menu bar and a bottom row of
 * order entry, settings and quantity bars, and routes each keyboard or menu action to the panel,
 * which acts as the trade context for order submission. The window's inherited instrument property
 * is bound both ways to the panel's, so setting either keeps the two in step. Changes to the
 * instrument or the panel's account rebuild the title through onSettingsLoaded, and changes to the
 * menu bar or status bar toggles rebuild the layout through onToolBarsChanged. The window's chart
 * link, instrument and panel settings are written out by getNVPs and read back by fromJSON, which
 * restores the settings before the instrument. Each page adds itself to ChartLinkRegistry when
 * built and removes itself in destroy.
 */
package app.orderbook;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.ChartLinkOpener;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderCombo;
import com.melsanex.platform.common.OrderCommands;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.component.OrderBar;
import com.melsanex.platform.ui.component.QuantityBar;
import com.melsanex.platform.ui.component.SettingsBar;

import app.chartwindow.ChartLinkRegistry;
import app.chartwindow.ChartWindow;
import app.chartwindow.ContentPane;
import app.chartwindow.UpdateStatus;

import actions.ActionKey;

import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.MenuBar;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

public class OrderBookPage extends ChartWindow implements ChartLinkRegistry {
    /**
     * Central panel; the page hands it out as the trade context, as the single overlay and as the
     * target of every bound order action.
     */
    private OrderBookPanel orderBookView;
    private MenuBar menuBar;
    /**
     * Bottom row container; onToolBarsChanged fills it and adds it below the panel only while the
     * status bar is shown.
     */
    private ContentPane sidePanel;
    private OrderBar orderEntryBar;
    private SettingsBar quantityPanel;
    private QuantityBar statusPanel;
    // set while the instrument is assigned programmatically, so the listener skips title and link updates
    private boolean updatingInstrument = false;

    /**
     * Builds the widgets first, because the listeners and the menu bar below refer to them, then
     * wires the property listeners, sizes the window and binds actions.
     */
    public OrderBookPage() {
        setIcon(Icon.BOOK);

        sidePanel = new ContentPane();
        orderEntryBar = new OrderBar();
        statusPanel = new QuantityBar();
        // The settings bar receives the window's chart link property, so it reads and changes the
        // same link this page uses.
        quantityPanel = new SettingsBar(chartLinkProperty(), false);

        sidePanel.setOnContextMenuRequested(e -> showContextMenu(e));

        // Starts with no instrument; the two-way binding on the next line then makes the window's
        // instrument property the one source of the value.
        orderBookView = new OrderBookPanel((MWInstrument)null);
        orderBookView.getInstrumentProperty().bindBidirectional(instrument);

        // The menu bar receives this page twice and the panel, so its items can act on the window
        // and on the panel's state.
        menuBar = new OrderBookMenuBar(this, this, orderBookView);

        // Turning the menu bar or status bar on or off rebuilds the whole content column.
        menuBarProperty().addListener((v, old, val) -> onToolBarsChanged());
        statusBarProperty().addListener((v, old, val) -> onToolBarsChanged());
        // Runs on every instrument change, including one made through the bound panel property,
        // unless the flag marks a programmatic assignment.
        instrumentProperty().addListener((v, old, val) -> {
            if (updatingInstrument) return;
            // Retitling is posted with runLater rather than run in place, so the title is rebuilt
            // after the current change has finished.
            UIUtil.runLater(() -> onSettingsLoaded());
            // Passes the new instrument to ChartLinkOpener with this page, so windows on the same
            // chart link can follow the change.
            ChartLinkOpener.open(this, val);
        });

        // The title names the account too: a switch of the panel's account retitles the page.
        orderBookView.getAccountProperty().addListener((v, old, val) -> UIUtil.runLater(() -> onSettingsLoaded()));

        // The window icon mirrors the chart link: the plain book icon when no link is set,
        // otherwise the link's own icon.
        chartLinkProperty().addListener((v, old, val) -> {
            if (val == null) setIcon(Icon.BOOK);
            else setIcon(val.getFXIcon());
        });

        setDefaultSize(550, 600);
        setMinimumSize(300, 300);
        bindActions();
        // Registration here is paired with the unregister call in destroy, so a page that is never
        // destroyed stays in the registry.
        ChartLinkRegistry.register(this);
        orderBookView.setDepthEnabled(true);
    }

    /**
     * Sets the instrument with the flag raised, so the listener neither posts a retitle nor opens
     * the chart link; the title is set directly instead, then the flag is cleared and the layout
     * built.
     */
    public OrderBookPage(MWInstrument instrument) {
        this();
        updatingInstrument = true;
        setInstrument(instrument);
        onSettingsLoaded();
        updatingInstrument = false;
        // Called last so the content column is laid out once the instrument and title are in
        // place.
        onToolBarsChanged();
    }

    /**
     * Gives the panel's account selector focus when the window is initialised.
     */
    @Override
    public void onInit() {
        orderBookView.focusAccount();
    }

    /**
     * Fixed type key for this kind of window.
     */
    @Override
    public String getTypeName() {
        return "order_book";
    }

    /**
     * The panel itself serves as the trade context, so order commands read account, instrument and
     * quantity from it.
     */
    @Override
    public TradeContext getTradeContext() {
        return orderBookView;
    }

    /**
     * Releases the panel and the order entry bar, leaves the registry, then lets the base window
     * finish its own teardown last.
     */
    @Override
    public void destroy() {
        orderBookView.destroy();
        this.orderEntryBar.destroy();
        ChartLinkRegistry.unregister(this);
        super.destroy();
    }

    public OrderBookPanel getOrderBookView() {
        return orderBookView;
    }

    /**
     * Returns an empty list when the panel is null, otherwise a list holding just the panel.
     */
    @Override
    public List getOverlays() {
        return this.orderBookView == null ? new ArrayList() : Util.list(this.orderBookView);
    }

    /**
     * Extends the base window's name/value pairs with the chart link, the panel's instrument and
     * the panel's settings as nested JSON; fromJSON reads the same three keys.
     */
    @Override
    public List getNVPs() {
        List nvps = super.getNVPs();
        nvps.add(this.nvp("link", this.getChartLink()));
        nvps.add(this.nvp("instr", this.orderBookView.getInstrument()));
        nvps.add(this.jsonNvp("settings", this.orderBookView.toJSON()));
        return nvps;
    }

    /**
     * Restores in a fixed order: panel settings, then the chart link, then the instrument with the
     * listener suppressed, then the title, and the base window's state last.
     */
    @Override
    public void fromJSON(JSONObject obj) {
        this.orderBookView.fromJSON(obj.obj("settings"));
        // An unreadable or absent link value throws inside the try and is dropped, leaving the
        // current link as it was.
        try {
            this.setChartLink(ChartLink.fromString(obj.str("link")));
        } catch (Exception e) {
        }

        // Raising the flag stops the instrument listener from posting a retitle and opening the
        // chart link while the saved instrument is restored.
        this.updatingInstrument = true;
        // The stored instrument key passes through resolveExpiredContract before it is set, and
        // set on the property reaches the panel through the two-way binding.
        this.instrument.set(MWInstrument.resolveExpiredContract(this.instrumentKey(obj, "instr")));
        this.onSettingsLoaded();
        this.updatingInstrument = false;
        super.fromJSON(obj);
    }

    /**
     * Each order action runs against the panel through bindAction; all of them except FLATTEN_ALL
     * go through the panel's submitOrder. Market orders pass the panel's exit strategy, while
     * limit, stop, MIT and combo orders pass the order expiry instead.
     */
    @Override
    protected void bindActions() {
        // Calls OrderCommands.flattenAll directly, without the submitOrder wrapper that the other
        // order actions use.
        this.bindAction(Action.FLATTEN_ALL, (p) -> {
            OrderCommands.flattenAll(p.getInstrument(), p.getAccount(), p);
        });
        this.bindAction(Action.FLATTEN_POSITION, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.flattenPosition(p.getAccount(), p.getInstrument(), true, p);
            });
        });
        this.bindAction(Action.REVERSE_POSITION, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.reversePosition(p.getAccount(), p.getInstrument(), p);
            });
        });
        this.bindAction(Action.BREAK_EVEN, (p) -> {
            p.submitOrder(() -> {
                // The break-even call is made with a fixed 0 as its third argument.
                ServiceHome.breakEven(p.getAccount(), p.getInstrument(), 0, p);
            });
        });
        this.bindAction(Action.CANCEL_ALL_ORDERS, (p) -> {
            p.submitOrder(() -> {
                OrderCommands.cancelAll(p.getInstrument(), p.getAccount(), p);
            });
        });
        this.bindAction(Action.BUY_MARKET, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.buyMarket(p.getActiveTicker(), p.getAccount(), p.getQuantity(), p.getTif(), p.getExitStrategy(), p);
            });
        });
        this.bindAction(Action.SELL_MARKET, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.sellMarket(p.getActiveTicker(), p.getAccount(), p.getQuantity(), p.getTif(), p.getExitStrategy(), p);
            });
        });
        this.bindAction(Action.BUY_LIMIT, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.buyLimit(p.getActiveTicker(), p.getAccount(), p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.SELL_LIMIT, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.sellLimit(p.getActiveTicker(), p.getAccount(), p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.BUY_STOP, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeStopBuy(p.getActiveTicker(), p.getAccount(), p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.SELL_STOP, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeStopSell(p.getActiveTicker(), p.getAccount(), p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.BUY_MIT, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeMitBuy(p.getActiveTicker(), p.getAccount(), p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.SELL_MIT, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeMitSell(p.getActiveTicker(), p.getAccount(), p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        // Every combo binding from here on follows one pattern: the OrderCombo constant chooses
        // the bracket type and OrderAction BUY or SELL chooses the side, with ticker, account,
        // quantity, time in force and expiry all taken from the panel.
        this.bindAction(Action.BUY_LIMIT_STOP, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.LIMIT_S, p.getActiveTicker(), p.getAccount(), OrderAction.BUY, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.SELL_LIMIT_STOP, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.LIMIT_S, p.getActiveTicker(), p.getAccount(), OrderAction.SELL, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.BUY_LIMIT_MIT, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.LIMIT_MIT, p.getActiveTicker(), p.getAccount(), OrderAction.BUY, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.SELL_LIMIT_MIT, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.LIMIT_MIT, p.getActiveTicker(), p.getAccount(), OrderAction.SELL, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.BUY_LIMIT_TRAIL, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.LIMIT_T, p.getActiveTicker(), p.getAccount(), OrderAction.BUY, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.SELL_LIMIT_TRAIL, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.LIMIT_T, p.getActiveTicker(), p.getAccount(), OrderAction.SELL, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.BUY_LIMIT_STOP_LIMIT, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.LIMIT_SL, p.getActiveTicker(), p.getAccount(), OrderAction.BUY, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.SELL_LIMIT_STOP_LIMIT, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.LIMIT_SL, p.getActiveTicker(), p.getAccount(), OrderAction.SELL, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.BUY_LIMIT_MIT_LIMIT, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.LIMIT_ML, p.getActiveTicker(), p.getAccount(), OrderAction.BUY, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.SELL_LIMIT_MIT_LIMIT, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.LIMIT_ML, p.getActiveTicker(), p.getAccount(), OrderAction.SELL, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.BUY_LIMIT_TRAIL_LIMIT, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.LIMIT_TL, p.getActiveTicker(), p.getAccount(), OrderAction.BUY, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.SELL_LIMIT_TRAIL_LIMIT, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.LIMIT_TL, p.getActiveTicker(), p.getAccount(), OrderAction.SELL, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.BUY_STOP_STOP, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.STOP_S, p.getActiveTicker(), p.getAccount(), OrderAction.BUY, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.SELL_STOP_STOP, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.STOP_S, p.getActiveTicker(), p.getAccount(), OrderAction.SELL, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.BUY_STOP_TRAIL, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.STOP_T, p.getActiveTicker(), p.getAccount(), OrderAction.BUY, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.SELL_STOP_TRAIL, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.STOP_T, p.getActiveTicker(), p.getAccount(), OrderAction.SELL, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.BUY_STOP_STOP_LIMIT, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.STOP_SL, p.getActiveTicker(), p.getAccount(), OrderAction.BUY, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.SELL_STOP_STOP_LIMIT, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.STOP_SL, p.getActiveTicker(), p.getAccount(), OrderAction.SELL, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.BUY_STOP_TRAIL_LIMIT, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.STOP_TL, p.getActiveTicker(), p.getAccount(), OrderAction.BUY, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.SELL_STOP_TRAIL_LIMIT, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.STOP_TL, p.getActiveTicker(), p.getAccount(), OrderAction.SELL, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.BUY_MKT_S, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.MKT_S, p.getActiveTicker(), p.getAccount(), OrderAction.BUY, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.SELL_MKT_S, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.MKT_S, p.getActiveTicker(), p.getAccount(), OrderAction.SELL, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.BUY_MKT_MIT, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.MKT_MIT, p.getActiveTicker(), p.getAccount(), OrderAction.BUY, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.SELL_MKT_MIT, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.MKT_MIT, p.getActiveTicker(), p.getAccount(), OrderAction.SELL, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.BUY_MKT_T, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.MKT_T, p.getActiveTicker(), p.getAccount(), OrderAction.BUY, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.SELL_MKT_T, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.MKT_T, p.getActiveTicker(), p.getAccount(), OrderAction.SELL, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.BUY_MKT_SL, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.MKT_SL, p.getActiveTicker(), p.getAccount(), OrderAction.BUY, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.SELL_MKT_SL, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.MKT_SL, p.getActiveTicker(), p.getAccount(), OrderAction.SELL, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.BUY_MKT_TL, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.MKT_TL, p.getActiveTicker(), p.getAccount(), OrderAction.BUY, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.SELL_MKT_TL, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.MKT_TL, p.getActiveTicker(), p.getAccount(), OrderAction.SELL, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.BUY_MKT_ML, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.MKT_ML, p.getActiveTicker(), p.getAccount(), OrderAction.BUY, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.SELL_MKT_ML, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.MKT_ML, p.getActiveTicker(), p.getAccount(), OrderAction.SELL, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        // The OCO pairs use the same placeComboOrder call as the combos above, with only the
        // OrderCombo constant and side changing.
        this.bindAction(Action.BUY_OCO_LIMIT_STOP, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT_STOP, p.getActiveTicker(), p.getAccount(), OrderAction.BUY, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.SELL_OCO_LIMIT_STOP, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT_STOP, p.getActiveTicker(), p.getAccount(), OrderAction.SELL, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.BUY_OCO_LIMIT_MIT, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT_MIT, p.getActiveTicker(), p.getAccount(), OrderAction.BUY, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.SELL_OCO_LIMIT_MIT, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT_MIT, p.getActiveTicker(), p.getAccount(), OrderAction.SELL, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.BUY_OCO_LIMIT_SL, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT_SL, p.getActiveTicker(), p.getAccount(), OrderAction.BUY, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.SELL_OCO_LIMIT_SL, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT_SL, p.getActiveTicker(), p.getAccount(), OrderAction.SELL, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.BUY_OCO_LIMIT, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT, p.getActiveTicker(), p.getAccount(), OrderAction.BUY, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.SELL_OCO_LIMIT, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT, p.getActiveTicker(), p.getAccount(), OrderAction.SELL, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.BUY_OCO_STOP, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.OCO_STOP, p.getActiveTicker(), p.getAccount(), OrderAction.BUY, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.SELL_OCO_STOP, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.OCO_STOP, p.getActiveTicker(), p.getAccount(), OrderAction.SELL, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.BUY_OCO_MIT, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.OCO_MIT, p.getActiveTicker(), p.getAccount(), OrderAction.BUY, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        this.bindAction(Action.SELL_OCO_MIT, (p) -> {
            p.submitOrder(() -> {
                ServiceHome.placeComboOrder(OrderCombo.OCO_MIT, p.getActiveTicker(), p.getAccount(), OrderAction.SELL, p.getQuantity(), p.getTif(), p.getOrderExpiry(), p);
            });
        });
        // Quantity shortcuts one to nine map to preset positions one to nine; setPresetQuantity
        // treats the number as one-based.
        this.actions.bind(Action.SET_QUANTITY1, (EventHandler)((e) -> {
            this.setPresetQuantity(1);
        }));
        this.actions.bind(Action.SET_QUANTITY2, (EventHandler)((e) -> {
            this.setPresetQuantity(2);
        }));
        this.actions.bind(Action.SET_QUANTITY3, (EventHandler)((e) -> {
            this.setPresetQuantity(3);
        }));
        this.actions.bind(Action.SET_QUANTITY4, (EventHandler)((e) -> {
            this.setPresetQuantity(4);
        }));
        this.actions.bind(Action.SET_QUANTITY5, (EventHandler)((e) -> {
            this.setPresetQuantity(5);
        }));
        this.actions.bind(Action.SET_QUANTITY6, (EventHandler)((e) -> {
            this.setPresetQuantity(6);
        }));
        this.actions.bind(Action.SET_QUANTITY7, (EventHandler)((e) -> {
            this.setPresetQuantity(7);
        }));
        this.actions.bind(Action.SET_QUANTITY8, (EventHandler)((e) -> {
            this.setPresetQuantity(8);
        }));
        this.actions.bind(Action.SET_QUANTITY9, (EventHandler)((e) -> {
            this.setPresetQuantity(9);
        }));
        // The base class binds its own actions after this page's bindings.
        super.bindActions();
    }

    /**
     * Wraps the consumer in an event handler that ignores the event and always passes the panel,
     * so every order action reads its inputs from the panel at the moment it fires.
     */
    private void bindAction(ActionKey action, WatchListJsonWriter consumer) {
        this.actions.bind(action, (EventHandler)((e) -> {
            consumer.exec(this.orderBookView);
        }));
    }

    /**
     * Picks a preset quantity from the panel's instrument by one-based position; for presets [1,
     * 5, 10], index 2 sets 5.0, and index 4 changes nothing because 4 exceeds the size 3.
     */
    private void setPresetQuantity(int index) {
        MWInstrument instr = this.orderBookView.getInstrument();
        // With no instrument or an empty preset list the method returns without touching the
        // quantity.
        if (instr != null) {
            List<Float> quantities = instr.getPresetQuantities();
            if (!Util.isEmpty(quantities)) {
                if (index <= quantities.size()) {
                    // Subtracting one turns the one-based index into a list position; the callers
                    // pass only 1 to 9, so the position is never negative.
                    this.orderBookView.quantityProperty().set((Float)quantities.get(index - 1));
                }
            }
        }
    }

    /**
     * Rebuilds the content column from scratch each time; setAll replaces the children, so calling
     * it repeatedly never adds duplicate nodes.
     */
    @Override
    protected void onToolBarsChanged() {
        // Relies on the window's content being a VBox; the cast fails otherwise.
        VBox container = (VBox)this.getContent();
        // The bottom row is refilled only while the status bar is shown: spacer, order entry bar,
        // the update label when an update is available, spacer, settings bar, a filler that takes
        // the slack, quantity bar and a closing spacer.
        if (this.isStatusBar()) {
            List<Node> nodes = Util.list(this.createSpacer(5), orderEntryBar);
            if (UpdateStatus.isUpdateAvailable()) {
                nodes.add(updateLabel);
            }
            nodes.add(this.createSpacer(5));
            nodes.add(quantityPanel);
            nodes.add(this.createFiller());
            nodes.add(statusPanel);
            nodes.add(this.createSpacer(5));
            sidePanel.getChildren().setAll(nodes);
        }
        List<Node> nodes = new ArrayList<>();
        if (this.isMenuBar()) {
            nodes.add(this.menuBar);
        }
        // Lets the panel take all spare vertical space, so the menu bar and bottom row keep their
        // natural heights.
        VBox.setVgrow(this.orderBookView, Priority.ALWAYS);
        nodes.add(this.orderBookView);
        // The bottom row goes below the panel, and only while the status bar is shown, matching
        // the branch that filled it.
        if (this.isStatusBar()) {
            nodes.add(this.sidePanel);
        }
        container.getChildren().setAll(nodes);
    }

    /**
     * Builds the title text from the panel's account and the window's instrument symbol and passes
     * it as the argument of the translated TITLE_ORDER_BOOK template.
     */
    @Override
    public void onSettingsLoaded() {
        // A null account becomes an empty string, so the emptiness checks below handle both cases
        // the same way.
        String account = this.orderBookView.getAccount() == null ? "" : this.orderBookView.getAccount().toString();
        String title = "";
        MWInstrument instr = this.getInstrument();
        // Four cases: account ACC with symbol SYM gives "ACC - SYM", account alone gives "ACC",
        // symbol alone gives "SYM", and neither leaves the text empty.
        if (instr == null) {
            if (!Util.isEmpty(account)) {
                title = account;
            }
        } else if (!Util.isEmpty(account)) {
            title = account + " - " + instr.getSymbol();
        } else {
            title = instr.getSymbol();
        }

        this.setTitle(this.translate("TITLE_ORDER_BOOK", new Object[]{title}));
    }
}
