package com.melsanex.common.ui.util;

import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;

/**
 * Ties a synthetic property to one named value of whatever object its source currently holds. The
 * value is read through the object's {@code get(String)} method or else its bean getter
 * ({@code getName}/{@code isName}), and written through {@code set(String, Object)} or else the bean
 * setter. When the object reports changes ({@code addPropertyChangeListener}), changes of the named
 * value, or of all values (a null name), refresh the property; so does a new object in the source.
 */
final class SyntheticLink {
  interface Owner {
    /** Called with the target's current value, on the JavaFX thread when it is running. */
    void refresh(Object value);
  }

  private final ObservableValue<?> source;
  private final String key;
  private final Owner owner;
  private Object target;
  private final PropertyChangeListener listener;

  SyntheticLink(ObservableValue<?> source, String key, Owner owner) {
    this.source = source;
    this.key = key;
    this.owner = owner;
    this.listener = evt -> {
      if (evt.getPropertyName() == null || key.equals(evt.getPropertyName())) refreshLater();
    };
    source.addListener((o, oldValue, newValue) -> attach(newValue));
    attach(source.getValue());
  }

  private void attach(Object newTarget) {
    if (target != null) call(target, "removePropertyChangeListener", listener);
    target = newTarget;
    if (target != null) call(target, "addPropertyChangeListener", listener);
    owner.refresh(read());
  }

  private void refreshLater() {
    if (Platform.isFxApplicationThread()) owner.refresh(read());
    else {
      try {
        Platform.runLater(() -> owner.refresh(read()));
      }
      catch (IllegalStateException e) {
        // the JavaFX toolkit is not running
        owner.refresh(read());
      }
    }
  }

  /** The named value of the current object, or null when there is no object or no such value. */
  Object read() {
    Object t = source.getValue();
    if (t == null) return null;
    Method m = find(t, "get", String.class);
    try {
      if (m != null) return m.invoke(t, key);
      m = find(t, "get" + cap(key));
      if (m == null) m = find(t, "is" + cap(key));
      return m == null ? null : m.invoke(t);
    }
    catch (ReflectiveOperationException e) {
      return null;
    }
  }

  /** Writes the named value of the current object; returns false when there is nowhere to write. */
  boolean write(Object value) {
    Object t = source.getValue();
    if (t == null) return false;
    try {
      Method m = find(t, "set", String.class, Object.class);
      if (m != null) {
        m.invoke(t, key, value);
        return true;
      }
      for (Method s : t.getClass().getMethods()) {
        if (s.getName().equals("set" + cap(key)) && s.getParameterCount() == 1) {
          s.invoke(t, value);
          return true;
        }
      }
    }
    catch (ReflectiveOperationException | IllegalArgumentException e) {
      return false;
    }
    return false;
  }

  private static String cap(String s) {
    return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  private static Method find(Object t, String name, Class<?>... params) {
    try {
      return t.getClass().getMethod(name, params);
    }
    catch (NoSuchMethodException e) {
      return null;
    }
  }

  private static void call(Object t, String name, PropertyChangeListener l) {
    Method m = find(t, name, PropertyChangeListener.class);
    if (m == null) return;
    try {
      m.invoke(t, l);
    }
    catch (ReflectiveOperationException e) {
      // the object does not take listeners
    }
  }
}
