package com.melsanex.platform.databean;

/**
 * Told that a shared list (e.g. the exit strategies) changed.
 */
public interface UpdateListener {
  void updated();
}
