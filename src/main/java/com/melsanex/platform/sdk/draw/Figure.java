package com.melsanex.platform.sdk.draw;

import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.ui.draw.ItemContainer;

import core.ItemData;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javafx.scene.control.ContextMenu;
import javafx.scene.input.MouseEvent;

/**
 * Anything drawn on a graph: study figures, drawing tools, orders. The graph lays each figure out
 * and draws it with Java2D in graph pixels, hit-tests it with contains, and passes it the mouse
 * gestures made on it. Bounds are in graph pixels.
 */
public abstract class Figure {
  private ItemContainer container;
  private ItemData info;
  private Rectangle2D bounds;
  private boolean selected, highlighted;

  public Figure() {}

  /** Paints the figure. */
  public abstract void draw(Graphics2D gr, DrawContext ctx);

  /** Computes positions before a draw; the graph calls it once per paint. */
  public void layout(DrawContext ctx) {}

  public boolean contains(double x, double y, DrawContext ctx) {
    return bounds != null && bounds.contains(x, y);
  }

  /** Text shown while the mouse rests on the figure, or null. */
  public String getPopupMessage(double x, double y, DrawContext ctx) {
    return null;
  }

  public Rectangle2D getBounds() {
    return bounds;
  }

  public void setBounds(Rectangle2D bounds) {
    this.bounds = bounds;
  }

  public ItemContainer getContainer() {
    return container;
  }

  public void setContainer(ItemContainer container) {
    this.container = container;
  }

  /** The figure's named properties (flags, font, colours) that the chart's actions edit. */
  public ItemData getInfo() {
    if (info == null) info = new ItemData(getClass().getSimpleName());
    return info;
  }

  public void setInfo(ItemData info) {
    this.info = info;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public boolean isHighlighted() {
    return highlighted;
  }

  public void setHighlighted(boolean highlighted) {
    this.highlighted = highlighted;
  }

  public boolean isSelectable() {
    return false;
  }

  public boolean isMovable() {
    return false;
  }

  public boolean isDeletable() {
    return isSelectable();
  }

  /** Moves the figure by a distance in graph pixels. */
  public void moveBy(double dx, double dy) {}

  /** The mouse went down on the figure, which the user may now drag. */
  public void pressed(Point2D point) {}

  public void clicked(Point point, int clicks) {}

  public void doubleClicked(Point point, int clicks) {}

  public void dragged(Point2D point) {}

  public void released(MouseEvent event) {}

  public void buildContextMenu(ContextMenu menu, Point point) {}

  public void repaint() {
    if (container != null) container.repaint();
  }

  public void destroy() {
    container = null;
  }
}
