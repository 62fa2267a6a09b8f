/*
 * Replaces the base handler's step-by-step placing with one press and release: the press sets the
 * first point on the bar under the mouse and the second on the last bar, drags and mouse moves do
 * nothing, and the release hands the event to the component and then finishes.
 */
package handlers;

import app.vwap.VwapComponent;

import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.ResizePoint;

import event.Bar;

import java.awt.geom.Point2D;
import java.util.List;

import javafx.scene.input.MouseEvent;

/**
 * Places an anchored VWAP with one click: it starts at the bar clicked and runs to the last bar,
 * following the live data.
 */
public class VwapHandler extends ComponentHandler {
  public VwapHandler(VwapComponent component) {
    super(component);
  }

  @Override
  public void pressed(Point2D p, MouseEvent e) {
    Graph g = component.getGraph();
    List<ResizePoint> points = component.getResizePoints();
    // Without a graph or both points, the press leaves the drawing as it is; the release still
    // finishes it.
    if (g == null || points.size() < 2) return;
    double value = g.yToValue(p.getY());
    Bar bar = g.getBarAtX((int) p.getX());
    points.get(0).setTime(bar != null ? bar.getStartTime() : g.xToTime(p.getX()));
    points.get(0).setValue(value);
    Bar last = g.getLastBar();
    points.get(1).setTime(last != null ? last.getStartTime() : g.xToTime(p.getX()));
    points.get(1).setValue(last != null ? last.getClose() : value);
    component.syncAnchors();
    component.repaint();
  }

  @Override
  public void dragged(Point2D p, MouseEvent e) {}

  @Override
  public void moved(Point2D p) {}

  @Override
  public void released(Point2D p, MouseEvent e) {
    ((VwapComponent) component).onMouseUp(e);
    finish();
  }
}
