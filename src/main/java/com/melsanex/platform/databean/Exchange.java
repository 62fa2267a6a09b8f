package com.melsanex.platform.databean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An exchange instruments trade on, known by its code (e.g. "CME"). There is one Exchange per code:
 * get() registers the code the first time it is asked for.
 */
public class Exchange {
  private static final Map<String, Exchange> exchanges = new LinkedHashMap<>();

  private final String code;

  private Exchange(String code) {
    this.code = code;
  }

  /** The exchange of the code (upper case), or null for no code. */
  public static Exchange get(String code) {
    if (code == null || code.trim().isEmpty()) return null;
    String c = code.trim().toUpperCase();
    synchronized (exchanges) {
      return exchanges.computeIfAbsent(c, Exchange::new);
    }
  }

  /** Every exchange known so far, in the order they became known. */
  public static List getAll() {
    synchronized (exchanges) {
      return new ArrayList<>(exchanges.values());
    }
  }

  @Override
  public String toString() { return code; }
}
