package com.melsanex.platform.ui.draw.component;

import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.Labels;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.ui.draw.ChartPane;
import com.melsanex.platform.ui.draw.DrawActions;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.ResizePoint;

import app.chartwindow.ChartWindow;
import app.chartwindow.WatchListView;
import app.settings.ChartSettings2;
import config.SettingsBase;
import core.ItemData;
import event.Bar;
import handlers.ComponentHandler;
import settings.DataSettings;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.MouseEvent;

/**
 * A drawing tool's component: drawn by the user between points on the graph and kept with its
 * settings, which it is made from. It has a handle on each point; dragging a handle moves that
 * point, dragging the drawing moves them all. Its style and flags are its item data, which the
 * chart's actions edit.
 */
public abstract class DrawComponent extends AnalysisComponent {
  private final List<ResizePoint> resizePoints = new ArrayList<>();
  /** The handle the mouse holds, while one is dragged. */
  private ResizePoint activePoint;
  private double offsetX, offsetY;
  /** Pixels of a move that do not yet make a whole bar. */
  private double pendingDx;

  /**
   * A drawing made from its settings. Drawing settings (DataSettings) hold the drawing's named
   * properties, which become its item data, and tell it when they are loaded again (undo).
   */
  protected DrawComponent(SettingsBase settings, Graph graph, Feature feature) {
    super(settings instanceof DataSettings ? ((DataSettings) settings).getData() : new ItemData(feature.name()), graph, feature);
    setSettings(settings);
    if (settings instanceof DataSettings) ((DataSettings) settings).setListener(this::onSettingsChanged);
    createAnchors();
  }

  /** The label of the drawing's kind, else that of the tool it is drawn with. */
  public String getTypeName() {
    String k = "CMP_" + getInfo().getTypeId();
    return getString(Labels.has(k) ? k : getInfo().getTypeId());
  }

  public String getDescription() {
    return getTypeName();
  }

  /** The text of a label key. */
  protected String getString(String key) {
    return Labels.get(key);
  }

  /** The settings as a drawing's (read from the field: subclasses narrow getSettings through this). */
  public DataSettings getSettingsData() {
    SettingsBase s = super.getSettings();
    return s instanceof DataSettings ? (DataSettings) s : null;
  }

  public SettingsBase getSettingsBase() {
    return super.getSettings();
  }

  /** What places the drawing's points while the user draws it. */
  public ComponentHandler createHandler() {
    return new ComponentHandler(this);
  }

  /** Called once the user has placed the last point. */
  public void onCreated() {}

  public List<Coordinate> getPoints() {
    DataSettings s = getSettingsData();
    return s == null ? new ArrayList<>() : s.getPoints();
  }

  // ---- handles

  /** One handle per point, each moved freely. */
  protected void createAnchors() {
    clearResizePoints();
    for (int i = 0; i < getPoints().size(); i++) addResizePoint(new ResizePoint(ResizePoint.ResizeType.ALL, this, i));
  }

  protected void clearResizePoints() {
    resizePoints.clear();
    activePoint = null;
  }

  protected void addResizePoint(ResizePoint p) {
    resizePoints.add(p);
  }

  public List getResizePoints() {
    return resizePoints;
  }

  /** The movable handle at the pixel position, or null. */
  public ResizePoint getResizePoint(double x, double y) {
    for (int i = resizePoints.size() - 1; i >= 0; i--) {
      ResizePoint p = resizePoints.get(i);
      if (p.isMovable() && p.contains(x, y)) return p;
    }
    return null;
  }

  /** Puts the handles where their points are and lays the drawing out again. */
  public void syncAnchors() {
    for (ResizePoint p : resizePoints) p.updatePosition();
    updateBounds();
  }

  /** A handle was dragged to a new place. */
  public void onPointDragged(ResizePoint point) {
    setModified(true);
  }

  public void onPointReleased(ResizePoint point) {}

  public void onMouseUp(MouseEvent e) {}

  /** The settings were changed or loaded again: the drawing takes them. */
  public void onSettingsChanged() {
    if (resizePoints.size() != getPoints().size()) createAnchors();
    syncAnchors();
    repaint();
  }

  // ---- times and data

  public Long getMinTime() {
    Long min = null;
    for (Coordinate c : getPoints()) if (min == null || c.getTime() < min) min = c.getTime();
    return min;
  }

  public long getStartTime() {
    List<Coordinate> v = getPoints();
    return v.isEmpty() ? 0 : v.get(0).getTime();
  }

  public long getEndTime() {
    List<Coordinate> v = getPoints();
    return v.isEmpty() ? 0 : v.get(v.size() - 1).getTime();
  }

  /** The start of the last bar: where a drawing that follows the live data ends. */
  public long getAnchorTime() {
    Bar b = graph == null ? null : graph.getLastBar();
    return b == null ? Long.MAX_VALUE : b.getStartTime();
  }

  /** The bars were loaded again. */
  public void onDataUpdate() {
    syncAnchors();
    repaint();
  }

  public void onRecalc() {
    syncAnchors();
    repaint();
  }

  public void onInstrumentChanged() {}

  /** The bars moved (a live trade): lays the drawing out again. */
  public void refreshOnBars() {
    updateBounds();
    repaint();
  }

  /** Drops the values the drawing shows on the price scale. */
  public void clearLabels() {}

  // ---- showing

  /**
   * False while the analysis hides drawings (show analysis off), and for a hidden drawing unless
   * hidden drawings are shown.
   */
  public boolean isShownIn(DrawContext ctx) {
    ChartSettings2 s = graph == null ? null : graph.getSettings();
    if (s == null) return true;
    if (!s.getBoolean("showAnalysis")) return false;
    if (getInfo().getBoolean("commentary") && !s.getBoolean("showCommentary")) return false;
    if (getInfo().getBoolean("trendLine") && !s.getBoolean("showTrendLines")) return false;
    return !getInfo().getBoolean("hidden") || s.getBoolean("hiddenComponents");
  }

  public boolean isVisible(Graph g) {
    if (g == null || !isShownIn(g.getDrawContext())) return false;
    Rectangle2D b = getBounds();
    return b == null || b.intersects(g.getPlotBounds());
  }

  @Override
  protected void draw(Graphics2D g) {
    if (graph == null || !isShownIn(graph.getDrawContext())) return;
    drawVwap(g);
  }

  /** Paints the drawing, then its handles while selected. */
  protected void drawVwap(Graphics2D g) {
    drawFigure(g);
    if (isSelected()) for (ResizePoint p : resizePoints) p.draw(g, getColors().LINE, getColors().BACKGROUND);
  }

  /** Paints the drawing itself. */
  protected void drawFigure(Graphics2D g) {}

  public ChartTheme getColors() {
    return getTheme();
  }

  protected void setOffset(double x, double y) {
    offsetX = x;
    offsetY = y;
  }

  /** The offset from the bounds' corner to their centre. */
  public Point2D getOffset() {
    return new Point2D.Double(offsetX, offsetY);
  }

  // ---- style, from the named properties the chart's actions set

  public Color getLineColor() {
    Object c = getInfo().get("lineColor");
    return c instanceof Color ? (Color) c : getColors().LINE;
  }

  public float getLineWidth() {
    Object w = getInfo().get("lineWidth");
    return w instanceof Number ? ((Number) w).floatValue() : 1f;
  }

  /** The line stroke: its width and dash (SOLID, DASH, DOT), one pixel wider while selected. */
  public Stroke getLineStroke() {
    float w = getLineWidth() + (isSelected() ? 1f : 0f);
    Object d = getInfo().get("lineDash");
    float[] dash = "DASH".equals(d) ? new float[] {6f, 4f} : "DOT".equals(d) ? new float[] {1.5f, 3f} : null;
    return new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, dash, 0f);
  }

  public Color getFillColor(Color def) {
    Object c = getInfo().get("fillColor");
    return c instanceof Color ? (Color) c : def;
  }

  public Color getTextColor(Color def) {
    Object c = getInfo().get("textColor");
    return c instanceof Color ? (Color) c : def;
  }

  /** The font of the drawing's text: its size and the bold and italic flags. */
  public Font getFont() {
    Object name = getInfo().get("font");
    int style = (getInfo().getBoolean("bold") ? Font.BOLD : 0) | (getInfo().getBoolean("italic") ? Font.ITALIC : 0);
    return new Font(name instanceof String ? (String) name : Font.SANS_SERIF, style, 1).deriveFont(getInfo().getFontSize());
  }

  // ---- mouse

  /** Only the handles are hit here; drawings add their own shapes. */
  public boolean hitTest(double x, double y) {
    return isSelected() && getResizePoint(x, y) != null;
  }

  @Override
  public boolean contains(double x, double y) {
    return graph != null && isShownIn(graph.getDrawContext()) && hitTest(x, y);
  }

  /** A locked drawing, or any while the chart locks its components (LOCK_COMPONENTS), neither moves nor gives its handles. */
  @Override
  public boolean isMovable() {
    ChartSettings2 s = graph == null ? null : graph.getSettings();
    return !getInfo().getBoolean("locked") && (s == null || !s.getBoolean("lockComponents"));
  }

  /** The mouse went down on the drawing: the handle under it, if any, is the one dragged. */
  @Override
  public void pressed(Point2D p) {
    activePoint = isSelected() ? getResizePoint(p.getX(), p.getY()) : null;
    pendingDx = 0;
    startEdit();
  }

  /** Moves every point: in time by whole bars (pixels add up until they make one), in price freely. */
  @Override
  public void moveBy(double dx, double dy) {
    Graph g = graph;
    if (activePoint != null || !isMovable() || g == null || g.getTimeAxis() == null) return;
    int bw = Math.max(1, g.getBarWidth());
    pendingDx += dx;
    int bars = (int) (pendingDx / bw);
    pendingDx -= bars * bw;
    for (Coordinate c : getPoints()) {
      if (bars != 0) c.setTime(g.xToTime(g.timeToX(c.getTime()) + bars * bw));
      if (dy != 0) c.setValue(g.yToValue(g.valueToY(c.getValue()) + dy));
    }
    syncAnchors();
    setModified(true);
  }

  @Override
  public void dragged(Point2D p) {
    if (activePoint == null) return;
    activePoint.moveTo(p.getX(), p.getY());
    onPointDragged(activePoint);
    updateBounds();
  }

  @Override
  public void released(MouseEvent e) {
    ResizePoint p = activePoint;
    activePoint = null;
    if (p != null) onPointReleased(p);
    onMouseUp(e);
    endEdit();
  }

  // ---- menu

  @Override
  public void buildContextMenu(ContextMenu menu, Point point) {
    addMenuItems(menu, point);
  }

  /** The chart's actions on the selection: cut, copy, delete, order, and its price and an alert at it when it takes one. */
  public void addMenuItems(ContextMenu menu, Point p) {
    WatchListView w = getActions();
    if (w != null) w.addToList(menu.getItems(), Action.CUT, Action.COPY, Action.DELETE, Action.MOVE_FRONT, Action.MOVE_BACK);
    if (w != null && isAlertable()) w.addToList(menu.getItems(), Action.SET_PRICE, Action.CREATE_COMPONENT_ALERT);
  }

  /** Lock and hide. */
  protected void addStandardMenuItems(ContextMenu menu) {
    addCheckItem(menu, "LOCK_FIGURE", getInfo().getBoolean("locked"), () -> getInfo().setBoolean("locked", !getInfo().getBoolean("locked")));
    addCheckItem(menu, "HIDE_FIGURE", getInfo().getBoolean("hidden"), () -> getInfo().setBoolean("hidden", !getInfo().getBoolean("hidden")));
  }

  /** A check item whose change is one undoable edit of the drawing. */
  protected void addCheckItem(ContextMenu menu, String key, boolean checked, Runnable change) {
    CheckMenuItem item = new CheckMenuItem(getString(key));
    item.setSelected(checked);
    item.setOnAction(e -> DrawActions.perform(this, change));
    menu.getItems().add(item);
  }

  /** The chart's action hub of the window the drawing is in. */
  protected WatchListView getActions() {
    ChartWindow w = graph == null ? null : graph.getWindow();
    return w == null ? null : w.getChartContainer();
  }

  /** The graph as the chart's actions take it. */
  protected ChartPane getChartPane() {
    return graph instanceof ChartPane ? (ChartPane) graph : null;
  }
}
