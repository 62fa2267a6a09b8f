package core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named properties of one chart item: its type id (which picks its templates), its flags
 * (bold, extended, locked...) and its font size. A flag the item never set is not offered by the
 * chart's toggle actions.
 */
public class ItemData {
  private final String typeId;
  private final Map<String, Object> values = new LinkedHashMap<>();
  private float fontSize = 12f;

  public ItemData(String typeId) {
    this.typeId = typeId;
  }

  public String getTypeId() {
    return typeId;
  }

  public boolean has(String key) {
    return values.containsKey(key);
  }

  public boolean getBoolean(String key) {
    return Boolean.TRUE.equals(values.get(key));
  }

  public void setBoolean(String key, boolean value) {
    values.put(key, value);
  }

  public Object get(String key) {
    return values.get(key);
  }

  public void set(String key, Object value) {
    values.put(key, value);
  }

  public float getFontSize() {
    return fontSize;
  }

  public void setFontSize(float fontSize) {
    this.fontSize = Math.max(6f, fontSize);
  }

  public void increaseFont() {
    setFontSize(fontSize + 1f);
  }

  public void decreaseFont() {
    setFontSize(fontSize - 1f);
  }

  public Map<String, Object> getValues() {
    return values;
  }
}
