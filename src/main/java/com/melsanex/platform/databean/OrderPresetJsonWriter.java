package com.melsanex.platform.databean;

import java.util.List;

import org.json.JSONArray;

/**
 * Writes a list of settings (the exit strategies) as a JSON array.
 */
class OrderPresetJsonWriter {
  String toJSON(List list) {
    JSONArray a = new JSONArray();
    if (list != null) for (Object o : list) a.put(((Settings)o).toJSON());
    return a.toString(2);
  }
}
