package com.melsanex.common.util;

import com.melsanex.common.CommonErrorCodes;
import com.melsanex.common.MWException;
import com.melsanex.common.Util;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/**
 * HTTP requests with headers, parameters and a time-out in milliseconds. GET and DELETE send their
 * parameters in the query; POST and PUT send them as form text. get2, post and put report a
 * request that got no reply as an {@link HttpResult} with code -1; post2 and delete2 throw it as an
 * {@link MWException}. A reply with an error status is returned, not thrown.
 */
public class HttpClient {
  private static final String FORM = "application/x-www-form-urlencoded";

  private static final java.net.http.HttpClient client = java.net.http.HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(30))
      .followRedirects(java.net.http.HttpClient.Redirect.NORMAL)
      .build();

  public static HttpResult get2(String url, Map<String, String> headers, Map params, int timeoutMs) {
    try {
      return send("GET", withQuery(url, params), headers, null, null, timeoutMs);
    }
    catch (Exception e) {
      return failed(e);
    }
  }

  public static HttpResult post(String url, Map<String, String> headers, Map params, int timeoutMs) {
    try {
      return send("POST", url, headers, ParamEncoder.encode(params), FORM, timeoutMs);
    }
    catch (Exception e) {
      return failed(e);
    }
  }

  public static HttpResult put(String url, Map<String, String> headers, Map params, int timeoutMs) {
    try {
      return send("PUT", url, headers, ParamEncoder.encode(params), FORM, timeoutMs);
    }
    catch (Exception e) {
      return failed(e);
    }
  }

  /** Posts the body text with the given content type. */
  public static HttpResult post2(String url, Map<String, String> headers, String body, String contentType, int timeoutMs) throws MWException {
    try {
      return send("POST", url, headers, body == null ? "" : body, contentType, timeoutMs);
    }
    catch (Exception e) {
      throw new MWException(e, CommonErrorCodes.E_HTTP_POST, new Object[] {Util.getMessage(e)});
    }
  }

  public static HttpResult delete2(String url, Map<String, String> headers, Map params, int timeoutMs) throws MWException {
    try {
      return send("DELETE", withQuery(url, params), headers, null, null, timeoutMs);
    }
    catch (Exception e) {
      throw new MWException(e, CommonErrorCodes.E_HTTP_DELETE, new Object[] {Util.getMessage(e)});
    }
  }

  private static String withQuery(String url, Map params) {
    String q = ParamEncoder.encode(params);
    if (q.isEmpty()) return url;
    return url + (url.indexOf('?') >= 0 ? "&" : "?") + q;
  }

  private static HttpResult send(String method, String url, Map<String, String> headers, String body, String contentType,
      int timeoutMs) throws Exception {
    HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url));
    if (timeoutMs > 0) b.timeout(Duration.ofMillis(timeoutMs));
    String type = contentType;
    if (headers != null) for (Map.Entry<String, String> h : headers.entrySet()) {
      if (h.getKey() == null || h.getValue() == null) continue;
      if (h.getKey().equalsIgnoreCase("Content-Type")) {
        if (type == null) type = h.getValue();
      }
      else b.header(h.getKey(), h.getValue());
    }
    // Only a request with a body carries a content type.
    if (body != null) b.header("Content-Type", type == null ? FORM : type);
    HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody()
        : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8);
    b.method(method, publisher);
    HttpResponse<String> r = client.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    return new HttpResult(r.statusCode(), reason(r.statusCode()), r.body());
  }

  private static HttpResult failed(Exception e) {
    if (e instanceof InterruptedException) Thread.currentThread().interrupt();
    return new HttpResult(-1, Util.getMessage(e), null);
  }

  /** The usual text of an HTTP status (the HTTP/2 replies carry none). */
  private static String reason(int code) {
    switch (code) {
      case 200: return "OK";
      case 201: return "Created";
      case 204: return "No Content";
      case 400: return "Bad Request";
      case 401: return "Unauthorized";
      case 403: return "Forbidden";
      case 404: return "Not Found";
      case 409: return "Conflict";
      case 418: return "I'm a teapot";
      case 429: return "Too Many Requests";
      case 500: return "Internal Server Error";
      case 502: return "Bad Gateway";
      case 503: return "Service Unavailable";
      case 504: return "Gateway Timeout";
      default: return code >= 200 && code < 300 ? "OK" : "HTTP " + code;
    }
  }
}
