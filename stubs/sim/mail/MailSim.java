/*
 * Stand-in for a mail server, for local runs and tests: a small SMTP server on the loopback address
 * that takes every mail sent to it (HELO/EHLO, MAIL, RCPT, DATA, RSET, NOOP, QUIT; no
 * authentication or TLS), keeps it in memory and prints it. Run it with
 *   mvn -q exec:java -Dexec.mainClass=sim.mail.MailSim -Dexec.args="port=2525"
 * (port 2525 by default) and point the smtp settings' server and port at it.
 */
package sim.mail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MailSim implements AutoCloseable {
  /** A mail received: its envelope sender and recipients and its text (headers and body). */
  public static final class Mail {
    public final String from;
    public final List<String> to;
    public final String data;

    Mail(String from, List<String> to, String data) {
      this.from = from;
      this.to = to;
      this.data = data;
    }
  }

  private final ServerSocket server;
  private final List<Mail> mails = new CopyOnWriteArrayList<>();

  /** Listens on the port of the loopback address, taking mails on a thread of its own. */
  public MailSim(int port) throws IOException {
    server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
    Thread t = new Thread(this::accept, "Mail server");
    t.setDaemon(true);
    t.start();
  }

  public static void main(String[] args) throws Exception {
    int port = 2525;
    for (String a : args) if (a.startsWith("port=")) port = Integer.parseInt(a.substring(5));
    new MailSim(port);
    System.out.println("Mail server on 127.0.0.1:" + port);
    Thread.currentThread().join();
  }

  /** The port it listens on (the one the system chose for port 0). */
  public int getPort() {
    return server.getLocalPort();
  }

  public List<Mail> getMails() {
    return mails;
  }

  private void accept() {
    while (!server.isClosed()) {
      try (Socket s = server.accept()) {
        session(s);
      }
      catch (IOException e) {
        if (!server.isClosed()) System.err.println("MailSim: " + e.getMessage());
      }
    }
  }

  private void session(Socket s) throws IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
    PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
    reply(out, "220 localhost MailSim");
    String from = null;
    List<String> to = new ArrayList<>();
    for (String line; (line = in.readLine()) != null; ) {
      String cmd = line.length() < 4 ? line.toUpperCase() : line.substring(0, 4).toUpperCase();
      switch (cmd) {
        case "HELO": case "EHLO": reply(out, "250 localhost"); break;
        case "MAIL": from = address(line); to.clear(); reply(out, "250 OK"); break;
        case "RCPT": to.add(address(line)); reply(out, "250 OK"); break;
        case "DATA": {
          reply(out, "354 End data with <CR><LF>.<CR><LF>");
          StringBuilder data = new StringBuilder();
          for (String l; (l = in.readLine()) != null && !l.equals("."); ) data.append(l.startsWith(".") ? l.substring(1) : l).append('\n');
          Mail m = new Mail(from, new ArrayList<>(to), data.toString());
          mails.add(m);
          System.out.println("Mail from " + m.from + " to " + m.to + ":\n" + m.data);
          reply(out, "250 OK");
          break;
        }
        case "RSET": from = null; to.clear(); reply(out, "250 OK"); break;
        case "QUIT": reply(out, "221 Bye"); return;
        default: reply(out, cmd.equals("NOOP") ? "250 OK" : "502 Not implemented");
      }
    }
  }

  private static void reply(PrintWriter out, String text) {
    out.print(text + "\r\n");
    out.flush();
  }

  // The address in "MAIL FROM:<a@b>" or "RCPT TO:<a@b>".
  private static String address(String line) {
    int a = line.indexOf('<'), b = line.lastIndexOf('>');
    return a >= 0 && b > a ? line.substring(a + 1, b) : line.substring(line.indexOf(':') + 1).trim();
  }

  @Override
  public void close() throws IOException {
    server.close();
  }
}
