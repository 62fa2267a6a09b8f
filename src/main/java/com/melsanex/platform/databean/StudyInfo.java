package com.melsanex.platform.databean;

/**
 * What the study menus know of a study or strategy: its id (namespace;name, e.g.
 * "com.melsanex;VWAP"), its name, whether it is a strategy and whether this build can run it.
 */
public class StudyInfo {
  private final String id;
  private final String name;
  private final boolean strategy;
  private final boolean supported;

  public StudyInfo(String id, String name, boolean strategy, boolean supported) {
    this.id = id;
    this.name = name;
    this.strategy = strategy;
    this.supported = supported;
  }

  public String getId() { return id; }
  public String getName() { return name; }
  public boolean isStrategy() { return strategy; }
  public boolean isSupported() { return supported; }

  @Override
  public boolean equals(Object o) { return o instanceof StudyInfo && ((StudyInfo) o).id.equals(id); }

  @Override
  public int hashCode() { return id.hashCode(); }

  @Override
  public String toString() { return name; }
}
