package app.chart;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.CacheManager;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.databean.MWInstrument;

import actions.ActionEntry;
import actions.ActionKey;
import app.chartwindow.ChartWindow;
import app.chartwindow.WatchListView;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.json.JSONObject;

/**
 * The chart window: one analysis of an instrument with its menus and tool bar, all built from the
 * chart's actions (WatchListView). Windows on the same chart link follow the instrument chosen in
 * any of them.
 */
public class ChartPage extends ChartWindow {
  private static final ActionKey[] TOOLS = {Action.TB_QUICK_SEARCH, Action.CHANGE_INTERVAL, Action.TB_CHOOSE_BAR_TYPE,
      Action.TB_BAR_DATA, Action.TIME_SPAN, null, Action.ZOOM_OUT, Action.SHIFT_PRESENT, Action.GOTO_DATE, Action.AUTO_SCALE,
      Action.SHOW_CROSS_HAIR, null, Action.UNDO, Action.REDO, null, Action.OPEN_ANALYSIS, Action.APPLY_TEMPLATE, Action.TB_LINK_CHART};
  /** The drawing tools and the style of the selected drawings. */
  private static final ActionKey[] DRAW_TOOLS = {Action.TB_CHOOSE_TOOL, Action.TB_CHOOSE_FIB_TOOL, Action.TB_CHOOSE_MARKER_TOOL,
      Action.TB_CHOOSE_COMMENTARY_TOOL, Action.TB_CHOOSE_EW_TOOL, Action.TB_CHOOSE_EW_MARKER_TOOL, Action.TB_CHOOSE_HARMONIC_TOOL,
      Action.TB_CHOOSE_REGRESSION_TOOL, null, Action.SET_LINE_COLOR, Action.SET_LINE_WIDTH, Action.SET_LINE_DASH, Action.SET_FILL_COLOR,
      Action.SET_TEXT_COLOR, Action.CHANGE_FONT, null, Action.LOCK_FIGURE, Action.HIDE_FIGURE, Action.DELETE};
  private final WatchListView container;
  private final ChartView view;
  private final MenuBar menus = new MenuBar();
  private final ToolBar toolBar = new ToolBar(), drawBar = new ToolBar();
  private final Label status = new Label();
  private boolean following;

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
      updateTitle();
      followLink((MWInstrument) neu);
    });
    view.getSettings().barSizeProperty().addListener(o -> updateTitle());
    buildMenus();
    buildToolBar();
    VBox.setVgrow(view, Priority.ALWAYS);
    getContent().getChildren().setAll(menus, toolBar, drawBar, view, status);
    view.getGraph().changesProperty().addListener(o -> updateTitle());
    getScene().addEventFilter(KeyEvent.KEY_PRESSED, this::keyPressed);
    setDefaultSize(1000, 650);
    updateTitle();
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

  /** Every other chart window on this window's link takes the instrument. */
  private void followLink(MWInstrument i) {
    ChartLink link = getChartLink();
    if (link == null || i == null || following) return;
    for (Stage s : (List<Stage>) UIUtil.getStages()) {
      if (!(s instanceof ChartPage) || s == this) continue;
      ChartPage p = (ChartPage) s;
      if (p.getChartLink() != link && link != ChartLink.ALL && p.getChartLink() != ChartLink.ALL) continue;
      if (p.getChartLink() == null || i.equals(p.getInstrument())) continue;
      p.following = true;
      try {
        p.setInstrument(i);
      } finally {
        p.following = false;
      }
    }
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
            Action.EXTEND_LEFT, Action.SHOW_ANGLE, Action.SHOW_PRICE, Action.SHOW_MIDPOINT, Action.SHOW_FILL, null,
            Action.RATIO_RETRACEMENT, Action.RATIO_EXTENSION, Action.SHOW_LABELS, Action.SHOW_TIME, Action.SHOW_SOURCE_LINE,
            Action.SHOW_RATIO_FILL, Action.RATIO_EXTEND_LEFT, Action.RATIO_EXTEND_RIGHT, null, Action.SHOW_HARMONIC_LINES,
            Action.SHOW_HARMONIC_RANGES),
        menu("MENU_ELLIOTT_WAVE", Action.INCREASE_DEGREE, Action.DECREASE_DEGREE, Action.DECOMPOSE_1_LEVEL, Action.DECOMPOSE_2_LEVELS,
            Action.AUTO_ANALYZE, Action.SNAP_WAVE_POINTS, Action.INCREASE_HIDE_BELOW, Action.DECREASE_HIDE_BELOW, null,
            Action.SHOW_EW_LINES, Action.SHOW_2ND_WAVE_RANGE, Action.SHOW_4TH_WAVE_RANGE, null, Action.RATIO_NONE,
            Action.RATIO_CYCLE_3, Action.RATIO_CYCLE_4, Action.RATIO_CYCLE_5, Action.RATIO_CYCLE_C, Action.RATIO_CYCLE_X,
            Action.RATIO_CYCLE_Y, Action.TIME_CYCLE_3, Action.TIME_CYCLE_4, Action.TIME_CYCLE_5, Action.TIME_CYCLE_C),
        ratioMenu(),
        menu("MENU_VIEW", Action.ZOOM_OUT, Action.EXPAND_WIDTH, Action.REDUCE_WIDTH, Action.SHIFT_PRESENT, Action.GOTO_DATE,
            Action.RESET_SPACE, null, Action.AUTO_SCALE, Action.SEMI_LOG, Action.SHOW_GRID, Action.SHOW_CROSS_HAIR,
            Action.SHOW_CURSOR_DATA, Action.EXTENDED_DATA),
        menu("MENU_CHART", Action.CHART_SETTINGS, Action.BAR_SETTINGS, Action.NEXT_BAR_SIZE, Action.PREV_BAR_SIZE,
            Action.NEXT_BAR_TYPE, null, Action.APPLY_TEMPLATE1, Action.APPLY_TEMPLATE2, Action.APPLY_TEMPLATE3),
        menu("MENU_TRADE", Action.BUY_MARKET, Action.SELL_MARKET, null, Action.FLATTEN_POSITION, Action.REVERSE_POSITION,
            Action.BREAK_EVEN, Action.CANCEL_ALL_ORDERS, Action.FLATTEN_ALL, null, Action.SET_QUANTITY1, Action.SET_QUANTITY2,
            Action.SET_QUANTITY3, null, Action.SHOW_ORDERS, Action.SHOW_POSITIONS, Action.SHOW_PNL, Action.SHOW_TRADE_PANEL,
            Action.SHOW_DOM_PANEL, Action.SHOW_ORDER_BOOK, null, Action.CREATE_ALERT, Action.CANCEL_ALERTS, Action.SHOW_ALERT_HISTORY));
    menus.visibleProperty().bind(menuBarProperty());
    menus.managedProperty().bind(menuBarProperty());
  }

  /** Every wave price ratio and time ratio toggle, in the order of the chart's groups. */
  private Menu ratioMenu() {
    List<ActionKey> keys = new java.util.ArrayList<>(getActionManager().getGroup("EW_PRICE_RATIOS"));
    keys.add(null);
    keys.addAll(getActionManager().getGroup("EW_TIME_RATIOS"));
    return menu("MENU_RATIOS", keys.toArray(new ActionKey[0]));
  }

  private void buildToolBar() {
    fill(toolBar, TOOLS);
    fill(drawBar, DRAW_TOOLS);
    drawBar.visibleProperty().bind(toolBarProperty());
    drawBar.managedProperty().bind(toolBarProperty());
    toolBar.visibleProperty().bind(toolBarProperty());
    toolBar.managedProperty().bind(toolBarProperty());
    status.visibleProperty().bind(statusBarProperty());
    status.managedProperty().bind(statusBarProperty());
  }

  private void fill(ToolBar bar, ActionKey[] keys) {
    for (ActionKey k : keys) {
      if (k == null) {
        bar.getItems().add(new Separator());
        continue;
      }
      ActionEntry e = getActionManager().getEntry(k);
      if (e == null) continue;
      Node n = e.createControl(bar);
      if (n == null) {
        Button b = new Button(e.getText());
        b.setOnAction(e::fire);
        if (e.enabledProperty() != null) b.disableProperty().bind(javafx.beans.binding.Bindings.not(e.enabledProperty()));
        n = b;
      }
      bar.getItems().add(n);
    }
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
    container.destroy();
    view.destroy();
    super.destroy();
  }
}
