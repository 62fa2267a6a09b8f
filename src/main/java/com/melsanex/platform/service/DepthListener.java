package com.melsanex.platform.service;

/**
 * Told when the depth book (market depth) of a ticker changes.
 */
public interface DepthListener {
  void bookUpdate(DepthBook book);
}
