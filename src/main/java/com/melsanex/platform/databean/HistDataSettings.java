/*
 * Historical-data settings. Seven boolean flags are cached in fields and refreshed by onChange.
 * Export directories can be set per instrument, with a global fallback. fromJSON moves legacy flat
 * keys into the nested roll and bar-build settings objects. The field-backed getters return their
 * initial defaults until onChange reports the matching id.
 */
package com.melsanex.platform.databean;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.service.ServiceHome;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/** Settings for historical data */
public class HistDataSettings extends Settings
{
  private boolean rangeAllowGaps = true;
  private boolean restartDaily = true;
  private boolean intervalPoints = false;
  private boolean showPFColors = true;
  private boolean barChartContinuous = true;
  private boolean contractDefaults = true;
  private boolean backFillEnabled = true;

  protected void onChange(String id, Object old, Object val) 
  {
    super.onChange(id, old, val);
    // Keys outside this switch are ignored here; the base class has already handled the change.
    switch(id)
    {
    case "rangeAllowGaps": rangeAllowGaps = is(id); break;
    case "restartDaily": restartDaily = is(id); break;
    case "intervalPoints": intervalPoints = is(id); break;
    case "showPFColors": showPFColors = is(id); break;
    case "barChartContinuous": barChartContinuous = is(id); break;
    case "contractDefaults": contractDefaults = is(id); break;
    case "backFillEnabled": backFillEnabled = is(id); break;
    }    
  }  

  /**
   * Writes into the map held by the "dataExportMap" setting; a later call for the same instrument
   * replaces the earlier directory.
   */
  public void setDataExportDir(MWInstrument instr, File dir)
  {
    Map<MWInstrument, File> map = get("dataExportMap");
    map.put(instr, dir);
  }

  public File getDataExportDir(MWInstrument instr) 
  { 
    // Lookup order: a null instrument gives the global directory; otherwise the per-instrument
    // entry, falling back to the global one when none is stored.
    if (instr == null) return get("dataExportDir");
    File f = ((Map<MWInstrument, File>)get("dataExportMap")).get(instr);
    if (f != null) return f;
    return get("dataExportDir"); 
  }

  public void remove(MWInstrument instr)
  {
    Map<MWInstrument, File> map = get("dataExportMap");
    map.remove(instr);  
  }

  public File getDataImportDirNotNull() 
  { 
    File f = get("dataImportDir"); 
    // A stored directory that no longer exists on disk is treated like an unset one, and the
    // user's home directory is returned instead.
    if (f != null && f.exists()) return f;
    return Util.getHomeDirectory(); 
  }
  /**
   * An explicit "useHistorical" value wins; without one it is true only when ServiceHome reports
   * no bar data.
   */
  public boolean isUseHistorical() { return has("useHistorical") ? is("useHistorical") : !ServiceHome.hasBarData(null); }
  public boolean isRangeAllowGaps() { return rangeAllowGaps; }
  public boolean isRestartDaily() { return restartDaily; }
  public boolean isIntervalPoints() { return intervalPoints; }
  public boolean isShowPFColors() { return showPFColors; }
  public List getExportGroups() { return (List)get("exportGroups"); }
  public void setExportGroups(List exportGroups) { set("exportGroups", exportGroups); }
  public boolean isBarChartContinuous() { return barChartContinuous; }
  public BarBuildSettings getBarBuildSettings() { return get("barBuildSettings"); }
  public RollSettings getRollSettings() { return get("rollSettings"); }
  public boolean isContractDefaults() { return contractDefaults; }
  public boolean isBackfillEnabled() { return backFillEnabled; }

  public @Override void fromJSON(JSONObject settings)
  {
    super.fromJSON(settings);
    // Legacy roll keys are applied after super.fromJSON, to the roll settings object as loaded by
    // the base class; Enum.valueOf throws IllegalArgumentException on an unknown name.
    if (settings.has("rollMethod")) getRollSettings().setRollMethod(Enums.RollMethod.valueOf(settings.str("rollMethod")));
    if (settings.has("adjustMethod")) getRollSettings().setAdjustMethod(Enums.BackAdjustMethod.valueOf(settings.str("adjustMethod")));
    if (settings.has("daysBeforeExpiry")) getRollSettings().setDays(settings.getInt("daysBeforeExpiry"));
    set("rollMethod", null);
    set("adjustMethod", null);
    set("daysBeforeExpiry", null);

    // Move the legacy bar size keys into the bar build settings
    if (settings.has("bsTZ")) getBarBuildSettings().set("tz", TimeZone.getTimeZone(settings.str("bsTZ")));
    // Each legacy bar-size key is copied into the bar build settings, then its top-level key is
    // set to null so the value stays only in the nested settings.
    if (settings.has("bsMethod")) getBarBuildSettings().set("method", Enums.BarSizeMethod.valueOf(settings.str("bsMethod")));
    if (settings.has("bsStartTime")) getBarBuildSettings().set("startTime", settings.getInt("bsStartTime"));
    set("bsTZ", null);
    set("bsMethod", null);
    set("bsStartTime", null);
  }

  private static Definition def = new ContinuousBarState();
  @Override protected Definition getDefinition() { return def; }
}
