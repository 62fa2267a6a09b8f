package com.melsanex.platform.databean;

import com.melsanex.common.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A named list of instruments whose live quotes are watched together. Changes are made on the list
 * and then published with WatchListDirectory.update(list).
 */
public class WatchList {
  private String name;
  private final List<LiveTicker> tickers = new ArrayList<>();

  public WatchList(String name) {
    this.name = name;
  }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }

  public synchronized List<LiveTicker> getTickers() {
    return new ArrayList<>(tickers);
  }

  public synchronized void setTickers(List<LiveTicker> v) {
    tickers.clear();
    for (LiveTicker t : v) if (t != null && !tickers.contains(t)) tickers.add(t);
  }

  public synchronized void addTicker(LiveTicker t) {
    if (t != null && !tickers.contains(t)) tickers.add(t);
  }

  public synchronized void removeTicker(LiveTicker t) {
    tickers.remove(t);
  }

  /** {"name": ..., "instruments": [instrument keys]} */
  public synchronized JSONObject toJSON() {
    JSONArray a = new JSONArray();
    for (LiveTicker t : tickers) a.put(t.getInstrument().getKey());
    return new JSONObject().put("name", name).put("instruments", a);
  }

  /** The list saved by toJSON; instruments that no longer resolve are left out. */
  public static WatchList fromJSON(JSONObject json) {
    WatchList l = new WatchList(json.str("name"));
    for (String key : json.getStringList("instruments")) {
      MWInstrument inst = MWInstrument.get(key);
      if (inst == null) Util.log.warning("WatchList::fromJSON() unknown instrument: " + key);
      else l.addTicker(LiveTicker.get(inst));
    }
    return l;
  }

  @Override
  public String toString() { return name; }
}
