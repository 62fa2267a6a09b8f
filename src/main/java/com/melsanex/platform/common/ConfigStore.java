package com.melsanex.platform.common;

import com.melsanex.common.Util;
import com.melsanex.common.util.JsonBuilder;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.databean.TableColumnInfo;
import com.melsanex.platform.sdk.common.BarSize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

/**
 * Something kept as JSON: getNVPs writes its name-value pairs (JsonBuilder) and fromJSON reads
 * them back. Instruments are written by their key, bar sizes by their text, studies by their id and
 * table columns by their property, so that instrumentKey/findInstrument, parseBarSize, the study
 * registry and TableColumnInfo.getTickerColumn can read them back.
 */
public interface ConfigStore extends JsonBuilder {

  void fromJSON(JSONObject json);

  /** Reads settings kept as JSON text; empty text changes nothing. */
  default void readJsonConfig(String text) {
    if (Util.isEmpty(text)) return;
    fromJSON(new JSONObject(text));
  }

  @Override
  default String nvp(String name, Object value) {
    return JsonBuilder.super.nvp(name, storable(value));
  }

  /** The instrument whose key (or symbol) is kept under the name, or null. */
  default MWInstrument instrumentKey(JSONObject json, String name) {
    return json == null ? null : findInstrument(json.str(name));
  }

  /** The instrument of a key or symbol as written by nvp, or null. */
  default MWInstrument findInstrument(String keyOrSymbol) {
    if (Util.isEmpty(keyOrSymbol)) return null;
    return MWInstrument.get(keyOrSymbol);
  }

  /** The bar size of the text BarSize.toString writes, or null when it can't be read. */
  static BarSize parseBarSize(String text) {
    return BarSize.parse(text);
  }

  /** Instruments become their keys, studies their ids, bar sizes their text, columns their property; lists likewise. */
  static Object storable(Object value) {
    if (value instanceof MWInstrument) return ((MWInstrument) value).getKey();
    if (value instanceof StudyInfo) return ((StudyInfo) value).getId();
    if (value instanceof BarSize) return value.toString();
    if (value instanceof TableColumnInfo) return ((TableColumnInfo) value).getProperty();
    if (value instanceof Collection) {
      List list = new ArrayList();
      for (Object o : (Collection) value) list.add(storable(o));
      return list;
    }
    return value;
  }
}
