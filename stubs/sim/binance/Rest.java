package sim.binance;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the stand-in for the exchange's servers: the REST endpoints. Parameters come from the
 * query and from a form body; signed calls are checked as the exchange does (API key header,
 * HMAC-SHA256 of the parameter text before the signature, timestamp within recvWindow).
 */
final class Rest implements HttpHandler {
  private final Engine engine;

  Rest(Engine engine) {
    this.engine = engine;
  }

  private static final class Call {
    String method;
    String path;
    String rawQuery;
    String rawBody;
    Map<String, String> params = new LinkedHashMap<>();
    String apiKey;
  }

  @Override
  public void handle(HttpExchange ex) throws IOException {
    int status = 200;
    String body;
    try {
      Call c = new Call();
      c.method = ex.getRequestMethod().toUpperCase();
      c.path = ex.getRequestURI().getPath();
      c.rawQuery = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
      c.rawBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      c.apiKey = ex.getRequestHeaders().getFirst("X-MBX-APIKEY");
      parse(c.rawQuery, c.params);
      String ct = ex.getRequestHeaders().getFirst("Content-Type");
      if (!c.rawBody.isEmpty() && (ct == null || ct.startsWith("application/x-www-form-urlencoded")))
        parse(c.rawBody.trim(), c.params);
      Object res;
      synchronized (engine) { res = route(c, System.currentTimeMillis()); }
      if (res == null) { status = 404; body = ""; }
      else body = Json.write(res);
    }
    catch (ApiError e) {
      status = e.http;
      body = Json.write(Json.obj("code", e.code, "msg", e.getMessage()));
    }
    catch (RuntimeException e) {
      e.printStackTrace();
      status = 500;
      body = Json.write(Json.obj("code", -1000, "msg", "An unknown error occurred while processing the request."));
    }
    byte[] out = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
    ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
    if (out.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    ex.close();
  }

  private static void parse(String text, Map<String, String> into) {
    if (text == null || text.isEmpty()) return;
    for (String kv : text.split("&")) {
      if (kv.isEmpty()) continue;
      int eq = kv.indexOf('=');
      String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
      String v = eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
      into.put(k, v);
    }
  }

  /** The answer, or null for a path the exchange does not serve (404). */
  private Object route(Call c, long now) throws ApiError {
    String m = c.method;
    Map<String, String> p = c.params;
    if (c.path.startsWith("/sapi/")) {
      account(c);
      throw new ApiError(-3003, "Margin account does not exist.");
    }
    switch (c.path) {
      case "/api/v3/ping":
        return m.equals("GET") ? Json.obj() : null;
      case "/api/v3/time":
        return m.equals("GET") ? Json.obj("serverTime", now) : null;
      case "/api/v3/exchangeInfo":
        return m.equals("GET") ? exchangeInfo(p, now) : null;
      case "/api/v3/depth":
        if (!m.equals("GET")) return null;
        return engine.symbol(p).depth(Engine.limit(p, 100, 5000));
      case "/api/v3/trades": {
        if (!m.equals("GET")) return null;
        Sym s = engine.symbol(p);
        int limit = Engine.limit(p, 500, 1000);
        return s.trades(s.lastN - limit + 1, s.lastN);
      }
      case "/api/v3/historicalTrades": {
        if (!m.equals("GET")) return null;
        Sym s = engine.symbol(p);
        int limit = Engine.limit(p, 500, 1000);
        Long fromId = Engine.integer(p, "fromId");
        if (fromId != null && fromId < 0)
          throw new ApiError(-1100, "Illegal characters found in parameter 'fromId'; legal range is '^[0-9]{1,20}$'.");
        long from = fromId == null ? s.lastN - limit + 1 : s.index(fromId);
        return s.trades(from, from + limit - 1);
      }
      case "/api/v3/aggTrades": {
        if (!m.equals("GET")) return null;
        Sym s = engine.symbol(p);
        return s.aggTrades(Engine.integer(p, "fromId"), Engine.integer(p, "startTime"), Engine.integer(p, "endTime"),
            Engine.limit(p, 500, 1000));
      }
      case "/api/v3/klines": {
        if (!m.equals("GET")) return null;
        Sym s = engine.symbol(p);
        long ms = Sym.intervalMs(Engine.mandatory(p, "interval"));
        if (ms == 0) throw new ApiError(-1120, "Invalid interval.");
        return s.klines(ms, Engine.integer(p, "startTime"), Engine.integer(p, "endTime"), Engine.limit(p, 500, 1000));
      }
      case "/api/v3/account":
        if (!m.equals("GET")) return null;
        return engine.account(signed(c, now), now);
      case "/api/v3/openOrders":
        if (!m.equals("GET")) return null;
        return engine.openOrders(signed(c, now), p);
      case "/api/v3/myTrades":
        if (!m.equals("GET")) return null;
        return engine.myTrades(signed(c, now), p);
      case "/api/v3/order":
        if (m.equals("POST")) return engine.newOrder(signed(c, now), p, now);
        if (m.equals("DELETE")) return engine.cancelOrder(signed(c, now), p, now);
        return null;
      case "/api/v3/order/oco":
        if (!m.equals("POST")) return null;
        return engine.newOco(signed(c, now), p, now);
      case "/api/v3/userDataStream": {
        if (m.equals("POST")) return Json.obj("listenKey", engine.listenKey(account(c), now));
        if (m.equals("PUT")) { engine.keepAlive(account(c), p, now); return Json.obj(); }
        if (m.equals("DELETE")) { engine.closeListenKey(account(c), p); return Json.obj(); }
        return null;
      }
      default:
        return null;
    }
  }

  private Map<String, Object> exchangeInfo(Map<String, String> p, long now) throws ApiError {
    List<Sym> list = new ArrayList<>();
    if (Engine.opt(p, "symbol") != null) list.add(engine.symbol(p));
    else if (Engine.opt(p, "symbols") != null) {
      Object names;
      try { names = Json.parse(p.get("symbols")); }
      catch (RuntimeException e) { names = null; }
      if (!(names instanceof List)) throw new ApiError(-1100, "Illegal characters found in parameter 'symbols'.");
      for (Object n : (List<?>)names) {
        Sym s = engine.symbols.get(String.valueOf(n));
        if (s == null) throw new ApiError(-1121, "Invalid symbol.");
        list.add(s);
      }
    }
    else list.addAll(engine.symbols.values());
    List<Object> syms = new ArrayList<>();
    for (Sym s : list) {
      List<Object> filters = List.of(
          Json.obj("filterType", "PRICE_FILTER", "minPrice", s.minPrice.setScale(8).toPlainString(),
              "maxPrice", s.maxPrice.setScale(8).toPlainString(), "tickSize", s.tick.setScale(8).toPlainString()),
          Json.obj("filterType", "LOT_SIZE", "minQty", s.minQty.setScale(8).toPlainString(),
              "maxQty", s.maxQty.setScale(8).toPlainString(), "stepSize", s.step.setScale(8).toPlainString()),
          Json.obj("filterType", "MIN_NOTIONAL", "minNotional", s.minNotional.setScale(8).toPlainString(),
              "applyToMarket", true, "avgPriceMins", 5));
      syms.add(Json.obj("symbol", s.name, "status", "TRADING", "baseAsset", s.base, "baseAssetPrecision", 8,
          "quoteAsset", s.quote, "quotePrecision", 8, "quoteAssetPrecision", 8, "baseCommissionPrecision", 8,
          "quoteCommissionPrecision", 8, "orderTypes", s.orderTypes, "icebergAllowed", true,
          "ocoAllowed", s.orderTypes.contains("LIMIT_MAKER"), "quoteOrderQtyMarketAllowed", true,
          "allowTrailingStop", false, "cancelReplaceAllowed", false, "isSpotTradingAllowed", true,
          "isMarginTradingAllowed", false, "filters", filters, "permissions", List.of("SPOT"),
          "defaultSelfTradePreventionMode", "NONE", "allowedSelfTradePreventionModes", List.of("NONE")));
    }
    return Json.obj("timezone", "UTC", "serverTime", now, "rateLimits", List.of(), "exchangeFilters", List.of(),
        "symbols", syms);
  }

  /** The account of the call's API key header (calls needing a key, signed or not). */
  private Engine.Account account(Call c) throws ApiError {
    if (c.apiKey == null || !c.apiKey.matches("[A-Za-z0-9]{64}"))
      throw new ApiError(401, -2014, "API-key format invalid.");
    Engine.Account a = engine.accounts.get(c.apiKey);
    if (a == null) throw new ApiError(401, -2015, "Invalid API-key, IP, or permissions for action.");
    return a;
  }

  /** The account of a signed call whose timestamp and signature check out. */
  private Engine.Account signed(Call c, long now) throws ApiError {
    Engine.Account a = account(c);
    Long ts = Engine.integer(c.params, "timestamp");
    if (ts == null) Engine.mandatory(c.params, "timestamp");
    Long window = Engine.integer(c.params, "recvWindow");
    long recvWindow = window == null ? 5000 : window;
    if (recvWindow > 60000) throw new ApiError(-1131, "recvWindow must be less than 60000");
    String sig = Engine.mandatory(c.params, "signature");
    if (ts > now + 1000) throw new ApiError(-1021, "Timestamp for this request was 1000ms ahead of the server's time.");
    if (now - ts > recvWindow) throw new ApiError(-1021, "Timestamp for this request is outside of the recvWindow.");
    // the exchange signs the query and the body as one text; the signature itself is left out
    StringBuilder text = new StringBuilder();
    for (String part : (c.rawQuery + c.rawBody.trim()).split("&")) {
      if (part.startsWith("signature=")) continue;
      if (text.length() > 0) text.append('&');
      text.append(part);
    }
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(a.secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      byte[] want = mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8));
      byte[] got = hex(sig);
      if (got == null || !MessageDigest.isEqual(want, got))
        throw new ApiError(-1022, "Signature for this request is not valid.");
    }
    catch (java.security.GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
    return a;
  }

  private static byte[] hex(String s) {
    if (s.length() != 64) return null;
    byte[] b = new byte[32];
    for (int i = 0; i < 32; i++) {
      int hi = Character.digit(s.charAt(2 * i), 16), lo = Character.digit(s.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0) return null;
      b[i] = (byte)(hi * 16 + lo);
    }
    return b;
  }
}
