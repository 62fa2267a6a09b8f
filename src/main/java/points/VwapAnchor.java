package points;

import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.ui.draw.ResizePoint;
import com.melsanex.platform.ui.draw.component.DrawComponent;

/** The start or the end anchor of an anchored VWAP: the handle of its first or second point. */
public class VwapAnchor extends ResizePoint {
  private final Coordinate which;

  public VwapAnchor(ResizeType type, DrawComponent component, Coordinate which) {
    super(type, component, which == Coordinate.END ? 1 : 0);
    this.which = which;
  }

  /** START or END. */
  public Coordinate getWhich() {
    return which;
  }
}
