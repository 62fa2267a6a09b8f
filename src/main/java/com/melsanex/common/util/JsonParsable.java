package com.melsanex.common.util;

import org.json.JSONObject;

/** An object that reads its state back from the JSON its {@link JsonBuilder} side wrote. */
public interface JsonParsable {
  void fromJSON(JSONObject json);
}
