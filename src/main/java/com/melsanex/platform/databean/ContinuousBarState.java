/*
 * Declares the historical data settings as a Settings definition, in which each entry pairs a key
 * with its value type and default, and only the constructor fills the table. Bar intervals sit
 * beside the options for each bar kind, and deBarSize, deBarCount, deBarData and deFormat hold the
 * data export choices, with CSV1 as the default format.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.DataFormat;
import com.melsanex.platform.sdk.common.Enums.BarData;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;

/**
 * The historical data settings: how tick, range, renko and point-and-figure bars are built, how
 * continuous contracts roll (rollSettings), back filling, and the data export and import folders.
 */
class ContinuousBarState extends Settings.Definition {
  ContinuousBarState() {
    add("rangeAllowGaps", Boolean.class, true);
    add("restartDaily", Boolean.class, true);
    add("intervalPoints", Boolean.class, false);
    add("showPFColors", Boolean.class, true);
    add("barChartContinuous", Boolean.class, true);
    add("contractDefaults", Boolean.class, true);
    add("backFillEnabled", Boolean.class, true);
    // The (Object) cast picks the add overload that takes a plain default value instead of a
    // factory, and a null default leaves the setting unset rather than true or false.
    add("backFillURL", String.class, (Object)null);
    add("useHistorical", Boolean.class, (Object)null);
    // A method reference is passed as the default, so the default object is made by calling it
    // rather than taken as one fixed value.
    add("rollSettings", RollSettings.class, RollSettings::new);
    add("barBuildSettings", BarBuildSettings.class, BarBuildSettings::new);
    // Collections.synchronizedMap locks single calls on the map, but iterating it still needs a
    // synchronized block on the map itself.
    addTransient("dataExportMap", HashMap.class, () -> Collections.synchronizedMap(new HashMap()));
    add("dataExportDir", File.class, (Object)null);
    add("dataImportDir", File.class, (Object)null);
    addList("exportGroups", String.class);
    add("tickInterval", Integer.class, 10);
    add("volumeInterval", Integer.class, 100);
    add("rangeInterval", Integer.class, 3);
    add("renkoInterval", Integer.class, 3);
    add("ntRenkoInterval", Integer.class, 4);
    add("hrenkoInterval", Integer.class, 3);
    add("hrenkoReverseInterval", Integer.class, 8);
    add("pfInterval", Integer.class, 5);
    add("pfReverseInterval", Integer.class, 3);
    add("showRenkoTails", Boolean.class, false);
    add("showHRenkoTails", Boolean.class, false);
    add("normalizeHRenko", Boolean.class, false);
    add("deBarSize", Integer.class, 1);
    add("deBarCount", Integer.class, 500);
    add("deBarData", BarData.class, (Object)null);
    add("deFormat", DataFormat.class, DataFormat.CSV1);
  }
}
