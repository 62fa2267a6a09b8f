package com.melsanex.platform.ui.draw;

import java.awt.geom.Point2D;

/** Receives what happens on a graph: pointer gestures and other events (a figure added, ...). */
public interface DrawListener {
  void onPointEvent(DrawSource source, DrawEvent e, Point2D p);

  void onEvent(DrawSource source, Object event);
}
