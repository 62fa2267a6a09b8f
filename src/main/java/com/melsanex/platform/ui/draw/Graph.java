package com.melsanex.platform.ui.draw;

import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.draw.Figure;
import com.melsanex.platform.ui.draw.component.ChartComponent;
import com.melsanex.platform.ui.draw.component.DrawComponent;
import com.melsanex.platform.ui.draw.component.graph.GraphIndicatorSet;
import com.melsanex.platform.ui.draw.component.graph.TimeAxis;

import app.chart.ChartView;
import app.chartwindow.ChartWindow;
import app.settings.ChartSettings2;
import axis.PriceAxis;
import chart.ChartDrawContext;
import event.Bar;
import handlers.ComponentHandler;
import model.AnalysisDrawings;
import model.UndoManager;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Cursor;
import javafx.scene.control.ContextMenu;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Region;

/**
 * One plot of a chart: a region that paints its content, its figures and its price scale with
 * Java2D into an image shown in the JavaFX window. Times map to x through the analysis's time
 * axis, shared by every graph of the analysis; values map to y through this graph's price axis.
 * The figures are held in paint order; the user selects, drags and opens menus on them here.
 */
public class Graph extends Region implements ItemContainer, DrawSource {
  /** Width of the price scale on the right, and height of the time scale at the bottom. */
  public static final int AXIS_WIDTH = 70, TIME_AXIS_HEIGHT = 22;

  protected final ChartView analysis;
  protected final PriceAxis priceAxis;
  private final ImageView view = new ImageView();
  private final ObservableList<Figure> figures = FXCollections.observableArrayList();
  private final ObservableList<Figure> selection = FXCollections.observableArrayList();
  /** Bumped on every change of selection, figures or settings, for the states that follow them. */
  private final IntegerProperty changes = new SimpleIntegerProperty();
  private final ChartDrawContext drawContext = new ChartDrawContext(this);
  private final GraphIndicatorSet indicatorSet = new GraphIndicatorSet(this);
  private final GraphListenerSupport listenerSupport = new GraphListenerSupport(this);
  private final GraphDataService dataService = new GraphDataService(this);
  private final AnalysisDrawings drawings = new AnalysisDrawings(this);
  /** While the user draws a figure, its handler takes the mouse. */
  private ComponentHandler handler;
  private BufferedImage image;
  private WritableImage fxImage;
  private boolean repaintPending, destroyed;
  private DrawListener drawListener;
  /** The figure being dragged, and where the last drag event was. */
  private Figure dragging;
  private Point2D dragPoint;
  /** The mouse position, for the cross hair and the cursor data; null when outside. */
  protected Point2D mouse;

  public Graph(ChartView analysis) {
    this.analysis = analysis;
    this.priceAxis = new PriceAxis(this);
    getChildren().add(view);
    setFocusTraversable(true);
    setMinSize(50, 50);
    widthProperty().addListener(o -> repaint());
    heightProperty().addListener(o -> repaint());
    selection.addListener((javafx.collections.ListChangeListener<Figure>) c -> fireChanged());
    setOnMousePressed(this::mousePressed);
    setOnMouseDragged(this::mouseDragged);
    setOnMouseReleased(this::mouseReleased);
    setOnMouseClicked(this::mouseClicked);
    // A right click shows the graph's own menu (mouseClicked), not the window's as well.
    setOnContextMenuRequested(e -> e.consume());
    setOnMouseMoved(e -> {
      mouse = new Point2D.Double(e.getX(), e.getY());
      fire(DrawEvent.MOVED, mouse);
      if (handler != null) handler.moved(mouse);
      else updateCursor(e.getX(), e.getY());
      if (isCursorShown()) repaint();
    });
    setOnMouseExited(e -> {
      mouse = null;
      fire(DrawEvent.EXITED, null);
      repaint();
    });
    setOnScroll(this::scrolled);
  }

  @Override
  public Graph getSourceGraph() {
    return this;
  }

  public ChartView getAnalysis() {
    return analysis;
  }

  public ChartSettings2 getSettings() {
    return analysis == null ? null : analysis.getSettings();
  }

  // The chart's toggles and choosers (synthetic properties on the active graph) read, write and
  // follow the analysis's settings by key through these.

  /** The setting of the key ("autoScale", "barSize", ...), or null. */
  public Object get(String key) {
    ChartSettings2 s = getSettings();
    return s == null ? null : s.get(key);
  }

  public void set(String key, Object value) {
    ChartSettings2 s = getSettings();
    if (s != null) s.set(key, value);
  }

  public void addPropertyChangeListener(java.beans.PropertyChangeListener l) {
    ChartSettings2 s = getSettings();
    if (s != null) s.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(java.beans.PropertyChangeListener l) {
    ChartSettings2 s = getSettings();
    if (s != null) s.removePropertyChangeListener(l);
  }

  public ChartWindow getWindow() {
    return analysis == null ? null : analysis.getWindow();
  }

  public MWInstrument getInstrument() {
    return analysis == null ? null : analysis.getInstrument();
  }

  public Ticker getTicker() {
    return analysis == null ? null : analysis.getActiveTicker();
  }

  public BarSize getBarSize() {
    ChartSettings2 s = getSettings();
    return s == null ? null : s.getBarSize();
  }

  public DataSeries getDataSeries() {
    return analysis == null ? null : analysis.getDataSeries();
  }

  public TimeAxis getTimeAxis() {
    return analysis == null ? null : analysis.getTimeAxis();
  }

  /** The visible part of the bars: the time axis holds it. */
  public TimeAxis getViewport() {
    return getTimeAxis();
  }

  public PriceAxis getPriceAxis() {
    return priceAxis;
  }

  public UndoManager getUndoManager() {
    return analysis == null ? null : analysis.getUndoManager();
  }

  public ChartTheme getTheme() {
    return ChartTheme.getTheme();
  }

  /** The indicator lines the graph's components keep (drawn over the figures). */
  public GraphIndicatorSet getIndicatorSet() {
    return indicatorSet;
  }

  /** The items that follow the live ticks of the instrument. */
  public GraphListenerSupport getListenerSupport() {
    return listenerSupport;
  }

  /** The trades behind the bars. */
  public GraphDataService getDataService() {
    return dataService;
  }

  /** The drawings on the graph, as the analysis saves them. */
  public AnalysisDrawings getDrawings() {
    return drawings;
  }

  /** The time and value at a pixel position. */
  public Coordinate createPoint(double x, double y) {
    return new Coordinate(xToTime(x), yToValue(y));
  }

  public ComponentHandler getHandler() {
    return handler;
  }

  public void setHandler(ComponentHandler handler) {
    this.handler = handler;
  }

  /** The bars were loaded again: the drawings take their places on them. */
  public void onDataUpdate() {
    for (Figure f : new ArrayList<>(figures)) if (f instanceof DrawComponent) ((DrawComponent) f).onDataUpdate();
    repaint();
  }

  public ChartDrawContext getDrawContext() {
    return drawContext;
  }

  public void setDrawListener(DrawListener drawListener) {
    this.drawListener = drawListener;
  }

  /** The plot area: the whole graph less the price scale and the time scale. */
  public Rectangle getPlotBounds() {
    int w = (int) getWidth() - AXIS_WIDTH, h = (int) getHeight() - TIME_AXIS_HEIGHT;
    return new Rectangle(0, 0, Math.max(w, 1), Math.max(h, 1));
  }

  public int getGraphWidth() {
    return getPlotBounds().width;
  }

  public boolean isLaidOut() {
    return getWidth() > AXIS_WIDTH && getHeight() > TIME_AXIS_HEIGHT;
  }

  /** Ready once there are bars to draw on. */
  public boolean isReady() {
    DataSeries s = getDataSeries();
    return !destroyed && s != null && s.size() > 0;
  }

  public int getBarWidth() {
    TimeAxis t = getTimeAxis();
    return t == null ? 1 : t.getBarWidth();
  }

  public double timeToX(long time) {
    return getTimeAxis().timeToX(time);
  }

  public long xToTime(double x) {
    return getTimeAxis().xToTime(x);
  }

  public double valueToY(double value) {
    return priceAxis.valueToY(value);
  }

  public double yToValue(double y) {
    return priceAxis.yToValue(y);
  }

  /** Rounds a price to the instrument's tick. */
  public double roundPrice(double price) {
    MWInstrument i = getInstrument();
    return i == null ? price : i.round(price);
  }

  public Bar getBarAtX(int x) {
    DataSeries s = getDataSeries();
    int i = getTimeAxis().xToIndex(x);
    return s == null || i < 0 || i >= s.size() ? null : s.getBar(i);
  }

  public List getBars(long start, long end) {
    DataSeries s = getDataSeries();
    return s == null ? new ArrayList() : s.getBars(start, end);
  }

  public Bar getLastBar() {
    DataSeries s = getDataSeries();
    return s == null || s.size() == 0 ? null : s.getBar(s.size() - 1);
  }

  public Bar getFirstVisibleBar() {
    DataSeries s = getDataSeries();
    int i = getTimeAxis().getFirstVisibleIndex();
    return s == null || i >= s.size() ? null : s.getBar(i);
  }

  public Bar getLastVisibleBar() {
    DataSeries s = getDataSeries();
    int i = getTimeAxis().getLastVisibleIndex();
    return s == null || i < 0 ? null : s.getBar(i);
  }

  // ---- figures and selection

  @Override
  public List<Figure> getFigures() {
    return figures;
  }

  @Override
  public void add(Figure f) {
    if (figures.contains(f)) return;
    f.setContainer(this);
    figures.add(f);
    fireChanged();
  }

  @Override
  public void remove(Figure f) {
    deselect(f);
    // A drawing taken off the graph takes its values off the price scale too.
    if (f instanceof DrawComponent && figures.contains(f)) ((DrawComponent) f).clearLabels();
    if (figures.remove(f)) fireChanged();
  }

  @Override
  public void bringToFront(Figure f) {
    if (figures.remove(f)) figures.add(f);
    fireChanged();
  }

  @Override
  public void sendToBack(Figure f) {
    if (figures.remove(f)) figures.add(0, f);
    fireChanged();
  }

  public List<Figure> getSelection() {
    return selection;
  }

  public void select(Figure f, boolean add) {
    if (!add) clearSelection();
    if (f == null || selection.contains(f)) return;
    f.setSelected(true);
    selection.add(f);
    repaint();
  }

  public void deselect(Figure f) {
    if (f == null || !selection.remove(f)) return;
    f.setSelected(false);
    repaint();
  }

  public void clearSelection() {
    for (Figure f : new ArrayList<>(selection)) f.setSelected(false);
    selection.clear();
    repaint();
  }

  /** Selects the figure after f (wrapping), leaving f unselected. */
  public void selectNext(Figure f) {
    List<Figure> all = new ArrayList<>();
    for (Figure x : figures) if (x.isSelectable()) all.add(x);
    if (all.isEmpty()) return;
    int i = all.indexOf(f);
    Figure next = all.get((i + 1) % all.size());
    if (next != f) select(next, false);
  }

  /** True while the user drags the figure. */
  public boolean isEditing(Figure f) {
    return dragging == f;
  }

  /** Moves the selected movable figures by a distance in pixels, as one undoable edit. */
  public void moveSelected(Point d) {
    List<Figure> movable = new ArrayList<>();
    for (Figure f : selection) if (f.isMovable()) movable.add(f);
    FigureActions.applyTo(movable, f -> f.moveBy(d.x, d.y));
    fireChanged();
  }

  public IntegerProperty changesProperty() {
    return changes;
  }

  /** Tells the states that follow this graph (enabled actions, toggles) and repaints. */
  public void fireChanged() {
    changes.set(changes.get() + 1);
    repaint();
  }

  /** Undoes the last edit; the analysis is then changed from the one saved (Save and the title follow). */
  public void undo() {
    UndoManager u = getUndoManager();
    if (u == null || !u.canUndo()) return;
    u.undo();
    if (getSettings() != null) getSettings().setModified(true);
    fireChanged();
  }

  public void redo() {
    UndoManager u = getUndoManager();
    if (u == null || !u.canRedo()) return;
    u.redo();
    if (getSettings() != null) getSettings().setModified(true);
    fireChanged();
  }

  public void setBusy(boolean busy) {
    Platform.runLater(() -> setCursor(busy ? Cursor.WAIT : null));
  }

  public void showError(String title, String message) {
    ChartWindow w = getWindow();
    if (w != null) Platform.runLater(() -> w.showMessage(title, message));
  }

  public boolean isDestroyed() {
    return destroyed;
  }

  public void destroy() {
    destroyed = true;
    for (Figure f : new ArrayList<>(figures)) f.destroy();
    figures.clear();
    selection.clear();
  }

  // ---- painting

  /** Paints again, once, on the FX thread. */
  @Override
  public void repaint() {
    if (repaintPending || destroyed) return;
    repaintPending = true;
    Platform.runLater(this::paintNow);
  }

  private void paintNow() {
    repaintPending = false;
    BufferedImage img = render();
    if (img == null) return;
    if (fxImage == null || fxImage.getWidth() != img.getWidth() || fxImage.getHeight() != img.getHeight()) fxImage = null;
    fxImage = SwingFXUtils.toFXImage(img, fxImage);
    view.setImage(fxImage);
  }

  /** Paints the graph into its image and returns it (null when the graph has no size yet). */
  public BufferedImage render() {
    int w = (int) getWidth(), h = (int) getHeight();
    if (w <= 0 || h <= 0 || destroyed) return null;
    if (image == null || image.getWidth() != w || image.getHeight() != h) image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    try {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      paint(g);
    } catch (RuntimeException e) {
      e.printStackTrace();
    } finally {
      g.dispose();
    }
    return image;
  }

  /** The background, the content, then the figures; subclasses add their scales. */
  protected void paint(Graphics2D g) {
    ChartTheme theme = getTheme();
    g.setColor(theme.BACKGROUND);
    g.fillRect(0, 0, (int) getWidth(), (int) getHeight());
    priceAxis.rescale();
    Rectangle plot = getPlotBounds();
    Graphics2D pg = (Graphics2D) g.create();
    try {
      pg.clip(plot);
      paintContent(pg);
      paintFigures(pg);
      indicatorSet.draw(pg);
    } finally {
      pg.dispose();
    }
    priceAxis.paint(g);
  }

  protected void paintContent(Graphics2D g) {}

  protected void paintFigures(Graphics2D g) {
    for (Figure f : new ArrayList<>(figures)) {
      try {
        drawContext.setSelected(f.isSelected());
        f.layout(drawContext);
        f.draw(g, drawContext);
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
    }
    drawContext.setSelected(false);
  }

  protected boolean isCursorShown() {
    return false;
  }

  @Override
  protected void layoutChildren() {
    view.relocate(0, 0);
  }

  // ---- mouse

  private Figure hit(double x, double y) {
    for (int i = figures.size() - 1; i >= 0; i--) {
      Figure f = figures.get(i);
      if (f.isSelectable() && f.contains(x, y, drawContext)) return f;
    }
    return null;
  }

  /** The cursor of the component under the mouse (a move cursor over an order's label). */
  private void updateCursor(double x, double y) {
    Figure f = hit(x, y);
    Cursor c = f instanceof ChartComponent ? ((ChartComponent) f).getCursor(new Point((int) x, (int) y)).getCursor() : null;
    if (c == Cursor.DEFAULT) c = null;
    if (getCursor() != Cursor.WAIT && getCursor() != c) setCursor(c);
  }

  private void fire(DrawEvent e, Point2D p) {
    if (drawListener != null) drawListener.onPointEvent(this, e, p);
  }

  private void mousePressed(MouseEvent e) {
    requestFocus();
    Point2D p = new Point2D.Double(e.getX(), e.getY());
    dragPoint = p;
    if (e.getButton() != MouseButton.PRIMARY) return;
    fire(DrawEvent.PRESSED, p);
    if (handler != null) {
      handler.pressed(p, e);
      return;
    }
    Figure f = hit(e.getX(), e.getY());
    if (f != null) {
      if (!f.isSelected()) select(f, e.isShiftDown() || e.isShortcutDown());
      // A component is dragged by its handles only (an order by its label, not its line).
      if (f.isMovable() && (!(f instanceof ChartComponent) || ((ChartComponent) f).isOnHandle(p))) {
        dragging = f;
        f.pressed(p);
      }
    } else if (!e.isShiftDown()) {
      clearSelection();
    }
  }

  private void mouseDragged(MouseEvent e) {
    Point2D p = new Point2D.Double(e.getX(), e.getY());
    mouse = p;
    fire(DrawEvent.DRAGGED, p);
    double dx = p.getX() - dragPoint.getX(), dy = p.getY() - dragPoint.getY();
    dragPoint = p;
    if (handler != null) {
      handler.dragged(p, e);
      return;
    }
    if (dragging != null) {
      dragging.moveBy(dx, dy);
      dragging.dragged(p);
      repaint();
    } else {
      dragged(dx, dy, e);
    }
  }

  /** A drag on no figure: the price graph scrolls or scales. */
  protected void dragged(double dx, double dy, MouseEvent e) {}

  private void mouseReleased(MouseEvent e) {
    fire(DrawEvent.RELEASED, new Point2D.Double(e.getX(), e.getY()));
    if (handler != null) {
      handler.released(new Point2D.Double(e.getX(), e.getY()), e);
      fireChanged();
      return;
    }
    if (dragging != null) {
      Figure f = dragging;
      dragging = null;
      f.released(e);
      fireChanged();
    }
  }

  private void mouseClicked(MouseEvent e) {
    Point p = new Point((int) e.getX(), (int) e.getY());
    if (handler != null) {
      // A right click gives up the figure being drawn; other clicks belong to the drawing.
      if (e.getButton() == MouseButton.SECONDARY) handler.cancel();
      e.consume();
      return;
    }
    Figure f = hit(e.getX(), e.getY());
    if (e.getButton() == MouseButton.SECONDARY) {
      ContextMenu menu = new ContextMenu();
      if (f != null) {
        select(f, f.isSelected());
        f.buildContextMenu(menu, p);
      }
      if (menu.getItems().isEmpty()) buildContextMenu(menu, p);
      if (!menu.getItems().isEmpty()) menu.show(this, e.getScreenX(), e.getScreenY());
      e.consume();
      return;
    }
    fire(e.getClickCount() > 1 ? DrawEvent.DOUBLE_CLICKED : DrawEvent.CLICKED, new Point2D.Double(e.getX(), e.getY()));
    if (f == null) return;
    if (e.getClickCount() > 1) f.doubleClicked(p, e.getClickCount());
    else f.clicked(p, e.getClickCount());
  }

  /** The menu of a right click on no figure. */
  protected void buildContextMenu(ContextMenu menu, Point p) {}

  protected void scrolled(ScrollEvent e) {}
}
