/*
 * Wraps one DOMPanel in a ChartWindow so it can be traded from, linked to other windows and saved.
 * The constructor builds the panel and bars, binds the panel's instrument both ways to the
 * window's instrument, and registers the window with ChartLinkRegistry. destroy() shuts down the
 * panel and order bar and then unregisters. Instrument changes made by the user refresh the title
 * and call ChartLinkOpener.open, while changes applied by the instrument constructor or fromJSON
 * raise updatingFromLink so the listener skips both. Trading shortcuts are lambdas that receive
 * the panel at fire time. Settings round-trip through getNVPs/fromJSON as JSON and loadFromElement
 * as XML.
 */
package app.orderbook;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderCombo;
import com.melsanex.platform.databean.MWInstrument;

import app.chartwindow.ChartLinkRegistry;
import app.chartwindow.ChartWindow;
import app.chartwindow.ContentPane;
import app.chartwindow.UpdateStatus;

import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.OrderCommands;
import com.melsanex.platform.common.ChartLinkOpener;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.component.OrderBar;
import com.melsanex.platform.ui.component.QuantityBar;
import com.melsanex.platform.ui.component.SettingsBar;
import actions.ActionKey;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.MenuBar;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * DomWindow is the application window which hosts a DOMPanel
 */
public class DomWindow extends ChartWindow implements ChartLinkRegistry
{
  /**
   * Menu bar placed above the panel when isMenuBar() is true. It is built with this window passed
   * twice plus the panel, and onToolBarsChanged adds or drops it.
   */
  private MenuBar menuBar2;
  /**
   * Status-bar row holding the order, settings and quantity bars. onToolBarsChanged fills it and
   * puts it below the panel only while the status bar is enabled. It also carries the context-menu
   * handler.
   */
  private ContentPane container;
  private OrderBar orderBar;
  private SettingsBar settingsBar;
  private QuantityBar quantityBar;

  /**
   * The window's single panel: it is returned by getTradeContext, getDom, getDomPanel and
   * getPanels, and every action bound in bindActions runs against it.
   */
  private DOMPanel domState;

  /**
   * True only while an instrument is set from code rather than by the user. The instrument
   * listener then does nothing, and the code that set the flag calls onSettingsLoaded itself.
   */
  private boolean updatingFromLink = false;

  public DomWindow()
  {
    setIcon(Icon.DOM);
    container = new ContentPane();
    orderBar = new OrderBar();
    quantityBar = new QuantityBar();
    // The settings bar gets the window's chart-link property, so link edits made there and link
    // changes made here go through the same property.
    settingsBar = new SettingsBar(chartLinkProperty(), false);

    container.setOnContextMenuRequested(e -> showContextMenu(e));

    // The panel starts with no instrument. The bidirectional binding then ties it to the window's
    // instrument property, so setting either one updates the other.
    domState = new DOMPanel((MWInstrument) null);
    domState.instrumentProperty().bindBidirectional(instrument);

    menuBar2 = new DomMenuBar(this, this, domState);
    // Any change to the menu-bar or status-bar setting rebuilds the whole content layout.
    menuBarProperty().addListener((l, o, v) -> onToolBarsChanged());

    statusBarProperty().addListener((l, o, v) -> onToolBarsChanged());

    // Reacts to user-driven instrument changes: the title refresh is queued with runLater, and the
    // new instrument is passed to ChartLinkOpener.open.
    instrumentProperty().addListener((l, o, n) -> {
      if (updatingFromLink)
        return;
      UIUtil.runLater(() -> onSettingsLoaded());
      ChartLinkOpener.open(this, n);
    });

    // The title names the account too: a switch of the panel's account retitles the window.
    domState.getAccountProperty().addListener((l, o, n) -> UIUtil.runLater(() -> onSettingsLoaded()));

    // The window icon follows the chart link: the link's own icon while one is set, and the plain
    // DOM icon when the link is cleared to null.
    chartLinkProperty().addListener((l, o, n) -> {
      if(n == null)
        setIcon(Icon.DOM);
      else
        setIcon(n.getFXIcon());
    });


    setDefaultSize(550, 600);
    setMinimumSize(300, 300);

    // Actions are bound after the panel exists, because every handler is handed domState.
    bindActions();

    // Registration happens last in construction. destroy() unregisters, so each window must be
    // destroyed to leave the registry.
    ChartLinkRegistry.register(this);
    domState.setActive(true);
  }

  /**
   * Opens the window already showing an instrument. The flag stops the instrument listener from
   * calling ChartLinkOpener.open for this initial value, and the title is set directly instead of
   * through runLater.
   */
  public DomWindow(MWInstrument instrument)
  {
    this();
    updatingFromLink = true;
    setInstrument(instrument);
    onSettingsLoaded();
    updatingFromLink = false;

    // Lays out the content once. The no-arg constructor reaches onToolBarsChanged only through the
    // menu-bar and status-bar listeners.
    onToolBarsChanged();
  }

  @Override
  public String getTypeName()
  {
    return "dom";
  }

  @Override
  public TradeContext getTradeContext()
  {
    return domState;
  }

  @Override
  public void onInit()
  {
    // The panel is started here, not in the constructor, so it only runs once the framework
    // initialises the window.
    domState.start();
  }

  @Override
  public void destroy()
  {
    // The panel and order bar are torn down before the window leaves the registry and the base
    // class cleans up.
    domState.destroy();
    orderBar.destroy();
    ChartLinkRegistry.unregister(this);
    super.destroy();
  }

  public DOMPanel getDomPanel() { return domState; }

  @Override
  public List getNVPs()
  {
    // Adds to the base class's pairs: the chart link, the panel's instrument and the panel's own
    // settings as a nested JSON object under "settings". fromJSON reads these same keys back.
    List nvps = super.getNVPs();
    nvps.add(nvp("link", getChartLink()));
    nvps.add(nvp("instr", domState.getInstrument()));
    nvps.add(jsonNvp("settings", domState.toJSON()));
    return nvps;
  }


  @Override
  public void fromJSON(JSONObject params)
  {
    // Panel settings are restored first, so its account is already in place when onSettingsLoaded
    // builds the title below.
    domState.fromJSON(params.obj("settings"));
    // A missing or unparseable "link" value is swallowed, leaving the current chart link
    // unchanged.
    try
    {
      setChartLink(ChartLink.fromString(params.str("link")));
    }
    catch (Exception e)
    {
    }
    // Same guard as the instrument constructor. The stored instrument is run through
    // resolveExpiredContract before it is applied, and the window does not broadcast it to linked
    // windows.
    updatingFromLink = true;
    instrument.set(MWInstrument.resolveExpiredContract(instrumentKey(params, "instr")));
    onSettingsLoaded();
    updatingFromLink = false;
    // The base class's own state is restored last, after the link, instrument and panel settings.
    super.fromJSON(params);
  }

  @Override
  protected void loadFromElement(Element root)
  {
    // An empty link attribute is skipped without error. A value that fails to parse is printed and
    // ignored, and loading continues.
    String linkStr = root.getAttribute("link");
    if (!Util.isEmpty(linkStr))
    {
      try
      {
        setChartLink(ChartLink.fromString(linkStr));
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    // The "settings" child element is handed to the panel's XML loader before the base class reads
    // the rest of the root element.
    Element settings = XmlUtil.getChild("settings", root);
    domState.loadXml(settings);
    super.loadFromElement(root);
  }

  @Override
  public DOMPanel getDom()
  {
    return domState;
  }

  @Override
  public List getPanels()
  {
    // Returns an empty list if the panel is null, and otherwise a list holding only the panel.
    return domState == null ? new ArrayList() : Util.list(domState);
  }

  @Override
  protected void bindActions()
  {
    // Every handler below reads the account, instrument, quantity, TIF and expiry when the action
    // fires, not when it is bound, so it always uses the panel's current values. All of them
    // except flatten-all run their call inside dom.submitOrder.
    bindAction(Action.FLATTEN_ALL, dom -> OrderCommands.flattenAll(dom.getInstrument(), dom.getAccount(), dom));
    bindAction(Action.FLATTEN_POSITION, dom -> dom.submitOrder(() -> ServiceHome.flattenPosition(dom.getAccount(), dom.getInstrument(), true, dom)));
    bindAction(Action.REVERSE_POSITION, dom -> dom.submitOrder(() -> ServiceHome.reversePosition(dom.getAccount(), dom.getInstrument(), dom)));
    // The break-even call passes a fixed 0 along with the account and instrument.
    bindAction(Action.BREAK_EVEN, dom -> dom.submitOrder(() -> ServiceHome.breakEven(dom.getAccount(), dom.getInstrument(),  0, dom)));
    bindAction(Action.CANCEL_ALL_ORDERS, dom -> dom.submitOrder(() -> OrderCommands.cancelAll(dom.getInstrument(), dom.getAccount(), dom)));

    // Market entries pass the panel's exit strategy as the last order parameter. The limit, stop
    // and MIT entries below pass the order expiry instead.
    bindAction(Action.BUY_MARKET, dom -> dom.submitOrder(() -> ServiceHome.buyMarket(dom.getActiveTicker(), dom.getAccount(), dom.getQuantity(), dom.getTif(), dom.getExitStrategy(), dom)));
    bindAction(Action.SELL_MARKET, dom -> dom.submitOrder(() -> ServiceHome.sellMarket(dom.getActiveTicker(), dom.getAccount(), dom.getQuantity(), dom.getTif(), dom.getExitStrategy(), dom)));

    bindAction(Action.BUY_LIMIT, dom -> dom.submitOrder(() -> ServiceHome.buyLimit(dom.getActiveTicker(), dom.getAccount(), dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));
    bindAction(Action.SELL_LIMIT, dom -> dom.submitOrder(() -> ServiceHome.sellLimit(dom.getActiveTicker(), dom.getAccount(), dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));

    bindAction(Action.BUY_STOP, dom -> dom.submitOrder(() -> ServiceHome.placeStopBuy(dom.getActiveTicker(), dom.getAccount(), dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));
    bindAction(Action.SELL_STOP, dom -> dom.submitOrder(() -> ServiceHome.placeStopSell(dom.getActiveTicker(), dom.getAccount(), dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));

    bindAction(Action.BUY_MIT, dom -> dom.submitOrder(() -> ServiceHome.placeMitBuy(dom.getActiveTicker(), dom.getAccount(), dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));
    bindAction(Action.SELL_MIT, dom -> dom.submitOrder(() -> ServiceHome.placeMitSell(dom.getActiveTicker(), dom.getAccount(), dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));

    // Each combo BUY/SELL pair differs only in OrderAction. The OrderCombo constant picks the
    // combo type, and every other argument comes from the panel in the same order.
    bindAction(Action.BUY_LIMIT_STOP, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_S, dom.getActiveTicker(), dom.getAccount(), OrderAction.BUY, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));
    bindAction(Action.SELL_LIMIT_STOP, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_S, dom.getActiveTicker(), dom.getAccount(), OrderAction.SELL, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));

    bindAction(Action.BUY_LIMIT_MIT, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_MIT, dom.getActiveTicker(), dom.getAccount(), OrderAction.BUY, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));
    bindAction(Action.SELL_LIMIT_MIT, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_MIT, dom.getActiveTicker(), dom.getAccount(), OrderAction.SELL, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));

    bindAction(Action.BUY_LIMIT_TRAIL, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_T, dom.getActiveTicker(), dom.getAccount(), OrderAction.BUY, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));
    bindAction(Action.SELL_LIMIT_TRAIL, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_T, dom.getActiveTicker(), dom.getAccount(), OrderAction.SELL, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));

    bindAction(Action.BUY_LIMIT_STOP_LIMIT, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_SL, dom.getActiveTicker(), dom.getAccount(), OrderAction.BUY, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));
    bindAction(Action.SELL_LIMIT_STOP_LIMIT, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_SL, dom.getActiveTicker(), dom.getAccount(), OrderAction.SELL, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));

    bindAction(Action.BUY_LIMIT_MIT_LIMIT, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_ML, dom.getActiveTicker(), dom.getAccount(), OrderAction.BUY, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));
    bindAction(Action.SELL_LIMIT_MIT_LIMIT, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_ML, dom.getActiveTicker(), dom.getAccount(), OrderAction.SELL, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));

    bindAction(Action.BUY_LIMIT_TRAIL_LIMIT, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_TL, dom.getActiveTicker(), dom.getAccount(), OrderAction.BUY, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));
    bindAction(Action.SELL_LIMIT_TRAIL_LIMIT, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_TL, dom.getActiveTicker(), dom.getAccount(), OrderAction.SELL, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));

    bindAction(Action.BUY_STOP_STOP, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.STOP_S, dom.getActiveTicker(), dom.getAccount(), OrderAction.BUY, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));
    bindAction(Action.SELL_STOP_STOP, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.STOP_S, dom.getActiveTicker(), dom.getAccount(), OrderAction.SELL, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));

    bindAction(Action.BUY_STOP_TRAIL, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.STOP_T, dom.getActiveTicker(), dom.getAccount(), OrderAction.BUY, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));
    bindAction(Action.SELL_STOP_TRAIL, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.STOP_T, dom.getActiveTicker(), dom.getAccount(), OrderAction.SELL, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));

    bindAction(Action.BUY_STOP_STOP_LIMIT, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.STOP_SL, dom.getActiveTicker(), dom.getAccount(), OrderAction.BUY, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));
    bindAction(Action.SELL_STOP_STOP_LIMIT, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.STOP_SL, dom.getActiveTicker(), dom.getAccount(), OrderAction.SELL, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));

    bindAction(Action.BUY_STOP_TRAIL_LIMIT, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.STOP_TL, dom.getActiveTicker(), dom.getAccount(), OrderAction.BUY, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));
    bindAction(Action.SELL_STOP_TRAIL_LIMIT, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.STOP_TL, dom.getActiveTicker(), dom.getAccount(), OrderAction.SELL, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));

    bindAction(Action.BUY_MKT_S, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_S, dom.getActiveTicker(), dom.getAccount(), OrderAction.BUY, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));
    bindAction(Action.SELL_MKT_S, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_S, dom.getActiveTicker(), dom.getAccount(), OrderAction.SELL, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));

    bindAction(Action.BUY_MKT_MIT, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_MIT, dom.getActiveTicker(), dom.getAccount(), OrderAction.BUY, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));
    bindAction(Action.SELL_MKT_MIT, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_MIT, dom.getActiveTicker(), dom.getAccount(), OrderAction.SELL, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));

    bindAction(Action.BUY_MKT_T, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_T, dom.getActiveTicker(), dom.getAccount(), OrderAction.BUY, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));
    bindAction(Action.SELL_MKT_T, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_T, dom.getActiveTicker(), dom.getAccount(), OrderAction.SELL, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));

    bindAction(Action.BUY_MKT_SL, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_SL, dom.getActiveTicker(), dom.getAccount(), OrderAction.BUY, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));
    bindAction(Action.SELL_MKT_SL, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_SL, dom.getActiveTicker(), dom.getAccount(), OrderAction.SELL, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));

    bindAction(Action.BUY_MKT_TL, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_TL, dom.getActiveTicker(), dom.getAccount(), OrderAction.BUY, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));
    bindAction(Action.SELL_MKT_TL, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_TL, dom.getActiveTicker(), dom.getAccount(), OrderAction.SELL, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));

    bindAction(Action.BUY_MKT_ML, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_ML, dom.getActiveTicker(), dom.getAccount(), OrderAction.BUY, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));
    bindAction(Action.SELL_MKT_ML, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_ML, dom.getActiveTicker(), dom.getAccount(), OrderAction.SELL, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));

    // The OCO pairs follow the same pattern, using OCO combo constants.
    bindAction(Action.BUY_OCO_LIMIT_STOP, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT_STOP, dom.getActiveTicker(), dom.getAccount(), OrderAction.BUY, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));
    bindAction(Action.SELL_OCO_LIMIT_STOP, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT_STOP, dom.getActiveTicker(), dom.getAccount(), OrderAction.SELL, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));

    bindAction(Action.BUY_OCO_LIMIT_MIT, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT_MIT, dom.getActiveTicker(), dom.getAccount(), OrderAction.BUY, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));
    bindAction(Action.SELL_OCO_LIMIT_MIT, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT_MIT, dom.getActiveTicker(), dom.getAccount(), OrderAction.SELL, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));

    bindAction(Action.BUY_OCO_LIMIT_SL, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT_SL, dom.getActiveTicker(), dom.getAccount(), OrderAction.BUY, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));
    bindAction(Action.SELL_OCO_LIMIT_SL, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT_SL, dom.getActiveTicker(), dom.getAccount(), OrderAction.SELL, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));

    bindAction(Action.BUY_OCO_LIMIT, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT, dom.getActiveTicker(), dom.getAccount(), OrderAction.BUY, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));
    bindAction(Action.SELL_OCO_LIMIT, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT, dom.getActiveTicker(), dom.getAccount(), OrderAction.SELL, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));

    bindAction(Action.BUY_OCO_STOP, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.OCO_STOP, dom.getActiveTicker(), dom.getAccount(), OrderAction.BUY, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));
    bindAction(Action.SELL_OCO_STOP, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.OCO_STOP, dom.getActiveTicker(), dom.getAccount(), OrderAction.SELL, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));

    bindAction(Action.BUY_OCO_MIT, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.OCO_MIT, dom.getActiveTicker(), dom.getAccount(), OrderAction.BUY, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));
    bindAction(Action.SELL_OCO_MIT, dom -> dom.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.OCO_MIT, dom.getActiveTicker(), dom.getAccount(), OrderAction.SELL, dom.getQuantity(), dom.getTif(), dom.getOrderExpiry(), dom)));

    // Application specific
    actions.bind(Action.SET_QUANTITY1, e -> applyPresetQuantity(1));
    // Shortcuts SET_QUANTITY1 to SET_QUANTITY9 map one-to-one to preset slots 1 to 9, as read by
    // applyPresetQuantity.
    actions.bind(Action.SET_QUANTITY2, e -> applyPresetQuantity(2));
    actions.bind(Action.SET_QUANTITY3, e -> applyPresetQuantity(3));
    actions.bind(Action.SET_QUANTITY4, e -> applyPresetQuantity(4));
    actions.bind(Action.SET_QUANTITY5, e -> applyPresetQuantity(5));
    actions.bind(Action.SET_QUANTITY6, e -> applyPresetQuantity(6));
    actions.bind(Action.SET_QUANTITY7, e -> applyPresetQuantity(7));
    actions.bind(Action.SET_QUANTITY8, e -> applyPresetQuantity(8));
    actions.bind(Action.SET_QUANTITY9, e -> applyPresetQuantity(9));

    // The base class binds its own actions after the window-specific ones above.
    super.bindActions();
  }

  /**
   * Adapts a DomAction to the action map: the event is ignored, and the handler always receives
   * this window's panel.
   */
  private void bindAction(ActionKey action, DomAction handler)
  {
    actions.bind(action, e -> handler.exec(domState));
  }

  // ix is 1-based into the instrument's preset quantities
  private void applyPresetQuantity(int ix)
  {
    // Does nothing without an instrument, or when the instrument has no presets.
    MWInstrument instr = domState.getInstrument();
    if (instr == null)
      return;
    List<Float> q = instr.getPresetQuantities();
    if (Util.isEmpty(q))
      return;
    // Slots past the end are ignored. With three presets, shortcuts 4 to 9 do nothing, and
    // shortcut 2 sets the quantity to q.get(1).
    if (ix > q.size())
      return;
    // Writing the quantity property updates whatever the panel bound to it, and later orders use
    // the new quantity.
    domState.quantityProperty().set(q.get(ix - 1));
  }

  @SuppressWarnings({"unchecked"})
  @Override
  protected void onToolBarsChanged()
  {
    // Assumes the window content is a VBox and rebuilds its children from scratch on every call.
    VBox box = (VBox) getContent();
    // The status row is rebuilt in this order: spacer, order bar, optional update label, spacer,
    // settings bar, filler, quantity bar, spacer. The update label appears only while UpdateStatus
    // reports an update.
    if (isStatusBar())
    {
      List nodes = Util.list(createSpacer(5), orderBar);
      if (UpdateStatus.isUpdateAvailable())
        nodes.add(updateLabel);
      nodes.add(createSpacer(5));
      nodes.add(settingsBar);
      nodes.add(createFiller());
      nodes.add(quantityBar);
      nodes.add(createSpacer(5));
      container.getChildren().setAll(nodes);
    }
    List nodes = new ArrayList<>();
    if (isMenuBar())
      nodes.add(menuBar2);
    // The panel is marked to grow vertically, so it takes the height left over after the menu bar
    // and status row.
    VBox.setVgrow(domState, Priority.ALWAYS);
    nodes.add(domState);
    if (isStatusBar())
      nodes.add(container);
    // setAll replaces the whole child list, so turning a bar off removes it without any other
    // cleanup.
    box.getChildren().setAll(nodes);
  }

  @Override
  public void onSettingsLoaded()
  {
    // Builds the title text from the account and instrument. With both set, the result is
    // "<account> - <symbol>". With only the instrument set, it is the symbol. With only the
    // account set, it is the account. With neither, it is an empty string.
    String acctStr = domState.getAccount() == null ? "" : domState.getAccount().toString();
    String instrStr = "";
    MWInstrument instr = getInstrument();
    if (instr == null)
    {
      if (!Util.isEmpty(acctStr))
        instrStr = acctStr;
    }
    else
    {
      if (!Util.isEmpty(acctStr))
        instrStr = acctStr + " - " + instr.getSymbol();
      else
        instrStr = instr.getSymbol();
    }
    // The assembled text is passed as the argument of the TITLE_DOM translation, and the result
    // becomes the window title.
    setTitle(translate("TITLE_DOM", instrStr));
  }
}
