package actions;

import com.melsanex.platform.common.Labels;

import java.util.function.Function;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.WeakChangeListener;
import javafx.beans.value.WritableBooleanValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.MenuItem;

/**
 * One action of a window: what it does (a handler), when it can be used (an enabled state) and,
 * for a toggle, whether it is on (a selected state). Menus and tool bars are built from entries,
 * and every item built follows the entry's state.
 */
public class ActionEntry {
  private final ActionKey key;
  private final ObservableBooleanValue enabled;
  private final ObservableBooleanValue selected;
  private final EventHandler handler;
  private Function<Node, Node> controlFactory;

  public ActionEntry(ActionKey key, EventHandler handler) {
    this(key, null, null, handler);
  }

  /**
   * A null enabled state means always enabled; a null selected state makes a plain action. A toggle
   * without a handler flips its selected state when fired.
   */
  public ActionEntry(ActionKey key, ObservableBooleanValue enabled, ObservableBooleanValue selected, EventHandler handler) {
    this.key = key;
    this.enabled = enabled;
    this.selected = selected;
    this.handler = handler;
  }

  public ActionKey getKey() {
    return key;
  }

  /** The text shown for this action: its label, or its name made readable when it has none. */
  public String getText() {
    String name = key.name();
    String text = Labels.get(name);
    if (text != null && !text.equals(name)) return text;
    String s = name.replace('_', ' ').toLowerCase();
    return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  /** The selected state of a toggle, or null for a plain action. */
  public ObservableBooleanValue selectedProperty() {
    return selected;
  }

  public ObservableBooleanValue enabledProperty() {
    return enabled;
  }

  public boolean isEnabled() {
    return key.isAllowed() && (enabled == null || enabled.get());
  }

  public boolean isSelected() {
    return selected != null && selected.get();
  }

  public boolean isToggle() {
    return selected != null;
  }

  void setControlFactory(Function<Node, Node> controlFactory) {
    this.controlFactory = controlFactory;
  }

  /** Builds the tool bar control of this action, or null when it is not a control action. */
  public Node createControl(Node parent) {
    return controlFactory == null ? null : controlFactory.apply(parent);
  }

  /** Runs the action; a disabled action does nothing. */
  public void fire() {
    fire(new ActionEvent());
  }

  @SuppressWarnings("unchecked")
  public void fire(Event e) {
    if (!isEnabled()) return;
    if (handler != null) {
      handler.handle(e);
    } else if (selected instanceof WritableBooleanValue) {
      ((WritableBooleanValue) selected).set(!selected.get());
    }
  }

  /**
   * A menu item for this action: a check item for a toggle, a plain item otherwise. text replaces
   * the action's own text when not null. The item follows the enabled and selected states for as
   * long as it lives.
   */
  public MenuItem createMenuItem(String text) {
    String t = text == null ? getText() : text;
    MenuItem item;
    if (selected != null) {
      CheckMenuItem check = new CheckMenuItem(t);
      check.setSelected(selected.get());
      ChangeListener<Boolean> follow = (o, old, neu) -> check.setSelected(neu);
      // The item keeps the listener; the state only holds it weakly, so a dropped menu is freed.
      check.getProperties().put(this, follow);
      selected.addListener(new WeakChangeListener<>(follow));
      item = check;
    } else {
      item = new MenuItem(t);
    }
    if (!key.isAllowed()) {
      item.setDisable(true);
    } else if (enabled != null) {
      item.setDisable(!enabled.get());
      ChangeListener<Boolean> follow = (o, old, neu) -> item.setDisable(!neu);
      item.getProperties().put(enabled, follow);
      enabled.addListener(new WeakChangeListener<>(follow));
    }
    item.setOnAction(e -> {
      // A check item has already flipped itself; the entry's state is the one that counts.
      if (item instanceof CheckMenuItem) ((CheckMenuItem) item).setSelected(isSelected());
      fire(e);
    });
    return item;
  }

  /** Drops the links to the window's state. */
  public void destroy() {
    controlFactory = null;
  }
}
