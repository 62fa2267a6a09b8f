package listener;

import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.OrderPreset;

import java.util.HashMap;
import java.util.Map;

/**
 * The order presets of the instruments, one per instrument (by its key).
 */
public class PresetStore {
  private static final Map<String, OrderPreset> presets = new HashMap<>();

  /** The instrument's preset, or null when it has none. */
  public static synchronized OrderPreset get(MWInstrument inst) {
    return inst == null ? null : presets.get(inst.getKey());
  }

  /** Keeps the preset as its instrument's, replacing any earlier one. */
  public static synchronized void put(OrderPreset p) {
    presets.put(p.getKey(), p);
  }
}
