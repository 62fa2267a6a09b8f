package app.chart;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.CacheManager;
import com.melsanex.platform.common.ChartLinkOpener;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.common.Enums.ConfigOption;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;

import actions.ActionEntry;
import actions.ActionKey;
import app.chartwindow.ChartLinkRegistry;
import app.chartwindow.ChartWindow;
import app.chartwindow.WatchListView;

import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.Separator;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

/**
 * The chart window: one analysis of an instrument with its menus and tool bar, all built from the
 * chart's actions (WatchListView). The windows and docked panels on its chart link follow the
 * instrument chosen in any of them.
 */
public class ChartPage extends ChartWindow implements ChartLinkRegistry {
  private final WatchListView container;
  private final ChartView view;
  private final MenuBar menus = new MenuBar();
  /**
   * The tool bars, each filled from its list in AppSettings: top (TOP), second (TOP2), left (LEFT),
   * right (RIGHT) and bottom (BOTTOM), and under the chart the bar size selector's strip
   * (BS_SELECTOR): the selector's bar sizes, then its list.
   */
  private final ToolBar top = new ToolBar(), top2 = new ToolBar(), left = new ToolBar(), right = new ToolBar(), bottom = new ToolBar(),
      sizes = new ToolBar();
  /** SHOW_REPLAY_MODE: the replay buttons show beside it on its bar. */
  private final BooleanProperty replayMode = new SimpleBooleanProperty(false);
  private final Label status = new Label();
  /** The chart between the left and right bars, and the component panel left of it while shown. */
  private final HBox middle = new HBox();
  /** The title follows the graph's changes and the analysis's modified mark until the window is destroyed. */
  private final InvalidationListener titleFollower = o -> updateTitle();

  /** Opens on an instrument, on a copy of another chart, or (null) empty for a saved window. */
  public ChartPage(Object arg) {
    container = new WatchListView(this);
    // A press on the chart with a drawing tool draws the tool's figure.
    container.setDelegate(new handlers.ToolHandler(container));
    MWInstrument instr = arg instanceof ChartView ? ((ChartView) arg).getInstrument() : (MWInstrument) arg;
    view = new ChartView(container, instr);
    if (arg instanceof ChartView) view.fromJSON(((ChartView) arg).toJSON());
    container.getAnalysisProperty().set(view);
    container.getGraphProperty().set(view.getGraph());
    container.getChartProperty().set(view);
    bindActions();
    setInstrument(instr);
    // The quick search and the window's instrument both choose the analysis's instrument.
    container.getSearchTargetProperty().addListener((o, old, neu) -> {
      if (neu instanceof MWInstrument) setInstrument((MWInstrument) neu);
    });
    container.getSearchTargetProperty().set(instr);
    instrumentProperty().addListener((o, old, neu) -> {
      view.setInstrument((MWInstrument) neu);
      container.getSearchTargetProperty().set(neu);
      fillSizes();
      updateTitle();
      followLink((MWInstrument) neu);
    });
    view.getSettings().barSizeProperty().addListener(o -> updateTitle());
    buildMenus();
    buildToolBars();
    left.setOrientation(Orientation.VERTICAL);
    right.setOrientation(Orientation.VERTICAL);
    middle.getChildren().setAll(left, view, right);
    widthTrackingProperty().addListener(o -> showComponentPanel());
    HBox.setHgrow(view, Priority.ALWAYS);
    VBox.setVgrow(middle, Priority.ALWAYS);
    getContent().getChildren().setAll(menus, top, top2, middle, bottom, sizes, status);
    for (javafx.beans.Observable o : new javafx.beans.Observable[] {toolBarProperty(), toolBar2Property(), leftToolBarProperty(),
        rightToolBarProperty(), bottomToolBarProperty(), statusBarProperty(), container.barSizeSelectorProperty()})
      o.addListener(x -> onToolBarsChanged());
    view.getSettings().barSizeProperty().addListener(o -> selectBarSize());
    // Leaving the replay mode ends a replay that is on.
    replayMode.addListener((o, old, on) -> {
      if (!on && getReplayController().isOn()) getReplayController().togglePower();
    });
    AppSettings.addListener(this);
    view.getGraph().changesProperty().addListener(titleFollower);
    view.getSettings().getProperty("modified").addListener(titleFollower);
    getScene().addEventFilter(KeyEvent.KEY_PRESSED, this::keyPressed);
    setDefaultSize(1000, 650);
    updateTitle();
    ChartLinkRegistry.register(this);
  }

  /** The window's own actions, with the replay mode and the preferences its bars offer. */
  @Override
  protected void bindActions() {
    super.bindActions();
    actions.bind(Action.SHOW_REPLAY_MODE, replayMode);
    actions.bind(Action.PREFERENCES, e -> new app.dialog.SettingsDialog(this).show());
  }

  @Override
  public String getTypeName() {
    return CacheManager.CHART;
  }

  @Override
  public WatchListView getChartContainer() {
    return container;
  }

  /** An instrument chosen for the window (a new custom instrument, a watch-list pick) is charted. */
  @Override
  public void onInstrumentSelected(MWInstrument v) {
    if (v != null) setInstrument(v);
  }

  @Override
  public boolean hasReplay() {
    return true;
  }

  @Override
  public ReplayController getReplayController() {
    return view.getReplayController();
  }

  private void updateTitle() {
    MWInstrument i = view.getInstrument();
    String t = (i == null ? "" : i.getSymbol()) + " " + (view.getSettings().getBarSize() == null ? "" : view.getSettings().getBarSize().getLabel());
    t += " - " + (view.isUntitled() ? translate("LBL_UNTITLED") : view.getName()) + (view.getSettings().isModified() ? " *" : "");
    setTitle(t.trim());
  }

  /** Every other window and docked panel on this window's link takes the instrument. */
  private void followLink(MWInstrument i) {
    ChartLinkOpener.open(this, i);
  }

  private Menu menu(String key, ActionKey... keys) {
    Menu m = new Menu(translate(key));
    for (ActionKey k : keys) {
      if (k == null) m.getItems().add(new javafx.scene.control.SeparatorMenuItem());
      else container.addToMenu(m, k);
    }
    return m;
  }

  private void buildMenus() {
    menus.getMenus().setAll(
        menu("MENU_FILE", Action.NEW_CHART_WINDOW, Action.NEW_ANALYSIS, Action.NEW_UNTITLED, Action.SAVE, Action.SAVE_AS,
            Action.RENAME_ANALYSIS, Action.MANAGE_ANALYSES, Action.PREV_ANALYSIS, Action.NEXT_ANALYSIS, null,
            Action.EXPORT_DATA, Action.IMPORT_DATA, Action.IMPORT_TICK_DATA, Action.SAVE_AS_IMAGE),
        menu("MENU_EDIT", Action.UNDO, Action.REDO, null, Action.CUT, Action.COPY, Action.PASTE, Action.DELETE, Action.DELETE_ALL, null,
            Action.SELECT_ALL, Action.SELECT_ALL_LINES, Action.SELECT_ALL_MARKERS, Action.SELECT_ALL_WAVES, Action.SELECT_ALL_COMMENTARY,
            null, Action.LOCK_FIGURE, Action.HIDE_FIGURE, Action.SHOW_HIDDEN_COMPONENTS, Action.MOVE_FRONT, Action.MOVE_BACK),
        menu("MENU_FORMAT", Action.BOLD, Action.ITALIC, Action.UNDERLINE, Action.INCREASE_FONT, Action.DECREASE_FONT,
            Action.TXT_LEFT_JUSTIFY, Action.TXT_HCENTER, Action.TXT_RIGHT_JUSTIFY, Action.SHOW_OUTLINE, null, Action.EXTEND,
            Action.EXTEND_LEFT, Action.SHOW_ANGLE, Action.SHOW_PRICE, Action.SHOW_MIDPOINT, Action.SHOW_FILL, Action.SHOW_CHANNEL, null,
            Action.RATIO_RETRACEMENT, Action.RATIO_EXTENSION, Action.SHOW_LABELS, Action.SHOW_TIME, Action.SHOW_SOURCE_LINE,
            Action.SHOW_RATIO_FILL, Action.RATIO_EXTEND_LEFT, Action.RATIO_EXTEND_RIGHT, null, Action.SHOW_HARMONIC_LINES,
            Action.SHOW_HARMONIC_RANGES),
        menu("MENU_ELLIOTT_WAVE", Action.INCREASE_DEGREE, Action.DECREASE_DEGREE, Action.DECOMPOSE_1_LEVEL, Action.DECOMPOSE_2_LEVELS,
            Action.AUTO_ANALYZE, Action.SNAP_WAVE_POINTS, Action.INCREASE_HIDE_BELOW, Action.DECREASE_HIDE_BELOW, null,
            Action.SHOW_EW_LINES, Action.SHOW_2ND_WAVE_RANGE, Action.SHOW_4TH_WAVE_RANGE, null, Action.RATIO_NONE,
            Action.RATIO_CYCLE_3, Action.RATIO_CYCLE_4, Action.RATIO_CYCLE_5, Action.RATIO_CYCLE_C, Action.RATIO_CYCLE_X,
            Action.RATIO_CYCLE_Y, Action.TIME_CYCLE_3, Action.TIME_CYCLE_4, Action.TIME_CYCLE_5, Action.TIME_CYCLE_C),
        ratioMenu(),
        viewMenu(),
        menu("MENU_CHART", Action.CHART_SETTINGS, Action.BAR_SETTINGS, Action.NEXT_BAR_SIZE, Action.PREV_BAR_SIZE,
            Action.NEXT_BAR_TYPE, null, Action.APPLY_TEMPLATE1, Action.APPLY_TEMPLATE2, Action.APPLY_TEMPLATE3),
        menu("MENU_TRADE", Action.BUY_MARKET, Action.SELL_MARKET, null, Action.FLATTEN_POSITION, Action.REVERSE_POSITION,
            Action.BREAK_EVEN, Action.CANCEL_ALL_ORDERS, Action.FLATTEN_ALL, null, Action.SET_QUANTITY1, Action.SET_QUANTITY2,
            Action.SET_QUANTITY3, null, Action.SHOW_ORDERS, Action.SHOW_POSITIONS, Action.SHOW_PNL, Action.SHOW_TRADE_PANEL,
            Action.SHOW_DOM_PANEL, Action.SHOW_ORDER_BOOK, null, Action.CREATE_ALERT, Action.CANCEL_ALERTS, Action.SHOW_ALERT_HISTORY));
    menus.visibleProperty().bind(menuBarProperty());
    menus.managedProperty().bind(menuBarProperty());
  }

  /** The chart's view, then the window's bars (the View toggles of ChartWindow), taken again at each showing. */
  private Menu viewMenu() {
    Menu m = menu("MENU_VIEW", Action.ZOOM_OUT, Action.EXPAND_WIDTH, Action.REDUCE_WIDTH, Action.SHIFT_PRESENT, Action.GOTO_DATE,
        Action.RESET_SPACE, null, Action.AUTO_SCALE, Action.SEMI_LOG, Action.SHOW_GRID, Action.SHOW_CROSS_HAIR,
        Action.SHOW_CURSOR_DATA, Action.EXTENDED_DATA, null, Action.SHOW_BAR_SIZE_SELECTOR);
    int fixed = m.getItems().size();
    Runnable bars = () -> {
      m.getItems().remove(fixed, m.getItems().size());
      addMenuItems(m);
    };
    bars.run();
    m.setOnShowing(e -> bars.run());
    return m;
  }

  /** Every wave price ratio and time ratio toggle, in the order of the chart's groups. */
  private Menu ratioMenu() {
    List<ActionKey> keys = new java.util.ArrayList<>(getActionManager().getGroup("EW_PRICE_RATIOS"));
    keys.add(null);
    keys.addAll(getActionManager().getGroup("EW_TIME_RATIOS"));
    return menu("MENU_RATIOS", keys.toArray(new ActionKey[0]));
  }

  /** Fills each tool bar from its list in AppSettings and shows the bars the window and settings show. */
  private void buildToolBars() {
    fill(top, AppSettings.getSymbolList());
    fill(top2, AppSettings.getFavoriteStudies());
    fill(left, AppSettings.getHiddenStudies());
    fill(right, AppSettings.getHiddenStrategies());
    fill(bottom, AppSettings.getFavoriteStrategies());
    fillSizes();
    onToolBarsChanged();
  }

  /** The strip under the chart: a button per bar size of the selector, then the strip's own list. */
  private void fillSizes() {
    fill(sizes, AppSettings.getFilterList());
    ToggleGroup group = new ToggleGroup();
    List<BarSize> v = AppSettings.getSelectorBarSizes(getInstrument());
    for (int i = 0; i < v.size(); i++) {
      BarSize b = v.get(i);
      ToggleButton t = new ToggleButton(b.getLabel());
      t.setUserData(b);
      t.setToggleGroup(group);
      t.setOnAction(e -> view.getSettings().setBarSize(b));
      sizes.getItems().add(i, t);
    }
    if (!v.isEmpty()) sizes.getItems().add(v.size(), new Separator());
    selectBarSize();
  }

  private void selectBarSize() {
    for (Node n : sizes.getItems())
      if (n instanceof ToggleButton && n.getUserData() instanceof BarSize) ((ToggleButton) n).setSelected(n.getUserData().equals(view.getSettings().getBarSize()));
  }

  @Override
  protected void onToolBarsChanged() {
    show(top, isToolBar());
    show(top2, isToolBar2());
    show(left, isLeftToolBar());
    show(right, isRightToolBar());
    show(bottom, isBottomToolBar());
    show(sizes, AppSettings.isToolbarVisible() && container.barSizeSelectorProperty().get());
    show(status, isStatusBar());
  }

  /** SHOW_COMPONENT_PANEL: the component panel of the chart left of it, or none. */
  private void showComponentPanel() {
    CompactBar p = getCompactPanel();
    if (p == null) return;
    p.setGraph(view.getGraph());
    middle.getChildren().remove(p);
    if (widthTrackingProperty().get()) middle.getChildren().add(1, p);
  }

  private static void show(Node n, boolean on) {
    n.setVisible(on);
    n.setManaged(on);
  }

  /** The bars follow the settings changed in the preferences, the selector's sizes and the custom tools. */
  @Override
  public void updated(ConfigOption option) {
    if (option == ConfigOption.PREFERENCES || option == ConfigOption.BAR_SELECTOR || option == ConfigOption.CUSTOM_TOOLS
        || option == ConfigOption.TOOL_GROUPS) UIUtil.runLater(this::buildToolBars);
  }

  /**
   * Puts the items of a list of actions and tools on a bar: a separator and a spacer for
   * TB_SEPARATOR and TB_SPACER, an action's own control where it has one, else a button (a toggle
   * button for a toggle, a tool, a flag). Keys the window doesn't bind or allow are left out.
   */
  private void fill(ToolBar bar, List keys) {
    bar.getItems().clear();
    if (keys == null) return;
    for (Object o : keys) {
      if (!(o instanceof ActionKey) || !((ActionKey) o).isAllowed()) continue;
      ActionKey k = (ActionKey) o;
      if (k == Action.TB_SEPARATOR) {
        bar.getItems().add(new Separator(bar.getOrientation() == Orientation.VERTICAL ? Orientation.HORIZONTAL : Orientation.VERTICAL));
        continue;
      }
      if (k == Action.TB_SPACER) {
        Region r = new Region();
        HBox.setHgrow(r, Priority.ALWAYS);
        VBox.setVgrow(r, Priority.ALWAYS);
        bar.getItems().add(r);
        continue;
      }
      Node n = control(bar, k);
      if (n != null && k == Action.SHOW_REPLAY_MODE) {
        // The replay's power, restart, steps and stop, shown beside it while the replay mode is on.
        HBox replay = new HBox(2);
        for (ActionKey r : new ActionKey[] {Action.REPLAY_POWER_ON_OFF, Action.REPLAY_RESTART, Action.REPLAY_STEP_TICK, Action.REPLAY_STEP_BAR,
            Action.REPLAY_STEP_ALL, Action.REPLAY_STOP}) replay.getChildren().add(control(bar, r));
        replay.visibleProperty().bind(replayMode);
        replay.managedProperty().bind(replayMode);
        n = new HBox(2, n, replay);
      }
      if (n != null) bar.getItems().add(n);
    }
  }

  /** The bar's control of an action: its own, or a button that fires it and follows its state. */
  private Node control(ToolBar bar, ActionKey k) {
    ActionEntry e = getActionManager().getEntry(k);
    if (e == null) return null;
    Node n = e.createControl(bar);
    if (n != null) return n;
    ButtonBase b;
    if (e.isToggle()) {
      ToggleButton t = new ToggleButton(e.getText());
      t.setSelected(e.isSelected());
      ChangeListener<Boolean> follow = (o, old, neu) -> t.setSelected(neu);
      // The button keeps the listener; the state holds it weakly, so a bar built again frees it.
      t.getProperties().put(e, follow);
      e.selectedProperty().addListener(new WeakChangeListener<>(follow));
      b = t;
    } else b = new Button(e.getText());
    b.setOnAction(x -> {
      e.fire();
      if (b instanceof ToggleButton) ((ToggleButton) b).setSelected(e.isSelected());
    });
    if (e.enabledProperty() != null) b.disableProperty().bind(javafx.beans.binding.Bindings.not(e.enabledProperty()));
    return b;
  }

  /**
   * The keys of the chart: arrows scroll (with a selection, they move it; Alt by one pixel), + and -
   * zoom, Home shows the present, Ctrl+Z undoes, Ctrl+X, C, V and A cut, copy, paste and select
   * all, Delete deletes the selection, Escape gives up a drawing in progress.
   */
  private void keyPressed(KeyEvent e) {
    if (e.getTarget() instanceof javafx.scene.control.TextInputControl) return;
    ActionKey k = null;
    if (e.getCode() == KeyCode.LEFT) k = e.isShiftDown() ? Action.MOVE_GRAPH_LEFT_FRAME : Action.MOVE_GRAPH_LEFT;
    else if (e.getCode() == KeyCode.RIGHT) k = e.isShiftDown() ? Action.MOVE_GRAPH_RIGHT_FRAME : Action.MOVE_GRAPH_RIGHT;
    else if (e.getCode() == KeyCode.UP) k = Action.INCREASE_VERTICAL_RANGE;
    else if (e.getCode() == KeyCode.DOWN) k = Action.DECREASE_VERTICAL_RANGE;
    else if (e.getCode() == KeyCode.HOME || e.getCode() == KeyCode.END) k = Action.SHIFT_PRESENT;
    else if (e.getCode() == KeyCode.ADD || e.getCode() == KeyCode.EQUALS) k = Action.EXPAND_WIDTH;
    else if (e.getCode() == KeyCode.SUBTRACT || e.getCode() == KeyCode.MINUS) k = Action.REDUCE_WIDTH;
    else if (e.getCode() == KeyCode.Z && e.isShortcutDown()) k = e.isShiftDown() ? Action.REDO : Action.UNDO;
    else if (e.getCode() == KeyCode.PAGE_UP) k = Action.PREV_BAR_SIZE;
    else if (e.getCode() == KeyCode.PAGE_DOWN) k = Action.NEXT_BAR_SIZE;
    if (k != null && getActionManager().fire(k)) {
      e.consume();
      return;
    }
    k = null;
    boolean px = e.isAltDown();
    if (e.getCode() == KeyCode.LEFT) k = px ? Action.MOVE_SELECTED_LEFT_PIXEL : Action.MOVE_SELECTED_LEFT;
    else if (e.getCode() == KeyCode.RIGHT) k = px ? Action.MOVE_SELECTED_RIGHT_PIXEL : Action.MOVE_SELECTED_RIGHT;
    else if (e.getCode() == KeyCode.UP) k = px ? Action.MOVE_SELECTED_UP_PIXEL : Action.MOVE_SELECTED_UP;
    else if (e.getCode() == KeyCode.DOWN) k = px ? Action.MOVE_SELECTED_DOWN_PIXEL : Action.MOVE_SELECTED_DOWN;
    else if (e.getCode() == KeyCode.DELETE || e.getCode() == KeyCode.BACK_SPACE) k = Action.DELETE;
    else if (e.getCode() == KeyCode.C && e.isShortcutDown()) k = Action.COPY;
    else if (e.getCode() == KeyCode.X && e.isShortcutDown()) k = Action.CUT;
    else if (e.getCode() == KeyCode.V && e.isShortcutDown()) k = Action.PASTE;
    else if (e.getCode() == KeyCode.A && e.isShortcutDown()) k = Action.SELECT_ALL;
    else if (e.getCode() == KeyCode.ESCAPE) {
      if (view.getGraph().getHandler() != null) view.getGraph().getHandler().cancel();
      k = Action.REVERT_TO_DEFAULT_TOOL;
    }
    if (k != null && getActionManager().fire(k)) e.consume();
  }

  @Override
  public List getNVPs() {
    List<String> v = super.getNVPs();
    if (view.getInstrument() != null) v.add(nvp("instrument", view.getInstrument().getKey()));
    if (getChartLink() != null) v.add(nvp("link", getChartLink().name()));
    v.add(nvp("analysis", view.toJSON()));
    v.add(nvp("container", container.toJSON()));
    return v;
  }

  @Override
  public void fromJSON(JSONObject m) {
    MWInstrument i = instrumentKey(m, "instrument");
    if (i != null) setInstrument(i);
    if (m.has("link")) setChartLink(ChartLink.valueOf(m.str("link")));
    if (m.has("analysis")) view.fromJSON(m.obj("analysis"));
    if (m.has("container")) container.fromJSON(m.obj("container"));
    super.fromJSON(m);
  }

  @Override
  public void destroy() {
    ChartLinkRegistry.unregister(this);
    view.getGraph().changesProperty().removeListener(titleFollower);
    view.getSettings().getProperty("modified").removeListener(titleFollower);
    container.destroy();
    view.destroy();
    super.destroy();
  }
}
