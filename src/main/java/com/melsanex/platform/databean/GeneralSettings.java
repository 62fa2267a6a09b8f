package com.melsanex.platform.databean;

/** General settings without a page of their own; kept as they were read. */
public class GeneralSettings extends Settings {
  private static Definition def = new Definition();
  @Override protected Definition getDefinition() { return def; }
}
