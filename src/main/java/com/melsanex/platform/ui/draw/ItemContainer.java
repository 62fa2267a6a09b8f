package com.melsanex.platform.ui.draw;

import com.melsanex.platform.sdk.draw.Figure;

import java.util.List;

/** Holds figures in paint order: the last one is painted on top and hit first. */
public interface ItemContainer {
  List<Figure> getFigures();

  void add(Figure f);

  void remove(Figure f);

  void bringToFront(Figure f);

  void sendToBack(Figure f);

  void repaint();
}
