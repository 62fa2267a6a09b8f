package handlers;

import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.ResizePoint;
import com.melsanex.platform.ui.draw.component.DrawComponent;

import java.awt.geom.Point2D;
import java.util.List;

import javafx.scene.input.MouseEvent;

/**
 * Places the points of a drawing while the user draws it. The first press puts every point
 * there; then either a drag places the next point where the button is released, or, after a
 * click, the next point follows the mouse until the next click. The drawing is done when its last
 * point is placed; a one-point drawing is done on the first release.
 */
public class ComponentHandler {
  protected final DrawComponent component;
  /** The point placed next. */
  protected int current;
  private Point2D pressedAt;
  private boolean moved, clickMode, done;
  private Runnable onDone, onCancel;

  public ComponentHandler(DrawComponent component) {
    this.component = component;
  }

  public DrawComponent getComponent() {
    return component;
  }

  /** What to do once the drawing is placed, or given up. */
  public void setCallbacks(Runnable onDone, Runnable onCancel) {
    this.onDone = onDone;
    this.onCancel = onCancel;
  }

  public boolean isDone() {
    return done;
  }

  protected int getCount() {
    return component.getResizePoints().size();
  }

  /** Puts points from index i on at the pixel position. */
  protected void place(int from, Point2D p) {
    List<ResizePoint> points = component.getResizePoints();
    for (int i = from; i < points.size(); i++) points.get(i).moveTo(p.getX(), p.getY());
    component.syncAnchors();
    component.repaint();
  }

  public void pressed(Point2D p, MouseEvent e) {
    if (done) return;
    pressedAt = p;
    moved = false;
    place(current == 0 ? 0 : current, p);
    if (current == 0) current = 1;
  }

  public void dragged(Point2D p, MouseEvent e) {
    if (done) return;
    if (pressedAt != null && pressedAt.distance(p) > 3) moved = true;
    if (current < getCount()) place(current, p);
  }

  /** The mouse moves without a button: the point being placed follows it. */
  public void moved(Point2D p) {
    if (done || current == 0 || current >= getCount()) return;
    place(current, p);
  }

  public void released(Point2D p, MouseEvent e) {
    if (done) return;
    if (getCount() <= 1) {
      finish();
      return;
    }
    // A click without a drag on the first point: the next point follows the mouse from here.
    if (!moved && !clickMode && current == 1) {
      clickMode = true;
      return;
    }
    place(current, p);
    current++;
    if (current >= getCount()) finish();
  }

  protected void finish() {
    done = true;
    if (onDone != null) onDone.run();
  }

  /** Gives the drawing up (a right click, Escape). */
  public void cancel() {
    if (done) return;
    done = true;
    Graph g = component.getGraph();
    if (g != null) g.remove(component);
    if (onCancel != null) onCancel.run();
  }
}
