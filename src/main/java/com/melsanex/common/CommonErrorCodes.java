package com.melsanex.common;

/** Error codes of the shared classes. Each code is also the key of its text in the text bundle. */
public class CommonErrorCodes {
  public static final String E_HTTP_GET_CODE = "E_HTTP_GET_CODE";
  public static final String E_HTTP_POST = "E_HTTP_POST";
  public static final String E_HTTP_DELETE = "E_HTTP_DELETE";
}
