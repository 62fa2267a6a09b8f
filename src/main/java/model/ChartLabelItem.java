package model;

import com.melsanex.platform.common.Enums.ChartLabel;

/** One label a chart shows on its price scale (the P&L, the last price, ...). */
public class ChartLabelItem {
  private final ChartLabel label;

  public ChartLabelItem(ChartLabel label) {
    this.label = label;
  }

  /** A chart_label element of an old XML config; its "type" attribute names the label. */
  public ChartLabelItem(org.w3c.dom.Element el) {
    this(ChartLabel.valueOf(el.getAttribute("type")));
  }

  public ChartLabel getLabel() {
    return label;
  }

  @Override
  public String toString() {
    return label.name();
  }
}
