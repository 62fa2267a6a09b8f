package com.melsanex.platform;

import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.Labels;
import com.melsanex.platform.databean.ConnectionInfo;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.service.BaseService;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.rithmic.RithmicInstrumentSearchPanel;

import app.chartwindow.DialogHost;

import core.Crypto;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.stage.Window;

/** What the tests share: a fresh workspace folder, the JavaFX toolkit, and waiting for a condition. */
public final class TestSupport {
  private static boolean fxStarted;

  private TestSupport() {}

  /** Points the program's workspace at a new empty folder and returns it. */
  public static File newWorkspace() throws Exception {
    File dir = Files.createTempDirectory("ws").toFile();
    Workspace.setWorkingDir(dir);
    return dir;
  }

  public static synchronized void startFx() {
    if (fxStarted) return;
    try {
      Platform.startup(() -> {});
    } catch (IllegalStateException e) {
      // Already running: the test launched the program itself.
    }
    Platform.setImplicitExit(false);
    fxStarted = true;
  }

  /** Runs code on the JavaFX thread and waits for its result. */
  public static <T> T onFx(Supplier<T> code) throws Exception {
    startFx();
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Throwable> error = new AtomicReference<>();
    CountDownLatch done = new CountDownLatch(1);
    Platform.runLater(() -> {
      try { result.set(code.get()); } catch (Throwable t) { error.set(t); } finally { done.countDown(); }
    });
    if (!done.await(30, TimeUnit.SECONDS)) throw new AssertionError("JavaFX code timed out");
    if (error.get() instanceof Exception) throw (Exception) error.get();
    if (error.get() != null) throw new RuntimeException(error.get());
    return result.get();
  }

  public static void onFx(Runnable code) throws Exception {
    onFx(() -> { code.run(); return null; });
  }

  /** The last shown window of a type, or the last shown dialog of a type; waits up to 20 s for one. */
  public static <T> T findShown(Class<T> type) throws Exception {
    for (int i = 0; i < 400; i++) {
      T found = onFx(() -> {
        T last = null;
        for (Window w : Window.getWindows()) {
          Object base = w.getScene() != null && w.getScene().getRoot() instanceof DialogHost ? ((DialogHost) w.getScene().getRoot()).getBase() : null;
          if (w.isShowing() && (type.isInstance(w) || type.isInstance(base))) last = type.cast(type.isInstance(w) ? w : base);
        }
        return last;
      });
      if (found != null) return found;
      Thread.sleep(50);
    }
    throw new AssertionError("no " + type.getSimpleName() + " shown");
  }

  /** The check box in p labelled with the text of key. */
  public static CheckBox checkBox(Parent p, String key) {
    return (CheckBox) labeled(p, ".check-box", key);
  }

  /** The button in p labelled with the text of key. */
  public static Button button(Parent p, String key) {
    return (Button) labeled(p, ".button", key);
  }

  private static Labeled labeled(Parent p, String selector, String key) {
    return (Labeled) p.lookupAll(selector).stream().filter(n -> Labels.get(key).equals(((Labeled) n).getText())).findFirst().orElseThrow();
  }

  /** Waits until the condition holds; fails after the timeout. */
  public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMs;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
      Thread.sleep(50);
    }
  }

  /**
   * Logs in as the login dialog does: a profile of the type made by ServiceHome, with the password
   * stored enciphered, connected with its credentials. Throws the service's refusal.
   */
  public static BaseService connect(ServiceType type, String user, String password, String server) throws MWException {
    ConnectionInfo info = new ConnectionInfo(type);
    info.setUsername(user);
    info.setPassword(Crypto.encrypt(password));
    info.setServer(server);
    BaseService s = ServiceHome.addConnection(info);
    if (!s.connect(info.toCredentials(), false)) throw new AssertionError("not connected");
    return s;
  }

  /** The demo user logged in to the broker stand-in, its market replayed a print every intervalMs. */
  public static BaseService loginRithmic(String intervalMs) throws MWException {
    System.setProperty("rithmic.sim.interval", intervalMs);
    return connect(ServiceType.RITHMIC, "demo", "demo", "PAPER_TRADING");
  }

  /** The front contract of a futures root found through the service's instrument search. */
  public static MWInstrument findFuture(BaseService s, String root, String exchange) throws Exception {
    return onFx(() -> {
      RithmicInstrumentSearchPanel p = new RithmicInstrumentSearchPanel(s);
      return p.resolve(p.search(root, InstrumentType.FUTURE, exchange).get(0));
    });
  }
}
