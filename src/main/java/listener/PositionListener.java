package listener;

import com.melsanex.platform.databean.Position;

/**
 * Told when positions open, change, close or are removed.
 */
public interface PositionListener {
  void onPositionOpened(Position p);
  void onPositionUpdated(Position p);
  void onPositionClosed(Position p);
  void onPositionRemoved(Position p);
}
