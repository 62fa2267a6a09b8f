/*
 * Gathers the platform's error codes as string constants, each spelled the same as its field name;
 * passed to Labels.get, a code whose key the bundle lacks comes back unchanged, so the raw code is
 * shown.
 */
package com.melsanex.platform.common;

/** Error codes of the platform. Each code is also the key of its text in the text bundle. */
public class ErrorCodes {
  /**
   * Editing a value changes the bundle key its text is read under, so a value and its bundle entry
   * must change together.
   */
  public static final String E_CONNECTION_FAILED = "E_CONNECTION_FAILED";
  public static final String E_CONNECTION_TIMEOUT = "E_CONNECTION_TIMEOUT";
  public static final String E_DATA_TIMEOUT = "E_DATA_TIMEOUT";
  public static final String E_TIMEOUT_LOAD_TICK_DATA = "E_TIMEOUT_LOAD_TICK_DATA";
  public static final String E_INVALID_SYMBOL = "E_INVALID_SYMBOL";
  public static final String E_LOAD_ACCOUNTS = "E_LOAD_ACCOUNTS";
  public static final String E_PLACE_ORDER = "E_PLACE_ORDER";
  public static final String E_PLACE_OCO_ORDER = "E_PLACE_OCO_ORDER";
  public static final String E_CANCEL_ORDER = "E_CANCEL_ORDER";
  public static final String E_BN_OCO_INVALID = "E_BN_OCO_INVALID";
  public static final String E_RITHMIC_CONNECT_ERROR = "E_RITHMIC_CONNECT_ERROR";
  public static final String E_LOAD_LIBRARY_VS8 = "E_LOAD_LIBRARY_VS8";
  public static final String E_LOAD_LIBRARY_OSX = "E_LOAD_LIBRARY_OSX";
  public static final String E_CQG_API_ACCESS_FEE = "E_CQG_API_ACCESS_FEE";
}
