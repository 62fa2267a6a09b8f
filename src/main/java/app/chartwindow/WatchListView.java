/*
 * Builds the chart window's actions and registers them all with the owner's ActionManager in the
 * constructor. These include toggles, dialogs, toolbar controls, figure edits, Elliott wave ratio
 * commands and order entry. graphProperty holds the active ChartPane and analysisProperty the
 * active ChartView. settingsProperty and sessionProperty are bound to those two, and synthetic
 * properties read named keys from whatever they hold, so one set of registered toggles follows
 * whichever graph or analysis is current. Handlers find their target when they run, through
 * getActiveGraph or analysisProperty, and mostly return early when there is none. Window flags are
 * written by getNVPs and read back by fromJSON, drawing events go to an optional delegate, and
 * destroy removes the AppSettings listener added at the end of the constructor.
 */
package app.chartwindow;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.ui.dock.DockItem;
import com.melsanex.common.ui.util.SyntheticBooleanProperty;
import com.melsanex.common.ui.util.SyntheticObjectProperty;
import com.melsanex.common.util.Destroyable;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.CacheManager;
import com.melsanex.platform.common.ConfigAwareComponent;
import com.melsanex.platform.common.ConfigStore;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.ChartLabel;
import com.melsanex.platform.common.Enums.ConfigOption;
import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderCombo;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.Enums.TimeRatio;
import com.melsanex.platform.common.Enums.Tool;
import com.melsanex.platform.common.Enums.WaveRatio;
import com.melsanex.platform.common.FeatureAccess;
import com.melsanex.platform.common.OrderCommands;
import com.melsanex.platform.databean.ComponentTemplate;
import com.melsanex.platform.databean.CustomOrder;
import com.melsanex.platform.databean.CustomTool;
import com.melsanex.platform.databean.ExitStrategy;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.ToolGroup;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.draw.Figure;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.console.ConsoleWindow;
import com.melsanex.platform.ui.console.dock.DOMDockItem;
import com.melsanex.platform.ui.console.dock.OrderBookDockItem;
import com.melsanex.platform.ui.draw.ChartPane;
import com.melsanex.platform.ui.draw.DrawEvent;
import com.melsanex.platform.ui.draw.DrawListener;
import com.melsanex.platform.ui.draw.DrawSource;
import com.melsanex.platform.ui.draw.FigureActions;
import com.melsanex.platform.ui.draw.FigureEnabledProperty;
import com.melsanex.platform.ui.draw.FigurePredicate;
import com.melsanex.platform.ui.draw.FigureSelectedProperty;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.GraphPredicate;
import com.melsanex.platform.ui.draw.GraphSelectedProperty;
import com.melsanex.platform.ui.draw.ScrollTarget;
import com.melsanex.platform.ui.draw.component.AnalysisComponent;
import com.melsanex.platform.ui.draw.component.ChartComponent;
import com.melsanex.platform.ui.draw.component.graph.OrderProxy;
import com.melsanex.platform.ui.draw.component.graph.PriceMarker;

import actions.ActionEntry;
import actions.ActionKey;
import actions.ActionManager;
import app.chart.ChartView;
import axis.PriceAxis;
import dataio.ExportDataDialog;
import dataio.ImportDataDialog;
import dataio.TickImportDialog;
import dialogs.ChartSettingsDialog;
import dialogs.ManageAnalysesDialog;
import dialogs.ObjectViewer;
import dialogs.PriceDialog;
import dialogs.RenameAnalysisDialog;
import dialogs.SaveAsDialog;
import lines.PriceLine;
import lines.TrendLine;
import markers.Marker;
import model.ChartLabelItem;
import model.TimeRatioInfo;
import model.UndoManager;
import model.WaveRatioInfo;
import app.orderbook.DOMPanel;
import app.orderbook.OrderBookPanel;
import app.orderbook.TradeContext;
import undo.SettingsEdit;
import wave.Wave;
import wave.WaveUtil;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;

import org.json.JSONObject;

/** Provides a common set of properties, menu items (actions) and keys for a chart */
public class WatchListView implements Destroyable, ConfigAwareComponent, ConfigStore, DrawListener
{
  /**
   * Step in pixels for the arrow-key nudges of selected figures, passed as the x or y of the Point
   * given to moveSelected. The _PIXEL variants move by 1 instead.
   */
  static final int DEFAULT_GAP = 4;

  /**
   * Active ChartView. sessionProperty is bound to it, and the trade, quantity, analysis and
   * data-import actions read it when they run.
   */
  private ObjectProperty<ChartView> analysisProperty = new SimpleObjectProperty<ChartView>();
  /**
   * Read only when the link-chart control is built, to tell that control whether a chart is set.
   * Other code fills it through getChartProperty.
   */
  private ObjectProperty<Object> chartProperty = new SimpleObjectProperty<Object>();
  /**
   * Active ChartPane. Every FigureEnabledProperty, FigureSelectedProperty and
   * GraphSelectedProperty built in the constructor watches this property, and settingsProperty is
   * bound to it.
   */
  private ObjectProperty<ChartPane> graphProperty = new SimpleObjectProperty<ChartPane>();
  /**
   * Bound to graphProperty in the constructor, so synthetic properties built on it read keys such
   * as modified, canUndo or showGrid from the active graph.
   */
  private ObjectProperty<Object> settingsProperty = new SimpleObjectProperty<Object>();
  /**
   * Bound to analysisProperty, so the panel toggles built on it (orders, history, DOM, news and
   * the like) read their keys from the active analysis and not from the graph.
   */
  private ObjectProperty<Object> sessionProperty = new SimpleObjectProperty<Object>();
  private ObjectProperty<Object> searchTargetProperty = new SimpleObjectProperty<Object>();
  /**
   * These window-level flags start from the chart settings in AppSettings. isSettingEnabled is
   * static so that it can run here, before the constructor body. fromJSON may later overwrite
   * crossHair, lockStudies, lockScroll and the bar size selector.
   */
  private BooleanProperty crossHairProperty = new SimpleBooleanProperty(isSettingEnabled("crossHair"));
  private BooleanProperty autoScaleProperty = new SimpleBooleanProperty(isSettingEnabled("autoScale"));
  private BooleanProperty lockScrollProperty = new SimpleBooleanProperty(isSettingEnabled("lockScroll"));
  private BooleanProperty lockStudiesProperty = new SimpleBooleanProperty(isSettingEnabled("lockStudies"));
  private BooleanProperty barSizeSelectorProperty = new SimpleBooleanProperty(isSettingEnabled("barSizeSelector"));
  /**
   * Current drawing tool, shared by every tool chooser control and every ToolAction.
   * REVERT_TO_DEFAULT_TOOL sets it back to the AppSettings default.
   */
  private ObjectProperty<ActionKey> toolProperty = new SimpleObjectProperty<ActionKey>(AppSettings.getDefaultTool());
  /**
   * The constructor replaces this instance with a synthetic property over settingsProperty. A
   * listener added to it must therefore come after that replacement, as the OFA listener near the
   * end of the constructor does.
   */
  private ObjectProperty<BarSize> barSizeProperty = new SimpleObjectProperty<BarSize>();
  private ObjectProperty<Integer> barTypeProperty = new SimpleObjectProperty<Integer>();
  /**
   * True while the active bar size is an OFA probe or OFA linear size. It drives the OFA_MODE
   * toggle, and ofaTools uses it to disable the order flow choosers.
   */
  private BooleanProperty ofaModeProperty = new SimpleBooleanProperty(false);
  /**
   * Taken from the owner rather than created here; destroy still calls its destroy method.
   */
  private ActionManager actionManager;
  /**
   * Receives the drawing events forwarded by onPointEvent and onEvent. Events are dropped while it
   * is null.
   */
  private DrawListener delegate;
  private AccountPicker quickSearch; // need this here to maintain focus
  private ChartWindow owner;

  /**
   * Registers every action this view offers. Handlers capture the shared properties, so they act
   * on whatever graph or analysis is active when they fire, not on the one active at construction.
   */
  public WatchListView(final ChartWindow owner)
  {
    this.owner = owner;
    this.actionManager = owner.getActionManager();
    // These bindings come before any synthetic property is created. Each toggle below therefore
    // reads through to the current graph or analysis, and changing graphProperty or
    // analysisProperty retargets all of them together.
    settingsProperty.bind(graphProperty);
    sessionProperty.bind(analysisProperty);
    // From here on, barSizeProperty and barTypeProperty read the barSize and barType keys from
    // whatever settingsProperty holds, so they follow the active graph's settings.
    barSizeProperty = new SyntheticObjectProperty<BarSize>(settingsProperty, "barSize");
    barTypeProperty = new SyntheticObjectProperty<Integer>(settingsProperty, "barType");
    ChangeListener genericChange = (observable, oldValue, newValue) -> {};
    sessionProperty.addListener(genericChange);

    // Cross hair, lock scroll and lock studies toggle the window-level properties kept in this
    // class. Auto scale, lock components and group studies act on keys in the active graph's
    // settings instead.
    actionManager.addToggle(Action.SHOW_CROSS_HAIR, crossHairProperty);
    actionManager.addToggle(Action.AUTO_SCALE, new SyntheticBooleanProperty(settingsProperty, "autoScale"));
    actionManager.addToggle(Action.LOCK_SCROLL, lockScrollProperty);
    actionManager.addToggle(Action.LOCK_STUDIES, lockStudiesProperty);
    actionManager.addToggle(Action.LOCK_COMPONENTS, new SyntheticBooleanProperty(settingsProperty, "lockComponents"));
    actionManager.addToggle(Action.GROUP_STUDIES, new SyntheticBooleanProperty(settingsProperty, "groupStudies"));
    // Building the quick-search control also stores it in quickSearch, which requestChartFocus
    // later focuses. Each control factory builds a new control from the shared properties whenever
    // the manager asks for one.
    actionManager.addControl(Action.TB_QUICK_SEARCH, (node) -> quickSearch = new AccountPicker(searchTargetProperty), null);
    actionManager.addControl(Action.STUDY_EDITOR, (node) -> new StudyEditorControl(graphProperty), null);
    actionManager.addControl(Action.ADD_STUDY, (node) -> new StudyEditorControl(graphProperty, true), null);
    actionManager.addControl(Action.OPEN_ANALYSIS, (node) -> new OpenAnalysisControl(graphProperty), null);
    actionManager.addControl(Action.APPLY_TEMPLATE, (node) -> new ApplyTemplateControl(graphProperty), null);
    // Opens the chart settings dialog for the active graph with its bar tab already selected.
    // CHART_SETTINGS opens the same dialog on its default tab.
    actionManager.addAction(Action.BAR_SETTINGS, (EventHandler) (e) -> {
      ChartSettingsDialog d = new ChartSettingsDialog(getActiveGraph());
      d.selectBarTab();
      d.show();
    });
    actionManager.addAction(Action.CHART_SETTINGS, (EventHandler) (e) -> new ChartSettingsDialog(getActiveGraph()).show());
    // Does nothing when there is no active graph or when the dialog is cancelled. The chosen time
    // is read in the graph's own time zone and passed to gotoTime with no scroll target.
    actionManager.addAction(Action.GOTO_DATE, (EventHandler) (e) -> {
      ChartPane g = getActiveGraph();
      if (g == null) return;
      GotoDateDialog dlg = new GotoDateDialog();
      dlg.showAndWait();
      if (dlg.isCancelled()) return;
      g.gotoTime(dlg.getTime(g.getSettings().getTimeZone()), (ScrollTarget)null);
    });
    actionManager.addAction(Action.SHIFT_PRESENT, (EventHandler) (e) -> {
      ChartPane g = getActiveGraph();
      if (g == null) return;
      g.shiftToPresent();
    });
    actionManager.addControl(Action.TIME_SPAN, (node) -> new TimeSpanControl(graphProperty), null);
    // New Analysis, Rename Analysis, Save and Save As need an instrument, as analyses are kept per instrument.
    GraphSelectedProperty hasInstrument = new GraphSelectedProperty(graphProperty, (g) -> g.getInstrument() != null);
    // NEW_ANALYSIS waits for hasInstrument. NEW_UNTITLED and MANAGE_ANALYSES are not gated and
    // call analysisProperty.get() directly, so they assume a view is set.
    actionManager.addConditionalAction(Action.NEW_ANALYSIS, hasInstrument, (e) -> analysisProperty.get().newAnalysis());
    actionManager.addAction(Action.NEW_UNTITLED, (e) -> analysisProperty.get().newUntitled());
    actionManager.addAction(Action.MANAGE_ANALYSES, (e) -> new ManageAnalysesDialog(analysisProperty.get()).show());
    // The interval control gets both the synthetic bar size and the graph property. A change
    // therefore lands in the active graph's barSize setting.
    actionManager.addControl(Action.CHANGE_INTERVAL, (node) -> new IntervalControl(barSizeProperty, graphProperty), null);
    actionManager.addControl(Action.TB_BAR_DATA, (node) -> new BarDataControl(new SyntheticObjectProperty(sessionProperty, "barData")), null);
    actionManager.addControl(Action.TB_CHOOSE_BAR_TYPE, (node) -> new BarTypeControl(barTypeProperty), null);
    actionManager.addControl(Action.TB_CHOOSE_TOOL, (node) -> new ToolChooser(toolProperty), null);
    actionManager.addControl(Action.TB_CHOOSE_COMMENTARY_TOOL, (node) -> new CommentaryToolChooser(toolProperty), null);
    actionManager.addControl(Action.TB_CHOOSE_EW_TOOL, (node) -> new EwToolChooser(toolProperty), null);
    actionManager.addControl(Action.TB_CHOOSE_EW_MARKER_TOOL, (node) -> new FrontContractInfo(toolProperty), null);
    actionManager.addControl(Action.TB_CHOOSE_FIB_TOOL, (node) -> new FibToolChooser(toolProperty), null);
    actionManager.addControl(Action.TB_CHOOSE_HARMONIC_TOOL, (node) -> new HarmonicToolChooser(toolProperty), null);
    actionManager.addControl(Action.TB_CHOOSE_MARKER_TOOL, (node) -> new MarkerToolChooser(toolProperty), null);
    actionManager.addControl(Action.TB_CHOOSE_REGRESSION_TOOL, (node) -> new RegressionToolChooser(toolProperty), null);
    // The two order flow choosers are wrapped by ofaTools, which keeps them disabled unless
    // ofaModeProperty is true.
    actionManager.addControl(Action.TB_CHOOSE_OFA_TOOL, (node) -> ofaTools(new OfaToolChooser(toolProperty)), null);
    actionManager.addControl(Action.TB_CHOOSE_OFA_ACTIVE_TOOL, (node) -> ofaTools(new OfaActiveToolChooser(toolProperty)), null);

    // The link control's second argument is whether chartProperty held a value when this control
    // was built. It is not updated afterwards.
    actionManager.addControl(Action.TB_LINK_CHART, (node) -> new LinkChartControl(owner.chartLinkProperty(), chartProperty.get() != null), null);
    // Enabled only when the active graph's settings report modified and the graph has an
    // instrument. CacheManager then saves the graph returned by getActiveGraph.
    actionManager.addConditionalAction(Action.SAVE, new SyntheticBooleanProperty(settingsProperty, "modified").and(hasInstrument), (e) -> CacheManager.save(getActiveGraph()));
    // Checks again, inside the handler, that the graph is live and has an analysis. If not, it
    // logs a warning and shows no dialog.
    actionManager.addConditionalAction(Action.SAVE_AS, hasInstrument, (EventHandler) (e) -> {
      ChartPane g = getActiveGraph();
      if (g == null || g.isDestroyed() || g.getAnalysis() == null)
        Util.log.warning("ChartContexgt::saveAs active graph is null or destroyed:");
      else
        new SaveAsDialog(g).show();
    });
    actionManager.addAction(Action.REVERT_TO_DEFAULT_TOOL, (EventHandler) (e) -> toolProperty.set(AppSettings.getDefaultTool()));
    actionManager.addConditionalAction(Action.RENAME_ANALYSIS, hasInstrument, (EventHandler) (e) -> new RenameAnalysisDialog(getActiveGraph()).show());
    // UNDO and REDO are enabled from the canUndo and canRedo keys of the active graph's settings,
    // and are grouped so that they appear together.
    actionManager.addConditionalAction(Action.UNDO, new SyntheticBooleanProperty(settingsProperty, "canUndo"), (e) -> getActiveGraph().undo());
    actionManager.addConditionalAction(Action.REDO, new SyntheticBooleanProperty(settingsProperty, "canRedo"), (e) -> getActiveGraph().redo());
    actionManager.addGroup("UNDO_REDO", Action.UNDO, Action.REDO);
    // CUT and COPY need a non-empty selection. PASTE is enabled by the FigureActions clipboard
    // instead, so it works with nothing selected.
    registerGraphAction(Action.CUT, (g) -> !Util.isEmpty(g.getSelection()), (g) -> FigureActions.cut(g));
    registerGraphAction(Action.COPY, (g) -> !Util.isEmpty(g.getSelection()), (g) -> FigureActions.copy(g));
    actionManager.addConditionalAction(Action.PASTE, new FigureEnabledProperty(graphProperty, (g) -> !Util.isEmpty(FigureActions.getClipboard())), (e) -> FigureActions.paste(getActiveGraph()));
    actionManager.addGroup("COPY_PASTE", Action.CUT, Action.COPY, Action.PASTE);
    // These select and delete actions pass graphProperty.get() directly, without the fallback that
    // getActiveGraph applies when that graph is missing or destroyed.
    actionManager.addAction(Action.DELETE_ALL, (EventHandler) (e) -> FigureActions.deleteAll(graphProperty.get()));
    actionManager.addAction(Action.SELECT_ALL, (EventHandler) (e) -> FigureActions.selectAll(graphProperty.get()));
    actionManager.addAction(Action.SELECT_ALL_COMMENTARY, (EventHandler) (e) -> FigureActions.selectAllCommentary(graphProperty.get()));
    actionManager.addAction(Action.SELECT_ALL_LINES, (EventHandler) (e) -> FigureActions.selectAllOfType(graphProperty.get(), TrendLine.class));
    actionManager.addAction(Action.SELECT_ALL_WAVES, (EventHandler) (e) -> FigureActions.selectAllOfType(graphProperty.get(), Wave.class));
    actionManager.addAction(Action.SELECT_ALL_MARKERS, (EventHandler) (e) -> FigureActions.selectAllOfType(graphProperty.get(), Marker.class));

    actionManager.addToggle(Action.SHOW_ANALYSIS, new SyntheticBooleanProperty(settingsProperty, "showAnalysis"));
    actionManager.addToggle(Action.SHOW_COMMENTARY, new SyntheticBooleanProperty(settingsProperty, "showCommentary"));
    actionManager.addToggle(Action.SHOW_TREND_LINES, new SyntheticBooleanProperty(settingsProperty, "showTrendLines"));
    actionManager.addToggle(Action.SHOW_STUDIES, new SyntheticBooleanProperty(settingsProperty, "showStudies"));
    actionManager.addToggle(Action.SHOW_STUDY_GRAPHS, new SyntheticBooleanProperty(settingsProperty, "showStudyGraphs"));
    actionManager.addToggle(Action.SEMI_LOG, new SyntheticBooleanProperty(settingsProperty, "semiLog"));
    // OFA_MODE pairs the internal ofaModeProperty with the graph's ofaMode setting and has no
    // handler of its own.
    actionManager.addToggleAction(Action.OFA_MODE, ofaModeProperty, new SyntheticBooleanProperty(settingsProperty, "ofaMode"), null);
    actionManager.addToggle(Action.SHOW_RANGE_OUTLINE, new SyntheticBooleanProperty(settingsProperty, "rangeOutline"));
    actionManager.addAction(Action.AUTO_ANALYZE, (EventHandler) (e) -> WaveUtil.autoAnalyze(getActiveGraph()));

    // These keys are read from the analysis through sessionProperty, so the panel toggles follow
    // analysis switches rather than graph switches.
    actionManager.addToggle(Action.SHOW_ORDERS, new SyntheticBooleanProperty(sessionProperty, "showOrders"));
    actionManager.addToggle(Action.SHOW_HISTORY, new SyntheticBooleanProperty(sessionProperty, "showHistory"));
    actionManager.addToggle(Action.SHOW_POSITIONS, new SyntheticBooleanProperty(sessionProperty, "showPositions"));
    actionManager.addToggle(Action.SHOW_DOM_PANEL, new SyntheticBooleanProperty(sessionProperty, "showDOMPanel"));
    actionManager.addToggle(Action.SHOW_ORDER_BOOK, new SyntheticBooleanProperty(sessionProperty, "showOrderBook"));
    actionManager.addToggle(Action.SHOW_TS_PANEL, new SyntheticBooleanProperty(sessionProperty, "showTSPanel"));
    actionManager.addToggle(Action.SHOW_TRADE_PANEL, new SyntheticBooleanProperty(sessionProperty, "showTradePanel"));
    actionManager.addToggle(Action.SHOW_OFA_ALGOX, new SyntheticBooleanProperty(sessionProperty, "showOFAAlgoX"));
    // The component panel toggle is the owner's width-tracking property itself, not a key on the
    // graph or the analysis.
    actionManager.addToggle(Action.SHOW_COMPONENT_PANEL, owner.widthTrackingProperty());

    actionManager.addToggle(Action.SHOW_NEWS_PANEL, new SyntheticBooleanProperty(sessionProperty, "showNewsPanel"));
    actionManager.addToggle(Action.SHOW_BAR_SIZE_SELECTOR, barSizeSelectorProperty);
    actionManager.addToggle(Action.SHOW_BIRDS_EYE_VIEW, new SyntheticBooleanProperty(sessionProperty, "birdsEyeView"));
    actionManager.addAction(Action.SHOW_OBJECT_VIEWER, (EventHandler) (e) -> new ObjectViewer(graphProperty.get()).show());
    actionManager.addControl(Action.SET_FILL_COLOR, (node) -> new FillColorControl(graphProperty), null);
    actionManager.addControl(Action.SET_TEXT_COLOR, (node) -> new TextColorControl(graphProperty), null);
    actionManager.addControl(Action.SET_LINE_COLOR, (node) -> new LineColorControl(graphProperty), null);
    actionManager.addControl(Action.SET_LINE_DASH, (node) -> new LineDashControl(graphProperty), null);
    actionManager.addControl(Action.SET_LINE_WIDTH, (node) -> new LineWidthControl(graphProperty), null);
    actionManager.addControl(Action.CHANGE_FONT, (node) -> new FontControl(graphProperty), null);
    // Both font actions are enabled by FigureActions.canChangeFont and change the font of each
    // selected figure.
    registerGraphAction(Action.INCREASE_FONT, (g) -> FigureActions.canChangeFont(g), (g) -> FigureActions.applyTo(g.getSelection(), (f) -> f.getInfo().increaseFont()));
    registerGraphAction(Action.DECREASE_FONT, (g) -> FigureActions.canChangeFont(g), (g) -> FigureActions.applyTo(g.getSelection(), (f) -> f.getInfo().decreaseFont()));
    // Each registerFigureProperty call makes a toggle that flips a boolean key on the selected
    // figures. TEXT_ALIGN groups the three alignment keys so they appear together.
    registerFigureProperty(Action.BOLD, "bold");
    registerFigureProperty(Action.ITALIC, "italic");
    registerFigureProperty(Action.UNDERLINE, "underline");
    registerFigureProperty(Action.TXT_LEFT_JUSTIFY, "textAlignLeft");
    registerFigureProperty(Action.TXT_HCENTER, "textAlignHCenter");
    registerFigureProperty(Action.TXT_RIGHT_JUSTIFY, "textAlignRight");
    actionManager.addGroup("TEXT_ALIGN", Action.TXT_LEFT_JUSTIFY, Action.TXT_HCENTER, Action.TXT_RIGHT_JUSTIFY);
    // The selected figures are raised or lowered one by one within their own containers.
    registerGraphAction(Action.MOVE_FRONT, (g) -> !Util.isEmpty(g.getSelection()), (g) -> FigureActions.applyTo(g.getSelection(), (f) -> f.getContainer().bringToFront(f)));
    registerGraphAction(Action.MOVE_BACK, (g) -> !Util.isEmpty(g.getSelection()), (g) -> FigureActions.applyTo(g.getSelection(), (f) -> f.getContainer().sendToBack(f)));
    // The import and export dialogs take the active ChartView rather than a graph.
    actionManager.addAction(Action.IMPORT_DATA, (EventHandler) (e) -> new ImportDataDialog(analysisProperty.get()).show());
    actionManager.addAction(Action.IMPORT_TICK_DATA, (EventHandler) (e) -> new TickImportDialog(analysisProperty.get()).show());
    actionManager.addAction(Action.EXPORT_DATA, (EventHandler) (e) -> new ExportDataDialog(analysisProperty.get()).show());
    actionManager.addAction(Action.EXPORT_ANALYSIS, (EventHandler) (e) -> FigureActions.exportAnalysis(getActiveGraph()));
    actionManager.addToggle(Action.SHOW_CURSOR_DATA, new SyntheticBooleanProperty(settingsProperty, "cursorData"));
    actionManager.addToggle(Action.SHOW_HIDDEN_COMPONENTS, new SyntheticBooleanProperty(settingsProperty, "hiddenComponents"));
    // SHOW_VOLUME has no backing BooleanProperty. Its checked state is worked out from the graph
    // by FigureActions.isVolumeShown, and the handler flips it through toggleVolume.
    actionManager.addToggleAction(Action.SHOW_VOLUME, (BooleanProperty) null, new GraphSelectedProperty(graphProperty, (g) -> FigureActions.isVolumeShown(g)), (e) -> FigureActions.toggleVolume(getActiveGraph()));

    actionManager.addAction(Action.INCREASE_HIDE_BELOW, (EventHandler) (e) -> WaveUtil.increaseHideBelow(getActiveGraph()));
    actionManager.addAction(Action.DECREASE_HIDE_BELOW, (EventHandler) (e) -> WaveUtil.decreaseHideBelow(getActiveGraph()));

    actionManager.addAction(Action.RESET_SPACE, (EventHandler) (e) -> getActiveGraph().resetSpace());
    // Clearing data runs through UIUtil.runAsync, and getActiveGraph is resolved inside that task.
    actionManager.addAction(Action.CLEAR_DATA, (EventHandler) (e) -> UIUtil.runAsync(() -> FigureActions.clearData(getActiveGraph())));
    actionManager.addToggle(Action.EXTENDED_DATA, new SyntheticBooleanProperty(settingsProperty, "extendedData"));
    actionManager.addAction(Action.SNAP_WAVE_POINTS, (EventHandler) (e) -> WaveUtil.snapWavePoints(getActiveGraph()));
    // Saving an image needs a graph that is attached to a scene. Otherwise the owner shows the
    // select-active-graph message instead.
    actionManager.addAction(Action.SAVE_AS_IMAGE, (EventHandler) (e) -> {
      ChartPane g = getActiveGraph();
      if (g == null || g.getScene() == null)
        owner.showMessage("TITLE_SELECT_ACTIVE_GRAPH", "MSG_SELECT_ACTIVE_GRAPH");
      else
        FigureActions.saveAsImage(getActiveGraph());
    });
    // Creates an alert on the active graph's price axis with a price argument of 0.0.
    actionManager.addAction(Action.CREATE_ALERT, (EventHandler) (e) -> CacheManager.createAlert(getActiveGraph().getPriceAxis(), 0.0));
    actionManager.addAction(Action.CANCEL_ALERTS, (EventHandler) (e) -> CacheManager.cancelAlerts(getActiveGraph()));
    actionManager.addAction(Action.ZOOM_OUT, (EventHandler) (e) -> {
      ChartPane g = getActiveGraph();
      if (g == null) return;
      g.zoomOut();
    });
    actionManager.addAction(Action.PRINT, (EventHandler) (e) -> FigureActions.print(getActiveGraph()));
    // Both actions bind the same showAlertHistory key, so their checked states always match.
    actionManager.addToggle(Action.SHOW_ALERT_HISTORY, new SyntheticBooleanProperty(sessionProperty, "showAlertHistory"));
    actionManager.addToggle(Action.ALERT_HISTORY_WINDOW, new SyntheticBooleanProperty(sessionProperty, "showAlertHistory"));
    actionManager.addToggle(Action.SHOW_GRID, new SyntheticBooleanProperty(settingsProperty, "showGrid"));
    registerGraphAction(Action.DELETE, (g) -> !Util.isEmpty(g.getSelection()), (g) -> FigureActions.delete(g));
    // Requires alerts to be allowed. A ChartComponent must also report itself alertable, while any
    // other figure passes. The handler then acts only on the first selected figure.
    registerSelectionAction(Action.CREATE_COMPONENT_ALERT, (g, f) -> {
      if (!FeatureAccess.isAlertsAllowed()) return false;
      if (f instanceof ChartComponent)
        return ((ChartComponent)f).isAlertable();
      return true;
    }, (f) -> FigureActions.createAlert(f));
    // Enabled when Elliott wave is allowed and at least one selected figure can change degree.
    // After the change, fireChanged refreshes the graph.
    registerGraphAction(Action.INCREASE_DEGREE, (g) -> {
      if (FeatureAccess.isElliottWaveAllowed() && g != null && !Util.isEmpty(g.getSelection())) {
        for (Figure f : g.getSelection())
          if (WaveUtil.canIncreaseDegree(f)) return true;
        return false;
      }
      return false;
    }, (g) -> { WaveUtil.increaseDegree(g.getSelection()); g.fireChanged(); });
    registerGraphAction(Action.DECREASE_DEGREE, (g) -> {
      if (FeatureAccess.isElliottWaveAllowed() && g != null && !Util.isEmpty(g.getSelection())) {
        for (Figure f : g.getSelection())
          if (WaveUtil.canDecreaseDegree(f)) return true;
        return false;
      }
      return false;
    }, (g) -> { WaveUtil.decreaseDegree(g.getSelection()); g.fireChanged(); });
    // Decomposing needs the auto-wave feature and at least one Wave among the selected figures.
    registerGraphAction(Action.DECOMPOSE_1_LEVEL, (g) -> {
      if (FeatureAccess.isAutoWaveAllowed() && g != null && !Util.isEmpty(g.getSelection())) {
        for (Figure f : g.getSelection())
          if (f instanceof Wave) return true;
        return false;
      }
      return false;
    }, (g) -> WaveUtil.decomposeOneLevel(g.getSelection()));
    registerGraphAction(Action.DECOMPOSE_2_LEVELS, (g) -> {
      if (FeatureAccess.isAutoWaveAllowed() && g != null && !Util.isEmpty(g.getSelection())) {
        for (Figure f : g.getSelection())
          if (f instanceof Wave) return true;
        return false;
      }
      return false;
    }, (g) -> WaveUtil.decomposeTwoLevels(g.getSelection()));
    // Acts on the first selected figure only, and only if it is a PriceLine or TrendLine. A
    // PriceLine starts from its point's price and a TrendLine from its start price.
    registerFigureAction(Action.SET_PRICE, (f) -> {
      if (!(f instanceof PriceLine || f instanceof TrendLine)) return;
      final Graph g = ((Graph)f.getContainer());
      double val = 0;
      if (f instanceof PriceLine)
        val = ((PriceLine)f).getPoint().getPrice(g);
      else
        val = ((TrendLine)f).getStart().getPrice(g);
      // Does nothing when the dialog is cancelled. Otherwise the figure is changed inside a
      // startEdit and endEdit pair.
      PriceDialog d = new PriceDialog(g, val);
      d.showAndWait();
      if (d.isCancelled()) return;
      final AnalysisComponent comp = (AnalysisComponent)f;
      comp.startEdit();
      // The value is rounded by the graph. For a TrendLine, start and end both get the same price,
      // so the line becomes horizontal at that price.
      comp.edit(() -> {
        if (comp instanceof PriceLine)
          ((PriceLine)comp).getPoint().getCoordinate().setValue(g.roundPrice(d.getValue()));
        else {
          ((TrendLine)comp).getStart().getCoordinate().setValue(g.roundPrice(d.getValue()));
          ((TrendLine)comp).getEnd().getCoordinate().setValue(g.roundPrice(d.getValue()));
        }
      });
      // The figure is marked modified before endEdit closes the edit.
      comp.setModified(true);
      comp.endEdit();
    });
    // Template indices are zero-based, so APPLY_CMP_TEMPLATE1 applies the first template stored
    // for the component's type.
    registerTemplateAction(Action.APPLY_CMP_TEMPLATE1, 0);
    registerTemplateAction(Action.APPLY_CMP_TEMPLATE2, 1);
    registerTemplateAction(Action.APPLY_CMP_TEMPLATE3, 2);
    registerTemplateAction(Action.APPLY_CMP_TEMPLATE4, 3);
    registerTemplateAction(Action.APPLY_CMP_TEMPLATE5, 4);
    registerTemplateAction(Action.APPLY_CMP_TEMPLATE6, 5);
    registerTemplateAction(Action.APPLY_CMP_TEMPLATE7, 6);
    registerTemplateAction(Action.APPLY_CMP_TEMPLATE8, 7);
    registerTemplateAction(Action.APPLY_CMP_TEMPLATE9, 8);

    // Quantity indices are one-based. SET_QUANTITY1 picks the first preset quantity of the
    // instrument.
    registerQuantityAction(Action.SET_QUANTITY1, 1);
    registerQuantityAction(Action.SET_QUANTITY2, 2);
    registerQuantityAction(Action.SET_QUANTITY3, 3);
    registerQuantityAction(Action.SET_QUANTITY4, 4);
    registerQuantityAction(Action.SET_QUANTITY5, 5);
    registerQuantityAction(Action.SET_QUANTITY6, 6);
    registerQuantityAction(Action.SET_QUANTITY7, 7);
    registerQuantityAction(Action.SET_QUANTITY8, 8);
    registerQuantityAction(Action.SET_QUANTITY9, 9);


    // Several actions share a key. SHOW_EW_LINES and SHOW_HARMONIC_LINES both flip showLines, and
    // SHOW_RATIO_PRICE and SHOW_PRICE both flip showPrice, on whatever figure is selected.
    registerFigureProperty(Action.SHOW_INFO, "info");
    registerFigureProperty(Action.SHOW_OUTLINE, "outline");
    registerFigureProperty(Action.SHOW_ANGLE, "showAngle");
    registerFigureProperty(Action.CIRCLE_RADIUS, "circleRadius");
    registerFigureProperty(Action.CIRCLE_DIAMETER, "circleDiameter");
    actionManager.addGroup("CIRCLE", Action.CIRCLE_DIAMETER, Action.CIRCLE_RADIUS);

    registerFigureProperty(Action.EXTEND, "extended");
    registerFigureProperty(Action.EXTEND_LEFT, "extendLeft");
    registerFigureProperty(Action.HORIZONTAL, "horizontal");
    registerFigureProperty(Action.EXTEND_LEFT_RIGHT, "extendLeftRight");
    registerFigureProperty(Action.SHOW_MIDPOINT, "showMidPoint");
    registerFigureProperty(Action.LOCK_FIGURE, "locked");
    registerFigureProperty(Action.HIDE_FIGURE, "hidden");
    registerFigureProperty(Action.RATIO_RETRACEMENT, "retracement");
    registerFigureProperty(Action.RATIO_EXTENSION, "extension");
    actionManager.addGroup("RETRACE_EXT", Action.RATIO_RETRACEMENT, Action.RATIO_EXTENSION);
    registerFigureProperty(Action.RATIO_CIRCLE, "circles");
    registerFigureProperty(Action.GANN_FAN, "gannFan");
    registerFigureProperty(Action.RATIO_FAN, "fan");
    actionManager.addGroup("FAN", Action.GANN_FAN, Action.RATIO_FAN);
    registerFigureProperty(Action.RATIO_ARC, "arcs");
    registerFigureProperty(Action.SHOW_LABELS, "showLabels");
    registerFigureProperty(Action.SHOW_GUIDES, "showGuides");
    registerFigureProperty(Action.SHOW_SOURCE_LINE, "showSource");
    registerFigureProperty(Action.SHOW_SRC_LINES, "showSrcLines");
    registerFigureProperty(Action.SHOW_RATIO_FILL, "fillRatios");
    registerFigureProperty(Action.SHOW_RATIO_PRICE, "showPrice");
    registerFigureProperty(Action.RATIO_EXTEND_LEFT, "extendRatioLeft");
    registerFigureProperty(Action.RATIO_EXTEND_RIGHT, "extendRatioRight");
    registerFigureProperty(Action.SHOW_FILL, "fill");
    registerFigureProperty(Action.SHOW_MIDLINE, "showMidLines");
    registerFigureProperty(Action.SHOW_TIME, "showTime");
    registerFigureProperty(Action.SHOW_PRICE, "showPrice");
    registerFigureProperty(Action.SHOW_BARS, "showBars");
    registerFigureProperty(Action.SHOW_LINE, "showLine");
    registerFigureProperty(Action.SHOW_END, "showEnd");
    registerFigureProperty(Action.SHOW_RATIOS, "showRatios");
    registerFigureProperty(Action.SHOW_EXT_RATIOS, "showExtRatios");
    registerFigureProperty(Action.RATIO_START_ORIGIN, "startOrigin");
    registerFigureProperty(Action.CONSTRAIN_WIDTH, "constrainWidth");
    registerFigureProperty(Action.SHOW_ARROWHEAD, "showArrow");
    registerFigureProperty(Action.SET_ROUNDED, "rounded");
    registerFigureProperty(Action.SHOW_RATIO_GRID, "showGrid");
    registerFigureProperty(Action.INVERT_GRID, "invertGrid");
    registerFigureProperty(Action.SHOW_TOP_ARC, "showTopArc");
    registerFigureProperty(Action.SHOW_BOTTOM_ARC, "showBottomArc");
    registerFigureProperty(Action.SHOW_TOP_FAN, "showTopFan");
    registerFigureProperty(Action.SHOW_BOTTOM_FAN, "showBottomFan");
    registerFigureProperty(Action.SHOW_CROSS_GRID, "showCrossGrid");
    registerFigureProperty(Action.DISPLAY_SHADOW, "shadow");
    registerFigureProperty(Action.ANCHORED, "anchored");
    registerFigureProperty(Action.SHOW_CHANNEL, "showChannel");
    registerFigureProperty(Action.IGNORE_ISSUES, "ignoreIssues");
    registerFigureProperty(Action.SHOW_EW_LINES, "showLines");
    registerFigureProperty(Action.SHOW_2ND_WAVE_RANGE, "show2ndWaveRange");
    registerFigureProperty(Action.SHOW_4TH_WAVE_RANGE, "show4thWaveRange");
    registerFigureProperty(Action.SHOW_HARMONIC_LINES, "showLines");
    registerFigureProperty(Action.SHOW_HARMONIC_RANGES, "showRanges");

    // Clears every ratio on the active graph and then refreshes it. getActiveGraph is called again
    // for the null check, so a missing graph is passed to clearAllRatios unchecked.
    actionManager.addAction(Action.RATIO_NONE, (EventHandler) (e) -> {
      WaveUtil.clearAllRatios(getActiveGraph());
      if (getActiveGraph() != null) getActiveGraph().fireChanged();
    });
    // The WaveRatio for each action comes from the action's own parameter. EW_PRICE_RATIOS groups
    // these ratios together with RATIO_NONE.
    registerWaveRatio(Action.RATIO_B_VS_A_ZIG_ZAG);
    registerWaveRatio(Action.RATIO_C_VS_A_ZIG_ZAG);
    registerWaveRatio(Action.RATIO_C_VS_B_ZIG_ZAG);
    registerWaveRatio(Action.RATIO_B_VS_A_FLAT);
    registerWaveRatio(Action.RATIO_C_VS_A_FLAT);
    registerWaveRatio(Action.RATIO_C_VS_B_FLAT);
    registerWaveRatio(Action.RATIO_B_VS_A_TRIANGLE);
    registerWaveRatio(Action.RATIO_C_VS_A_TRIANGLE);
    registerWaveRatio(Action.RATIO_D_VS_B);
    registerWaveRatio(Action.RATIO_E_VS_C);
    registerWaveRatio(Action.RATIO_E_VS_D);
    registerWaveRatio(Action.RATIO_F_VS_D);
    registerWaveRatio(Action.RATIO_G_VS_E);
    registerWaveRatio(Action.RATIO_H_VS_F);
    registerWaveRatio(Action.RATIO_I_VS_G);
    registerWaveRatio(Action.RATIO_X_VS_W);
    registerWaveRatio(Action.RATIO_X2_VS_W);
    registerWaveRatio(Action.RATIO_Y_VS_W);
    registerWaveRatio(Action.RATIO_Y_VS_X);
    registerWaveRatio(Action.RATIO_Z_VS_W);
    registerWaveRatio(Action.RATIO_2_VS_1);
    registerWaveRatio(Action.RATIO_3_VS_1);
    registerWaveRatio(Action.RATIO_3_VS_2);
    registerWaveRatio(Action.RATIO_4_VS_3);
    registerWaveRatio(Action.RATIO_4_VS_2);
    registerWaveRatio(Action.RATIO_5_VS_3_1);
    registerWaveRatio(Action.RATIO_5_3_VS_1);
    registerWaveRatio(Action.RATIO_5_VS_1);
    registerWaveRatio(Action.RATIO_5_VS_3);
    registerWaveRatio(Action.RATIO_5_VS_4);
    registerWaveRatio(Action.RATIO_5_VS_1_4);
    actionManager.addGroup("EW_PRICE_RATIOS", Action.RATIO_NONE, Action.RATIO_B_VS_A_ZIG_ZAG, Action.RATIO_C_VS_A_ZIG_ZAG, Action.RATIO_C_VS_B_ZIG_ZAG,
        Action.RATIO_B_VS_A_FLAT, Action.RATIO_C_VS_A_FLAT, Action.RATIO_C_VS_B_FLAT, Action.RATIO_B_VS_A_TRIANGLE, Action.RATIO_C_VS_A_TRIANGLE,
        Action.RATIO_D_VS_B, Action.RATIO_E_VS_C, Action.RATIO_E_VS_D, Action.RATIO_F_VS_D, Action.RATIO_G_VS_E, Action.RATIO_H_VS_F,
        Action.RATIO_I_VS_G, Action.RATIO_X_VS_W, Action.RATIO_X2_VS_W, Action.RATIO_Y_VS_W, Action.RATIO_Y_VS_X, Action.RATIO_Z_VS_W,
        Action.RATIO_2_VS_1, Action.RATIO_3_VS_1, Action.RATIO_3_VS_2, Action.RATIO_4_VS_3, Action.RATIO_4_VS_2, Action.RATIO_5_VS_3_1,
        Action.RATIO_5_3_VS_1, Action.RATIO_5_VS_1, Action.RATIO_5_VS_3, Action.RATIO_5_VS_4, Action.RATIO_5_VS_1_4);

    // Each ratio-cycle action steps one Wave coordinate through its list of ratios. The coordinate
    // is taken from the action's parameter.
    registerWaveRatioCycle(Action.RATIO_CYCLE_C);
    registerWaveRatioCycle(Action.RATIO_CYCLE_3);
    registerWaveRatioCycle(Action.RATIO_CYCLE_4);
    registerWaveRatioCycle(Action.RATIO_CYCLE_5);
    registerWaveRatioCycle(Action.RATIO_CYCLE_Y);
    registerWaveRatioCycle(Action.RATIO_CYCLE_X);

    // Time ratios are enabled for any selected Wave when Elliott wave is allowed, and unlike price
    // ratios they make no supports check.
    registerTimeRatio(Action.TIME_TWO_VS_1);
    registerTimeRatio(Action.TIME_THREE_VS_1);
    registerTimeRatio(Action.TIME_THREE_VS_1_2);
    registerTimeRatio(Action.TIME_FOUR_VS_2);
    registerTimeRatio(Action.TIME_FOUR_VS_3);
    registerTimeRatio(Action.TIME_FIVE_VS_1);
    registerTimeRatio(Action.TIME_FIVE_VS_3);
    registerTimeRatio(Action.TIME_FIVE_VS_ALL);
    registerTimeRatio(Action.TIME_B_VS_A_ZIG_ZAG);
    registerTimeRatio(Action.TIME_C_VS_A_ZIG_ZAG);
    registerTimeRatio(Action.TIME_C_VS_B_ZIG_ZAG);
    registerTimeRatio(Action.TIME_C_VS_A_FLAT);
    registerTimeRatio(Action.TIME_C_VS_B_FLAT);
    registerTimeRatio(Action.TIME_B_VS_A_FLAT);
    registerTimeRatio(Action.TIME_C_VS_A_TRIANGLE);
    registerTimeRatio(Action.TIME_D_VS_B);
    registerTimeRatio(Action.TIME_E_VS_C);
    registerTimeRatio(Action.TIME_C_VS_A_B);
    registerTimeRatio(Action.TIME_X_VS_W);
    registerTimeRatio(Action.TIME_Y_VS_W);
    registerTimeRatio(Action.TIME_Y_VS_X);
    registerTimeRatio(Action.TIME_X2_VS_W);
    registerTimeRatio(Action.TIME_Z_VS_W);


    registerTimeRatioCycle(Action.TIME_CYCLE_C);
    registerTimeRatioCycle(Action.TIME_CYCLE_3);
    registerTimeRatioCycle(Action.TIME_CYCLE_4);
    registerTimeRatioCycle(Action.TIME_CYCLE_5);
    actionManager.addGroup("EW_TIME_RATIOS", Action.TIME_TWO_VS_1, Action.TIME_THREE_VS_1, Action.TIME_THREE_VS_1_2, Action.TIME_FOUR_VS_2,
        Action.TIME_FOUR_VS_3, Action.TIME_FIVE_VS_1, Action.TIME_FIVE_VS_3, Action.TIME_FIVE_VS_ALL, Action.TIME_B_VS_A_ZIG_ZAG,
        Action.TIME_C_VS_A_ZIG_ZAG, Action.TIME_C_VS_B_ZIG_ZAG, Action.TIME_C_VS_A_FLAT, Action.TIME_C_VS_B_FLAT, Action.TIME_B_VS_A_FLAT,
        Action.TIME_C_VS_A_TRIANGLE, Action.TIME_D_VS_B, Action.TIME_E_VS_C, Action.TIME_C_VS_A_B, Action.TIME_X_VS_W, Action.TIME_Y_VS_W,
        Action.TIME_Y_VS_X, Action.TIME_X2_VS_W, Action.TIME_Z_VS_W);

    // Every Tool value becomes a ToolAction on the shared toolProperty. Custom tools, tool groups
    // and custom orders from settings follow, and updated registers them again when they change.
    for (Tool tool : Tool.values())
      actionManager.addEntry(new ToolAction(tool, toolProperty));
    registerCustomTools();
    registerToolGroups();
    registerCustomOrders();

    // Steps the bar size only when an analysis exists and its graph has nothing selected.
    // Otherwise it returns false, so the event is reported as not consumed.
    actionManager.addConsumingAction(Action.PREV_BAR_SIZE, (e) -> {
      ChartView a = analysisProperty.get();
      if (a != null && Util.isEmpty(a.getGraph().getSelection()))
        return a.previousBarSize();
      return false;
    });
    actionManager.addConsumingAction(Action.NEXT_BAR_SIZE, (e) -> {
      ChartView a = analysisProperty.get();
      if (a != null && Util.isEmpty(a.getGraph().getSelection()))
        return a.nextBarSize();
      return false;
    });
    // Moves the active graph's settings to the next bar type; nothing happens without a graph.
    actionManager.addAction(Action.NEXT_BAR_TYPE, (EventHandler) (e) -> {
      ChartPane g = getActiveGraph();
      if (g == null) return;
      g.getSettings().nextBarType();
    });
    // PREV_ANALYSIS and NEXT_ANALYSIS do nothing without a view; otherwise the view moves through
    // its analyses.
    actionManager.addAction(Action.PREV_ANALYSIS, (EventHandler) (e) -> {
      ChartView a = analysisProperty.get();
      if (a == null) return;
      a.previousAnalysis();
    });
    actionManager.addAction(Action.NEXT_ANALYSIS, (EventHandler) (e) -> {
      ChartView a = analysisProperty.get();
      if (a == null) return;
      a.nextAnalysis();
    });
    // The bar width never drops below 1. At width 1, w becomes 0 and the width is left as it is.
    actionManager.addAction(Action.REDUCE_WIDTH, (EventHandler) (e) -> {
      ChartPane g = graphProperty.get();
      if (g == null) return;
      int w = g.getBarWidth() - 1;
      if (w > 0)
        g.setBarWidth(w);
    });
    // The bar width grows by one on each call, with no upper limit set here.
    actionManager.addAction(Action.EXPAND_WIDTH, (EventHandler) (e) -> {
      ChartPane g = graphProperty.get();
      if (g == null) return;
      g.setBarWidth(g.getBarWidth() + 1);
    });
    // Toggles the PNL label on the price axis. If one is present, the first such label is removed;
    // otherwise one is appended. The axis is then repainted so the change shows.
    actionManager.addAction(Action.SHOW_PNL, (EventHandler) (e) -> {
      ChartPane g = graphProperty.get();
      if (g == null) return;
      // Works on a copy of the settings' label list and stores it back with setLabels.
      ArrayList<ChartLabelItem> labels = new ArrayList(g.getSettings().getLabels());
      boolean pnlIdx = false;
      for (ChartLabelItem label : new ArrayList<>(labels)) {
        if (label.getLabel() == ChartLabel.PNL) {
          pnlIdx = true;
          labels.remove(label);
          break;
        }
      }
      if (!pnlIdx)
        labels.add(new ChartLabelItem(ChartLabel.PNL));
      g.getSettings().setLabels(labels);
      g.getPriceAxis().repaint();
    });

    // One bar-width scroll per press, enabled only with nothing selected. This keeps these keys
    // apart from the selected-figure moves, which need a selection.
    registerGraphAction(Action.MOVE_GRAPH_LEFT, (g) -> Util.isEmpty(g.getSelection()), (g) -> g.scroll(-1 * g.getBarWidth(), 0));
    registerGraphAction(Action.MOVE_GRAPH_RIGHT, (g) -> Util.isEmpty(g.getSelection()), (g) -> g.scroll(g.getBarWidth(), 0));
    // Scrolls one visible frame. For example, 50 visible bars at a width of 6 scroll by 300.
    // Nothing happens while figures are selected.
    actionManager.addAction(Action.MOVE_GRAPH_LEFT_FRAME, (EventHandler) (e) -> {
      ChartPane g = graphProperty.get();
      if (g == null || !Util.isEmpty(g.getSelection())) return;
      g.scroll(-1 * g.getViewport().getVisibleBarCount() * g.getBarWidth(), 0);
    });
    actionManager.addAction(Action.MOVE_GRAPH_RIGHT_FRAME, (EventHandler) (e) -> {
      ChartPane g = graphProperty.get();
      if (g == null || !Util.isEmpty(g.getSelection())) return;
      g.scroll(g.getViewport().getVisibleBarCount() * g.getBarWidth(), 0);
      // If the scroll went past the end, the graph scrolls back with no target and autoscales when
      // its price axis is in auto-scale mode.
      if (g.isPastEnd()) {
        g.scrollTo((ScrollTarget)null);
        if (g.getPriceAxis().isAutoScale())
          g.autoScale();
      }
    });
    // Zooms the price axis one step in or out and updates it, but only if the axis exists and
    // allows zooming.
    registerGraphAction(Action.INCREASE_VERTICAL_RANGE, (g) -> Util.isEmpty(g.getSelection()), (g) -> {
      PriceAxis axis = g.getPriceAxis();
      if (axis != null && axis.canZoom()) {
        axis.zoom(1);
        axis.update();
      }
    });
    registerGraphAction(Action.DECREASE_VERTICAL_RANGE, (g) -> Util.isEmpty(g.getSelection()), (g) -> {
      PriceAxis axis = g.getPriceAxis();
      if (axis != null && axis.canZoom()) {
        axis.zoom(-1);
        axis.update();
      }
    });
    registerGraphAction(Action.MOVE_SELECTED_LEFT, (g) -> !Util.isEmpty(g.getSelection()), (g) -> g.moveSelected(new Point(-DEFAULT_GAP, 0)));
    registerGraphAction(Action.MOVE_SELECTED_RIGHT, (g) -> !Util.isEmpty(g.getSelection()), (g) -> g.moveSelected(new Point(DEFAULT_GAP, 0)));
    // A single selected OrderProxy moves its price by one minimum tick, and a single PriceMarker
    // by its own step. Any other selection moves DEFAULT_GAP pixels up, which is the negative y
    // direction.
    registerGraphAction(Action.MOVE_SELECTED_UP, (g) -> !Util.isEmpty(g.getSelection()), (g) -> {
      List<Figure> list = g.getSelection();
      if (list.size() == 1) {
        Figure f = list.get(0);
        if (f instanceof OrderProxy) {
          // For example, a minimum tick of 0.25 moves the order price by 0.25, and
          // MOVE_SELECTED_DOWN subtracts the same amount.
          float size = (float)g.getInstrument().getMinTick();
          ((OrderProxy)f).adjustPrice(size);
          return;
        } else if (f instanceof PriceMarker) {
          PriceMarker rowAxisFig = (PriceMarker)list.get(0);
          double val = rowAxisFig.getStep();
          rowAxisFig.setPrice(rowAxisFig.getPrice() + val);
          return;
        }
      }
      g.moveSelected(new Point(0, -DEFAULT_GAP));
    });
    registerGraphAction(Action.MOVE_SELECTED_DOWN, (g) -> !Util.isEmpty(g.getSelection()), (g) -> {
      List<Figure> list = g.getSelection();
      if (list.size() == 1) {
        Figure f = list.get(0);
        if (f instanceof OrderProxy) {
          float size = (float)g.getInstrument().getMinTick();
          ((OrderProxy)f).adjustPrice(-size);
          return;
        } else if (f instanceof PriceMarker) {
          PriceMarker rowAxisFig = (PriceMarker)list.get(0);
          double val = rowAxisFig.getStep();
          rowAxisFig.setPrice(rowAxisFig.getPrice() - val);
          return;
        }
      }
      g.moveSelected(new Point(0, DEFAULT_GAP));
    });
    registerGraphAction(Action.MOVE_SELECTED_LEFT_PIXEL, (g) -> !Util.isEmpty(g.getSelection()), (g) -> g.moveSelected(new Point(-1, 0)));
    registerGraphAction(Action.MOVE_SELECTED_RIGHT_PIXEL, (g) -> !Util.isEmpty(g.getSelection()), (g) -> g.moveSelected(new Point(1, 0)));
    // The pixel variants take larger price steps. An OrderProxy moves by the settings' point size,
    // or by ten minimum ticks when that size is zero or below, and a PriceMarker moves by ten of
    // its steps.
    registerGraphAction(Action.MOVE_SELECTED_UP_PIXEL, (g) -> !Util.isEmpty(g.getSelection()), (g) -> {
      List<Figure> list = g.getSelection();
      if (list.size() == 1) {
        Figure f = list.get(0);
        if (f instanceof OrderProxy) {
          // For example, with a point size of 0 and a minimum tick of 0.25, the order price moves
          // by 2.5.
          float size = (float)(g.getSettings().getPointSize());
          if (size <= 0)
            size = (float)g.getInstrument().getMinTick() * 10.0F;
          ((OrderProxy)f).adjustPrice(size);
          return;
        } else if (f instanceof PriceMarker) {
          PriceMarker rowAxisFig = (PriceMarker)list.get(0);
          double val = rowAxisFig.getStep();
          rowAxisFig.setPrice(rowAxisFig.getPrice() + (val * 10.0));
          return;
        }
      }
      g.moveSelected(new Point(0, -1));
    });
    registerGraphAction(Action.MOVE_SELECTED_DOWN_PIXEL, (g) -> !Util.isEmpty(g.getSelection()), (g) -> {
      List<Figure> list = g.getSelection();
      if (list.size() == 1) {
        Figure f = list.get(0);
        if (f instanceof OrderProxy) {
          float size = (float)(g.getSettings().getPointSize());
          if (size <= 0)
            size = (float)g.getInstrument().getMinTick() * 10.0F;
          ((OrderProxy)f).adjustPrice(-size);
          return;
        } else if (f instanceof PriceMarker) {
          PriceMarker rowAxisFig = (PriceMarker)list.get(0);
          double val = rowAxisFig.getStep();
          rowAxisFig.setPrice(rowAxisFig.getPrice() - (val * 10.0));
          return;
        }
      }
      g.moveSelected(new Point(0, 1));
    });

    // Recomputes OFA mode whenever the bar size changes. A null size turns the mode off.
    barSizeProperty.addListener(
        (observable, oldSize, size) -> {
          ofaModeProperty.set(size != null && (size.isOFAProbe() || size.isOFALinear()));
        });


    // Trade actions run against the active ChartView, which supplies the instrument, account,
    // quantity, price and exit strategy. Most go through submitOrder.
    registerTradeAction(Action.FLATTEN_ALL, (a) -> OrderCommands.flattenAll(a.getInstrument(), a.getAccount(), a));
    registerTradeAction(Action.FLATTEN_POSITION, (a) -> a.submitOrder(() -> ServiceHome.flattenPosition(a.getAccount(), a.getInstrument(), false, a)));
    registerTradeAction(Action.REVERSE_POSITION, (a) -> a.submitOrder(() -> ServiceHome.reversePosition(a.getAccount(), a.getInstrument(), a)));
    registerTradeAction(Action.BREAK_EVEN, (a) -> a.submitOrder(() -> ServiceHome.breakEven(a.getAccount(), a.getInstrument(), 0, a)));
    registerTradeAction(Action.CANCEL_ALL_ORDERS, (a) -> a.submitOrder(() -> OrderCommands.cancelAll(a.getInstrument(), a.getAccount(), a)));
    // Market orders pass no TIF and no exit strategy. The view itself is cast to OrderHandler to
    // receive the result.
    registerTradeAction(Action.BUY_MARKET, (a) -> a.submitOrder(() -> ServiceHome.buyMarket(a.getOrderContext(), a.getAccount(), a.getQuantity(), (TIF)null, (ExitStrategy)null, (OrderHandler)a)));
    registerTradeAction(Action.SELL_MARKET, (a) -> a.submitOrder(() -> ServiceHome.sellMarket(a.getOrderContext(), a.getAccount(), a.getQuantity(), (TIF)null, (ExitStrategy)null, (OrderHandler)a)));
    // Limit, stop and MIT orders use the view's current price and exit strategy.
    registerTradeAction(Action.BUY_LIMIT, (a) -> a.submitOrder(() -> ServiceHome.buyLimit(a.getOrderContext(), a.getAccount(), a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.SELL_LIMIT, (a) -> a.submitOrder(() -> ServiceHome.sellLimit(a.getOrderContext(), a.getAccount(), a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.BUY_STOP, (a) -> a.submitOrder(() -> ServiceHome.placeStopBuy(a.getOrderContext(), a.getAccount(), a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.SELL_STOP, (a) -> a.submitOrder(() -> ServiceHome.placeStopSell(a.getOrderContext(), a.getAccount(), a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.BUY_MIT, (a) -> a.submitOrder(() -> ServiceHome.placeMitBuy(a.getOrderContext(), a.getAccount(), a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.SELL_MIT, (a) -> a.submitOrder(() -> ServiceHome.placeMitSell(a.getOrderContext(), a.getAccount(), a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    // Combo orders pass the OrderCombo kind together with an explicit BUY or SELL side. The other
    // arguments match those of the single orders.
    registerTradeAction(Action.BUY_LIMIT_STOP, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_S, a.getOrderContext(), a.getAccount(), OrderAction.BUY, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.SELL_LIMIT_STOP, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_S, a.getOrderContext(), a.getAccount(), OrderAction.SELL, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.BUY_LIMIT_MIT, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_MIT, a.getOrderContext(), a.getAccount(), OrderAction.BUY, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.SELL_LIMIT_MIT, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_MIT, a.getOrderContext(), a.getAccount(), OrderAction.SELL, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.BUY_LIMIT_TRAIL, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_T, a.getOrderContext(), a.getAccount(), OrderAction.BUY, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.SELL_LIMIT_TRAIL, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_T, a.getOrderContext(), a.getAccount(), OrderAction.SELL, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));

    registerTradeAction(Action.BUY_LIMIT_STOP_LIMIT, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_SL, a.getOrderContext(), a.getAccount(), OrderAction.BUY, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.SELL_LIMIT_STOP_LIMIT, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_SL, a.getOrderContext(), a.getAccount(), OrderAction.SELL, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.BUY_LIMIT_MIT_LIMIT, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_ML, a.getOrderContext(), a.getAccount(), OrderAction.BUY, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.SELL_LIMIT_MIT_LIMIT, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_ML, a.getOrderContext(), a.getAccount(), OrderAction.SELL, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.BUY_LIMIT_TRAIL_LIMIT, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_TL, a.getOrderContext(), a.getAccount(), OrderAction.BUY, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.SELL_LIMIT_TRAIL_LIMIT, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_TL, a.getOrderContext(), a.getAccount(), OrderAction.SELL, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.BUY_STOP_STOP, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.STOP_S, a.getOrderContext(), a.getAccount(), OrderAction.BUY, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.SELL_STOP_STOP, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.STOP_S, a.getOrderContext(), a.getAccount(), OrderAction.SELL, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.BUY_STOP_TRAIL, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.STOP_T, a.getOrderContext(), a.getAccount(), OrderAction.BUY, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.SELL_STOP_TRAIL, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.STOP_T, a.getOrderContext(), a.getAccount(), OrderAction.SELL, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.BUY_STOP_STOP_LIMIT, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.STOP_SL, a.getOrderContext(), a.getAccount(), OrderAction.BUY, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.SELL_STOP_STOP_LIMIT, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.STOP_SL, a.getOrderContext(), a.getAccount(), OrderAction.SELL, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.BUY_STOP_TRAIL_LIMIT, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.STOP_TL, a.getOrderContext(), a.getAccount(), OrderAction.BUY, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.SELL_STOP_TRAIL_LIMIT, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.STOP_TL, a.getOrderContext(), a.getAccount(), OrderAction.SELL, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));

    registerTradeAction(Action.BUY_MKT_S, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_S, a.getOrderContext(), a.getAccount(), OrderAction.BUY, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.SELL_MKT_S, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_S, a.getOrderContext(), a.getAccount(), OrderAction.SELL, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.BUY_MKT_T, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_T, a.getOrderContext(), a.getAccount(), OrderAction.BUY, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.SELL_MKT_T, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_T, a.getOrderContext(), a.getAccount(), OrderAction.SELL, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.BUY_MKT_MIT, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_MIT, a.getOrderContext(), a.getAccount(), OrderAction.BUY, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.SELL_MKT_MIT, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_MIT, a.getOrderContext(), a.getAccount(), OrderAction.SELL, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.BUY_MKT_SL, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_SL, a.getOrderContext(), a.getAccount(), OrderAction.BUY, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.SELL_MKT_SL, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_SL, a.getOrderContext(), a.getAccount(), OrderAction.SELL, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.BUY_MKT_ML, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_ML, a.getOrderContext(), a.getAccount(), OrderAction.BUY, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.SELL_MKT_ML, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_ML, a.getOrderContext(), a.getAccount(), OrderAction.SELL, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.BUY_MKT_TL, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_TL, a.getOrderContext(), a.getAccount(), OrderAction.BUY, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.SELL_MKT_TL, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_TL, a.getOrderContext(), a.getAccount(), OrderAction.SELL, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));

    registerTradeAction(Action.BUY_OCO_LIMIT_STOP, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT_STOP, a.getOrderContext(), a.getAccount(), OrderAction.BUY, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.SELL_OCO_LIMIT_STOP, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT_STOP, a.getOrderContext(), a.getAccount(), OrderAction.SELL, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.BUY_OCO_LIMIT_MIT, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT_MIT, a.getOrderContext(), a.getAccount(), OrderAction.BUY, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.SELL_OCO_LIMIT_MIT, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT_MIT, a.getOrderContext(), a.getAccount(), OrderAction.SELL, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.BUY_OCO_LIMIT_SL, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT_SL, a.getOrderContext(), a.getAccount(), OrderAction.BUY, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.SELL_OCO_LIMIT_SL, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT_SL, a.getOrderContext(), a.getAccount(), OrderAction.SELL, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.BUY_OCO_LIMIT, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT, a.getOrderContext(), a.getAccount(), OrderAction.BUY, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.SELL_OCO_LIMIT, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT, a.getOrderContext(), a.getAccount(), OrderAction.SELL, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.BUY_OCO_STOP, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.OCO_STOP, a.getOrderContext(), a.getAccount(), OrderAction.BUY, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.SELL_OCO_STOP, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.OCO_STOP, a.getOrderContext(), a.getAccount(), OrderAction.SELL, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.BUY_OCO_MIT, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.OCO_MIT, a.getOrderContext(), a.getAccount(), OrderAction.BUY, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    registerTradeAction(Action.SELL_OCO_MIT, (a) -> a.submitOrder(() -> ServiceHome.placeComboOrder(OrderCombo.OCO_MIT, a.getOrderContext(), a.getAccount(), OrderAction.SELL, a.getQuantity(), a.getPrice(), a.getExitStrategy(), a)));
    // Each toggle's selected state gets focusListener, so clicking a toggle tends to hand keyboard
    // focus back to the graph. The listener is already set here because Java runs field
    // initializers before the constructor body.
    for (ActionEntry entry : actionManager.getEntries()) {
      if (entry.selectedProperty() != null)
        entry.selectedProperty().addListener(focusListener);
    }
    // Registered last, so updated can only fire after every action exists. destroy removes it.
    AppSettings.addListener(this);
  }

  @Override
  public void destroy()
  {
    // Removes the settings listener first, then destroys the action manager shared with the owner.
    AppSettings.removeListener(this);
    actionManager.destroy();
  }

  private void registerQuantityAction(ActionKey orderAction, int quantityIndex)
  {
    // In a ConsoleWindow whose selected dock item is a DOM or order book panel, only that panel's
    // quantity is set. Otherwise every trade context of the active analysis is updated.
    actionManager.addAction(orderAction, (EventHandler) (e) -> {
      if (owner instanceof ConsoleWindow) {
        DockItem item = ((ConsoleWindow)owner).getDock().getSelectedItem();
        if (item instanceof DOMDockItem) {
          DOMPanel panel = ((DOMDockItem)item).getPanel();
          MWInstrument instr = panel.getInstrument();
          if (instr == null) return;
          List<Float> values = instr.getPresetQuantities();
          if (Util.isEmpty(values)) return;
          // Out-of-range indices are ignored. With presets 1, 5 and 10, index 2 sets 5 and index 4
          // does nothing.
          if (quantityIndex > values.size()) return;
          panel.quantityProperty().set(values.get(quantityIndex-1));
          return;
        } else if (item instanceof OrderBookDockItem) {
          OrderBookPanel panel = ((OrderBookDockItem)item).getPanel();
          MWInstrument instr = panel.getInstrument();
          if (instr == null) return;
          List<Float> values = instr.getPresetQuantities();
          if (Util.isEmpty(values)) return;
          if (quantityIndex > values.size()) return;
          panel.quantityProperty().set(values.get(quantityIndex-1));
          return;
        }
      }
      // On this path an instrument with no presets or too few of them is skipped, and the
      // remaining contexts are still updated.
      ChartView a = analysisProperty.get();
      if (a == null) return;
      for(TradeContext c : a.getTradeContexts()) {
        MWInstrument instr = c.getInstrument();
        if (instr == null) continue;
        List<Float> values = instr.getPresetQuantities();
        if (Util.isEmpty(values)) continue;
        if (quantityIndex > values.size()) continue;
        c.quantityProperty().setValue(values.get(quantityIndex-1));
      }
    });
  }

  private void registerCustomOrders()
  {
    // Adds one TickerCanvas entry per CustomOrder. This view is passed as both the first and the
    // third argument.
    List<CustomOrder> orders = CustomOrder.getAll();
    for(CustomOrder order : orders)
      actionManager.addEntry(new TickerCanvas(this, order, this));
  }

  private void registerCustomTools()
  {
    // Adds a ToolAction for each CustomTool returned by AppSettings.getWatchlist, all sharing
    // toolProperty.
    List<CustomTool> tools = AppSettings.getWatchlist();
    for(CustomTool tool : tools)
      actionManager.addEntry(new ToolAction(tool, toolProperty));
  }

  private void registerToolGroups()
  {
    // Each ToolGroup from AppSettings.getLayouts becomes a control whose chooser sets
    // toolProperty.
    List<ToolGroup> groups = AppSettings.getLayouts();
    for(ToolGroup group : groups)
      actionManager.addControl(group, (node) -> new ToolGroupChooser(group, toolProperty), null);
  }

  @Override
  public void updated(ConfigOption option)
  {
    // Registers the custom tools, tool groups or custom orders again when their settings option
    // changes. Other options are ignored.
    if (option == ConfigOption.CUSTOM_TOOLS)
      registerCustomTools();
    if (option == ConfigOption.TOOL_GROUPS)
      registerToolGroups();
    if (option == ConfigOption.CUSTOM_ORDERS)
      registerCustomOrders();
  }

  public ChartWindow getOwner()
  {
    return owner;
  }

  public TradeContext getActiveAnalysis()
  {
    // Returns the active ChartView, typed as a TradeContext, or null when none is set.
    ChartView view = analysisProperty.get();
    if (view == null) return null;
    return view;
  }

  private void registerFigureAction(ActionKey action, TickerKeyHandler handler)
  {
    // Acts on the first selected figure only, and does nothing without a graph or a selection.
    actionManager.addAction(action, (EventHandler) (e) -> {
      ChartPane g = getActiveGraph();
      if (g == null || Util.isEmpty(g.getSelection()))
        return;
      handler.exec(g.getSelection().get(0));
    });
  }

  private void registerTemplateAction(ActionKey action, int templateIdx)
  {
    // Applies the chosen template to each selected ChartComponent, with one undo batch per
    // component.
    actionManager.addAction(action, (EventHandler) (e) -> {
      ChartPane g = getActiveGraph();
      if (g == null || Util.isEmpty(g.getSelection()))
        return;
      for(Figure f : g.getSelection()) {
        // The first figure that is not a ChartComponent ends the loop. Components before it have
        // already been changed.
        if (!(f instanceof ChartComponent))
          return;
        ChartComponent compFig = (ChartComponent)f;
        // Templates are listed per component type. An index past the end of that list skips this
        // component.
        List<ComponentTemplate> tpls = ComponentTemplate.getAll(f.getInfo().getTypeId());
        if (templateIdx < 0 || templateIdx >= tpls.size())
          continue;
        ComponentTemplate tpl = tpls.get(templateIdx);
        // The undo batch is closed in finally, so it ends even if recording the edit throws.
        UndoManager linkCache = compFig.getOwnerGraph().getUndoManager();
        try {
          linkCache.beginBatch();
          // The SettingsEdit is created before the settings change and ended after it, so a single
          // undo step covers the whole template.
          SettingsEdit interval = new SettingsEdit(compFig.getSettings(), linkCache);
          try {
            compFig.getSettings().fromJSON(new JSONObject(tpl.getSettings()), compFig.getOwnerGraph());
            compFig.applySettings();
          } catch(Exception ex) {
            ex.printStackTrace();
          }
          compFig.setModified(true);
          interval.end();
          linkCache.addEdit(interval);
        }
        finally
        {
          linkCache.endBatch();
        }
      }
    });
  }

  private void registerWaveRatio(Action action)
  {
    // The action's parameter supplies the WaveRatio this toggle controls.
    final WaveRatio ratio = (WaveRatio)action.getParam();
    // Enabled for a selected Wave whose ratio support check passes, and only when Elliott wave is
    // allowed.
    actionManager.addToggleAction(action, new FigureEnabledProperty(graphProperty, (g, f) -> {
        if (!FeatureAccess.isElliottWaveAllowed()) return false;
        if (!(f instanceof Wave)) return false;
        return ratio.supports((Wave)f);
      }), 
      new FigureSelectedProperty(graphProperty, (f) -> {
        // Shown as checked when the selected Wave has info for this ratio and that info is
        // visible.
        if (!(f instanceof Wave)) return false;
        WaveRatioInfo comp = ((Wave)f).getRatios().getWaveRatio(ratio);
        return comp == null ? false : comp.isVisible();
      }), 
      (e) -> {
        // Selects the ratio on every selected Wave, then refreshes the graph once.
        ChartPane g = getActiveGraph();
        if (g == null || Util.isEmpty(g.getSelection()))
          return;
        for(Figure f : g.getSelection())
          if (f instanceof Wave)
            WaveUtil.selectRatio((Wave)f, ratio);
        g.fireChanged();
      });
  }

  private void registerWaveRatioCycle(Action action)
  {
    // The coordinate from the action's parameter chooses which cycle of ratios this action steps
    // through.
    final Coordinate coord = (Coordinate)action.getParam();
    actionManager.addConditionalAction(action, new FigureEnabledProperty(graphProperty, (g, f) -> {
        if (!FeatureAccess.isElliottWaveAllowed()) return false;
        if (!(f instanceof Wave)) return false;
        // Enabled only when the selected Wave has a ratio cycle for this coordinate.
        return WaveRatio.getCycle((Wave)f, coord) != null;
      }), 
      (e) -> {
        ChartPane g = getActiveGraph();
        if (g == null || Util.isEmpty(g.getSelection()))
          return;
        for(Figure f : g.getSelection()) {
          if (!(f instanceof Wave))
            continue;
          Wave wave = (Wave)f;
          WaveRatio cycle[] = WaveRatio.getCycle(wave, coord);
          if (cycle == null)
            continue;
          // Starts from the wave's stored cycle index and notes whether any ratio in the cycle is
          // filtered.
          int idx = wave.getCycleIndex(coord);
          boolean anyFilters = false;
          for(int i = 0; i < cycle.length; i++) {
            WaveRatio r = cycle[i];
            WaveRatioInfo comp = wave.getRatios().getWaveRatio(r);
            if (comp != null && comp.isFiltered())
              anyFilters = true;
          }
          idx++;
          // With no filtered ratios, stepping past the end clears the cycle and stores -1. For
          // example, a 3-ratio cycle at index 2 becomes 3, so the cycle is cleared and the next
          // press starts again at 0.
          if (idx >= cycle.length && !anyFilters) {
            WaveUtil.clearRatios(wave, cycle);
            wave.setCycleIndex(coord, -1);
          }
          else {
          // Once any ratio is filtered the cycle no longer clears: stepping past the end wraps to
          // 0.
          if (idx >= cycle.length)
            idx = 0;
          // skip over ratios that are not filtered, wrapping around the cycle
          for(int i = 0; i < cycle.length; i++) {
            // Stops at the first ratio that has no info or is not filtered, and passes over
            // filtered ones. If cycle[0] is filtered and cycle[1] is not, index 0 advances to 1;
            // if all are filtered, the loop ends back where it began.
            WaveRatio r = cycle[idx];
            WaveRatioInfo comp = wave.getRatios().getWaveRatio(r);
            if (comp == null || !comp.isFiltered())
              break;
            idx++;
            if (idx >= cycle.length)
              idx = 0;
          }
          // The chosen ratio is selected and its index stored, so the next press continues from
          // it.
          WaveUtil.selectRatio(wave, cycle[idx]);
          wave.setCycleIndex(coord, idx);
          }
        }
        g.fireChanged();
      });
  }

  @Override
  public List getNVPs()
  {
    // Writes the cross hair, lock studies and lock scroll flags along with the bar size selector,
    // which is stored under bsSelector. fromJSON reads the same keys back.
    return Util.list(new String[] { nvp("crossHair", isCrossHair(), false), nvp("lockStudies", isLockStudies(), false),
        nvp("lockScroll", isLockScroll(), false), flagNVP("bsSelector", barSizeSelectorProperty.get()) });
  }

  @Override
  public void fromJSON(JSONObject object)
  {
    // The first three flags default to false when missing. bsSelector is read without an explicit
    // default.
    setCrossHair(object.is("crossHair", false));
    setLockStudies(object.is("lockStudies", false));
    setLockScroll(object.is("lockScroll", false));
    barSizeSelectorProperty.set(object.is("bsSelector"));
  }

  private void registerTimeRatio(Action action)
  {
    // Time ratios have the same toggle shape as price ratios, but enablement needs only a Wave and
    // Elliott wave access.
    final TimeRatio ratio = (TimeRatio)action.getParam();
    actionManager.addToggleAction(action, new FigureEnabledProperty(graphProperty, (g, f) -> {
        return FeatureAccess.isElliottWaveAllowed() && f instanceof Wave;
    }), 
      new FigureSelectedProperty(graphProperty, (f) -> {
        if (!(f instanceof Wave)) return false;
        TimeRatioInfo comp = ((Wave)f).getRatios().getTimeRatio(ratio);
        return comp == null ? false : comp.isVisible();
      }),
      (e) -> {
        ChartPane g = getActiveGraph();
        if (g == null || Util.isEmpty(g.getSelection()))
          return;
        for(Figure f : g.getSelection())
          if (f instanceof Wave)
            WaveUtil.selectTimeRatio((Wave)f, ratio);      
        g.fireChanged();
      });
  }

  private void registerTimeRatioCycle(Action action)
  {
      // Unlike price cycles, time cycles keep no stored index. The position is found each time
      // from the first visible ratio.
      final Coordinate coord = (Coordinate)action.getParam();
      actionManager.addConditionalAction(action, new FigureEnabledProperty(graphProperty, (g, f) -> {
        if (!FeatureAccess.isElliottWaveAllowed()) return false;
        if (!(f instanceof Wave)) return false;
        return TimeRatio.getCycle((Wave)f, coord) != null;
      }), 
        (e) -> {
          ChartPane g = getActiveGraph();
          if (g == null || Util.isEmpty(g.getSelection()))
            return;
          for(Figure f : g.getSelection()) {
            if (!(f instanceof Wave))
              continue;
            Wave wave = (Wave)f;
            TimeRatio cycle[] = TimeRatio.getCycle(wave, coord);
            if (cycle == null)
              continue;
            // idx stays -1 when no ratio is visible, so the next step selects cycle[0].
            int idx = -1;
            for(int i = 0; i < cycle.length; i++) {
              TimeRatio r = cycle[i];
              TimeRatioInfo comp = ((Wave)f).getRatios().getTimeRatio(r);
              if (comp == null ? false : comp.isVisible()) {
                idx = i;
                break;
              }
            }
            // For example, in a 4-ratio cycle with ratio 3 visible, idx becomes 4 and the cycle is
            // cleared. With ratio 1 visible, ratio 2 is selected next.
            idx++;
            if (idx >= cycle.length)
              WaveUtil.clearTimeRatios(wave, cycle);
            else
              WaveUtil.selectTimeRatio(wave, cycle[idx]);
          }
          g.fireChanged();
        });
  }

  private void registerSelectionAction(ActionKey action, FigurePredicate filter, TickerKeyHandler handler)
  {
    // Enablement is decided per figure by the filter. The handler then acts on the first selected
    // figure.
    actionManager.addConditionalAction(action, new FigureEnabledProperty(graphProperty, filter), (e) -> {
      ChartPane g = getActiveGraph();
      if (g == null || Util.isEmpty(g.getSelection()))
        return;
      handler.exec(g.getSelection().get(0));
    });
  }

  private void registerGraphAction(ActionKey action, GraphPredicate filter, PriceLabel handler)
  {
    // The filter decides enablement from the graph. The handler runs on getActiveGraph and is
    // skipped if that is null.
    actionManager.addConditionalAction(action, new FigureEnabledProperty(graphProperty, filter), (e) -> {
      ChartPane g = getActiveGraph();
      if (g == null)
        return;
      handler.exec(g);
    });
  }

  private void registerTradeAction(ActionKey action, TradeCommand handler)
  {
    // Trade actions are not gated by an enabled property. They return silently when no analysis is
    // active.
    actionManager.addAction(action, (EventHandler) (e) -> {
      ChartView a = analysisProperty.get();
      if (a == null) return;
      handler.exec(a);
    });
  }

  /** For an action derived from a figure property */
  private void registerFigureProperty(ActionKey action, String key)
  {
    // Both enabled and selected state come from the same key on the selected figures.
    final FigureSelectedProperty prop = new FigureSelectedProperty(graphProperty, key);
    actionManager.addToggleAction(action, new FigureEnabledProperty(graphProperty, key), prop, (e) -> {
      ChartPane g = getActiveGraph();
      if (g == null) return;
      FigureActions.applyTo(g.getSelection(), (f) -> {
        // Each selected figure flips its own value, so a mixed selection stays mixed. prop ends
        // with the last figure's new value.
        f.getInfo().setBoolean(key, !f.getInfo().getBoolean(key));
        prop.set(f.getInfo().getBoolean(key));
      });
    });
  }

  public ObjectProperty<Object> getChartProperty()
  {
    return chartProperty;
  }

  public ObjectProperty<ChartView> getAnalysisProperty()
  {
    return analysisProperty;
  }

  public ObjectProperty<ChartPane> getGraphProperty()
  {
    return graphProperty;
  }

  public ObjectProperty<Object> getSearchTargetProperty()
  {
    return searchTargetProperty;
  }

  /** The order flow tools are chosen in order flow mode (an OFA bar size) only. */
  private javafx.scene.Node ofaTools(javafx.scene.Node chooser)
  {
    // The chooser is disabled whenever ofaModeProperty is false, and it follows later mode changes
    // through the binding.
    chooser.disableProperty().bind(ofaModeProperty.not());
    return chooser;
  }

  public ObjectProperty<BarSize> getBarSizeProperty()
  {
    return barSizeProperty;
  }

  /**
   * Setting the tool updates every chooser and ToolAction built on toolProperty.
   */
  public void setTool(ActionKey value)
  {
    toolProperty.set(value);
  }

  public ActionKey getTool()
  {
    return toolProperty.get();
  }

  public ObjectProperty<ActionKey> getToolProperty()
  {
    return toolProperty;
  }

  public void setCrossHair(boolean crossHair)
  {
    this.crossHairProperty.set(crossHair);
  }

  public boolean isCrossHair()
  {
    return crossHairProperty.get();
  }

  public BooleanProperty crossHairProperty()
  {
    return crossHairProperty;
  }

  public void setAutoScale(boolean autoScale)
  {
    this.autoScaleProperty.set(autoScale);
  }

  public boolean isAutoScale()
  {
    return autoScaleProperty.get();
  }

  public BooleanProperty autoScaleProperty()
  {
    return autoScaleProperty;
  }

  public void setLockScroll(boolean lockScroll)
  {
    this.lockScrollProperty.set(lockScroll);
  }

  public boolean isLockScroll()
  {
    return lockScrollProperty.get();
  }

  public BooleanProperty lockScrollProperty()
  {
    return lockScrollProperty;
  }

  public void setLockStudies(boolean lockStudies)
  {
    this.lockStudiesProperty.set(lockStudies);
  }

  public boolean isLockStudies()
  {
    return lockStudiesProperty.get();
  }

  public BooleanProperty lockStudiesProperty()
  {
    return lockStudiesProperty;
  }

  public BooleanProperty barSizeSelectorProperty()
  {
    return barSizeSelectorProperty;
  }

  public ActionManager getActionManager()
  {
    return actionManager;
  }

  /**
   * Adds menu items for the listed actions in order, skipping actions with no entry or no menu
   * item. Unlike addToList, it does not check isAllowed.
   */
  public void addToMenu(Menu menu, ActionKey...actions)
  {
    for(ActionKey action : actions) {
      ActionEntry e2 = actionManager.getEntry(action);
      if (e2 != null) {
        MenuItem item = e2.createMenuItem(null);
        if (item != null)
          menu.getItems().add(item);
      }
    }
  }

  /**
   * Skips actions whose isAllowed is false, as well as those with no entry or no menu item.
   */
  public void addToList(ObservableList list, ActionKey...actions)
  {
    for(ActionKey action : actions) {
      if (!action.isAllowed()) continue;
      ActionEntry e2 = actionManager.getEntry(action);
      if (e2 != null) {
        MenuItem item = e2.createMenuItem(null);
        if (item != null) 
          list.add(item);
      }
    }
  }

  public void setDelegate(DrawListener delegate)
  {
    this.delegate = delegate;
  }

  @Override
  public void onPointEvent(DrawSource figure, DrawEvent e, Point2D p)
  {
    // Forwards to the delegate when one is set; otherwise the event is ignored.
    if (delegate != null)
      delegate.onPointEvent(figure, e, p);
  }

  @Override
  public void onEvent(DrawSource figure, Object event)
  {
    if (delegate != null)
      delegate.onEvent(figure, event);
  }

  public void requestChartFocus()
  {
    // Deferred with UIUtil.runLater. It focuses the quick-search control, and does nothing if that
    // control was never built.
    UIUtil.runLater(() -> {
      if (quickSearch != null)
        quickSearch.requestFocus();
    });
  }

  // Returns focus to the active graph unless it (or a text area) already has it
  private ChangeListener focusListener = (observable, oldValue, newValue) -> {
    // Waits until the window has a scene, then checks after a delay of 250. Focus is left alone if
    // it is already on the graph, inside it, or in a TextArea.
    if (owner.getScene() == null)
      return;
    UIUtil.runLater(() -> {
      ChartPane g = getActiveGraph();
      if (g == null)
        return;
      Node node = owner.getScene().getFocusOwner();
      if (node == g || UIUtil.isAncestor(g, node) || node instanceof TextArea)
        return;
      g.requestFocus();
    }, 250);
  };

  private ChartPane getActiveGraph()
  {
    // Falls back when graphProperty is empty, destroyed or has no analysis. It then takes the
    // graph of analysisProperty, or of the owner's chart when that is also empty. If neither
    // exists, the original value, possibly null, is returned.
    ChartPane g = graphProperty.get();
    if (g == null || g.isDestroyed() || g.getAnalysis() == null) {
      ChartView a = analysisProperty.get();
      if (a == null)
        a = owner.getChart();
      if (a != null)
        g = a.getGraph();
    }
    return g;
  }

  private static boolean isSettingEnabled(String code)
  {
    // Reads a boolean from the chart settings in AppSettings. The field initializers use it for
    // the starting value of each window flag.
    return AppSettings.getChartSettings().is(code);
  }
}
