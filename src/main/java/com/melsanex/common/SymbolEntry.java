package com.melsanex.common;

import java.util.Objects;

/**
 * A choice shown by its label and standing for its key, as listed in choice boxes (servers,
 * connection types, exchanges). Two entries are equal when their keys are.
 */
public class SymbolEntry {
  private final String label;
  private final Object key;

  public SymbolEntry(String label, Object key) {
    this.label = label;
    this.key = key;
  }

  public String getLabel() { return label; }

  public Object getKey() { return key; }

  @Override
  public boolean equals(Object o) {
    return o instanceof SymbolEntry && Objects.equals(key, ((SymbolEntry) o).key);
  }

  @Override
  public int hashCode() { return Objects.hashCode(key); }

  @Override
  public String toString() { return label; }
}
