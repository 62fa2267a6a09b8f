/*
 * Declares the Elliott wave drawing and analysis settings and keeps a list of DegreeDescriptor
 * objects under degrees. getDegree searches that list, and setDegrees replaces the whole list.
 */
package com.melsanex.platform.databean;

import config.LineStyle;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.WaveDegree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Elliott wave drawing and analysis: lines, ratios, labels, analysis limits and the degrees. */
public class EWSettings extends Settings {
  /** The descriptor of the degree; a degree never set gets the default look. */
  public DegreeDescriptor getDegree(WaveDegree degree) {
    // This is a linear search with ==, which matches enum constants by identity. If the list holds
    // two descriptors of one degree, the first one wins.
    for (DegreeDescriptor dd : (List<DegreeDescriptor>) get("degrees")) {
      if (dd.getDegree() == degree) return dd;
    }
    // The fallback descriptor is built anew on each call and is not added to degrees, so changes
    // to it do not reach the list.
    return new DegreeDescriptor(degree);
  }

  /** Replaces the degree descriptors with the map's, in its order. */
  public void setDegrees(Map degrees) {
    set("degrees", new ArrayList(degrees.values()));
  }

  private static Definition def = new Definition() {{
    add("lines", Boolean.class, true);
    add("rangeRight", Boolean.class, false);
    add("rangeLines", Boolean.class, true);
    add("ratioLabels", Boolean.class, true);
    add("waveLabelLocation", Enums.WaveLabelLocation.class, Enums.WaveLabelLocation.AUTO);
    add("ratioRange", Boolean.class, false);
    add("ratioColors", Boolean.class, true);
    add("futurePoints", Boolean.class, true);
    add("infoPips", Boolean.class, false);
    add("infoBars", Boolean.class, true);
    add("infoRatio", Boolean.class, true);
    add("timeLabels", Boolean.class, false);
    add("ratioSource", Boolean.class, false);
    add("minPixelsPerWave", Integer.class, 10);
    add("stackLabels", Boolean.class, true);
    add("maxStackLevel", Integer.class, 3);
    // The analysis bar limits default to 50 and 1000.
    add("analyzeMinBars", Integer.class, 50);
    add("analyzeMaxBars", Integer.class, 1000);
    add("analyzeAllData", Boolean.class, false);
    add("analyzeUseDate", Boolean.class, false);
    add("analyzeDecomposeLevels", Integer.class, 2);
    add("analyzeDecomposeAll", Boolean.class, false);
    add("analyzeConfirmDeleteWaves", Boolean.class, true);
    add("altColors", Boolean.class, false);
    // A lambda is passed as the default, so the ratio line style is made by calling it rather than
    // held as one fixed value.
    add("ratioLine", LineStyle.class, () -> new LineStyle());
    // addList declares degrees as a list of DegreeDescriptor, the list that getDegree casts and
    // walks.
    addList("degrees", DegreeDescriptor.class);
  }};
  @Override protected Definition getDefinition() { return def; }
}
