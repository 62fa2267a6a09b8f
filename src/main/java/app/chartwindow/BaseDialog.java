package app.chartwindow;

import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.ui.component.MessagePane;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * A dialog: a title, a message, content and a row of buttons. It shows in a window of its own over
 * its owner window (show, showAndWait), or over another pane's window (DialogHost.showPane). The
 * pane in which the owner window shows its content is the dialog's parent pane.
 */
public class BaseDialog extends FormPane {
  /** The root of the dialog's own window, with this dialog as its content. */
  protected final DialogHost window;
  private final Stage owner;
  private final boolean resizable;
  private Stage stage;
  private DialogHost shownIn;
  private boolean skipped = false;
  private String title = "";
  private Icon icon;
  private final Label titleLabel = new Label();
  private final Label messageLabel = new Label();
  private final HBox buttonBar = new HBox();
  private final VBox top;

  public BaseDialog(Stage owner, boolean resizable) {
    this.owner = owner;
    this.resizable = resizable;
    titleLabel.setStyle("-fx-font-weight: bold;");
    titleLabel.setGraphicTextGap(scale(6));
    messageLabel.setWrapText(true);
    top = new VBox(scale(6));
    top.setPadding(createInsets(10, 10, 0, 10));
    buttonBar.setAlignment(Pos.CENTER_RIGHT);
    buttonBar.setSpacing(scale(6));
    buttonBar.setPadding(createInsets(6, 10, 10, 10));
    setTop(top);
    setBottom(buttonBar);
    updateTop();
    window = new DialogHost(this);
  }

  public Stage getOwner() {
    return owner;
  }

  /**
   * The pane in which the owner window shows its content (for a window showing panes over its
   * content, the content under them), or null without an owner window.
   */
  public Node getParentPane() {
    if (owner == null || owner.getScene() == null) return null;
    Node root = owner.getScene().getRoot();
    return root instanceof DialogHost ? ((DialogHost) root).getBase() : root;
  }

  /** Where panes shown over this dialog go: the window this dialog is shown over, or its own. */
  public DialogHost getHost() {
    return shownIn != null ? shownIn : window;
  }

  void setShownIn(DialogHost host) {
    shownIn = host;
    updateTop();
  }

  /** The dialog's own window while it is shown in one, or null. */
  public Stage getStage() {
    return stage;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title == null ? "" : title;
    titleLabel.setText(this.title);
    if (stage != null) stage.setTitle(this.title);
  }

  public Icon getIcon() {
    return icon;
  }

  public void setIcon(Icon icon) {
    this.icon = icon;
    titleLabel.setGraphic(icon == null ? null : icon.createGraphic(Color.GRAY));
  }

  /** The text above the content, wrapped at width (in pixels at the default font size). */
  public void setMessage(String message, int width) {
    messageLabel.setText(plainText(message));
    messageLabel.setMaxWidth(scale(width));
    messageLabel.setPrefWidth(scale(width));
    updateTop();
  }

  public String getMessage() {
    return messageLabel.getText();
  }

  /** Messages may carry simple markup and escaped characters; they are shown as plain text. */
  private static String plainText(String s) {
    if (s == null) return "";
    return s.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
  }

  // The title line is shown only over another window; a window of its own has a title bar.
  private void updateTop() {
    top.getChildren().clear();
    if (shownIn != null || stage == null) top.getChildren().add(titleLabel);
    if (!messageLabel.getText().isEmpty()) top.getChildren().add(messageLabel);
  }

  public void setContent(Node content) {
    setCenter(content);
  }

  public Node getContent() {
    return getCenter();
  }

  public void setButtons(Button... buttons) {
    buttonBar.getChildren().setAll(buttons);
  }

  public Button[] getButtons() {
    return buttonBar.getChildren().toArray(new Button[0]);
  }

  /** Shows this dialog in a window of its own over its owner window. */
  public void show() {
    createStage().show();
    applyFocus();
  }

  /** Shows this dialog in a window of its own and returns when that window is closed. */
  public void showAndWait() {
    Stage s = createStage();
    applyFocus();
    s.showAndWait();
  }

  private Stage createStage() {
    if (stage != null) return stage;
    stage = new Stage();
    if (owner != null) {
      stage.initOwner(owner);
      stage.initModality(Modality.WINDOW_MODAL);
    }
    stage.setResizable(resizable);
    stage.setTitle(title);
    // Closing the window is closing the dialog, so subclasses see every way out in close().
    stage.setOnCloseRequest(e -> {
      e.consume();
      close();
    });
    stage.setScene(new Scene(window));
    updateTop();
    return stage;
  }

  /**
   * Records how the user ended the dialog, before it closes: skipped is true when the user passed
   * over it (went on without using it), false when a button of its own ended it.
   */
  protected void finish(boolean skipped) {
    this.skipped = skipped;
  }

  /** True when the user passed over the dialog (see finish). */
  public boolean isSkipped() {
    return skipped;
  }

  /** Closes this dialog: takes it from over the window it covers, or closes its own window. */
  public void close() {
    if (shownIn != null) {
      shownIn.removePane(this);
    }
    else if (stage != null) {
      stage.hide();
    }
  }

  /** Shows an error over this dialog; handler runs when the user dismisses it. */
  public void showError(String title, String message, EventHandler<ActionEvent> handler) {
    if (!Platform.isFxApplicationThread()) {
      Platform.runLater(() -> showError(title, message, handler));
      return;
    }
    MessagePane mp = new MessagePane(MessagePane.Type.ERROR, title, message, 400);
    mp.setButtons(mp.createButton("BTN_OK", e -> {
      if (handler != null) handler.handle(e);
      mp.close();
    }));
    mp.show(this);
  }
}
