/*
 * Holds how a chart line is drawn and turns it into an AWT stroke, a copy or JSON. The JSON
 * constructor reads back what toJSON writes: colour, width, enabled and dash. The constructors and
 * setDash clone a dash array they keep, and getDash hands out a clone, so outside code cannot
 * change a style's pattern. equals and hashCode compare the dash by content.
 */
package config;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * How a line is drawn: colour (null: the chart's line colour), width, dash pattern (null: solid)
 * and whether it is drawn at all.
 */
public class LineStyle {
  private Color color;
  private float width = 1f;
  private float[] dash;
  private boolean enabled = true;

  public LineStyle() {}

  public LineStyle(Color color, float width, float[] dash) {
    this.color = color;
    this.width = width;
    this.dash = dash == null ? null : dash.clone();
  }

  /** Reads what toJSON wrote. */
  public LineStyle(JSONObject json) {
    if (json == null) return;
    color = json.getColor("color");
    width = json.getFloat("width", 1f);
    enabled = json.is("enabled", true);
    JSONArray a = json.optJSONArray("dash");
    if (a != null && a.length() > 0) {
      dash = new float[a.length()];
      for (int i = 0; i < dash.length; i++) dash[i] = (float) a.getDouble(i);
    }
  }

  public Color getColor() { return color; }
  public void setColor(Color color) { this.color = color; }

  public float getWidth() { return width; }
  public void setWidth(float width) { this.width = width; }

  public float[] getDash() { return dash == null ? null : dash.clone(); }
  /**
   * An empty array is kept as null, so the line draws solid and toJSON writes no dash key.
   */
  public void setDash(float[] dash) { this.dash = dash == null || dash.length == 0 ? null : dash.clone(); }

  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }

  public Stroke getStroke() {
    return stroke(width);
  }

  /** The stroke of the line while selected: two pixels wider. */
  public Stroke getSelectedStroke() {
    return stroke(width + 2f);
  }

  private Stroke stroke(float w) {
    // The width is raised to at least 0.1, so a zero or negative width still makes a BasicStroke,
    // which refuses a negative width. The joins are round, so the miter limit of 10 has no effect.
    return new BasicStroke(Math.max(w, 0.1f), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, dash, 0f);
  }

  public LineStyle copy() {
    LineStyle s = new LineStyle(color, width, dash);
    s.enabled = enabled;
    return s;
  }

  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    // The colour is written as #rrggbbaa, two hex digits per channel; for example, opaque red
    // (255, 0, 0, 255) gives "#ff0000ff".
    if (color != null) json.put("color", String.format("#%02x%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha()));
    json.put("width", (double) width);
    // The enabled key is written only when it is false, because the reader takes a missing key as
    // true.
    if (!enabled) json.put("enabled", false);
    if (dash != null) {
      JSONArray a = new JSONArray();
      for (float f : dash) a.put((double) f);
      json.put("dash", a);
    }
    return json;
  }

  /** The JSON text of the style, so it is written as JSON wherever it is stored. */
  @Override
  public String toString() {
    return toJSON().toString();
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof LineStyle)) return false;
    LineStyle s = (LineStyle) o;
    return width == s.width && enabled == s.enabled && Objects.equals(color, s.color) && Arrays.equals(dash, s.dash);
  }

  @Override
  public int hashCode() {
    // Arrays.hashCode hashes the dash by content, as equals compares it, so equal styles give
    // equal hashes.
    return Objects.hash(color, width, enabled) * 31 + Arrays.hashCode(dash);
  }
}
