package com.melsanex.common;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * An error the user is told about. It carries an error code, which is also the key of the error's
 * text in the program's text bundle, the arguments that text is formatted with, an optional detail
 * added after it, and the HTTP status when the error came from a web request (0 otherwise).
 */
public class MWException extends Exception {
  private static final String BUNDLE = "com.melsanex.platform.common.labels";

  private final String code;
  private final Object[] args;
  private final String detail;
  private final int httpCode;

  public MWException(String code) {
    this(null, 0, code, null, null);
  }

  public MWException(String code, String detail) {
    this(null, 0, code, null, detail);
  }

  /** An error with the HTTP status and body of the reply that caused it. */
  public MWException(String code, int httpCode, String detail) {
    this(null, httpCode, code, null, detail);
  }

  public MWException(int httpCode, String code, Object[] args) {
    this(null, httpCode, code, args, null);
  }

  public MWException(Throwable cause, String code, Object[] args) {
    this(cause, 0, code, args, null);
  }

  private MWException(Throwable cause, int httpCode, String code, Object[] args, String detail) {
    super(code, cause);
    this.code = code;
    this.httpCode = httpCode;
    this.args = args == null ? new Object[0] : args;
    this.detail = detail;
  }

  public String getCode() { return code; }

  public int getHttpCode() { return httpCode; }

  public boolean isError(String errorCode) {
    return code != null && code.equals(errorCode);
  }

  /** The error's text with its arguments filled in, then the detail, if any. */
  @Override
  public String getMessage() {
    String text = text(code);
    if (args.length > 0) {
      try {
        text = MessageFormat.format(text.replace("'", "''"), args);
      }
      catch (IllegalArgumentException e) {
        // an unreadable pattern is shown as it is
      }
    }
    if (detail != null && !detail.isEmpty()) text = text + ": " + detail;
    return text;
  }

  private static String text(String key) {
    if (key == null) return "";
    try {
      return ResourceBundle.getBundle(BUNDLE).getString(key);
    }
    catch (MissingResourceException e) {
      return key;
    }
  }
}
