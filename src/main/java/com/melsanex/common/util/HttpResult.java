package com.melsanex.common.util;

/**
 * The reply to an HTTP request: its status code, status message and body text. A request that got
 * no reply (a network error or time-out) has code -1 and the error as its message.
 */
public class HttpResult {
  private final int code;
  private final String message;
  private final String body;

  public HttpResult(int code, String message, String body) {
    this.code = code;
    this.message = message;
    this.body = body;
  }

  public int getCode() { return code; }

  public String getMessage() { return message; }

  public String getBody() { return body; }

  /** True for a 2xx status. */
  public boolean isSuccess() { return code >= 200 && code < 300; }

  @Override
  public String toString() { return code + " " + message; }
}
