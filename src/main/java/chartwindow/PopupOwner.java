package chartwindow;

import javafx.scene.Node;

/**
 * A part of a window that shows popups (context menus) over itself: the node they are shown from.
 */
public interface PopupOwner {
  /** The node popups are anchored to: the part itself when it is a node. */
  default Node getPopupOwner() {
    return this instanceof Node ? (Node) this : null;
  }
}
