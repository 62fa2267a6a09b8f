package com.melsanex.common.util;

/** An object that holds listeners or resources and must be released when no longer used. */
public interface Destroyable {
  void destroy();
}
