/*
 * Stand-in for the Binance exchange's REST and WebSocket servers, for local runs and tests.
 *
 * A small local server with a simulated spot market: it replays the recorded trades of a data
 * file (market-data.txt beside this class, or the file named by sim.binance.data) with current
 * time stamps, derives klines, aggregated trades and an order book from them, keeps the API keys,
 * balances and orders of its accounts, matches orders against the replayed market, and sends
 * the trade, bookTicker and depthUpdate streams and the user streams (executionReport,
 * outboundAccountPosition, listStatus) as the exchange does. Nothing is canned: every answer is
 * computed from the data and the orders. State lives in memory and starts afresh on each run.
 *
 * Settings, as system properties or as name=value arguments (args win):
 *   sim.binance.httpPort    (httpPort=)    REST port, default 18090
 *   sim.binance.wsPort      (wsPort=)      WebSocket port, default 18091
 *   sim.binance.data        (data=)        market data file, default the bundled market-data.txt
 *   sim.binance.historyDays (historyDays=) days of past trades served, default 30
 *   sim.binance.depthLevels (depthLevels=) book levels a side, default 100
 * Both servers listen on the loopback address only.
 */
package sim.binance;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class BinanceSim {
  private BinanceSim() {}

  public static void main(String[] args) throws Exception {
    Map<String, String> opts = new HashMap<>();
    for (String a : args) {
      String s = a.startsWith("--") ? a.substring(2) : a;
      int eq = s.indexOf('=');
      if (eq <= 0) {
        System.err.println("usage: java sim.binance.BinanceSim [httpPort=N] [wsPort=N] [data=FILE] [historyDays=N] [depthLevels=N]");
        System.exit(2);
      }
      opts.put(s.substring(0, eq), s.substring(eq + 1));
    }
    int httpPort = Integer.parseInt(setting(opts, "httpPort", "18090"));
    int wsPort = Integer.parseInt(setting(opts, "wsPort", "18091"));
    String data = setting(opts, "data", null);
    double historyDays = Double.parseDouble(setting(opts, "historyDays", "30"));
    int levels = Math.max(1, Integer.parseInt(setting(opts, "depthLevels", "100")));

    Engine engine = new Engine(levels);
    try (InputStream in = data != null ? new FileInputStream(data) : BinanceSim.class.getResourceAsStream("market-data.txt")) {
      if (in == null) throw new IllegalStateException("market-data.txt is not on the class path; name a file with data=");
      engine.load(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
    }
    long now = System.currentTimeMillis();
    engine.start(now, (long)(historyDays * 86400000L));

    InetAddress loopback = InetAddress.getLoopbackAddress();
    HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 64);
    http.createContext("/", new Rest(engine));
    http.setExecutor(Executors.newFixedThreadPool(8));
    http.start();

    Streams streams = new Streams(new InetSocketAddress(loopback, wsPort), engine);
    engine.streams = streams;
    streams.start();

    ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "BinanceSim clock");
      t.setDaemon(true);
      return t;
    });
    clock.scheduleAtFixedRate(() -> {
      try {
        synchronized (engine) { engine.tick(System.currentTimeMillis()); }
      }
      catch (RuntimeException e) { e.printStackTrace(); }
    }, 50, 50, TimeUnit.MILLISECONDS);

    System.out.println("BinanceSim REST      http://" + loopback.getHostAddress() + ":" + http.getAddress().getPort());
    System.out.println("BinanceSim WebSocket ws://" + loopback.getHostAddress() + ":" + wsPort);
    System.out.println("BinanceSim symbols " + engine.symbols.keySet() + ", " + engine.accounts.size() + " API keys");
  }

  private static String setting(Map<String, String> opts, String name, String def) {
    String v = opts.get(name);
    if (v == null) v = System.getProperty("sim.binance." + name);
    return v == null ? def : v;
  }
}
