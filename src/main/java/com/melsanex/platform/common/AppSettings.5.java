package com.melsanex.platform.common;

import com.melsanex.common.Enums.DayOfWeek;
import com.melsanex.platform.databean.GeneralSettings;
import com.melsanex.platform.databean.RollSettings;
import java.util.HashMap;
import java.util.Map;

public class AppSettings implements ConfigStore 
{
  public final static String CONNECTION_KEY = "connection";

  private static boolean initialized = false;
  /**
   * Created when the class loads and shared by all code using AppSettings.
   */
  private static GeneralSettings generalSettings = new GeneralSettings();
  
  // Default roll settings for futures, keyed by root symbol
  public static Map createRollSettingsMap() 
  {
    // A new map with new settings objects is built on every call, so a caller may change the
    // result without affecting later callers.
    Map map = new HashMap();

    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 3, true), "ZC", "ZS", "ZM", "LE", "GF", "HE");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 6, true), "ZL");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 9, true), "ZW", "ZO");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.DOW_BEFORE_SOM, Enums.RollWeekOfMonth.THIRD, DayOfWeek.FRI, 0, true), "ZR");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_DOM, 26, 7, true), "CL", "QM");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 5, true), "NG");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 9, true), "RB");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_DOW, Enums.RollWeekOfMonth.THIRD, DayOfWeek.FRI, 8, false), "ES", "NQ", "YM", "RTY", "MES", "MNQ", "MYM", "M2K");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_DOW, Enums.RollWeekOfMonth.THIRD, DayOfWeek.WED,3, true), "6E", "6J", "6B", "6A", "6S", "6N", "6M", "6C");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 3, true), "ZT");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 1, true), "ZF", "ZN", "ZB", "TN", "UB");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_BD_SOM, 0, true), "GE");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 2, true), "GC");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 3, true), "HG", "SI", "PL", "PA");
    
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_BD_SOM, 8, true), "CT");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_BD_SOM, 12, true), "CC");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_BD_SOM, 14, true), "KC");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 3, true), "OJ");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 10, true), "SB");


    return map;
  }
  
  // Each symbol gets its own copy of the settings
  private static void putRollSettings(Map map, RollSettings rollSettings, String... symbols) 
  {
    // A root listed in a later call replaces its earlier entry, so each root should appear only
    // once. An empty symbol list adds nothing.
    for (String symbol : symbols) {
      // Cloning keeps the entries independent: changing the settings for ES leaves NQ and the
      // other roots from the same call untouched.
      map.put(symbol, rollSettings.clone());
    }
  }
  

}
