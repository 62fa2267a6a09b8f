package com.melsanex.platform.common;

/** Option sets of the panels that keep their own, saved with the application settings. */
public class Options {

  /**
   * The user's choices for the trade panel: which widgets it shows and how, kept by name as read
   * (the trade panel defines them), written back as they are.
   */
  public static class CustomOptions extends config.BaseSettings {
  }
}
