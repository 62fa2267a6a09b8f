package com.melsanex.platform.ui.draw.component;

import com.melsanex.common.ui.fx.CursorSource;
import com.melsanex.platform.common.Enums.Cursor;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.Enums.Size;
import com.melsanex.platform.common.Labels;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;

import config.SettingsBase;
import core.ItemData;

import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

/**
 * An item the user works with on a graph (an order, a drawing, a study's component): it has its
 * data, its settings, the feature of the edition it belongs to, and can be selected. Subclasses
 * paint in draw(Graphics2D) and keep their bounds in updateBounds.
 */
public abstract class ChartComponent extends Figure {
  private final ItemData data;
  private final Feature feature;
  protected Graph graph;
  protected boolean destroyed, detached;
  private SettingsBase settings;
  private Insets insets;
  /** True while the user drags the component. */
  protected boolean dragging;
  /** The offset from the bounds' corner to their centre. */
  private double offsetX, offsetY;

  protected ChartComponent(ItemData data, Graph graph, Feature feature) {
    this.data = data;
    this.graph = graph;
    this.feature = feature;
    setInfo(data);
    setContainer(graph);
  }

  public ItemData getData() {
    return data;
  }

  public ItemData getItemData() {
    return data;
  }

  public Feature getFeature() {
    return feature;
  }

  public Graph getGraph() {
    return graph;
  }

  /** The graph the component is on. */
  public Graph getOwnerGraph() {
    return graph;
  }

  public ChartTheme getTheme() {
    return graph == null ? ChartTheme.getTheme() : graph.getTheme();
  }

  public SettingsBase getSettings() {
    return settings;
  }

  protected void setSettings(SettingsBase settings) {
    this.settings = settings;
  }

  /** Takes the settings again after they were changed from outside (a template). */
  public void applySettings() {
    updateBounds();
    repaint();
  }

  /** Whether an alert can be set on the component's value. */
  public boolean isAlertable() {
    return false;
  }

  /** Marks the analysis the component is on as changed. */
  public void setModified(boolean modified) {
    if (graph != null && graph.getSettings() != null && modified) graph.getSettings().setModified(true);
  }

  @Override
  public boolean isSelectable() {
    return true;
  }

  // ---- what the user may do with the component (the chart's edit actions ask)

  public boolean isResizable() {
    return isMovable();
  }

  public boolean isRotatable() {
    return false;
  }

  protected boolean isCopyable() {
    return true;
  }

  public boolean isSnappable() {
    return true;
  }

  public boolean isExtendable() {
    return false;
  }

  /** A transient component is not kept with the analysis (it shows live state, like an order). */
  public boolean isTransient() {
    return false;
  }

  public boolean hasProperties() {
    return true;
  }

  public boolean isDragging() {
    return dragging;
  }

  /** The point is on a part the component is dragged by: anywhere on it, unless it says otherwise. */
  public boolean isOnHandle(java.awt.geom.Point2D point) {
    return contains(point.getX(), point.getY());
  }

  @Override
  public void pressed(java.awt.geom.Point2D point) {
    dragging = false;
  }

  /** The mouse cursor over the point: a move cursor where the component can be dragged. */
  public CursorSource getCursor(Point point) {
    return isMovable() ? Cursor.SELECT_MOVE : Cursor.DEFAULT;
  }

  // ---- data and layout

  /** Takes the component's data again (after it changed outside the chart). */
  protected void reload() {
    refresh();
  }

  /** Lays the component out again for its current data. */
  public void refresh() {
    updateBounds();
  }

  /** Tells the graph the component changed (enabled actions follow), on the FX thread. */
  protected void notifyChanged() {
    Graph g = graph;
    if (g == null) return;
    if (Platform.isFxApplicationThread()) g.fireChanged();
    else Platform.runLater(g::fireChanged);
  }

  /** Stops following what the component shows; it then stays out of hit tests and painting. */
  public void cleanup() {
    detached = true;
  }

  /** The highest and lowest values the component needs in view (NaN: none). */
  public double getMaxValue() {
    return Double.NaN;
  }

  public double getMinValue() {
    return Double.NaN;
  }

  /** The times the component spans; one that follows the present ends at Long.MAX_VALUE. */
  public long getStartTime() {
    return 0;
  }

  public long getEndTime() {
    return 0;
  }

  /** The value distance a number of pixels makes on the graph's price scale. */
  protected double pixelsToValue(int pixels) {
    if (graph == null) return 0;
    return Math.abs(graph.yToValue(0) - graph.yToValue(pixels));
  }

  public Insets getInsets() {
    return insets;
  }

  public void setInsets(int top, int left, int bottom, int right) {
    insets = new Insets(top, left, bottom, right);
  }

  protected void setOffset(double x, double y) {
    offsetX = x;
    offsetY = y;
  }

  /** The offset from the bounds' corner to their centre. */
  public java.awt.geom.Point2D getOffset() {
    return new java.awt.geom.Point2D.Double(offsetX, offsetY);
  }

  /**
   * An arrow head with its tip at (x, y) pointing along the angle (radians, 0 to the right, PI to
   * the left); TINY is 6 pixels long.
   */
  protected Polygon createArrow(Size size, double angle, double x, double y) {
    double len = size == Size.TINY ? 6 : 10, half = len / 2;
    double bx = x - Math.cos(angle) * len, by = y - Math.sin(angle) * len;
    double px = -Math.sin(angle) * half, py = Math.cos(angle) * half;
    Polygon p = new Polygon();
    p.addPoint((int) Math.round(x), (int) Math.round(y));
    p.addPoint((int) Math.round(bx + px), (int) Math.round(by + py));
    p.addPoint((int) Math.round(bx - px), (int) Math.round(by - py));
    return p;
  }

  // ---- menu

  /** A menu item with the text of the label key (or the text itself when it is no key). */
  protected MenuItem addMenuItem(ContextMenu menu, String key, EventHandler<ActionEvent> handler) {
    MenuItem item = new MenuItem(Labels.get(key));
    item.setOnAction(handler);
    menu.getItems().add(item);
    return item;
  }

  /** A separator, unless the menu is empty or already ends with one. */
  protected void addSeparator(ContextMenu menu) {
    if (menu.getItems().isEmpty() || menu.getItems().get(menu.getItems().size() - 1) instanceof SeparatorMenuItem) return;
    menu.getItems().add(new SeparatorMenuItem());
  }

  @Override
  public final void draw(Graphics2D gr, DrawContext ctx) {
    if (destroyed || detached) return;
    draw(gr);
    drawOverlay(gr);
  }

  /** Paints what goes over the component (its selection marks). */
  protected void drawOverlay(Graphics2D g2) {}

  @Override
  public void layout(DrawContext ctx) {
    updateBounds();
  }

  protected abstract void draw(Graphics2D g2);

  /** Sets the bounds from the component's place on the graph. */
  protected void updateBounds() {}

  public boolean contains(double x, double y) {
    return getBounds() != null && getBounds().contains(x, y);
  }

  @Override
  public boolean contains(double x, double y, DrawContext ctx) {
    return contains(x, y);
  }

  public boolean isDestroyed() {
    return destroyed;
  }

  @Override
  public void destroy() {
    destroyed = true;
    if (graph != null) graph.remove(this);
    graph = null;
    super.destroy();
  }
}
