package com.melsanex.platform.ui.draw;

/** Where a draw event came from: a graph the user pressed, dragged or clicked on. */
public interface DrawSource {
  Graph getSourceGraph();
}
