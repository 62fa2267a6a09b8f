package com.melsanex.common.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Encodes request parameters as URL query or form text: {@code a=1&b=x%2Fy}, in the map's order. */
public class ParamEncoder {
  public static String encode(Map<?, ?> params) {
    StringBuilder sb = new StringBuilder();
    if (params == null) return "";
    for (Map.Entry<?, ?> e : params.entrySet()) {
      if (e.getKey() == null) continue;
      if (sb.length() > 0) sb.append('&');
      sb.append(URLEncoder.encode(e.getKey().toString(), StandardCharsets.UTF_8));
      sb.append('=');
      if (e.getValue() != null) sb.append(URLEncoder.encode(e.getValue().toString(), StandardCharsets.UTF_8));
    }
    return sb.toString();
  }
}
