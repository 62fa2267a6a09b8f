package com.melsanex.platform.common;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The sound files played on order and connection events and when an alert fires, by event name
 * (ORDER_CREATED, ..., ALERT_ACTIVATED), and a switch that silences them all.
 */
public class SoundSettings {
  private static final SoundSettings instance = new SoundSettings();

  private final Map<String, File> sounds = new LinkedHashMap<>();
  private boolean disableAll;

  public static SoundSettings getInstance() { return instance; }

  /** The settings as JSON: "disableAll" and one path per event with a sound. */
  public static JSONObject getSounds() {
    JSONObject json = new JSONObject();
    synchronized (instance) {
      json.put("disableAll", instance.disableAll);
      for (Map.Entry<String, File> e : instance.sounds.entrySet()) json.put(e.getKey(), e.getValue().getPath());
    }
    return json;
  }

  /** Replaces the settings with those of the JSON written by getSounds. */
  public synchronized void fromJSON(JSONObject json) {
    sounds.clear();
    if (json == null) return;
    disableAll = json.is("disableAll", false);
    for (String k : json.keySet()) {
      if (!k.equals("disableAll") && json.getFile(k) != null) sounds.put(k, json.getFile(k));
    }
  }

  public synchronized boolean isDisableAll() { return disableAll; }
  public synchronized void setDisableAll(boolean b) { disableAll = b; }

  /** The sound of the event, or null (none, or all sounds off). */
  public synchronized File getSound(String event) { return disableAll ? null : sounds.get(event); }

  public synchronized void setSound(String event, File f) {
    if (f == null) sounds.remove(event);
    else sounds.put(event, f);
  }

  public void setOrderCreatedSound(File f) { setSound("ORDER_CREATED", f); }
  public void setOrderModifiedSound(File f) { setSound("ORDER_MODIFIED", f); }
  public void setOrderRejectedSound(File f) { setSound("ORDER_REJECTED", f); }
  public void setOrderCancelledSound(File f) { setSound("ORDER_CANCELLED", f); }
  public void setOrderFilledSound(File f) { setSound("ORDER_FILLED", f); }
  public void setOrderPartiallyFilledSound(File f) { setSound("ORDER_PARTIALLY_FILLED", f); }
  public void setConnectedSound(File f) { setSound("CONNECTED", f); }
  public void setDisconnectedSound(File f) { setSound("DISCONNECTED", f); }
  public void setAlertActivatedSound(File f) { setSound("ALERT_ACTIVATED", f); }
}
