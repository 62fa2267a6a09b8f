/*
 * Holds one point of a chart figure as a time in milliseconds and a price value. It also offers a
 * copy, a JSON form under the keys "time" and "value" that the JSON constructor reads back, and a
 * text form.
 */
package com.melsanex.platform.sdk.common;

import org.json.JSONObject;

/** A point of a figure on a chart: a time (milliseconds) and a value (a price). */
public class Coordinate {
  private long time;
  private double value;

  public Coordinate(long time, double value) {
    this.time = time;
    this.value = value;
  }

  public Coordinate(JSONObject m) {
    // Passes 0 as the default for both keys, so a map missing a key is read as time 0 or value
    // 0.0.
    this(m.getLong("time", 0), m.getDouble("value", 0));
  }

  public long getTime() { return time; }
  public void setTime(long time) { this.time = time; }
  public double getValue() { return value; }
  public void setValue(double value) { this.value = value; }

  public Coordinate copy() {
    return new Coordinate(time, value);
  }

  public JSONObject toJSON() {
    return new JSONObject().put("time", time).put("value", value);
  }

  @Override
  public String toString() {
    // For example, time 1000 and value 1.5 give "(1000,1.5)".
    return "(" + time + "," + value + ")";
  }
}
