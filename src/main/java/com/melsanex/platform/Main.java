package com.melsanex.platform;

import com.melsanex.common.Util;
import com.melsanex.common.util.JsonBuilder;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.CacheManager;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TradeHistoryDirectory;
import com.melsanex.platform.databean.WatchListDirectory;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.console.ConsoleWindow;
import com.melsanex.platform.ui.custom_instrument.CustomContinuousWizard;
import com.melsanex.platform.ui.custom_instrument.CustomInstrumentWizard;
import com.melsanex.platform.ui.startup.StartupPane;

import app.chart.ChartPage;
import app.chartwindow.AppWindow;
import app.chartwindow.BaseDialog;
import app.orderbook.DomWindow;
import app.orderbook.OrderBookPage;
import app.orderbook.TimeSalesWindow;

import java.io.File;
import java.util.List;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.json.JSONObject;

/**
 * Starts the program: opens the workspace (the folder named by the system property "workspace",
 * by default .melsanex in the user's home), loads the settings and the saved connections, and
 * shows the startup pane; from there the main window opens. Quitting, or closing the main window,
 * saves the settings, the connections, the past trades and the open windows, and ends the program.
 */
public class Main extends Application {
  private static File workspaceDir;
  private ConsoleWindow console;
  private boolean quitting = false;

  public static void main(String[] args) {
    launch(args);
    // Services may leave threads running; the program ends with its last window.
    System.exit(0);
  }

  /** The workspace folder: the system property "workspace", or .melsanex in the user's home. */
  public static File getWorkspaceDir() {
    String s = System.getProperty("workspace");
    return Util.isEmpty(s) ? new File(System.getProperty("user.home"), ".melsanex") : new File(s);
  }

  /** Opens the workspace and reads what is saved in it: settings and connections. */
  public static void openWorkspace(File dir) {
    workspaceDir = dir;
    dir.mkdirs();
    Workspace.setWorkingDir(dir);
    AppSettings.loadConfig();
    ServiceHome.loadConnections();
    // The exit strategies (exit_strategies.json, or the built-in brackets) the trade windows offer.
    com.melsanex.platform.databean.ExitStrategy.read();
    TradeHistoryDirectory.load(CacheManager.getTradeHistoryFile());
  }

  @Override
  public void start(Stage primaryStage) {
    // The program ends when the user quits, not when its first window closes.
    Platform.setImplicitExit(false);
    openWorkspace(getWorkspaceDir());
    registerWindowKinds();
    StartupPane startup = new StartupPane(this::openConsole, this::quit);
    // It lists the saved connections, or with none offers to add one; Login shows their dialogs.
    startup.show();
  }

  /** The kinds of window this build can open from menus and reopen from the workspace. */
  static void registerWindowKinds() {
    CacheManager.registerWindowKind(CacheManager.CHART, ChartPage::new);
    // Opened on an instrument or none (reopened from the workspace, fromJSON fills it); the
    // instrument's constructor lays the window out either way.
    CacheManager.registerWindowKind(CacheManager.DOM, a -> new DomWindow((MWInstrument) a));
    CacheManager.registerWindowKind(CacheManager.ORDER_BOOK, a -> new OrderBookPage((MWInstrument) a));
    CacheManager.registerWindowKind(CacheManager.TIME_SALES, a -> new TimeSalesWindow((MWInstrument) a));
    // The instrument editor is the wizard that makes instruments, started from the instrument and
    // shown over the window in front; it is no window of its own, so none is returned.
    CacheManager.registerWindowKind(CacheManager.INSTRUMENT_EDITOR, a -> {
      MWInstrument i = (MWInstrument) a;
      BaseDialog d = i != null && i.isCustomContinuous() ? new CustomContinuousWizard(i) : new CustomInstrumentWizard(i);
      List<AppWindow> v = CacheManager.getWindows();
      if (v.isEmpty()) d.show();
      else v.get(v.size() - 1).getHost().showPane(d);
      return null;
    });
  }

  /** Opens the main window with its layout: console.json, else the older XML layout (file "console"). */
  ConsoleWindow openConsole() {
    console = new ConsoleWindow();
    File state = Workspace.findFile("console");
    if (state != null) {
      try {
        String text = Util.readFile(state);
        if (JsonBuilder.isJson(text)) console.fromJSON(new JSONObject(text));
        else console.loadFromXml(text);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    console.setStatusText(console.translate(ServiceHome.isWorkOffline() ? "LBL_WORKING_OFFLINE" : "LBL_CONNECTED"));
    console.addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> quit());
    console.show();
    CacheManager.restoreWorkspace(new File(workspaceDir, "windows.json"));
    return console;
  }

  private void quit() {
    if (quitting) return;
    quitting = true;
    Platform.exit();
  }

  /** Runs once the program ends: saves what the next start reads. */
  @Override
  public void stop() {
    saveWorkspace(console);
  }

  /** Writes the settings, the connections and, with a main window, the open windows. */
  public static void saveWorkspace(ConsoleWindow console) {
    AppSettings.saveConfigFile();
    ServiceHome.saveConnections();
    TradeHistoryDirectory.save(CacheManager.getTradeHistoryFile());
    if (console == null || workspaceDir == null) return;
    // Like the files below, the lists are written at every end, not only when they change: a file
    // lost while the program ran (its folder cleared) is written again, not lost with its lists.
    WatchListDirectory.save();
    Util.writeFile(new File(workspaceDir, "console.json"), console.toJSON().toString());
    CacheManager.saveWorkspace(new File(workspaceDir, "windows.json"));
  }
}
