package com.melsanex.common.ui.util;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;

/**
 * A boolean property that stands for one named flag of whatever object the source holds (see
 * {@link SyntheticLink}): it follows the object's flag, and setting it sets the flag. With no object
 * it reads false.
 */
public class SyntheticBooleanProperty extends SimpleBooleanProperty {
  private final SyntheticLink link;
  private boolean refreshing;

  public SyntheticBooleanProperty(ObservableValue<?> source, String key) {
    link = new SyntheticLink(source, key, value -> {
      refreshing = true;
      try {
        super.set(Boolean.TRUE.equals(value));
      }
      finally {
        refreshing = false;
      }
    });
  }

  @Override
  public void set(boolean value) {
    if (!refreshing) link.write(value);
    super.set(value);
  }
}
