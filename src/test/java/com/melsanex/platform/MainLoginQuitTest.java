/*
 * Starts the whole program with a workspace that holds one saved profile, checks that the startup
 * pane lists it with no other window open, then opens the login dialog and closes it with a close
 * request, expecting the program thread to end and config.json to be written. The program runs on
 * its own thread because Application.launch returns only when the application exits.
 */
package com.melsanex.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.ConnectionInfo;
import com.melsanex.platform.service.LoginDialog;
import com.melsanex.platform.ui.startup.StartupPane;

import java.io.File;
import java.nio.file.Files;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/** The program launched as main launches it, on a workspace with a saved profile. */
class MainLoginQuitTest {
  @Test
  void aSavedProfileIsListedWithNoDialogOverItAndClosingItsLoginDialogEndsTheProgram() throws Exception {
    File ws = Files.createTempDirectory("ws").toFile();
    System.setProperty("workspace", ws.getPath());
    ConnectionInfo saved = new ConnectionInfo(ServiceType.RITHMIC);
    saved.setUsername("demo");
    Util.writeFile(new File(ws, "connections.json"), new JSONArray().put(saved.toJSON()).toString());
    Thread program = new Thread(() -> Application.launch(Main.class));
    program.start();
    TestSupport.waitFor("the program's first window", 20000, () -> !Window.getWindows().isEmpty());

    StartupPane pane = TestSupport.findShown(StartupPane.class);
    assertEquals("demo", pane.getConnections().get(0).getUsername());
    // A no-op round trip on the JavaFX thread first runs whatever was queued there before it, so
    // the window count below is taken after that work.
    TestSupport.onFx(() -> null);
    assertEquals(1, (int) TestSupport.onFx(() -> Window.getWindows().size()), "no login dialog before Login");
    assertFalse(pane.getButtons()[0].isDisable());

    // Queued instead of run through onFx, so the test thread is not held by login; findShown then
    // polls for the dialog it shows.
    Platform.runLater(pane::login);
    Stage login = TestSupport.findShown(LoginDialog.class).getStage();
    Platform.runLater(() -> login.fireEvent(new WindowEvent(login, WindowEvent.WINDOW_CLOSE_REQUEST)));
    program.join(20000);
    assertFalse(program.isAlive(), "the program ended");
    assertTrue(new File(ws, "config.json").isFile());
  }
}
