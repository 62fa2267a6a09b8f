// Stand-in for the broker API (the real one is a native library talking to the broker's servers):
// part of an in-process simulated exchange, see REngine.
package com.melsanex.platform.service.rithmic.api;

/** The price increment that applies from lowPrice up to highPrice. */
public class RPriceIncr {
  public double lowPrice;
  public double highPrice;
  public double increment;

  /** This increment as a rule: its price range and tick. */
  public Rule toRule() {
    return new Rule(lowPrice, highPrice, increment);
  }

  /** A tick size that applies to prices from fromPrice up to (not including) toPrice. */
  public static final class Rule {
    public final double fromPrice, toPrice, tick;

    public Rule(double fromPrice, double toPrice, double tick) {
      this.fromPrice = fromPrice;
      this.toPrice = toPrice;
      this.tick = tick;
    }

    public boolean appliesTo(double price) {
      return price >= fromPrice && price < toPrice;
    }

    @Override
    public String toString() {
      return "[" + fromPrice + ", " + toPrice + "): " + tick;
    }
  }
}
