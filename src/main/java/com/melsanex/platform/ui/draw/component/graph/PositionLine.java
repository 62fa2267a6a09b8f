package com.melsanex.platform.ui.draw.component.graph;

import com.melsanex.common.Enums.Text;
import com.melsanex.common.Util;
import com.melsanex.platform.common.AllowedOptionRegistry;
import com.melsanex.platform.common.BrandInfo.AppIdentity;
import com.melsanex.platform.common.Labels;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.draw.Figure;
import com.melsanex.platform.ui.draw.ChartPane;
import com.melsanex.platform.ui.draw.TextLabel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * The chart account's position in the chart's instrument: a line at its average price with a
 * label of its size, side and open P&L (green in profit, red at a loss). Nothing shows while flat.
 * It reads the position directory each time it paints, so it follows fills as they are reported.
 */
public class PositionLine extends Figure {
  static final Color PROFIT = new Color(38, 150, 80), LOSS = new Color(200, 60, 55);

  private final ChartPane graph;
  private final TextLabel label = new TextLabel("", AppIdentity.labelFont(), new Insets(1, 4, 1, 3), true);
  private float position, avgPrice;
  private double pl;

  public PositionLine(ChartPane graph) {
    this.graph = graph;
    label.setOutline(Text.Outline.ROUNDED);
    label.setForeground(Color.WHITE);
  }

  /** Reads the account's position again. */
  public void update(Account account) {
    MWInstrument inst = graph.getInstrument();
    position = PositionDirectory.getPosition(inst, account);
    avgPrice = PositionDirectory.getAvgPrice(inst, account);
    pl = position == 0 || account == null ? 0 : PositionDirectory.getPL(inst, account.getAccountID());
  }

  public float getPosition() { return position; }

  public float getAvgPrice() { return avgPrice; }

  public double getPL() { return pl; }

  /** The label: "LONG 2 @ 4500.25  P&L 125.00", or empty while flat. */
  public String getText() {
    MWInstrument inst = graph.getInstrument();
    if (position == 0 || inst == null) return "";
    return Labels.get(position > 0 ? "LBL_LONG" : "LBL_SHORT") + " " + AllowedOptionRegistry.formatQuantity(Math.abs(position), inst)
        + " @ " + inst.formatValue(avgPrice) + "  " + Labels.get("LBL_PNL") + " " + Util.formatFloat((float) pl, 2);
  }

  @Override
  public void draw(Graphics2D g, DrawContext ctx) {
    if (position == 0 || avgPrice == 0) {
      setBounds(null);
      return;
    }
    Rectangle r = ctx.getBounds();
    int y = (int) Math.round(graph.valueToY(avgPrice));
    Color c = pl >= 0 ? PROFIT : LOSS;
    label.setText(getText());
    label.pack();
    label.setBackground(c);
    double x = r.x + r.width / 2.0 - label.getWidth() / 2;
    label.setLocation(x, y - label.getHeight() / 2);
    g.setColor(c);
    g.setStroke(new BasicStroke(1.5f));
    g.drawLine(r.x, y, (int) x, y);
    g.drawLine((int) label.getMaxX(), y, r.x + r.width, y);
    label.draw(g);
    Rectangle2D b = label.getBounds();
    setBounds(b);
  }
}
