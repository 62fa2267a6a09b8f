package settings;

import com.melsanex.platform.databean.Settings;

import java.awt.Color;

/**
 * The guide line settings of charts (the lines that follow the cursor): line width, dash and
 * color, whether the line color is used, and the colors of the guide's label and text.
 */
public class SettingsBundle extends Settings {
  public float getWidth() { return get("width", 1f); }
  public void setWidth(float w) { set("width", w); }
  public float[] getDash() { return get("dash"); }
  public void setDash(float[] dash) { set("dash", dash); }
  public Color getLineColor() { return get("lineColor"); }
  public void setLineColor(Color c) { set("lineColor", c); }
  public boolean isUseLineColor() { return is("useLineColor"); }
  public void setUseLineColor(boolean b) { set("useLineColor", b); }
  public Color getLabelColor() { return get("labelColor"); }
  public void setLabelColor(Color c) { set("labelColor", c); }
  public Color getTextColor() { return get("textColor"); }
  public void setTextColor(Color c) { set("textColor", c); }

  private static Definition def = new Definition() {{
    add("width", Float.class, 1f);
    add("dash", float[].class, null);
    add("lineColor", Color.class, new Color(128, 128, 128));
    add("useLineColor", Boolean.class, false);
    add("labelColor", Color.class, null);
    add("textColor", Color.class, null);
  }};
  @Override protected Definition getDefinition() { return def; }
}
