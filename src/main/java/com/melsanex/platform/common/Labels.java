package com.melsanex.platform.common;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The program's display texts, read from the text bundle labels.properties in this package. A key
 * missing from the bundle gives the key itself.
 */
public class Labels {
  public static final String BUNDLE = "com.melsanex.platform.common.labels";

  private static ResourceBundle bundle;

  private static synchronized ResourceBundle bundle() {
    if (bundle == null) {
      try {
        bundle = ResourceBundle.getBundle(BUNDLE);
      }
      catch (MissingResourceException e) {
        return null;
      }
    }
    return bundle;
  }

  /** The text for the key; null gives null, a missing key gives the key. */
  public static String get(String key) {
    if (key == null) return null;
    ResourceBundle b = bundle();
    if (b == null || !b.containsKey(key)) return key;
    return b.getString(key);
  }

  /** The text for the key with {0}, {1}, ... filled in from the arguments. */
  public static String get(String key, Object... args) {
    String text = get(key);
    if (text == null || args == null || args.length == 0) return text;
    try {
      return MessageFormat.format(text.replace("'", "''"), args);
    }
    catch (IllegalArgumentException e) {
      return text;
    }
  }

  /** True when the bundle has a text for the key. */
  public static boolean has(String key) {
    ResourceBundle b = bundle();
    return key != null && b != null && b.containsKey(key);
  }
}
