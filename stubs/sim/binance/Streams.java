package sim.binance;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

/**
 * Part of the stand-in for the exchange's servers: the WebSocket server. /stream?streams=a/b sends
 * {"stream":..,"data":..} envelopes, /ws and /ws/a/b the bare events; a listen key used as a stream
 * name (usually /ws/<listenKey>) carries that account's user events. SUBSCRIBE, UNSUBSCRIBE and
 * LIST_SUBSCRIPTIONS messages change or list a connection's streams.
 */
final class Streams extends WebSocketServer {
  private final Engine engine;

  private static final class Conn {
    final boolean combined;
    final Set<String> subs = ConcurrentHashMap.newKeySet();

    Conn(boolean combined) { this.combined = combined; }
  }

  Streams(InetSocketAddress address, Engine engine) {
    super(address);
    this.engine = engine;
    setReuseAddr(true);
  }

  /** Stream names of a path, or null when the path is not one the exchange serves. */
  private List<String> pathStreams(String resource) {
    String path = resource;
    String query = "";
    int q = path.indexOf('?');
    if (q >= 0) { query = path.substring(q + 1); path = path.substring(0, q); }
    List<String> names = new ArrayList<>();
    if (path.equals("/stream")) {
      for (String kv : query.split("&")) {
        if (!kv.startsWith("streams=")) continue;
        String v = URLDecoder.decode(kv.substring(8), StandardCharsets.UTF_8);
        for (String s : v.split("/")) if (!s.isEmpty()) names.add(s);
      }
      return names;
    }
    if (path.equals("/ws") || path.equals("/ws/")) return names;
    if (path.startsWith("/ws/")) {
      for (String s : path.substring(4).split("/")) if (!s.isEmpty()) names.add(s);
      return names;
    }
    return null;
  }

  private boolean valid(String stream) {
    if (engine.listenKeys.containsKey(stream)) return true;
    int at = stream.indexOf('@');
    if (at < 0) return false;
    Sym s = engine.symbols.get(stream.substring(0, at).toUpperCase());
    if (s == null || !stream.substring(0, at).equals(s.lower)) return false;
    String kind = stream.substring(at + 1);
    // Only trade, bookTicker and the three depth diff streams pass here, so names the exchange
    // also serves, such as aggTrade, kline or depth5, are refused at the handshake and on
    // SUBSCRIBE.
    return kind.equals("trade") || kind.equals("bookTicker") || kind.equals("depth") || kind.equals("depth@100ms")
        || kind.equals("depth@1000ms");
  }

  @Override
  public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request)
      throws InvalidDataException {
    ServerHandshakeBuilder b = super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
    List<String> names = pathStreams(request.getResourceDescriptor());
    if (names == null) throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "Not found");
    for (String n : names)
      if (!valid(n)) throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "Invalid stream name or listen key: " + n);
    return b;
  }

  @Override
  public void onOpen(WebSocket conn, ClientHandshake handshake) {
    String res = handshake.getResourceDescriptor();
    Conn c = new Conn(res.startsWith("/stream"));
    List<String> names = pathStreams(res);
    if (names != null) c.subs.addAll(names);
    conn.setAttachment(c);
  }

  @Override
  public void onClose(WebSocket conn, int code, String reason, boolean remote) {}

  @Override
  public void onMessage(WebSocket conn, String message) {
    Conn c = conn.getAttachment();
    if (c == null) return;
    Object id = null;
    try {
      Object parsed;
      try { parsed = Json.parse(message); }
      catch (RuntimeException e) { reply(conn, null, 3, "Invalid JSON: " + e.getMessage()); return; }
      if (!(parsed instanceof Map)) { reply(conn, null, 2, "Invalid request: request must be an object"); return; }
      Map<?, ?> m = (Map<?, ?>)parsed;
      id = m.get("id");
      if (!(id instanceof Long || id instanceof String || id == null)) {
        reply(conn, null, 1, "Invalid value type: expected unsigned integer or string for 'id'");
        return;
      }
      Object method = m.get("method");
      if (!(method instanceof String)) { reply(conn, id, 2, "Invalid request: missing field 'method'"); return; }
      switch ((String)method) {
        case "SUBSCRIBE":
        case "UNSUBSCRIBE": {
          Object params = m.get("params");
          if (!(params instanceof List)) { reply(conn, id, 2, "Invalid request: missing field 'params'"); return; }
          List<String> names = new ArrayList<>();
          for (Object o : (List<?>)params) {
            if (!(o instanceof String)) { reply(conn, id, 1, "Invalid value type: expected string in 'params'"); return; }
            if (method.equals("SUBSCRIBE") && !valid((String)o)) {
              reply(conn, id, 2, "Invalid request: unknown stream name '" + o + "'");
              return;
            }
            names.add((String)o);
          }
          // There is no cap on the streams a connection holds and no limit on incoming messages
          // per second, unlike the exchange, which caps both.
          if (method.equals("SUBSCRIBE")) c.subs.addAll(names); else c.subs.removeAll(names);
          conn.send(Json.write(Json.obj("result", null, "id", id)));
          return;
        }
        case "LIST_SUBSCRIPTIONS":
          conn.send(Json.write(Json.obj("result", new ArrayList<>(c.subs), "id", id)));
          return;
        // SET_PROPERTY and GET_PROPERTY fall through to this unknown method error, while the
        // exchange accepts them.
        default:
          reply(conn, id, 2, "Invalid request: unknown method '" + method + "'");
      }
    }
    catch (RuntimeException e) {
      reply(conn, id, 0, "Unknown error: " + e);
    }
  }

  private void reply(WebSocket conn, Object id, int code, String msg) {
    try { conn.send(Json.write(Json.obj("error", Json.obj("code", code, "msg", msg), "id", id))); }
    catch (RuntimeException e) { /* closed meanwhile */ }
  }

  @Override
  public void onError(WebSocket conn, Exception ex) {
    if (conn == null) System.err.println("BinanceSim WebSocket server: " + ex);
  }

  @Override
  public void onStart() {
    // Connections are never closed for age, unlike the exchange, which drops each one after 24
    // hours.
    setConnectionLostTimeout(60);
  }

  /** Sends one event to every connection subscribed to the stream. */
  void publish(String stream, Map<String, Object> data) {
    String raw = null;
    String wrapped = null;
    for (WebSocket conn : getConnections()) {
      Conn c = conn.getAttachment();
      if (c == null || !c.subs.contains(stream) || !conn.isOpen()) continue;
      try {
        if (c.combined) {
          if (wrapped == null) wrapped = Json.write(Json.obj("stream", stream, "data", data));
          conn.send(wrapped);
        }
        else {
          if (raw == null) raw = Json.write(data);
          conn.send(raw);
        }
      }
      catch (RuntimeException e) { /* closed meanwhile */ }
    }
  }

  /** A listen key was closed or expired: its bare user streams close, combined ones drop it. */
  void dropListenKey(String key) {
    for (WebSocket conn : getConnections()) {
      Conn c = conn.getAttachment();
      if (c == null || !c.subs.remove(key)) continue;
      if (!c.combined) conn.close(CloseFrame.NORMAL, "listen key closed");
    }
  }
}
