/*
 * Keeps one IndicatorInfo per indicator, stored under its name, and lists the ones that apply to
 * the available data services.
 */
package com.melsanex.platform.databean;

import com.melsanex.common.Util;
import com.melsanex.platform.sdk.common.IndicatorInfo;
import com.melsanex.platform.service.ServiceHome;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class IndicatorSettings extends Settings
{
  public IndicatorSettings() {}
  /**
   * Builds the settings directly from JSON through the inherited fromJSON.
   */
  public IndicatorSettings(JSONObject json) { fromJSON(json); }
  
  public IndicatorInfo getBid() { return get(IndicatorHome.BID); }
  public IndicatorInfo getAsk() { return get(IndicatorHome.ASK); }
  public IndicatorInfo getMidpoint() { return get(IndicatorHome.MIDPOINT); }
  public IndicatorInfo getLast() { return get(IndicatorHome.LAST); }
  public IndicatorInfo getHigh() { return get(IndicatorHome.HIGH); }
  public IndicatorInfo getLow() { return get(IndicatorHome.LOW); }
  public IndicatorInfo getOpen() { return get(IndicatorHome.OPEN); }
  public IndicatorInfo getClose() { return get(IndicatorHome.CLOSE); }
  public IndicatorInfo getPrevHigh() { return get(IndicatorHome.PREV_HIGH); }
  public IndicatorInfo getPrevLow() { return get(IndicatorHome.PREV_LOW); }
  public IndicatorInfo getInd(String name) { return get(name); }
  public IndicatorInfo getAvgEntry() { return get(IndicatorHome.AVG_ENTRY); }
  public IndicatorInfo getSettlement() { return get(IndicatorHome.SETTLEMENT); }
  
  /**
   * Each indicator is stored under its own getName(), replacing any earlier entry with that name;
   * null entries are skipped.
   */
  public void set(IndicatorInfo... inds) {
    for(IndicatorInfo ind : inds) {
      if (ind != null) set(ind.getName(), ind);
    }
  }
  
  /**
   * The order is fixed. Last comes first, only when historical prices are available, followed by
   * average entry, midpoint, bid, ask, high, low, open and close. Settlement comes last, only when
   * futures are available. Previous high and low are never included.
   */
  public List getAll()
  {
    List list = new ArrayList();
    if (ServiceHome.hasHistoricalPrices(null)) list.add(getLast());
    Util.add(list, new IndicatorInfo [] {
        getAvgEntry(),
        getMidpoint(),
        getBid(),
        getAsk(),
        getHigh(),
        getLow(),
        getOpen(),
        getClose()
        });
    if (ServiceHome.hasFutures()) list.add(getSettlement());
    return list;
  }

  private static Definition def = new RollState();
  @Override protected Definition getDefinition() { return def; }
}
