package actions;

import options.AllowedOption;

/**
 * Names one action of a window (a menu item, a key, a tool bar button). The name is also the key
 * of its text in the labels bundle.
 */
public interface ActionKey extends AllowedOption {
  String name();

  @Override
  default boolean isAllowed() {
    return true;
  }
}
