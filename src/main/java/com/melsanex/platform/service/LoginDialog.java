/*
 * Shows a login form for one service connection and, on Connect, tries to open that connection.
 * Which rows appear depends on what the service's descriptor supports. The rows are filled from
 * the stored ConnectionInfo, and stored passwords, API keys and secrets are decrypted before
 * display. The Connect button runs login() on a background thread; every change to the controls
 * from that thread goes back through UIUtil.runLater. login() builds ConnectionParams from the
 * fields, calls service.connect, and writes the values back into ConnectionInfo. Secrets are
 * encrypted and stored only when a save box is checked, the login succeeded and the dialog is not
 * in editing mode. Callers read the result through isWorkingOffline, isClosed and
 * isLoginSuccessful.
 */
package com.melsanex.platform.service;

import com.melsanex.common.AsyncRunner;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.MWException;
import com.melsanex.common.SymbolEntry;
import com.melsanex.common.Util;
import com.melsanex.common.ui.ImageLoader;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.ConnectionInfo;
import com.melsanex.platform.ui.component.ConfirmationPane;
import com.melsanex.platform.ui.component.MessagePane;
import com.melsanex.platform.ui.component.MessagePane.Type;

import app.chartwindow.BaseDialog;
import com.melsanex.platform.common.BrandInfo.AppIdentity;
import core.Crypto;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

public class LoginDialog extends BaseDialog {
 
  /**
   * Supplies the descriptor that decides which rows, labels and links exist, the ConnectionInfo
   * that is read and updated, and the connect call itself.
   */
  private BaseService service;
  /**
   * Each field stays null when the descriptor lacks the matching feature, and the getters then
   * return null. The API secret has a plain and a masked widget, and showApiSecretProperty picks
   * the one that is laid out and read.
   */
  private TextField usernameField, dataUsernameField, apiKeyField, apiSecretField;
  private PasswordField passwordField, apiSecretPasswordField, dataPasswordField;
  private ComboBox serverBox, dataServerBox, connectionTypeBox;
  /**
   * Switches between the plain and masked API secret widgets; its listener copies the text across
   * and rebuilds the grid.
   */
  private BooleanProperty showApiSecretProperty = new SimpleBooleanProperty(false);
  private CheckBox savePasswordBox, saveConnInfoBox, showApiSecretBox, useDataAccountBox;

  private Button connectButton;
  private Button cancelButton;
  private Button skipButton;
  private Button quitButton;
  /**
   * When true, ConnectionInfo credentials are never cleared or re-saved, the save checkboxes are
   * hidden, and Cancel does not switch the app to offline mode.
   */
  private boolean editing = false;
  private boolean workingOffline = false;
  /**
   * Set only by the overridden close(), for example by Quit. The other buttons set it to false and
   * call super.close() so that it stays false.
   */
  private boolean closed = false;
  private boolean loginSuccessful = false;
  /**
   * Time an error message was dismissed; key releases within 500 ms after it are ignored.
   */
  private long lastErrorTime = 0;
  
  public LoginDialog(Stage stage, BaseService service, boolean editing) {
    super(stage, false);
    this.editing = editing;
    this.service = service;
    final ConnectionInfo info = service.getConnectionInfo();
    final BaseService2 descriptor = service.getDescriptor();
    setTitle(translate("TITLE_LOGIN", descriptor.getServiceName()));
    setIcon(Icon.KEY);
    setMessage(translate(descriptor.getTitleKey(), XmlUtil.escape(descriptor.getServiceName())), 500);
    
    // Opening from the startup pane changes the Cancel label to work-offline and adds Quit and,
    // sometimes, Skip.
    boolean fromStartup = getParentPane() instanceof com.melsanex.platform.ui.startup.StartupPane;
    // login() may block while connecting, so it runs through AsyncRunner. If it returns false, the
    // controls are enabled again on the FX thread. On success the dialog closes through
    // super::close, which leaves closed false.
    connectButton = createButton("BTN_CONNECT", e -> {
      AsyncRunner.execute(() -> {
        if (!login()) {
          UIUtil.runLater(() -> {
            setFieldsEnabled(true);
            connectButton.setDisable(false);
            cancelButton.setDisable(false);
            skipButton.setDisable(false);
          });
          return;
        }
        ServiceHome.setWorkOffline(false);
        closed = false;
        finish(false);
        UIUtil.runLater(super::close);
      });
    });

    // Unless editing, clears credentials that the user chose not to save. For example, with Save
    // password unchecked, both the password and the data password in ConnectionInfo become null
    // before the app switches to offline mode.
    cancelButton = createButton(!this.editing && fromStartup ? "BTN_WORK_OFFLINE" : "BTN_CANCEL", e -> {
      if (!isSavePassword() && !editing) {
        info.setPassword(null);
        info.setDataPassword(null);
      }
      if (!isSaveConnInfo() && !editing) {
        info.setApiKey(null);
        info.setApiSecret(null);
      }
      if (!editing) {
        workingOffline = true;
        ServiceHome.setWorkOffline(true);
      }
      closed = false;
      finish(false);
      super.close();
    });
    
    // Skip is offered only from the startup pane, when not editing, and when more than one
    // connection exists.
    skipButton = createButton("BTN_SKIP", e -> {
      closed = false;
      finish(true);
      super.close();
    });
    
    // Goes through the overridden close(), so isClosed() reports true afterwards.
    quitButton = createButton("BTN_QUIT", e -> {
      finish(false);
      close();
    });
    
    if (fromStartup && !this.editing && ServiceHome.getConnections().size() > 1) {
      setButtons(connectButton, cancelButton, skipButton, quitButton);
    }
    else if (fromStartup && !this.editing) {
      setButtons(connectButton, cancelButton, quitButton);
    }
    else {
      setButtons(connectButton, cancelButton);
    }

    GridPane pane = new GridPane();
    pane.setVgap(scale(4));
    BorderPane.setMargin(pane, createInsets(10, 0, 15, 20));
    setContent(pane);
    
    // Shared by every input. Each key release rechecks whether Connect may be used, and Enter
    // triggers a connect.
    EventHandler<Event> onKeyReleaseHandler = e -> {
      // Ignore key releases that arrive right after an error message was dismissed
      if (System.currentTimeMillis() - lastErrorTime < 500) return;
      updateConnectButton();
      // Cancel and Skip are disabled before firing so they can't be used during the attempt; the
      // Connect handler or the error callback enables them again.
      if (((KeyEvent)e).getCode() == KeyCode.ENTER) {
        if (!connectButton.isDisable()) {
          e.consume();
          cancelButton.setDisable(true);
          skipButton.setDisable(true);
          connectButton.requestFocus();
          connectButton.fire();
        }
      }
    };

    if (descriptor.supportsApiKey()) {
      apiKeyField = createTextField(Crypto.decrypt(info.getApiKey()), 300, descriptor.isApiKeyEditable());
      apiKeyField.setOnKeyReleased(onKeyReleaseHandler);
      apiKeyField.textProperty().addListener((o, old, neu) -> updateConnectButton());
    }
    if (descriptor.supportsApiSecret()) {
      apiSecretField = createTextField(Crypto.decrypt(info.getApiSecret()), 300, true);
      apiSecretField.setOnKeyReleased(onKeyReleaseHandler);
      apiSecretField.textProperty().addListener((o, old, neu) -> updateConnectButton());

      // Both secret widgets start with the same decrypted value, so either one can be shown first.
      apiSecretPasswordField = new PasswordField();
      apiSecretPasswordField.setText(Crypto.decrypt(info.getApiSecret()));
      apiSecretPasswordField.setOnKeyReleased(onKeyReleaseHandler);
      apiSecretPasswordField.textProperty().addListener((o, old, neu) -> updateConnectButton());
      addField(apiSecretPasswordField);
      addField(apiSecretField);

      // Only mirrors the checkbox into showApiSecretProperty; the property listener set up after
      // the first layout does the actual swap.
      showApiSecretBox = createCheckBox("LBL_SHOW_API_SECRET", showApiSecretProperty.get());
      showApiSecretBox.selectedProperty().addListener((o,old,neu) -> {
        showApiSecretProperty.set(neu);
      });

    }
    if (descriptor.supportsUsername()) {
      usernameField = createTextField(info.getUsername(), true);
      usernameField.setOnKeyReleased(onKeyReleaseHandler);
      usernameField.textProperty().addListener((o, old, neu) -> updateConnectButton());
    }
    if (descriptor.supportsPassword()) {
      passwordField = new PasswordField();
      // Decrypts only when a stored password exists; otherwise the field stays blank.
      if (!Util.isEmpty(info.getPassword())) {
        passwordField.setText(Crypto.decrypt(info.getPassword()));
      }
      passwordField.setOnKeyReleased(onKeyReleaseHandler);
      passwordField.textProperty().addListener((o, old, neu) -> updateConnectButton());
      addField(passwordField);
    }
    if (descriptor.supportsServer()) {
      serverBox = createComboBox(descriptor.getServers());
      // Preselects the stored server among the descriptor's server list.
      UIUtil.selectItem(serverBox, descriptor.getServers(), info.getServer());
      serverBox.setOnKeyReleased(onKeyReleaseHandler);
    }
    if (descriptor.supportsDataAccount()) {
      // Starts checked when a separate data username was stored earlier.
      useDataAccountBox = createCheckBox("LBL_USE_DIFF_ACCOUNT_FOR_DATA", !Util.isEmpty(info.getDataUsername()));
      dataUsernameField = createTextField(info.getDataUsername(), true);
      dataUsernameField.setOnKeyReleased(onKeyReleaseHandler);
      dataUsernameField.textProperty().addListener((o, old, neu) -> updateConnectButton());
      
      dataPasswordField = new PasswordField();
      if (!Util.isEmpty(info.getDataPassword())) {
        dataPasswordField.setText(Crypto.decrypt(info.getDataPassword()));
      }
      dataPasswordField.setOnKeyReleased(onKeyReleaseHandler);
      dataPasswordField.textProperty().addListener((o, old, neu) -> updateConnectButton());
      addField(dataPasswordField);

      if (descriptor.supportsServer()) {
        dataServerBox = createComboBox(descriptor.getServers());
        UIUtil.selectItem(dataServerBox, descriptor.getServers(), info.getDataServer());
        dataServerBox.setOnKeyReleased(onKeyReleaseHandler);
      }
      // Toggling rebuilds the grid so the data rows appear or disappear, then refreshes enabling
      // and the Connect check.
      useDataAccountBox.selectedProperty().addListener((o,old,neu) -> {
        rebuildFields();
        updateEnabled();
        updateConnectButton();
      });
    }
    if (descriptor.supportsConnectionType()) {
      connectionTypeBox = createComboBox(descriptor.getConnectionTypes());
      UIUtil.selectItem(connectionTypeBox, descriptor.getConnectionTypes(), info.getConnectionType());
      connectionTypeBox.setOnKeyReleased(onKeyReleaseHandler);
    }
    if (descriptor.supportsPassword()) {
      // Starts checked exactly when a password was stored, which happens only after an earlier
      // save.
      savePasswordBox = createCheckBox("LBL_SAVE_PASSWORD", !Util.isEmpty(info.getPassword()));
    }
    if (descriptor.supportsApiKey()) {
      saveConnInfoBox = createCheckBox("LBL_SAVE_CONN_INFO", !Util.isEmpty(info.getApiKey()));
    }
    
    // Must run after every widget exists, because rebuildFields places them all in the grid.
    rebuildFields();
    // Copies the text from the widget being hidden into the one being shown before rebuilding, so
    // edits carry over. For example, a secret typed into the masked field appears in the plain
    // field when the box is checked.
    showApiSecretProperty.addListener((o, old, neu) -> {
      if (neu) apiSecretField.setText(apiSecretPasswordField.getText());
      else apiSecretPasswordField.setText(apiSecretField.getText());
      rebuildFields();
    });

    updateConnectButton();
    // Focuses the first empty input, checking username, password, API key and then API secret.
    if (usernameField != null && Util.isEmpty(getUsername())) focus(usernameField);
    else if (passwordField != null && Util.isEmpty(getPassword())) focus(passwordField);
    else if (apiKeyField != null && Util.isEmpty(getApiKey())) focus(apiKeyField);
    else if (apiSecretPasswordField != null && Util.isEmpty(getApiSecret())) focus(apiSecretPasswordField);
    
    // A deprecation notice is shown only for two particular service types, and only if the
    // descriptor has a message. It is deferred with runLater so it appears over the finished
    // dialog.
    if (!Util.in(service.getServiceType(), ServiceType.ESIGNAL, ServiceType.OEC)) return;
    if (Util.isEmpty(descriptor.getDeprecationMessage())) return;
    
    UIUtil.runLater(() -> {
      ScrollPane sp = new ScrollPane(createWrappedText(descriptor.getDeprecationMessage(), 450));
      sp.setHbarPolicy(ScrollBarPolicy.NEVER);
      sp.setVbarPolicy(ScrollBarPolicy.AS_NEEDED);
      sp.setFitToWidth(true);
      sp.setPrefHeight(scale(110));
      BorderPane.setMargin(sp, createInsets(5, 0, 10, 0));

      // OK closes only the message pane shown on the host, not the login dialog.
      Button ok = createButton("BTN_OK", e -> getHost().close());
      
      boolean esig = this.service.getServiceType() == ServiceType.ESIGNAL;
      MessagePane mp = new MessagePane(Type.GENERIC, esig ? "TITLE_ESIGNAL_DEPRECATED" : "TITLE_OEC_DEPRECATED", translate(esig ? "MSG_ESIGNAL_DEPRECATED" : "MSG_OEC_DEPRECATED"), 450);
      mp.setButtons(ok);
      mp.setCenter(sp);
      getHost().showPane(mp);
    });
  }
  
  /**
   * Clears the grid and adds rows in a fixed order. The row counter advances only for rows
   * actually added, so missing features leave no gaps. For example, a descriptor with only
   * username and password gives rows 0 and 1, plus the save-password checkbox at row 2 when not
   * editing.
   */
  private void rebuildFields() {
    BaseService2 descriptor = service.getDescriptor();
    int row = 0;
    GridPane pane = (GridPane)getContent();
    pane.getChildren().clear();
    if (descriptor.supportsApiKey()) {
      pane.add(alignLabel(createLabel(descriptor.getApiKeyLabel())), 0, row);
      pane.add(apiKeyField, 1, row++);
    }
    if (descriptor.supportsApiSecret()) {
      pane.add(alignLabel(createLabel(descriptor.getApiSecretLabel())), 0, row);
      pane.add(showApiSecretProperty.get() ? apiSecretField : apiSecretPasswordField, 1, row++);
    }
    if (descriptor.supportsUsername()) {
      pane.add(alignLabel(createLabel(descriptor.getUsernameLabel())), 0, row);
      pane.add(usernameField, 1, row++);
    }
    if (descriptor.supportsPassword()) {
      pane.add(alignLabel(createLabel(descriptor.getPasswordLabel())), 0, row);
      pane.add(passwordField, 1, row++);
    }
    if (descriptor.supportsServer()) {
      pane.add(alignLabel(createLabel(descriptor.getServerLabel())), 0, row);
      pane.add(serverBox, 1, row++);
    }
    if (descriptor.supportsDataAccount()) {
      // The checkbox occupies column 1 with no label; the data rows follow only while it is
      // checked.
      pane.add(useDataAccountBox, 1, row++);
      if (useDataAccountBox.isSelected()) {
        pane.add(alignLabel(createLabel(descriptor.getDataUsernameLabel())), 0, row);
        pane.add(dataUsernameField, 1, row++);
        pane.add(alignLabel(createLabel(descriptor.getDataPasswordLabel())), 0, row);
        pane.add(dataPasswordField, 1, row++);
        if (descriptor.supportsServer()) {
          // The data server row reuses the main server label.
          pane.add(alignLabel(createLabel(descriptor.getServerLabel())), 0, row);
          pane.add(dataServerBox, 1, row++);
        }
      }
    }
    if (descriptor.supportsConnectionType()) {
      pane.add(alignLabel(createLabel(descriptor.getConnectionTypeLabel())), 0, row);
      pane.add(connectionTypeBox, 1, row++);
    }
    // Both save checkboxes are hidden in editing mode, which also ignores them in login() and
    // Cancel.
    if (descriptor.supportsPassword() && !editing) {
      pane.add(savePasswordBox, 1, row++);
    }
    if (descriptor.supportsApiKey() && !editing) {
      pane.add(saveConnInfoBox, 1, row++);
    }
    if (descriptor.supportsApiSecret()) {
      pane.add(showApiSecretBox, 1, row++);
    }
    // A help link takes precedence; the signup link is added only when there is no help URL.
    if (!Util.isEmpty(descriptor.getHelpUrl())) {
      Hyperlink link = new Hyperlink(translate(descriptor.getHelpLabelKey()));
      link.setOnAction(e -> UIUtil.openBrowser(descriptor.getHelpUrl()));
      pane.add(link, 1, row++);
    }
    else if (!Util.isEmpty(descriptor.getSignupUrl())) {
      Hyperlink link = new Hyperlink(translate(descriptor.getSignupLabelKey()));
      link.setOnAction(e -> UIUtil.openBrowser(descriptor.getSignupUrl()));
      pane.add(link, 1, row++);
    }

    // One service type gets a logo in column 2 that spans rows 0–2 beside the inputs.
    if (descriptor.getServiceType() == ServiceType.DXFEED) {
      ImageView img = new ImageView(ImageLoader.load("images/logos/dxfeed.png"));
      img.setPreserveRatio(true);
      img.setFitHeight(75);
      GridPane.setValignment(img, VPos.TOP);
      GridPane.setMargin(img, createInsets(0, 0, 0, 15));
      pane.add(img, 2, 0, 1, 3);
    }
    window.redecorate();
  }
  
  /**
   * Marks the dialog as dismissed without a result; the buttons bypass this by calling
   * super.close().
   */
  @Override
  public void close() {
    closed = true;
    super.close();
  }

  public String getApiKey() {
    return apiKeyField == null ? null : Util.trim(apiKeyField.getText());
  }

  /**
   * Reads whichever widget is visible, because only that one receives the user's typing; the other
   * is synced only when the box is toggled.
   */
  public String getApiSecret() {
    if (showApiSecretProperty.get()) {
      return apiSecretField == null ? null : Util.trim(apiSecretField.getText());
    }
    else {
      return apiSecretPasswordField == null ? null : Util.trim(apiSecretPasswordField.getText());
    }
  }

  public String getUsername() {
    return usernameField == null ? null : Util.trim(usernameField.getText());
  }

  public String getPassword() {
    return passwordField == null ? null : Util.trim(passwordField.getText());
  }

  public String getDataUsername() {
    return dataUsernameField == null ? null : Util.trim(dataUsernameField.getText());
  }

  public String getDataPassword() {
    return dataPasswordField == null ? null : Util.trim(dataPasswordField.getText());
  }

  /**
   * Returns the key of the selected SymbolEntry as a string and relies on the combo having a
   * selected value.
   */
  public String getServer() {
    return serverBox == null ? null : Util.toString(((SymbolEntry)serverBox.getValue()).getKey());
  }

  public String getDataServer() {
    return dataServerBox == null ? null : Util.toString(((SymbolEntry)dataServerBox.getValue()).getKey());
  }
  
  /**
   * Returns the raw key object, not a string, unlike the server getters.
   */
  public Object getConnectionType() {
    return connectionTypeBox == null ? null : ((SymbolEntry)connectionTypeBox.getValue()).getKey();
  }
  
  public boolean isWorkingOffline() {
    return workingOffline;
  }
  
  public boolean isClosed() {
    return closed;
  }
  
  public boolean isLoginSuccessful() {
    return loginSuccessful;
  }

  /**
   * Counts as false when the descriptor has no password support and the checkbox was never
   * created.
   */
  private boolean isSavePassword() {
    return savePasswordBox == null ? false : savePasswordBox.isSelected();
  }

  private boolean isSaveConnInfo() {
    return saveConnInfoBox == null ? false : saveConnInfoBox.isSelected();
  }

  /**
   * Right-aligns a label in its grid cell and pads it on both sides.
   */
  private Node alignLabel(Node node) {
    GridPane.setHalignment(node, HPos.RIGHT);
    GridPane.setMargin(node, createInsets(0, 8, 0, 8));
    return node;
  }

  /**
   * Runs on a background thread, so every UI change is posted with runLater. It returns true only
   * when connect returns true without throwing; on any exception it shows an error and returns
   * false.
   */
  private boolean login() {
    try {
      ConnectionInfo info = service.getConnectionInfo();
      UIUtil.runLater(() -> {
        getScene().setCursor(Cursor.WAIT);
        connectButton.setDisable(true);
        cancelButton.setDisable(true);
        skipButton.setDisable(true);
        setFieldsEnabled(false);
      });
      // Stored secrets are removed before connecting unless they are to be saved. The newly
      // entered ones are written back further down, and only after a successful connect.
      if (!isSavePassword() && !editing) {
        info.setPassword(null);
        info.setDataPassword(null);
      }
      if (!isSaveConnInfo() && !editing) {
        info.setApiKey(null);
        info.setApiSecret(null);
      }
      
      ConnectionParams params = new ConnectionParams();
      params.setApiKey(getApiKey());
      params.setApiSecret(getApiSecret());
      params.setUsername(getUsername());
      params.setPassword(getPassword());
      params.setServer(getServer());
      // The separate data credentials are sent only while the data-account checkbox is selected.
      if (useDataAccountBox != null && useDataAccountBox.isSelected()) {
        params.setDataUsername(getDataUsername());
        params.setDataPassword(getDataPassword());
        params.setDataServer(getDataServer());
      }
      params.setConnectionType(getConnectionType());

      // Username, connection type and servers are written back whenever connect returns, whatever
      // its result. Passwords and keys are stored, encrypted, only on success.
      loginSuccessful = service.connect(params, editing);
      info.setUsername(getUsername());
      info.setConnectionType(getConnectionType());
      info.setServer(getServer());
      if (useDataAccountBox != null && useDataAccountBox.isSelected()) {
        info.setDataUsername(getDataUsername());
        info.setDataServer(getDataServer());
      }
      if (loginSuccessful && isSavePassword() && !editing) {
        info.setPassword(Crypto.encrypt(getPassword()));
        if (useDataAccountBox != null && useDataAccountBox.isSelected()) {
          info.setDataPassword(Crypto.encrypt(getDataPassword()));
        }
      }
      if (loginSuccessful && isSaveConnInfo() && !editing) {
        info.setApiKey(Crypto.encrypt(getApiKey()));
        info.setApiSecret(Crypto.encrypt(getApiSecret()));
      }
    }
    catch (Throwable e) {
      // One specific error code replaces the generic title and the exception message with the
      // app's access-fee texts. Stack traces are printed only for exceptions other than
      // MWException.
      String title = translate("TITLE_LOGIN_ERROR");
      String msg = e.getMessage();
      if (e instanceof MWException) {
        MWException mw = (MWException)e;
        if (mw.isError(ErrorCodes.E_CQG_API_ACCESS_FEE)) {
          title = AppIdentity.getAccessFeeErrorTitle();
          msg = AppIdentity.getAccessFeeErrorMessage();
        }
      }
      else e.printStackTrace();

        final String title2 = title;
        final String msg2 = msg;
      // Runs when the error is dismissed. Recording the time makes the key handler ignore releases
      // for 500 ms. For example, a dismissal at 1000 ms followed by an Enter release at 1200 ms
      // gives a 200 ms gap, so no new connect starts.
      UIUtil.runLater(() -> showError(title2, msg2, ee -> {
        lastErrorTime = System.currentTimeMillis();
        ee.consume();
        setFieldsEnabled(true);
        updateConnectButton();
        cancelButton.setDisable(false);
        skipButton.setDisable(false);
        if (passwordField != null) passwordField.requestFocus();
      }));
      return false;
    }
    finally {
      // Resets the wait cursor on both the success and the failure path.
      UIUtil.runLater(() -> getScene().setCursor(Cursor.DEFAULT));
    }
    
    // Runs whenever connect did not throw. When warnings are enabled it shows either the
    // access-fee confirmation or a plain warning, not both.
    if (service.getDescriptor().isWarningsEnabled()) {
      if (AppIdentity.showAccessFeeWarning() && AppSettings.isShowRulers() && !Util.isEmpty(AppIdentity.getAccessFeeMessage())) {
        UIUtil.runLater(() -> {
          ConfirmationPane mp = new ConfirmationPane(Type.WARNING, AppIdentity.getAccessFeeTitle(), AppIdentity.getAccessFeeMessage());
          mp.show(this);
          // The confirmation is shown only while this setting is true. Confirming stores false, so
          // the confirmation is not shown again.
          AppSettings.setShowRulers(!mp.isConfirmed());
        });
      }
      else if (!Util.isEmpty(AppIdentity.getWarningMessage())) {
        UIUtil.runLater(() -> {
          new MessagePane(Type.WARNING, AppIdentity.getWarningTitle(), AppIdentity.getWarningMessage(), 450).show(this);
        });
      }
    }
    return loginSuccessful;
  }
  
  /**
   * Keeps the data username, password and server enabled only while the data-account checkbox is
   * checked.
   */
  @Override
  public void enableFields() {
    if (useDataAccountBox != null) {
      dataUsernameField.setDisable(!useDataAccountBox.isSelected());
      dataPasswordField.setDisable(!useDataAccountBox.isSelected());
      if (dataServerBox != null)
        dataServerBox.setDisable(!useDataAccountBox.isSelected());
    }
  }
  
  /**
   * The data widgets exist only together with useDataAccountBox, and they are enabled only when
   * the flag is true and that box is checked.
   */
  private void setFieldsEnabled(boolean flag) {
    if (apiKeyField != null) apiKeyField.setDisable(!flag);
    if (apiSecretField != null) apiSecretField.setDisable(!flag);
    if (apiSecretPasswordField != null) apiSecretPasswordField.setDisable(!flag);
    if (usernameField != null) usernameField.setDisable(!flag);
    if (passwordField != null) passwordField.setDisable(!flag);
    if (serverBox != null) serverBox.setDisable(!flag);
    if (connectionTypeBox != null) connectionTypeBox.setDisable(!flag);
    if (savePasswordBox != null) savePasswordBox.setDisable(!flag);
    if (saveConnInfoBox != null) saveConnInfoBox.setDisable(!flag);
    if (showApiSecretBox != null) showApiSecretBox.setDisable(!flag);
    if (useDataAccountBox != null) useDataAccountBox.setDisable(!flag);
    if (dataUsernameField != null) dataUsernameField.setDisable(!(flag &&useDataAccountBox.isSelected()));
    if (dataPasswordField != null) dataPasswordField.setDisable(!(flag &&useDataAccountBox.isSelected()));
    if (dataServerBox != null) dataServerBox.setDisable(!(flag &&useDataAccountBox.isSelected()));
  }

  /**
   * Chooses between three rules. With username and password fields, the button is disabled if
   * either is empty or ServiceHome.isAutoConnect() is false; a checked data account adds its two
   * fields to that test. With an editable API key, it is enabled when the key, and any secret, is
   * non-empty. Otherwise it follows isAutoConnect(). For example, username "a" with an empty
   * password leaves Connect disabled.
   */
  private void updateConnectButton() {
    if (passwordField != null && usernameField != null) {
      boolean enabled =  Util.isEmpty(getPassword()) || Util.isEmpty(getUsername()) || !ServiceHome.isAutoConnect();
      if (useDataAccountBox != null && useDataAccountBox.isSelected()) {
        enabled = enabled || Util.isEmpty(getDataPassword()) || Util.isEmpty(getDataUsername());
      }
      connectButton.setDisable(enabled);
    }
    else if (apiKeyField != null && service.getDescriptor().isApiKeyEditable()) {
      boolean enabled =  !Util.isEmpty(getApiKey());
      if (apiSecretPasswordField != null) {
        enabled &= !Util.isEmpty(getApiSecret());
      }
      connectButton.setDisable(!enabled);
    }
    else connectButton.setDisable(!ServiceHome.isAutoConnect());
  }
}
