package panel;

import com.melsanex.platform.common.Enums.TPWidget;
import com.melsanex.platform.databean.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * The trade panel under an order book (in the trade panel layout): its widgets from top to
 * bottom. Without saved widgets it has the position and P&L, market buttons, flatten and cancel,
 * and the exit strategy.
 */
public class BottomPanelConfig extends Settings {
  public List<PanelWidget> getWidgets() {
    List<PanelWidget> v = get("widgets");
    if (v.isEmpty() && !has("edited")) {
      v.add(PanelWidget.row(TPWidget.POS_LABEL, TPWidget.PL_LABEL, TPWidget.SPREAD_LABEL));
      v.add(PanelWidget.row(TPWidget.QUANTITY_CHOOSER, TPWidget.TIF_CHOOSER));
      v.add(PanelWidget.row(TPWidget.BUY_MKT, TPWidget.SELL_MKT, TPWidget.BUY_BID, TPWidget.SELL_ASK));
      v.add(PanelWidget.row(TPWidget.FLATTEN, TPWidget.REVERSE, TPWidget.BREAK_EVEN, TPWidget.CANCEL_ALL));
      v.add(new PanelWidget(TPWidget.EXIT_STRATEGY));
    }
    return v;
  }

  /** Replaces the widgets (an empty list stays empty). */
  public void setWidgets(List<PanelWidget> widgets) {
    set("widgets", new ArrayList<>(widgets));
    set("edited", true);
  }

  private static Definition def = new Definition() {{
    addList("widgets", PanelWidget.class);
    add("edited", Boolean.class, (Object) null);
  }};

  @Override
  protected Definition getDefinition() { return def; }
}
