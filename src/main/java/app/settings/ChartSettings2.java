package app.settings;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.Enums.ChartLabel;
import com.melsanex.platform.sdk.common.BarSize;

import config.SettingsBase;
import model.ChartLabelItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.json.JSONObject;

/**
 * The settings of one analysis of a chart: its bar size and bar type, the price scale (auto scale,
 * semi-log), what it shows (grid, cursor data, studies, drawings), the time zone and the labels of
 * the price scale. Each setting is a property under its key, so the chart's toggles can follow it;
 * modified, canUndo and canRedo are the state of the analysis, not saved.
 */
public class ChartSettings2 extends SettingsBase {
  /** How bars are drawn: the ordinals of BarType, the bar type setting's values. */
  public static final int CANDLE = BarType.CANDLESTICK.ordinal(), OHLC = BarType.OHLC.ordinal(), LINE = BarType.LINE.ordinal(),
      FLATSTICK = BarType.FLATSTICK.ordinal();
  private static final String[] FLAGS = {"autoScale", "semiLog", "showGrid", "cursorData", "lockComponents",
      "groupStudies", "showAnalysis", "showCommentary", "showTrendLines", "showStudies", "showStudyGraphs",
      "ofaMode", "rangeOutline", "hiddenComponents", "extendedData", "showVolume"};
  private static final String[] ON = {"autoScale", "showGrid", "showAnalysis", "showCommentary", "showTrendLines",
      "showStudies", "showStudyGraphs", "extendedData", "showVolume"};

  private final Map<String, Property> props = new LinkedHashMap<>();
  private final ObjectProperty<BarSize> barSize = new SimpleObjectProperty<>();
  private final ObjectProperty<Integer> barType = new SimpleObjectProperty<>(CANDLE);
  private TimeZone timeZone = TimeZone.getDefault();
  private List<ChartLabelItem> labels = new ArrayList<>();
  private double pointSize;
  private int barWidth = 8;
  /** Told of each change of a setting, by key. */
  private final java.beans.PropertyChangeSupport changes = new java.beans.PropertyChangeSupport(this);

  public ChartSettings2() {
    for (String k : FLAGS) props.put(k, new SimpleBooleanProperty(List.of(ON).contains(k)));
    for (String k : new String[] {"modified", "canUndo", "canRedo"}) props.put(k, new SimpleBooleanProperty(false));
    props.put("barSize", barSize);
    props.put("barType", barType);
    for (Map.Entry<String, Property> e : props.entrySet()) {
      String k = e.getKey();
      e.getValue().addListener((o, old, neu) -> changes.firePropertyChange(k, old, neu));
    }
    if (AppSettings.getChartSettings() != null) {
      setBoolean("showGrid", AppSettings.getChartSettings().is("showGrid"));
      setBoolean("autoScale", AppSettings.getChartSettings().is("autoScale"));
    }
  }

  /** The property of a setting by its key, or null for an unknown key. */
  public Property getProperty(String key) {
    return props.get(key);
  }

  /** The value of a setting by its key, or null for an unknown key. */
  public Object get(String key) {
    Property p = props.get(key);
    return p == null ? null : p.getValue();
  }

  public void set(String key, Object value) {
    Property p = props.get(key);
    if (p != null) p.setValue(value);
  }

  public void addPropertyChangeListener(java.beans.PropertyChangeListener l) {
    changes.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(java.beans.PropertyChangeListener l) {
    changes.removePropertyChangeListener(l);
  }

  public boolean getBoolean(String key) {
    Property p = props.get(key);
    return p instanceof BooleanProperty && ((BooleanProperty) p).get();
  }

  public void setBoolean(String key, boolean value) {
    Property p = props.get(key);
    if (p instanceof BooleanProperty) ((BooleanProperty) p).set(value);
  }

  public boolean isAutoScale() { return getBoolean("autoScale"); }
  public void setAutoScale(boolean b) { setBoolean("autoScale", b); }
  public boolean isSemiLog() { return getBoolean("semiLog"); }
  public boolean isShowGrid() { return getBoolean("showGrid"); }
  public boolean isCursorData() { return getBoolean("cursorData"); }
  public boolean isExtendedData() { return getBoolean("extendedData"); }
  public boolean isModified() { return getBoolean("modified"); }
  public void setModified(boolean b) { setBoolean("modified", b); }

  public BarSize getBarSize() {
    return barSize.get();
  }

  public void setBarSize(BarSize size) {
    barSize.set(size);
  }

  public ObjectProperty<BarSize> barSizeProperty() {
    return barSize;
  }

  public int getBarType() {
    return barType.get() == null ? CANDLE : barType.get();
  }

  public void setBarType(int type) {
    barType.set(type);
  }

  public ObjectProperty<Integer> barTypeProperty() {
    return barType;
  }

  /** Moves to the next way of drawing the bars, wrapping round. */
  public void nextBarType() {
    setBarType((getBarType() + 1) % BarType.values().length);
  }

  public TimeZone getTimeZone() {
    return timeZone;
  }

  public void setTimeZone(TimeZone timeZone) {
    if (timeZone == null) return;
    TimeZone old = this.timeZone;
    this.timeZone = timeZone;
    changes.firePropertyChange("timeZone", old, timeZone);
  }

  public List<ChartLabelItem> getLabels() {
    return labels;
  }

  public void setLabels(List<ChartLabelItem> labels) {
    this.labels = labels == null ? new ArrayList<>() : labels;
  }

  /** Price step of a one-pixel nudge of an order, times ten (0: ten ticks). */
  public double getPointSize() {
    return pointSize;
  }

  public void setPointSize(double pointSize) {
    this.pointSize = pointSize;
  }

  public int getBarWidth() {
    return barWidth;
  }

  public void setBarWidth(int barWidth) {
    this.barWidth = barWidth;
  }

  @Override
  public JSONObject toJSON() {
    JSONObject m = new JSONObject();
    for (String k : FLAGS) m.put(k, getBoolean(k));
    if (getBarSize() != null) m.put("barSize", getBarSize().toString());
    m.put("barType", getBarType());
    m.put("timeZone", timeZone.getID());
    m.put("pointSize", pointSize);
    m.put("barWidth", barWidth);
    List<String> l = new ArrayList<>();
    for (ChartLabelItem i : labels) l.add(i.getLabel().name());
    m.put("labels", String.join(",", l));
    return m;
  }

  /** Sets every saved setting from m; keys m lacks keep their values. */
  @Override
  public void fromJSON(JSONObject m) {
    for (String k : FLAGS) if (m.has(k)) setBoolean(k, m.is(k));
    if (m.has("barSize")) setBarSize(BarSize.parse(m.str("barSize")));
    if (m.has("barType")) setBarType(m.getInt("barType", CANDLE));
    if (m.has("timeZone")) setTimeZone(TimeZone.getTimeZone(m.str("timeZone")));
    pointSize = m.getDouble("pointSize", pointSize);
    barWidth = m.getInt("barWidth", barWidth);
    if (m.has("labels")) {
      List<ChartLabelItem> l = new ArrayList<>();
      for (String s : m.str("labels").split(","))
        if (!s.isEmpty()) l.add(new ChartLabelItem(ChartLabel.valueOf(s)));
      labels = l;
    }
  }

  public ChartSettings2 copy() {
    ChartSettings2 c = new ChartSettings2();
    c.fromJSON(toJSON());
    return c;
  }
}
