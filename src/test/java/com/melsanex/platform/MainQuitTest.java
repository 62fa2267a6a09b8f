/*
 * Launches the program on a workspace that holds a window layout, chooses offline work from the
 * startup pane, then quits from the console and checks what is written at exit: config.json, which
 * does not exist while the program runs, the watch lists, and the layout with both windows still
 * tied to their account.
 */
package com.melsanex.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Labels;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.databean.WatchListDirectory;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.console.ConsoleWindow;
import com.melsanex.platform.ui.startup.StartupPane;

import java.io.File;
import java.nio.file.Files;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** The program launched as main launches it: working offline, then quitting. */
class MainQuitTest {
  @Test
  void workingOfflineOpensTheConsoleAndQuittingEndsTheProgramAndWritesTheSettings() throws Exception {
    File ws = Files.createTempDirectory("ws").toFile();
    System.setProperty("workspace", ws.getPath());
    // A DOM and an order book of an account not connected offline keep it for the next login.
    File windows = new File(ws, "windows.json");
    Util.writeFile(windows, "[{\"type\": \"dom\", \"instr\": \"BTCUSDT.BINANCE\", \"settings\": {\"accountID\": \"SPOT-1\"}},"
        + " {\"type\": \"order_book\", \"instr\": \"BTCUSDT.BINANCE\", \"settings\": {\"accountID\": \"SPOT-1\"}}]");
    Thread program = new Thread(() -> Application.launch(Main.class));
    program.start();
    TestSupport.waitFor("the program's first window", 20000, () -> !Window.getWindows().isEmpty());

    StartupPane pane = TestSupport.findShown(StartupPane.class);
    // The second startup button; the checks that follow show it sets offline mode with no
    // connected service.
    TestSupport.onFx(() -> pane.getButtons()[1].fire());
    ConsoleWindow console = TestSupport.findShown(ConsoleWindow.class);
    assertTrue(ServiceHome.isWorkOffline());
    assertTrue(ServiceHome.getConnectedServices().isEmpty());
    assertEquals(Labels.get("LBL_WORKING_OFFLINE"), console.getStatusText());

    File config = new File(ws, "config.json");
    assertFalse(config.exists());
    // A watch-list file lost while the program runs is written again at its end.
    WatchListDirectory.add(new WatchList("W1"));
    File lists = new File(ws, "watchlists.json");
    // delete returns true only if the file existed, so this also shows the list was already on
    // disk before it is removed.
    assertTrue(lists.delete());
    Platform.runLater(console::quit);
    program.join(20000);
    assertFalse(program.isAlive(), "the program ended");
    assertTrue(config.isFile());
    assertTrue(lists.isFile() && Util.readFile(lists).contains("W1"));
    // Splitting on the account entry gives one more piece than it has matches, so minus one counts
    // them: 2 means both windows kept SPOT-1, and the file's text is the failure message.
    assertEquals(2, Util.readFile(windows).split("\"accountID\":\\s*\"SPOT-1\"").length - 1, Util.readFile(windows));
  }
}
