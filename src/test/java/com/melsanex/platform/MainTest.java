/*
 * Drives the startup pane and login dialogs against a fresh workspace per test: an empty pane, the
 * rules for enabling Connect and the error shown on a refused login, saving a profile with an
 * enciphered password and reading it back at the next start, and opening the console from an XML
 * layout file. Dialogs are opened with Platform.runLater and then found with findShown, while
 * field edits and button presses go through onFx so each check sees their effect.
 */
package com.melsanex.platform;

import static com.melsanex.platform.TestSupport.button;
import static com.melsanex.platform.TestSupport.checkBox;
import static com.melsanex.platform.TestSupport.findShown;
import static com.melsanex.platform.TestSupport.onFx;
import static com.melsanex.platform.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.ScanInfo;
import com.melsanex.platform.databean.ConnectionInfo;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.service.LoginDialog;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.component.MessagePane;
import com.melsanex.platform.ui.console.ConsoleWindow;
import com.melsanex.platform.ui.console.dock.ScannerPanel;
import com.melsanex.platform.ui.console.dock.TradeHistoryPanel;
import com.melsanex.platform.ui.startup.StartupPane;

import core.Crypto;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The program's start as a new user meets it: the startup pane and the login dialogs. */
class MainTest {
  /**
   * ServiceHome is reached through static calls, so profiles added by an earlier test are removed
   * here before each start.
   */
  @BeforeEach
  void newProgram() throws Exception {
    System.setProperty("workspace", TestSupport.newWorkspace().getPath());
    for (ConnectionInfo c : ServiceHome.getConnections()) ServiceHome.removeConnection(c);
  }

  private static StartupPane start() throws Exception {
    // Runs Main.start on the JavaFX thread with a fresh Stage, then waits for the startup pane it
    // shows.
    onFx(() -> new Main().start(new Stage()));
    return findShown(StartupPane.class);
  }

  private static TextField user(LoginDialog d) {
    // A PasswordField also carries the text-field style class, so the user field is the first
    // match that is not one.
    return (TextField) d.lookupAll(".text-field").stream().filter(n -> !(n instanceof PasswordField)).findFirst().orElseThrow();
  }

  private static PasswordField password(LoginDialog d) {
    return (PasswordField) d.lookup(".password-field");
  }

  @Test
  void onAnEmptyWorkspaceTheStartupPaneListsNothingAndOffersToAddAConnection() throws Exception {
    StartupPane pane = start();
    assertTrue(pane.getConnections().isEmpty());
    assertTrue(pane.getButtons()[0].isDisable(), "nothing to log in to");
    assertFalse(button(pane, "BTN_NEW_CONNECTION").isDisable());
  }

  @Test
  void connectNeedsUserAndPasswordAndAFailedLoginShowsTheServiceMessage() throws Exception {
    StartupPane pane = start();
    // Through runLater, not onFx, so the test thread is not held while the dialog opens; findShown
    // polls for it.
    Platform.runLater(() -> button(pane, "BTN_NEW_CONNECTION").fire());
    LoginDialog d = findShown(LoginDialog.class);
    Button connect = d.getButtons()[0];
    onFx(() -> user(d).setText("demo"));
    assertTrue(connect.isDisable(), "no password");
    onFx(() -> { user(d).setText(""); password(d).setText("wrong"); });
    assertTrue(connect.isDisable(), "no user name");
    onFx(() -> user(d).setText("demo"));
    assertFalse(connect.isDisable());

    onFx(connect::fire);
    // A refused login puts a MessagePane on top of the dialog's host; its label carries the
    // service's text.
    waitFor("the login error", 20000, () -> d.getHost().getTopPane() instanceof MessagePane);
    MessagePane error = (MessagePane) d.getHost().getTopPane();
    String message = ((Label) error.getContent()).getText();
    assertTrue(message.contains("bad user name or password"), message);
    onFx(() -> error.getButtons()[0].fire());
    // Dismissing the message leaves both fields and Connect usable for another try.
    assertFalse(user(d).isDisable() || password(d).isDisable() || connect.isDisable());

    // A new profile that never logged in is not kept.
    onFx(() -> d.getButtons()[1].fire());
    waitFor("the profile dropped", 5000, () -> ServiceHome.getConnections().isEmpty());
    File saved = new File(Workspace.getWorkingDir(), "connections.json");
    // The saved file is checked too: its JSON array must be empty, not just the in-memory list.
    waitFor("the profile dropped from the file", 5000, () -> new JSONArray(Util.readFile(saved)).length() == 0);
  }

  @Test
  void profilesAreSavedWithThePasswordEncipheredAndListedAtTheNextStart() throws Exception {
    StartupPane pane = start();
    Platform.runLater(() -> pane.addConnection(ServiceType.RITHMIC));
    LoginDialog edit = findShown(LoginDialog.class);
    // All in one JavaFX call, so Connect fires with both fields already set.
    onFx(() -> { user(edit).setText("demo"); password(edit).setText("demo"); edit.getButtons()[0].fire(); });
    waitFor("the new profile tried", 20000, () -> !edit.getStage().isShowing());
    assertTrue(edit.isLoginSuccessful());

    // Logging in from the pane opens the dialog for the profile just made; only its password is
    // typed, with saving it ticked.
    Platform.runLater(pane::login);
    LoginDialog login = findShown(LoginDialog.class);
    onFx(() -> {
      password(login).setText("demo");
      checkBox(login, "LBL_SAVE_PASSWORD").setSelected(true);
      login.getButtons()[0].fire();
    });
    findShown(ConsoleWindow.class);

    // Clearing the in-memory profiles means the one listed at the next start has to come from the
    // workspace.
    for (ConnectionInfo c : ServiceHome.getConnections()) ServiceHome.removeConnection(c);
    StartupPane next = start();
    assertEquals(1, next.getConnections().size());
    ConnectionInfo info = next.getConnections().get(0);
    assertEquals("demo", info.getUsername());
    assertNotEquals("demo", info.getPassword());
    // The stored password differs from the typed one, yet Crypto.decrypt gives it back.
    assertEquals("demo", Crypto.decrypt(info.getPassword()));
    Platform.runLater(next::login);
    assertEquals("demo", password(findShown(LoginDialog.class)).getText());
  }

  @Test
  void aWorkspaceHoldingOnlyTheOlderXmlLayoutOpensTheConsoleWithItsPanels() throws Exception {
    // The console layout in the older XML form: a scanner on TOP_GAINERS and a trade history
    // panel, the second one selected, the tool bar off.
    Util.writeFile(new File(System.getProperty("workspace"), "console"), "<console toolBar=\"false\"><dock selected=\"1\">"
        + "<panel id=\"scannerPanelFactory\"><scanner link=\"false\" selected=\"TOP_GAINERS\"/></panel>"
        + "<panel id=\"tradeHistoryPanelFactory\"><tradeHistoryPanel/></panel></dock></console>");
    StartupPane pane = start();
    onFx(pane::workOffline);
    ConsoleWindow c = findShown(ConsoleWindow.class);
    // The dock's items are copied on the JavaFX thread and then checked from the test thread.
    List<Object> items = onFx(() -> List.copyOf(c.getDock().getItems()));
    assertEquals(List.of(ScannerPanel.class, TradeHistoryPanel.class), items.stream().map(Object::getClass).collect(Collectors.toList()));
    assertEquals(ScanInfo.find("TOP_GAINERS"), ((ScannerPanel) items.get(0)).getScanInfo());
    assertEquals(1, (int) onFx(() -> c.getDock().getSelectionModel().getSelectedIndex()));
    assertFalse(c.isToolBar());
  }
}
