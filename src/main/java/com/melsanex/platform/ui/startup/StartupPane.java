package com.melsanex.platform.ui.startup;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.ConnectionInfo;
import com.melsanex.platform.service.BaseService;
import com.melsanex.platform.service.LoginDialog;
import com.melsanex.platform.service.ServiceHome;

import app.chartwindow.BaseDialog;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The first window of the program: lists the saved connections, adds, edits and removes them, and
 * logs in. Logging in shows the login dialog of each connection in turn; after the last one (or
 * when the user chooses to work offline) the main window opens. Quitting from here, or from a
 * login dialog, ends the program.
 */
public class StartupPane extends BaseDialog {
  private final Runnable openConsole;
  private final Runnable quit;
  private final ListView<ConnectionInfo> connectionList = new ListView<>();
  private final ComboBox<ServiceType> typeBox = new ComboBox<>();
  private final Label emptyLabel;
  private final Button loginButton;
  private final Button editButton;
  private final Button removeButton;
  private boolean finished = false;

  /** openConsole runs when the user goes on to the main window; quit when the user quits. */
  public StartupPane(Runnable openConsole, Runnable quit) {
    super(null, false);
    this.openConsole = openConsole;
    this.quit = quit;
    setTitle(translate("TITLE_STARTUP"));
    setIcon(Icon.KEY);
    setMessage(translate("MSG_STARTUP"), 460);

    connectionList.setPrefSize(scale(460), scale(180));
    connectionList.setCellFactory(l -> new ListCell<ConnectionInfo>() {
      @Override
      protected void updateItem(ConnectionInfo info, boolean empty) {
        super.updateItem(info, empty);
        setText(empty || info == null ? null : describe(info));
      }
    });
    connectionList.setOnMouseClicked(e -> {
      if (e.getClickCount() == 2 && getSelectedConnection() != null) editConnection(getSelectedConnection());
    });
    emptyLabel = createWrappedText(translate("MSG_NO_CONNECTIONS"), 440);
    connectionList.setPlaceholder(emptyLabel);

    typeBox.getItems().setAll(getServiceTypes());
    // The broker's own service first; the partners reach the same servers.
    if (typeBox.getItems().contains(ServiceType.RITHMIC)) typeBox.setValue(ServiceType.RITHMIC);
    else if (!typeBox.getItems().isEmpty()) typeBox.getSelectionModel().select(0);
    Button newButton = createButton("BTN_NEW_CONNECTION", e -> {
      if (typeBox.getValue() != null) addConnection(typeBox.getValue());
    });
    newButton.disableProperty().bind(typeBox.valueProperty().isNull());
    editButton = createButton("BTN_EDIT", e -> editConnection(getSelectedConnection()));
    removeButton = createButton("BTN_REMOVE", e -> removeConnection(getSelectedConnection()));
    editButton.disableProperty().bind(connectionList.getSelectionModel().selectedItemProperty().isNull());
    removeButton.disableProperty().bind(connectionList.getSelectionModel().selectedItemProperty().isNull());

    HBox newRow = new HBox(scale(6), createLabel("LBL_SERVICE"), typeBox, newButton);
    newRow.setAlignment(Pos.CENTER_LEFT);
    HBox.setHgrow(typeBox, Priority.ALWAYS);
    HBox editRow = new HBox(scale(6), editButton, removeButton);
    VBox box = new VBox(scale(8), connectionList, editRow, newRow);
    box.setPadding(createInsets(10, 10, 4, 10));
    setContent(box);

    loginButton = createButton("BTN_LOGIN", e -> login());
    setButtons(loginButton, createButton("BTN_WORK_OFFLINE", e -> workOffline()), createButton("BTN_QUIT", e -> quit()));
    refresh();
  }

  /** The kinds of connection this build has a service for. */
  public static List<ServiceType> getServiceTypes() {
    List<ServiceType> v = new ArrayList<>();
    for (ServiceType t : ServiceType.values()) {
      if (ServiceHome.getServiceDefinition(t) != null) v.add(t);
    }
    return v;
  }

  private static String describe(ConnectionInfo info) {
    return info.getType() + (Util.isEmpty(info.getUsername()) ? "" : "  -  " + info.getUsername());
  }

  public List<ConnectionInfo> getConnections() {
    return new ArrayList<>(connectionList.getItems());
  }

  public ConnectionInfo getSelectedConnection() {
    return connectionList.getSelectionModel().getSelectedItem();
  }

  public void selectConnection(ConnectionInfo info) {
    connectionList.getSelectionModel().select(info);
  }

  /** Lists the saved connections again. */
  public void refresh() {
    connectionList.getItems().setAll(ServiceHome.getConnections());
    loginButton.setDisable(connectionList.getItems().isEmpty());
  }

  /**
   * Shows the login dialog of each connection in turn. Skipping one goes on to the next; choosing
   * to work offline stops there; quitting ends the program. Then the main window opens.
   */
  public void login() {
    for (ConnectionInfo info : ServiceHome.getConnections()) {
      LoginDialog d = new LoginDialog(getStage(), ServiceHome.getService(info), false);
      d.showAndWait();
      // What the dialog stored (user name, enciphered password) is kept whatever the outcome.
      ServiceHome.saveConnections();
      if (d.isClosed()) {
        quit();
        return;
      }
      if (d.isWorkingOffline()) break;
    }
    finish();
  }

  /** Goes on to the main window without connecting. */
  public void workOffline() {
    ServiceHome.setWorkOffline(true);
    finish();
  }

  public void quit() {
    if (finished) return;
    finished = true;
    close();
    quit.run();
  }

  private void finish() {
    if (finished) return;
    finished = true;
    close();
    openConsole.run();
  }

  /**
   * A new connection of a type, filled in through its login dialog. It is kept once its connection
   * was tried successfully; otherwise it is dropped again.
   */
  public ConnectionInfo addConnection(ServiceType type) {
    ConnectionInfo info = new ConnectionInfo(type);
    ServiceHome.addConnection(info);
    boolean kept = editConnection(info);
    if (!kept) {
      ServiceHome.removeConnection(info);
      // editConnection saved the profile; the file goes back to what it held.
      ServiceHome.saveConnections();
      refresh();
      return null;
    }
    return info;
  }

  /** Edits a connection through its login dialog; returns whether its connection was tried successfully. */
  public boolean editConnection(ConnectionInfo info) {
    if (info == null) return false;
    BaseService service = ServiceHome.getService(info);
    LoginDialog d = new LoginDialog(getStage(), service, true);
    d.showAndWait();
    ServiceHome.saveConnections();
    refresh();
    selectConnection(info);
    return d.isLoginSuccessful();
  }

  public void removeConnection(ConnectionInfo info) {
    if (info == null) return;
    ServiceHome.removeConnection(info);
    ServiceHome.saveConnections();
    refresh();
  }

  @Override
  public void close() {
    super.close();
    // Closing the window without going on counts as quitting.
    if (!finished) quit();
  }
}
