package actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;

/**
 * The actions of one window, by key. A window binds its own actions; parts of the window (the
 * chart's action hub) add theirs to the same manager. Adding a key again replaces its entry.
 */
public class ActionManager {
  private final Map<ActionKey, ActionEntry> entries = new LinkedHashMap<>();
  private final Map<String, List<ActionKey>> groups = new LinkedHashMap<>();

  /** A plain action. */
  public ActionEntry addAction(ActionKey key, EventHandler handler) {
    return addEntry(new ActionEntry(key, handler));
  }

  /** An action that consumes the event (the key press) that fired it when the handler returns true. */
  public ActionEntry addConsumingAction(ActionKey key, Predicate<Event> handler) {
    return addEntry(new ActionEntry(key, (EventHandler<Event>) e -> {
      if (handler.test(e)) e.consume();
    }));
  }

  /** An action usable only while enabled is true. */
  public ActionEntry addConditionalAction(ActionKey key, ObservableBooleanValue enabled, EventHandler handler) {
    return addEntry(new ActionEntry(key, enabled, null, handler));
  }

  /** A toggle that flips the property. */
  public ActionEntry addToggle(ActionKey key, BooleanProperty property) {
    return addEntry(new ActionEntry(key, null, property, null));
  }

  /**
   * A toggle shown as on while selected is true and usable while enabled is true (null: always).
   * With no handler, firing it flips selected.
   */
  public ActionEntry addToggleAction(ActionKey key, ObservableBooleanValue enabled, ObservableBooleanValue selected, EventHandler handler) {
    return addEntry(new ActionEntry(key, enabled, selected, handler));
  }

  /** An action shown as a control of its own (a chooser, a search box) on a tool bar. */
  public ActionEntry addControl(ActionKey key, Function<Node, Node> factory, EventHandler handler) {
    ActionEntry e = new ActionEntry(key, handler);
    e.setControlFactory(factory);
    return addEntry(e);
  }

  public ActionEntry addEntry(ActionEntry entry) {
    ActionEntry old = entries.put(entry.getKey(), entry);
    if (old != null && old != entry) old.destroy();
    return entry;
  }

  /** Window-level binding of a toggle to a property of the window. */
  public ActionEntry bind(ActionKey key, BooleanProperty property) {
    return addToggle(key, property);
  }

  /** Window-level binding of an action to a handler. */
  public ActionEntry bind(ActionKey key, EventHandler handler) {
    return addAction(key, handler);
  }

  /** Names a set of actions shown together (one tool bar button with a menu, a radio group). */
  public void addGroup(String name, ActionKey... keys) {
    groups.put(name, new ArrayList<>(Arrays.asList(keys)));
  }

  public List<ActionKey> getGroup(String name) {
    List<ActionKey> g = groups.get(name);
    return g == null ? new ArrayList<>() : new ArrayList<>(g);
  }

  public ActionEntry getEntry(ActionKey key) {
    return entries.get(key);
  }

  public List<ActionEntry> getEntries() {
    return new ArrayList<>(entries.values());
  }

  /** Runs the action of key; false when the window has no such action or it is disabled. */
  public boolean fire(ActionKey key) {
    ActionEntry e = entries.get(key);
    if (e == null || !e.isEnabled()) return false;
    e.fire();
    return true;
  }

  public void destroy() {
    for (ActionEntry e : entries.values()) e.destroy();
    entries.clear();
    groups.clear();
  }
}
