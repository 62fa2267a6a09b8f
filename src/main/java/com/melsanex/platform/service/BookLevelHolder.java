package com.melsanex.platform.service;

/**
 * The level a depth book added, with its place on its side (0 is the best price).
 */
public class BookLevelHolder {
  public final DepthLevel level;
  public final int index;

  public BookLevelHolder(DepthLevel level, int index) {
    this.level = level;
    this.index = index;
  }
}
