package studies;

import com.melsanex.common.AsyncRunner;
import com.melsanex.common.Util;
import com.melsanex.platform.common.FeatureAccess;
import com.melsanex.platform.common.Labels;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.sdk.common.TickOperation;
import com.melsanex.platform.sdk.draw.Figure;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.ChartComponent;

import app.chart.ChartView;
import app.tpo.TpoStudy;
import com.melsanex.platform.premium_study.order_flow.BigTrades;
import com.melsanex.platform.premium_study.order_flow.VolumeImprint;
import core.ItemData;
import event.Tick2;
import footprint.FootprintStudy;
import listener.GraphListener;

import java.awt.Graphics2D;
import java.awt.Point;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import javafx.beans.InvalidationListener;
import javafx.beans.property.Property;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A study on a graph: it builds what it draws from the trades of the chart's bars and draws it
 * over them. When it is added, and whenever the chart's bars change, it asks the connected service
 * for the trades of the bars (loading meanwhile), then follows the live trades. It keeps the trades
 * it was given, so a change of its settings (made in the study editor) builds it again at once.
 * Its settings are saved with the analysis. The studies are known by id; the study menu adds them.
 */
public abstract class Study extends ChartComponent implements TickOperation, GraphListener {
  public static final String FOOTPRINT = "com.melsanex;FOOTPRINT";
  public static final String VOLUME_IMPRINT = "com.melsanex;VOLUME_IMPRINT";
  public static final String BIG_TRADES = "com.melsanex;BIG_TRADES";
  public static final String TPO = "com.melsanex;TPO";

  private static final Map<String, BiFunction<StudyInfo, Graph, Study>> factories = new LinkedHashMap<>();

  private final StudyInfo studyInfo;
  private final Settings settings = new Settings();
  private final List<Tick> ticks = new ArrayList<>();
  /** Live trades that came while the trades of the bars were loading. */
  private final List<Tick> pending = new ArrayList<>();
  private DataSeries series;
  private Instrument instrument;
  private DrawContext context;
  private LiveTicker ticker;
  private boolean fetching;
  private int loadId;
  private Property showProperty;
  private final InvalidationListener showListener = o -> repaint();

  protected Study(StudyInfo info, Graph graph) {
    super(new ItemData(info.getId()), graph, null);
    this.studyInfo = info;
    setSettings(settings);
  }

  // ---- the studies the program knows

  private static synchronized void register() {
    if (!factories.isEmpty()) return;
    // The order flow studies come with the editions that have order flow.
    boolean orderFlow = FeatureAccess.hasOrderFlow();
    factories.put(FOOTPRINT, FootprintStudy::new);
    factories.put(VOLUME_IMPRINT, VolumeImprint::new);
    factories.put(BIG_TRADES, BigTrades::new);
    factories.put(TPO, TpoStudy::new);
    StudyInfoRegistry.register(new StudyInfo(FOOTPRINT, Labels.get("STUDY_FOOTPRINT"), false, orderFlow));
    StudyInfoRegistry.register(new StudyInfo(VOLUME_IMPRINT, Labels.get("STUDY_VOLUME_IMPRINT"), false, orderFlow));
    StudyInfoRegistry.register(new StudyInfo(BIG_TRADES, Labels.get("STUDY_BIG_TRADES"), false, orderFlow));
    StudyInfoRegistry.register(new StudyInfo(TPO, Labels.get("STUDY_TPO"), false, true));
  }

  /** The studies that can be put on a graph, in menu order. */
  public static List<StudyInfo> getStudyInfos() {
    register();
    List<StudyInfo> v = new ArrayList<>();
    for (String id : factories.keySet()) v.add(StudyInfoRegistry.find(id));
    return v;
  }

  /** A new study of the id for the graph, not yet on it; null for an unknown or unsupported id. */
  public static Study create(String id, Graph graph) {
    register();
    StudyInfo si = StudyInfoRegistry.find(id);
    BiFunction<StudyInfo, Graph, Study> f = si == null ? null : factories.get(si.getId());
    if (f == null || !si.isSupported()) return null;
    return f.apply(si, graph);
  }

  /** Puts a new study of the id on the graph (what the study menu does) and marks the analysis changed. */
  public static Study add(String id, Graph graph) {
    Study s = create(id, graph);
    if (s == null || graph == null) return s;
    s.attach();
    s.setModified(true);
    return s;
  }

  /** The studies on the graph, in paint order. */
  public static List<Study> getStudies(Graph graph) {
    List<Study> v = new ArrayList<>();
    if (graph != null) for (Figure f : graph.getFigures()) if (f instanceof Study) v.add((Study) f);
    return v;
  }

  /** The studies on the graph as saved with the analysis: their ids and settings. */
  public static JSONArray toJSON(Graph graph) {
    JSONArray a = new JSONArray();
    for (Study s : getStudies(graph)) a.put(s.toJSON());
    return a;
  }

  /** Replaces the studies on the graph with the saved ones (none when a is null). */
  public static void fromJSON(Graph graph, JSONArray a) {
    for (Study s : getStudies(graph)) s.destroy();
    if (a == null) return;
    for (JSONObject m : a.asObjList()) {
      Study s = create(m.str("id"), graph);
      if (s == null) continue;
      s.getSettings().fromJSON(m.obj("settings"));
      s.readSettings();
      s.attach();
    }
  }

  public JSONObject toJSON() {
    return new JSONObject().put("id", studyInfo.getId()).put("settings", settings.toJSON());
  }

  // ---- what the study is

  public StudyInfo getStudyInfo() {
    return studyInfo;
  }

  public String getName() {
    return studyInfo.getName();
  }

  @Override
  public String toString() {
    return getName();
  }

  @Override
  public Settings getSettings() {
    return settings;
  }

  /** The display text of a label key. */
  public String get(String key) {
    return Labels.get(key);
  }

  public void warning(String message) {
    Util.log.warning(getName() + ": " + message);
  }

  /** Takes the values of the settings into the study's fields. */
  protected abstract void readSettings();

  /** Clears what was built and starts again on the bars (null: none). */
  protected abstract void reset(DataSeries series);

  /** Builds one trade (in time order) into the study. */
  protected abstract void build(Tick tick);

  /** Paints the study; called with the study locked, so the building trades wait. */
  protected abstract void paint(Graphics2D g, DrawContext ctx);

  /** Positions what the study draws, before paint (locked too). */
  protected void layoutStudy(DrawContext ctx) {}

  /** Whether the point is on what the study drew. */
  protected boolean hit(double x, double y, DrawContext ctx) {
    return false;
  }

  /** Told when the trades of the bars start and finish loading. */
  protected void setLoading(boolean loading) {}

  /** The settings were changed (study editor, template): read them, build again and redraw. */
  @Override
  public void applySettings() {
    readSettings();
    synchronized (this) {
      rebuild();
    }
    repaint();
  }

  // ---- trades

  /** The bars the study is built on. */
  protected DataSeries getDataSeries() {
    return series;
  }

  /**
   * Builds the study on new bars: at once from the trades kept (those of another instrument are
   * dropped), then again when the trades of the bars have been loaded from the service.
   */
  public void setDataSeries(DataSeries s) {
    synchronized (this) {
      if (s == series) return;
      Instrument i = s == null ? null : s.getInstrument();
      if (i != instrument) {
        ticks.clear();
        pending.clear();
        loadId++;
        fetching = false;
      }
      series = s;
      instrument = i;
      rebuild();
    }
    listen(instrument);
    load();
  }

  /** Takes a trade: keeps it and builds it into the study. */
  @Override
  public void onTick(Tick tick) {
    if (tick == null) return;
    synchronized (this) {
      ticks.add(tick);
      build(tick);
    }
  }

  /** A live trade of the instrument. */
  @Override
  public void tick(Tick2 tick) {
    synchronized (this) {
      if (fetching) {
        pending.add(tick);
        return;
      }
    }
    onTick(tick);
    repaint();
  }

  private void rebuild() {
    reset(series);
    for (Tick t : ticks) build(t);
  }

  private void listen(Instrument i) {
    LiveTicker t = getGraph() != null && i instanceof LiveTicker ? (LiveTicker) i : null;
    if (t == ticker) return;
    if (ticker != null) ticker.removeTickListener(this);
    ticker = t;
    if (t != null) t.addTickListener(this);
  }

  /** Loads the trades of the bars from the service, off the FX thread; live trades wait meanwhile. */
  private void load() {
    DataSeries s = series;
    if (getGraph() == null || s == null || s.size() == 0 || !(instrument instanceof LiveTicker)) return;
    com.melsanex.platform.databean.MWInstrument mw = ((LiveTicker) instrument).getInstrument();
    long start = s.getStartTime(0), end = System.currentTimeMillis();
    int id;
    synchronized (this) {
      id = ++loadId;
      fetching = true;
    }
    setLoading(true);
    repaint();
    AsyncRunner.execute(() -> {
      List list = null;
      try {
        list = ServiceHome.getHistoricalTicks(mw, start, end);
      } catch (Exception e) {
        warning("no trades for " + mw.getSymbol() + ": " + e.getMessage());
      }
      synchronized (Study.this) {
        if (id != loadId || isDestroyed()) return;
        List<Tick> v = new ArrayList<>();
        long last = Long.MIN_VALUE;
        if (list != null) for (Object o : list) {
          if (!(o instanceof Tick)) continue;
          v.add((Tick) o);
          last = Math.max(last, ((Tick) o).getTime());
        }
        // The trades seen live before and during the load that are newer than the loaded ones.
        for (Tick t : ticks) if (t.getTime() > last) v.add(t);
        for (Tick t : pending) if (t.getTime() > last) v.add(t);
        if (list != null) {
          ticks.clear();
          ticks.addAll(v);
        } else ticks.addAll(pending);
        pending.clear();
        fetching = false;
        rebuild();
      }
      setLoading(false);
      repaint();
    });
  }

  // ---- on the graph

  /** Puts the study on its graph and starts building it on the graph's bars. */
  public void attach() {
    Graph g = getGraph();
    if (g == null) return;
    g.add(this);
    showProperty = g.getSettings() == null ? null : g.getSettings().getProperty("showStudies");
    if (showProperty != null) showProperty.addListener(showListener);
    setDataSeries(g.getDataSeries());
  }

  /** Studies are hidden while the graph's "show studies" is off. */
  public boolean isShown() {
    Graph g = getGraph();
    return g == null || g.getSettings() == null || g.getSettings().getBoolean("showStudies");
  }

  /** Studies can't be selected while the chart locks them. */
  public boolean isLocked() {
    Graph g = getGraph();
    ChartView a = g == null ? null : g.getAnalysis();
    return a != null && a.getContainer() != null && a.getContainer().isLockStudies();
  }

  @Override
  public boolean isSelectable() {
    return isShown() && !isLocked();
  }

  /** Taken off only by remove(), which also stops its trades: the delete actions leave studies. */
  @Override
  public boolean isDeletable() {
    return false;
  }

  @Override
  public void layout(DrawContext ctx) {
    context = ctx;
    if (ctx.getDataContext() != series) setDataSeries(ctx.getDataContext());
    if (!isShown()) return;
    synchronized (this) {
      layoutStudy(ctx);
    }
  }

  @Override
  protected void draw(Graphics2D g) {
    DrawContext ctx = context;
    if (ctx == null || !isShown()) return;
    synchronized (this) {
      paint(g, ctx);
    }
  }

  @Override
  public boolean contains(double x, double y) {
    DrawContext ctx = context;
    if (ctx == null || !isShown()) return false;
    synchronized (this) {
      return hit(x, y, ctx);
    }
  }

  @Override
  public void doubleClicked(Point point, int clicks) {
    edit();
  }

  @Override
  public void buildContextMenu(ContextMenu menu, Point point) {
    MenuItem edit = new MenuItem(get("LBL_EDIT_STUDY"));
    edit.setOnAction(e -> edit());
    MenuItem remove = new MenuItem(get("LBL_REMOVE_STUDY"));
    remove.setOnAction(e -> remove());
    menu.getItems().addAll(edit, remove);
  }

  /** Opens the study editor on the study. */
  public void edit() {
    new StudyEditor(this).show();
  }

  /** Takes the study off its graph and marks the analysis changed. */
  public void remove() {
    setModified(true);
    destroy();
  }

  @Override
  public void destroy() {
    synchronized (this) {
      loadId++;
      fetching = false;
    }
    if (ticker != null) ticker.removeTickListener(this);
    ticker = null;
    if (showProperty != null) showProperty.removeListener(showListener);
    showProperty = null;
    super.destroy();
  }
}
