package com.melsanex.platform.ui.draw;

/** The mouse gestures a graph reports to its draw listener, in graph pixels. */
public enum DrawEvent {
  PRESSED, DRAGGED, RELEASED, CLICKED, DOUBLE_CLICKED, MOVED, EXITED
}
