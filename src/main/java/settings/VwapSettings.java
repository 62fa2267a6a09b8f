/*
 * Holds an anchored VWAP's own options in fields on top of the anchors and flags kept by
 * DataSettings, and saves them as one "vwap" object inside the parent's JSON. fromJSON reads back
 * only the keys that are present, keeps the current value for each missing one, and then lets the
 * parent read its part. The published values are built on each request from the current line
 * colours, and the trade filter uses the minimum trade size held when it is asked for.
 */
package settings;

import com.melsanex.platform.sdk.common.ColorInfo;
import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.sdk.common.IndicatorInfo;
import com.melsanex.platform.sdk.common.Tick;

import config.LineStyle;

import java.awt.Color;
import java.util.function.Predicate;

import org.json.JSONObject;

/**
 * The settings of an anchored VWAP: its start and end anchors, whether it follows the live data
 * (the end stays on the last bar), whether it is computed from bars instead of trades, the VWAP
 * line, three pairs of deviation bands (line, fill and multiplier each) and the values it
 * publishes on the price scale.
 */
public class VwapSettings extends DataSettings {
  private static final Color VWAP = new Color(255, 140, 0), BAND = new Color(70, 130, 220);
  /**
   * The order is fixed: index 0 is the VWAP, then a top and bottom per band. indicator(i) and the
   * JSON keys (name plus "Indicator") depend on it.
   */
  private static final String[] INDICATORS = {"vwap", "top1", "bottom1", "top2", "bottom2", "top3", "bottom3"};

  private boolean showLiveData = true, useBars;
  /**
   * Starts at 0, so the filter lets through any trade whose volume is not negative.
   */
  private float minTradeSize;
  private LineStyle vwapLine = new LineStyle(VWAP, 2f, null);
  /**
   * The band arrays are final and always hold three entries; fromJSON replaces single entries, and
   * the three-step loops rely on that length.
   */
  private final LineStyle[] bandLines = {new LineStyle(BAND, 1f, new float[] {4f, 3f}), new LineStyle(BAND, 1f, new float[] {4f, 3f}),
      new LineStyle(BAND, 1f, new float[] {2f, 3f})};
  private final ColorInfo[] bandFills = {new ColorInfo(new Color(70, 130, 220, 30), false), new ColorInfo(new Color(70, 130, 220, 20), false),
      new ColorInfo(new Color(70, 130, 220, 12), false)};
  private final double[] multipliers = {1, 2, 3};
  /** Which of the published values show: the VWAP, then the top and bottom of each band. */
  private final boolean[] indicators = {true, false, false, false, false, false, false};

  /**
   * A new VWAP is unlocked and visible, and only band 1's line is enabled.
   */
  public VwapSettings(Coordinate start, Coordinate end) {
    super("VWAP_TOOL", start, end);
    getData().setBoolean("locked", false);
    getData().setBoolean("hidden", false);
    bandLines[1].setEnabled(false);
    bandLines[2].setEnabled(false);
  }

  public boolean isShowLiveData() { return showLiveData; }
  public void setShowLiveData(boolean b) { showLiveData = b; }
  public boolean isUseBars() { return useBars; }
  public void setUseBars(boolean b) { useBars = b; }

  /** The trades the VWAP is computed from: those of at least the minimum trade size. */
  public Predicate<Tick> getTickFilter() {
    // Copied into a local, so a filter already returned keeps this threshold even if fromJSON
    // later changes the field.
    float min = minTradeSize;
    return t -> t.getVolumeAsFloat() >= min;
  }

  public LineStyle getVwapLine() { return vwapLine; }
  public LineStyle getBand1Line() { return bandLines[0]; }
  public LineStyle getBand2Line() { return bandLines[1]; }
  public LineStyle getBand3Line() { return bandLines[2]; }
  public ColorInfo getBand1Fill() { return bandFills[0]; }
  public ColorInfo getBand2Fill() { return bandFills[1]; }
  public ColorInfo getBand3Fill() { return bandFills[2]; }
  public double getBand1Multiplier() { return multipliers[0]; }
  public double getBand2Multiplier() { return multipliers[1]; }
  public double getBand3Multiplier() { return multipliers[2]; }

  private IndicatorInfo indicator(int i) {
    // A band's top and bottom share its line colour: i = 3 (top2) gives (3 - 1) / 2 = 1, so
    // bandLines[1]; i = 6 gives bandLines[2].
    Color c = i == 0 ? vwapLine.getColor() : bandLines[(i - 1) / 2].getColor();
    // A line without a colour falls back to the class default, so the indicator always gets a
    // colour.
    if (c == null) c = i == 0 ? VWAP : BAND;
    return new IndicatorInfo(INDICATORS[i], c, Color.WHITE, c, false, null, false, true, c, 1f, null, false, false, null, null, null, indicators[i]);
  }

  public IndicatorInfo getVwapIndicator() { return indicator(0); }
  public IndicatorInfo getTop1Indicator() { return indicator(1); }
  public IndicatorInfo getBottom1Indicator() { return indicator(2); }
  public IndicatorInfo getTop2Indicator() { return indicator(3); }
  public IndicatorInfo getBottom2Indicator() { return indicator(4); }
  public IndicatorInfo getTop3Indicator() { return indicator(5); }
  public IndicatorInfo getBottom3Indicator() { return indicator(6); }

  @Override
  public JSONObject toJSON() {
    JSONObject m = super.toJSON(), v = new JSONObject();
    // The float is widened so it is stored as a double in the JSON.
    v.put("showLiveData", showLiveData).put("useBars", useBars).put("minTradeSize", (double) minTradeSize);
    v.put("vwapLine", vwapLine.toJSON());
    for (int i = 0; i < 3; i++) {
      v.put("band" + (i + 1) + "Line", bandLines[i].toJSON());
      v.put("band" + (i + 1) + "Fill", bandFills[i].toJSON());
      v.put("band" + (i + 1) + "Multiplier", multipliers[i]);
    }
    for (int i = 0; i < INDICATORS.length; i++) v.put(INDICATORS[i] + "Indicator", indicators[i]);
    return m.put("vwap", v);
  }

  @Override
  public void fromJSON(JSONObject m) {
    // With no "vwap" object, every field keeps its value, but the parent still reads m.
    JSONObject v = m == null ? null : m.obj("vwap");
    if (v != null) {
      showLiveData = v.is("showLiveData", showLiveData);
      useBars = v.is("useBars", useBars);
      minTradeSize = v.getFloat("minTradeSize", minTradeSize);
      // A present object replaces the whole style. Any option it lacks is not merged with the old
      // style.
      if (v.obj("vwapLine") != null) vwapLine = new LineStyle(v.obj("vwapLine"));
      for (int i = 0; i < 3; i++) {
        String k = "band" + (i + 1);
        if (v.obj(k + "Line") != null) bandLines[i] = new LineStyle(v.obj(k + "Line"));
        if (v.obj(k + "Fill") != null) bandFills[i] = new ColorInfo(v.obj(k + "Fill"));
        multipliers[i] = v.getDouble(k + "Multiplier", multipliers[i]);
      }
      for (int i = 0; i < INDICATORS.length; i++) indicators[i] = v.is(INDICATORS[i] + "Indicator", indicators[i]);
    }
    // The parent is read after this class's fields, whether or not "vwap" was present.
    super.fromJSON(m);
  }
}
