/*
 * Backs a top-level chart window with observable show/hide flags for its menu bar, tool bars,
 * status bar, ticker tape and compact mode, plus instrument and chart-link properties. Saved state
 * comes in through fromJSON or loadFromXml; both set the flags first and then run the
 * onToolBarsChanged and onSettingsLoaded hooks. bindActions connects these properties to shared
 * actions, and addMenuItems builds the context menu from those actions. Iconifying or restoring
 * the window does the same to other open ChartWindows that share its chart link. Many chart, DOM
 * and replay accessors here return null, false or empty lists.
 */
package app.chartwindow;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.AllowedOptionRegistry;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.CacheManager;
import com.melsanex.platform.common.ChartLinkOpener;
import com.melsanex.platform.common.ConfigAwareComponent;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.common.Enums.ConfigOption;
import com.melsanex.platform.common.FeatureAccess;
import com.melsanex.platform.common.OrderCommands;
import com.melsanex.platform.databean.ChartTemplate;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.ui.custom_instrument.CustomContinuousWizard;
import com.melsanex.platform.ui.custom_instrument.CustomInstrumentWizard;
import com.melsanex.platform.ui.draw.DrawingPanel;
import com.melsanex.platform.ui.watchlist.NewWatchListWizard;

import app.chart.ChartView;
import app.chart.CompactBar;
import app.chart.ReplayController;
import dialogs.ChartSettingsDialog;
import app.orderbook.DOMPanel;
import app.orderbook.TradeContext;
import app.settings.ChartSettings2;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.Tooltip;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class ChartWindow extends AppWindow implements ConfigAwareComponent {
  protected ObjectProperty<MWInstrument> instrument = new SimpleObjectProperty<MWInstrument>();
  protected ObjectProperty<ChartLink> chartLink = new SimpleObjectProperty<ChartLink>();
  /**
   * True while the compact bar's width is being tracked; getNVPs writes the width only in that
   * state.
   */
  private BooleanProperty widthTracking = new SimpleBooleanProperty(false);
  private BooleanProperty compact = new SimpleBooleanProperty(false);
  private BooleanProperty menuBar = new SimpleBooleanProperty(true);
  private BooleanProperty toolBar = new SimpleBooleanProperty(true);
  private BooleanProperty toolBar2 = new SimpleBooleanProperty(true);
  private BooleanProperty leftToolBar = new SimpleBooleanProperty(true);
  private BooleanProperty rightToolBar = new SimpleBooleanProperty(true);
  private BooleanProperty bottomToolBar = new SimpleBooleanProperty(true);
  private BooleanProperty statusBar = new SimpleBooleanProperty(true);
  private BooleanProperty tickerTape = new SimpleBooleanProperty(true);

  protected Label updateLabel;
  private CompactBar compactPanel;
  /**
   * Width read from saved state, -1 when none; getCompactPanel applies it only when it exceeds 50.
   */
  private double savedWidth = -1.0D;

  public ChartWindow() {
    super(null, true, true);

    // The invalidation listener runs on every iconified change, so linked windows follow this
    // window both when it is minimized and when it is restored.
    iconifiedProperty().addListener((InvalidationListener) (e -> {
      if (isIconified()) minimizeLinkedWindows();
      else restoreLinkedWindows();
    }));

    if (this.root != null) {
      this.root.setOnContextMenuRequested(evt -> showContextMenu((ContextMenuEvent) evt));
    }

    // Any chart-link change, including to or from null, refreshes the link state.
    chartLinkProperty().addListener((ChangeListener) ((observable, oldValue, newValue) -> updateLinkState()));

    this.updateLabel = new Label("", Icon.DOWNLOAD.createGraphic(Color.WHITE));
    this.updateLabel.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    this.updateLabel.setTooltip(new Tooltip(translate("TIP_UPDATE_AVAILABLE")));
  }

  @Override
  public void destroy() {
    super.destroy();
    // Unregisters after the superclass teardown so the settings store no longer holds this closed
    // window.
    AppSettings.removeListener(this);
  }

  @Override
  public void updated(ConfigOption option) {}

  public void onDraw(DrawingPanel drawing) {}

  public WatchListView getChartContainer() {
    // Always null in this class, so getChart, getTradeContext and getChartProperty also yield null
    // unless a subclass returns a container.
    return null;
  }

  public ChartView getChart() {
    WatchListView t = getChartContainer();
    // The container's analysis value is cast to ChartView, so it must hold a ChartView or null.
    return t == null ? null : (ChartView)t.getAnalysisProperty().get();
  }

  public TradeContext getTradeContext() {
    WatchListView t = getChartContainer();
    return t == null ? null : t.getActiveAnalysis();
  }

  public DOMPanel getDom() {
    return null;
  }

  public List getPanels() {
    // Each of these list getters returns a new empty list on every call, so adding to the result
    // changes nothing here.
    return new ArrayList();
  }

  public List getOverlays() {
    return new ArrayList();
  }

  public List getDrawings() {
    return new ArrayList();
  }

  public ObjectProperty getChartProperty() {
    WatchListView t = getChartContainer();
    return (t == null) ? null : t.getAnalysisProperty();
  }

  public List getTools() {
    return new ArrayList();
  }

  public List getMarkers() {
    return new ArrayList();
  }

  @Override
  protected Insets getPadding() {
    return padding(0);
  }

  public ChartLink getChartLink() {
    return this.chartLink.get();
  }

  public void setChartLink(ChartLink link) {
    this.chartLink.set(link);
  }

  public ObjectProperty<ChartLink> chartLinkProperty() {
    return this.chartLink;
  }

  @Override
  protected java.awt.Color getLinkColor() {
    ChartLink link = getChartLink();
    // Null when the window has no link or the link has no color.
    return (link != null && link.getColor() != null) ? link.getColor() : null;
  }

  // Minimizes the other windows that share this window's chart link
  private void minimizeLinkedWindows() {
    // The user setting and the multi-window feature must both be on before any other window is
    // touched.
    if (!AppSettings.getChartSettings().isLinkMinRestore()) return;
    ChartLink link = getChartLink();
    if (link == null || !FeatureAccess.isMultiWindowEnabled()) return;
    // The ALL link is skipped, so minimizing never spreads to every linked window at once.
    if (link == ChartLink.ALL) return;
    List<ChartWindow> v = new ArrayList<ChartWindow>();
    try {
      // A failure while listing stages is printed and the windows collected so far are still
      // processed.
      for (Stage f : (List<Stage>) UIUtil.getStages()) {
        if (!(f instanceof ChartWindow)) continue;
        ChartWindow t = (ChartWindow)f;
        // Links are enum constants, so the identity test matches windows on exactly the same link.
        if (t.getChartLink() != link) continue;
        v.add(t);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // This window matches its own link, so it is taken out before the loop.
    v.remove(this);
    for (ChartWindow f : v) {
      // Windows already iconified are left alone, so only a change of state triggers each one's
      // own listener.
      if (f.isIconified()) continue;
      f.setIconified(true);
    }
  }

  // Restores the other windows that share this window's chart link
  private void restoreLinkedWindows() {
    // Uses the same guards as minimizeLinkedWindows, so restore spreads only where minimize would.
    if (!AppSettings.getChartSettings().isLinkMinRestore()) return;
    ChartLink link = getChartLink();
    if (link == null || !FeatureAccess.isMultiWindowEnabled()) return;
    if (link == ChartLink.ALL) return;
    List<ChartWindow> v = new ArrayList<ChartWindow>();
    try {
      for (Stage f : (List<Stage>) UIUtil.getStages()) {
        if (!(f instanceof ChartWindow)) continue;
        ChartWindow t = (ChartWindow)f;
        if (t.getChartLink() != link) continue;
        v.add(t);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    v.remove(this);
    for (ChartWindow f : v) {
      // Only iconified windows are restored, so a window already showing gets no redundant call.
      if (!f.isIconified()) continue;
      f.setIconified(false);
    }
  }

  public boolean isFloatable() {
    return false;
  }

  public void onActivate() {}

  public void closeWindow() {
    super.close();
  }

  public void onInit() {}

  public void onSettingsLoaded() {}

  public void onMessage(String message) {}

  @Override
  public List getNVPs() {
    // Window state from the superclass comes first, then this window's flags.
    List<String> vars = super.getNVPs();
    Util.add(vars, new String[] {

        nvp("statusBar", isStatusBar()),
        nvp("menuBar", isMenuBar()),
        nvp("compact", isCompact(), false),
        nvp("toolBar", this.toolBar.get()),
        nvp("toolBar2", this.toolBar2.get()),
        nvp("leftToolBar", this.leftToolBar.get()),
        nvp("rightToolBar", this.rightToolBar.get()),
        nvp("bottomToolBar", this.bottomToolBar.get()),
        nvp("tickerTape", this.tickerTape.get())
    });

    // the compact bar width is saved only while it is being tracked
    if (this.widthTracking.get() && this.compactPanel != null) {
      double w = this.compactPanel.getWidth();
      // Widths of 50 or less are not saved; for example a bar 40 wide writes no cmpWidth, and on
      // reload savedWidth stays -1.
      if (w > 50.0D) {
        vars.add(nvp("cmpWidth", w));
      }
    }
    return vars;
  }

  @Override
  public void fromJSON(JSONObject m) {
    // Missing keys default to showing every bar and to compact off.
    setStatusBar(m.is("statusBar", true));
    menuBarProperty().set(m.is("menuBar", true));
    this.toolBar.set(m.is("toolBar", true));
    this.toolBar2.set(m.is("toolBar2", true));
    this.leftToolBar.set(m.is("leftToolBar", true));
    this.rightToolBar.set(m.is("rightToolBar", true));
    this.bottomToolBar.set(m.is("bottomToolBar", true));
    this.tickerTape.set(m.is("tickerTape", true));
    this.compact.set(m.is("compact", false));
    // Only stored here; the width reaches the bar only if getCompactPanel creates the bar after
    // this call.
    if (m.has("cmpWidth")) this.savedWidth = m.getDouble("cmpWidth");
    super.fromJSON(m);
    // The hooks run after super.fromJSON, so subclasses see the flags and the window state both
    // loaded.
    onToolBarsChanged();
    onSettingsLoaded();
  }


  public void loadFromXml(String xml) {
    Element e = XmlUtil.parseXml(xml);
    // Input that does not parse is ignored and leaves the window unchanged.
    if (e == null) return;
    loadFromElement(e);
  }

  protected void loadFromElement(Element e) {
    setStatusBar(Util.toBoolean(e.getAttribute("statusBar"), Boolean.valueOf(true)).booleanValue());
    setMenuBar(Util.toBoolean(e.getAttribute("menuBar"), Boolean.valueOf(true)).booleanValue());
    setToolBar(Util.toBoolean(e.getAttribute("toolBar"), Boolean.valueOf(true)).booleanValue());
    // Unlike fromJSON, XML defaults toolBar2 and the left, right and bottom tool bars to hidden.
    setToolBar2(Util.toBoolean(e.getAttribute("toolBar2"), Boolean.valueOf(false)).booleanValue());
    setLeftToolBar(Util.toBoolean(e.getAttribute("leftToolBar"), Boolean.valueOf(false)).booleanValue());
    setRightToolBar(Util.toBoolean(e.getAttribute("rightToolBar"), Boolean.valueOf(false)).booleanValue());
    setBottomToolBar(Util.toBoolean(e.getAttribute("bottomToolBar"), Boolean.valueOf(false)).booleanValue());
    // With no attribute, the ticker tape follows the global show-volume setting.
    setTickerTape(Util.toBoolean(e.getAttribute("tickerTape"), Boolean.valueOf(AppSettings.isShowVolume())).booleanValue());
    onToolBarsChanged();
    onSettingsLoaded();
    // Bounds and maximized state are applied after the hooks, and applyLayout runs last on the
    // complete state.
    setBounds(XmlUtil.readBounds("bounds", e));
    setMaximized(Util.toBoolean(e.getAttribute("maximized"), Boolean.valueOf(false)));
    applyLayout();
  }

  protected void onToolBarsChanged() {}

  public boolean isCompact() {
    return this.compact.get();
  }

  public void setCompact(boolean compact) {
    this.compact.set(compact);
  }

  public BooleanProperty compactProperty() {
    return this.compact;
  }

  public boolean isMenuBar() {
    return this.menuBar.get();
  }

  public void setMenuBar(boolean menuBar) {
    this.menuBar.set(menuBar);
  }

  public BooleanProperty menuBarProperty() {
    return this.menuBar;
  }

  public boolean isToolBar() {
    // Visible only when the stored flag and the global watermark setting are both true; the stored
    // property itself is not changed.
    return (this.toolBar.get() && AppSettings.isShowWatermark());
  }

  public void setToolBar(boolean toolBar) {
    this.toolBar.set(toolBar);
  }

  public BooleanProperty toolBarProperty() {
    return this.toolBar;
  }

  public boolean isToolBar2() {
    // Needs the global full-screen setting as well as the flag, matching the condition
    // addMenuItems uses to list this bar.
    return (this.toolBar2.get() && AppSettings.isFullScreen());
  }

  public void setToolBar2(boolean toolBar2) {
    this.toolBar2.set(toolBar2);
  }

  public BooleanProperty toolBar2Property() {
    return this.toolBar2;
  }

  public boolean isLeftToolBar() {
    // Needs the global sound setting as well as the flag.
    return (this.leftToolBar.get() && AppSettings.isSoundEnabled());
  }

  public void setLeftToolBar(boolean leftToolBar) {
    this.leftToolBar.set(leftToolBar);
  }

  public BooleanProperty leftToolBarProperty() {
    return this.leftToolBar;
  }

  public boolean isRightToolBar() {
    // Needs the global notify-on-fill setting as well as the flag.
    return (this.rightToolBar.get() && AppSettings.isNotifyOnFill());
  }

  public void setRightToolBar(boolean rightToolBar) {
    this.rightToolBar.set(rightToolBar);
  }

  public BooleanProperty rightToolBarProperty() {
    return this.rightToolBar;
  }

  public boolean isBottomToolBar() {
    // Needs the global trading setting as well as the flag.
    return (this.bottomToolBar.get() && AppSettings.isTradingEnabled());
  }

  public void setBottomToolBar(boolean bottomToolBar) {
    this.bottomToolBar.set(bottomToolBar);
  }

  public BooleanProperty bottomToolBarProperty() {
    return this.bottomToolBar;
  }

  public boolean isStatusBar() {
    return this.statusBar.get();
  }

  public void setStatusBar(boolean statusBar) {
    this.statusBar.set(statusBar);
  }

  public BooleanProperty statusBarProperty() {
    return this.statusBar;
  }

  public boolean isTickerTape() {
    return this.tickerTape.get();
  }

  public void setTickerTape(boolean tickerTape) {
    this.tickerTape.set(tickerTape);
  }

  public BooleanProperty tickerTapeProperty() {
    return this.tickerTape;
  }

  public boolean isStatusBarAllowed() {
    return true;
  }

  public boolean isMenuBarAllowed() {
    // On macOS the menu bar toggle is not offered, so addMenuItems leaves out SHOW_MENU_BAR there.
    return !Util.isMacOSX();
  }

  public boolean isTickerTapeAllowed() {
    return false;
  }

  public boolean isToolBarAllowed() {
    return true;
  }

  public boolean isResizeAllowed() {
    return true;
  }

  public boolean isDockable() {
    return false;
  }

  public boolean isAlwaysOnTopAllowed() {
    return true;
  }

  public boolean isMaximizeAllowed() {
    return false;
  }

  public void onInstrumentSelected(MWInstrument v) {}

  public void onWatchListSelected(WatchList v) {}

  public void setInstrument(MWInstrument instrument) {
    this.instrument.set(instrument);
  }

  public MWInstrument getInstrument() {
    return this.instrument.get();
  }

  public ObjectProperty instrumentProperty() {
    return this.instrument;
  }

  public BooleanProperty widthTrackingProperty() {
    return this.widthTracking;
  }

  protected CompactBar getCompactPanel() {
    // Returns null whenever the compact feature is not allowed, so callers must handle a missing
    // bar.
    if (!FeatureAccess.isCompactAllowed()) return null;
    if (this.compactPanel == null) {
      // Created once and then reused; the shared widthTracking property tells getNVPs when the
      // width should be saved.
      this.compactPanel = new CompactBar(widthTrackingProperty());
      // Applies the saved width only at creation; for example a saved 120 becomes the preferred
      // width, while -1 leaves the default.
      if (this.savedWidth > 50.0D) this.compactPanel.setPrefWidth(this.savedWidth);
    }
    return this.compactPanel;
  }

  @Override
  protected void bindActions() {
    // Binding the toggle actions straight to the properties keeps menu check states and window
    // flags the same in either direction.
    this.actions.bind(Action.SHOW_MENU_BAR, menuBarProperty());
    this.actions.bind(Action.SHOW_TICKER_TAPE, tickerTapeProperty());
    this.actions.bind(Action.SHOW_TOOL_BAR, toolBarProperty());
    this.actions.bind(Action.SHOW_TOOL_BAR2, toolBar2Property());
    this.actions.bind(Action.SHOW_LEFT_TOOL_BAR, leftToolBarProperty());
    this.actions.bind(Action.SHOW_RIGHT_TOOL_BAR, rightToolBarProperty());
    this.actions.bind(Action.SHOW_BOTTOM_TOOL_BAR, bottomToolBarProperty());
    this.actions.bind(Action.SHOW_STATUS_BAR, statusBarProperty());
    // keeps the action state and the stage's always-on-top flag in sync both ways
    BooleanProperty pp = new SimpleBooleanProperty(isAlwaysOnTop());
    pp.addListener((ChangeListener<Boolean>)((p, oldV, newV) -> setAlwaysOnTop(newV.booleanValue())));
    alwaysOnTopProperty().addListener((ChangeListener<Boolean>)((p, oldV, newV) -> pp.set(newV)));
    this.actions.bind(Action.ALWAYS_ON_TOP, pp);

    // Compact mode is bound to the raw property, with none of the feature check done in
    // getCompactPanel.
    this.actions.bind(Action.COMPACT, this.compact);
    this.actions.bind(Action.NEW_WATCH_LIST, e -> showWizard(new NewWatchListWizard()));
    this.actions.bind(Action.NEW_CUSTOM_CONTINUOUS, e -> showWizard(new CustomContinuousWizard(null)));
    this.actions.bind(Action.NEW_CUSTOM_INSTRUMENT, e -> showWizard(new CustomInstrumentWizard(null)));

    this.actions.bind(Action.ERASE_NOTES, e -> {
      DOMPanel d = getDom();
      // getDom returns null in this class, so the DOM actions do nothing unless a subclass
      // supplies a DOM.
      if (d == null
        ) return;
      d.clearNotes();
    });
    this.actions.bind(Action.RESET_AT_BID_ASK_COLUMNS, e -> {
      DOMPanel d = getDom();
      if (d == null
        ) return;
      d.resetVolumes();
    });
    this.actions.bind(Action.LOCK_DOM, e -> {
      DOMPanel d = getDom();
      if (d == null
        ) return;
      // Flips the lock, so each run toggles between locked and unlocked.
      d.getLockedProperty().set(!d.getLockedProperty().get());
    });
    this.actions.bind(Action.CENTER_DOM, e -> {
      DOMPanel d = getDom();
      if (d == null
        ) return;
      d.recenter();
    });
    this.actions.bind(Action.CENTER_ALL_DOMS, e -> {
      // Recenters every DOM panel returned for a null instrument, not only this window's DOM.
      for (DOMPanel d : (List<DOMPanel>) ChartLinkOpener.getDomPanels((MWInstrument) null)) {
        d.recenter();
      }
    });
    this.actions.bind(Action.SEARCH_INSTRUMENT, e -> {
      List<MWInstrument> v = AllowedOptionRegistry.searchInstruments();
      // The first search result becomes the window's instrument; an empty result leaves it
      // unchanged.
      if (!Util.isEmpty(v)) instrumentProperty().set(v.get(0));
    });
    this.actions.bind(Action.CREATE_INSTRUMENT_OVERLAY, e -> {
      ChartView c = getChart();
      if (c == null) return;
      // Opens the settings dialog for the current chart's drawing panel, with a new
      // ChartSettings2.
      new ChartSettingsDialog(c.getDrawingPanel().getSettings(), new ChartSettings2()).show();
    });

    this.actions.bind(Action.NEW_CHART_WINDOW, e -> {
      // Copies the current chart when there is one; otherwise opens a chart for the instrument,
      // which may be null.
      if (getChart() != null) {
        CacheManager.openChartWindow(getChart());
      } else {
        CacheManager.openChart(getInstrument());
      }
    });
    this.actions.bind(Action.NEW_DOM_WINDOW, e -> CacheManager.openDom(getInstrument()));
    this.actions.bind(Action.NEW_ORDER_BOOK_WINDOW, e -> CacheManager.openOrderBook(getInstrument()));
    this.actions.bind(Action.NEW_TS_WINDOW, e -> CacheManager.openTimeSales(getInstrument()));
    // Template actions 1 to 9 use template slots 0 to 8; the drawing panel passed is null when no
    // chart is shown.
    this.actions.bind(Action.APPLY_TEMPLATE1, e -> CacheManager.applyTemplate(ChartTemplate.get(0), getDrawingPanel()));
    this.actions.bind(Action.APPLY_TEMPLATE2, e -> CacheManager.applyTemplate(ChartTemplate.get(1), getDrawingPanel()));
    this.actions.bind(Action.APPLY_TEMPLATE3, e -> CacheManager.applyTemplate(ChartTemplate.get(2), getDrawingPanel()));
    this.actions.bind(Action.APPLY_TEMPLATE4, e -> CacheManager.applyTemplate(ChartTemplate.get(3), getDrawingPanel()));
    this.actions.bind(Action.APPLY_TEMPLATE5, e -> CacheManager.applyTemplate(ChartTemplate.get(4), getDrawingPanel()));
    this.actions.bind(Action.APPLY_TEMPLATE6, e -> CacheManager.applyTemplate(ChartTemplate.get(5), getDrawingPanel()));
    this.actions.bind(Action.APPLY_TEMPLATE7, e -> CacheManager.applyTemplate(ChartTemplate.get(6), getDrawingPanel()));
    this.actions.bind(Action.APPLY_TEMPLATE8, e -> CacheManager.applyTemplate(ChartTemplate.get(7), getDrawingPanel()));
    this.actions.bind(Action.APPLY_TEMPLATE9, e -> CacheManager.applyTemplate(ChartTemplate.get(8), getDrawingPanel()));
    // Passes the current trade context, which is null when there is no chart container, together
    // with this window.
    this.actions.bind(Action.ATTACH_EXIT_STRATEGY, e -> OrderCommands.attachExitStrategy(getTradeContext(), this));

    this.actions.bind(Action.REPLAY_POWER_ON_OFF, e -> {
      // Each replay action first checks hasReplay, which is false here, so getReplayController,
      // which returns null here, is never called in this class.
      if (hasReplay()) getReplayController().togglePower();
    });
    this.actions.bind(Action.REPLAY_RESTART, e -> {
      if (hasReplay()) getReplayController().restart();
    });
    this.actions.bind(Action.REPLAY_STEP_TICK, e -> {
      if (hasReplay()) getReplayController().stepTick();
    });
    this.actions.bind(Action.REPLAY_STEP_BAR, e -> {
      if (hasReplay()) getReplayController().stepBar();
    });
    this.actions.bind(Action.REPLAY_STEP_ALL, e -> {
      if (hasReplay()) getReplayController().stepAll();
    });
    this.actions.bind(Action.REPLAY_STOP, e -> {
      if (hasReplay()) getReplayController().stop();
    });
  }


  private DrawingPanel getDrawingPanel() {
    ChartView c = getChart();
    // Null when there is no chart, so template actions may pass a null panel.
    return (c == null) ? null : c.getDrawingPanel();
  }


  public boolean hasReplay() {
    return false;
  }

  public ReplayController getReplayController() {
    return null;
  }

  public void addMenuItems(Object menu) {
    // Accepts a ContextMenu or a Menu; any other object, including null, adds nothing.
    ObservableList items = null;
    if (menu instanceof ContextMenu) {
      items = ((ContextMenu)menu).getItems();
    } else if (menu instanceof Menu) {
      items = ((Menu)menu).getItems();
    }
    if (items == null) return;

    // In compact mode the bar toggles are left out, leaving only always-on-top and the window
    // arrangement items.
    if (!isCompact()) {
      if (isMenuBarAllowed()) addItem(items, Action.SHOW_MENU_BAR);
      if (isTickerTapeAllowed() && AppSettings.isShowVolume()) addItem(items, Action.SHOW_TICKER_TAPE);
      if (isToolBarAllowed()) {
        boolean b = true;
        addItem(items, Action.SHOW_TOOL_BAR);
        // the extra tool bars are listed only where the platform enables them
        if (b && AppSettings.isFullScreen()) addItem(items, Action.SHOW_TOOL_BAR2);
        if (b && AppSettings.isSoundEnabled()) addItem(items, Action.SHOW_LEFT_TOOL_BAR);
        if (b && AppSettings.isNotifyOnFill()) addItem(items, Action.SHOW_RIGHT_TOOL_BAR);
        if (b && AppSettings.isTradingEnabled()) addItem(items, Action.SHOW_BOTTOM_TOOL_BAR);
      }
      if (isStatusBarAllowed()) addItem(items, Action.SHOW_STATUS_BAR);
      // Console windows also get a tabs toggle.
      if (this instanceof com.melsanex.platform.ui.console.ConsoleWindow) addItem(items, Action.SHOW_TABS);
      // With this class's defaults the tool bar and status bar are allowed, so frame items are
      // added unless a subclass disallows all three.
      if (isMenuBarAllowed() || isToolBarAllowed() || isStatusBarAllowed()) addFrameItems(items);
    }
    if (isAlwaysOnTopAllowed()) {
      addItem(items, Action.ALWAYS_ON_TOP);
    }
    addItem(items, Action.TILE_WINDOWS);
    addItem(items, Action.CASCADE_WINDOWS);
    addItem(items, Action.RESTORE_WINDOWS);
    // Window-list entries are added last, below the arrangement items.
    CacheManager.addWindowItems(items, this);
  }

  protected void showContextMenu(ContextMenuEvent e) {
    // A new menu is built for each request, so its items always reflect the current flags and
    // settings.
    ContextMenu menu = new ContextMenu();
    addMenuItems(menu);
    UIUtil.showMenu(menu, e);
  }
}
