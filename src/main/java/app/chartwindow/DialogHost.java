package app.chartwindow;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javafx.stage.Window;

/**
 * The root of a window that shows panes over its content: a message or a question shown over a
 * dialog or a window covers it until closed. close() closes the topmost pane, or the window when
 * no pane is shown over it.
 */
public class DialogHost extends StackPane {
  private final Node base;
  private final List<BaseDialog> panes = new ArrayList<>();

  public DialogHost(Node base) {
    this.base = base;
    getChildren().add(base);
  }

  /** The window's own content, under any pane shown over it. */
  public Node getBase() {
    return base;
  }

  /** The pane shown last and not yet closed, or null. */
  public BaseDialog getTopPane() {
    return panes.isEmpty() ? null : panes.get(panes.size() - 1);
  }

  /** Shows pane over everything in this window until the pane is closed. */
  public void showPane(BaseDialog pane) {
    StackPane layer = new StackPane(pane);
    layer.getStyleClass().add("dialog-layer");
    layer.setStyle("-fx-background-color: rgba(0,0,0,0.35);");
    StackPane.setAlignment(pane, Pos.CENTER);
    pane.setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);
    pane.setStyle("-fx-background-color: -fx-background; -fx-border-color: -fx-box-border; -fx-padding: 10;");
    panes.add(pane);
    pane.setShownIn(this);
    getChildren().add(layer);
    pane.applyFocus();
  }

  /**
   * Shows pane over this window and returns when it is closed. Events go on being handled
   * meanwhile; this must be called on the application thread.
   */
  public void showPaneAndWait(BaseDialog pane) {
    showPane(pane);
    if (panes.contains(pane)) Platform.enterNestedEventLoop(pane);
  }

  void removePane(BaseDialog pane) {
    int i = panes.indexOf(pane);
    if (i < 0) return;
    panes.remove(i);
    getChildren().remove(i + 1);
    pane.setShownIn(null);
    try {
      Platform.exitNestedEventLoop(pane, null);
    } catch (IllegalArgumentException e) {
      // No loop was entered for this pane: it was shown without waiting.
    }
  }

  /** Closes the topmost pane shown over this window; with none, closes the window. */
  public void close() {
    BaseDialog top = getTopPane();
    if (top != null) {
      top.close();
      return;
    }
    Window w = getWindow();
    if (w != null) w.hide();
  }

  /** Sizes the window to its content again after rows were added or removed. */
  public void redecorate() {
    Window w = getWindow();
    if (w != null && w.isShowing()) w.sizeToScene();
  }

  private Window getWindow() {
    return getScene() == null ? null : getScene().getWindow();
  }
}
