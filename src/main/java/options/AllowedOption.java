package options;

/**
 * An option (an action, a tool bar item) that the edition the program runs as may or may not
 * offer. Lists of options read from the settings keep only the allowed ones.
 */
public interface AllowedOption {
  boolean isAllowed();
}
