package com.melsanex.common.ui.util;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

/**
 * An object property that stands for one named value of whatever object the source holds (see
 * {@link SyntheticLink}): it follows the object's value, and setting it sets the value. With no
 * object it reads null.
 */
public class SyntheticObjectProperty<T> extends SimpleObjectProperty<T> {
  private final SyntheticLink link;
  private boolean refreshing;

  @SuppressWarnings("unchecked")
  public SyntheticObjectProperty(ObservableValue<?> source, String key) {
    link = new SyntheticLink(source, key, value -> {
      refreshing = true;
      try {
        super.set((T) value);
      }
      finally {
        refreshing = false;
      }
    });
  }

  @Override
  public void set(T value) {
    if (!refreshing) link.write(value);
    super.set(value);
  }
}
