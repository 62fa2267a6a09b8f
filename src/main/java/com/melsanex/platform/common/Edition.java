package com.melsanex.platform.common;

/**
 * The edition the program is built as: the one place the feature gates (FeatureAccess) and the
 * brand texts answer from. STANDARD is the full program; SIMPLE leaves out the advanced analysis
 * tools; ALPHA, BETA and GAMMA are full editions sold under a partner's name. A build of another
 * edition changes BUILT_AS.
 */
public class Edition {
  public enum Kind { STANDARD, SIMPLE, ALPHA, BETA, GAMMA }

  public static final Kind BUILT_AS = Kind.STANDARD;

  private static final Kind current = BUILT_AS;

  public static Kind get() { return current; }

  public static boolean isSimpleEdition() { return current == Kind.SIMPLE; }
  public static boolean isAlphaEdition() { return current == Kind.ALPHA; }
  public static boolean isBetaEdition() { return current == Kind.BETA; }
  public static boolean isGammaEdition() { return current == Kind.GAMMA; }

  /** Every edition but the simple one has the full set of analysis tools. */
  public static boolean isFull() { return current != Kind.SIMPLE; }

  /** The trade panel is part of every edition but the simple one. */
  public static boolean hasTradePanel() { return isFull(); }
}
