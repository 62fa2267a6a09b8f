package com.melsanex.platform.databean.cell;

import bean.DataBean;
import com.melsanex.common.AsyncRunner;

import java.beans.PropertyChangeListener;
import java.util.function.Consumer;

import javafx.application.Platform;

/**
 * Follows one property of a bean and hands its new value to a callback on the application thread,
 * at most once per DELAY_MS: a burst of changes gives one call with the latest value.
 */
public class DelayedProperty {
  public static final long DELAY_MS = 100;

  private final DataBean bean;
  private final Consumer<Object> callback;
  private final PropertyChangeListener listener;
  private Object value;
  private boolean pending, destroyed;

  public DelayedProperty(DataBean bean, String property, Consumer<Object> callback) {
    this.bean = bean;
    this.callback = callback;
    listener = evt -> changed(evt.getNewValue());
    bean.addPropertyChangeListener(property, listener);
  }

  private void changed(Object v) {
    synchronized (this) {
      value = v;
      if (pending || destroyed) return;
      pending = true;
    }
    AsyncRunner.schedule(() -> Platform.runLater(this::deliver), DELAY_MS);
  }

  private void deliver() {
    Object v;
    synchronized (this) {
      pending = false;
      if (destroyed) return;
      v = value;
    }
    callback.accept(v);
  }

  /** Stops following the bean; a value still waiting is dropped. */
  public void destroy() {
    synchronized (this) { destroyed = true; }
    bean.removePropertyChangeListener(listener);
  }
}
