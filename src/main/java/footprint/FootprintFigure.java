/*
 * Draws the owner study's current footprint bar as a column of horizontal cells, one per price
 * level, at one side of the chart bounds. layout rebuilds the LevelBar list from the bar's levels,
 * scaling each width against the max-volume level and recording the imbalance index range. draw
 * then paints the range fill, the price and POC lines, and the cells from that list. contains and
 * getPopupMessage hit-test the same cells, so they find nothing until layout has run with a
 * current bar.
 */
package footprint;

import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.PathInfo;
import com.melsanex.platform.sdk.common.Util;
import com.melsanex.platform.sdk.draw.Figure;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;

public class FootprintFigure extends Figure
{
  /**
   * Supplies every setting read here (alignment, padding, bar width, markers, styles), the current
   * bar, and the label text looked up by key through get.
   */
  final FootprintStudy owner;
  /**
   * LevelBar cells in the same order as the bar's levels, so level indexes from getImbalanceRange
   * are used directly as cell indexes.
   */
  private java.util.List cells = new ArrayList();
  /**
   * Inclusive cell indexes of the imbalance range written by layout; -1 marks no range.
   */
  private int startIndex=-1, endIndex=-1;
  
  protected FootprintFigure(FootprintStudy owner)
  {
    this.owner = owner;
  }
  
  @Override
  public boolean contains(double x, double y, DrawContext ctx)
  {
    // Reads the field once, so the loop works on one list even if layout swaps in a new one
    // meanwhile.
    java.util.List cells = this.cells;
    if (Util.isEmpty(cells)) return false;
    for(LevelBar levelBar : (java.util.List<LevelBar>)cells)
    {
      if (levelBar.bounds.contains(x, y)) return true;
    }
    return false;
  }
  
  @Override
  public String getPopupMessage(double x, double y, DrawContext ctx)
  {
    // The first cell under the point supplies the level details. Zero values are left out, for
    // example no bid line when bid volume is 0. The bar totals section appears only when the bar's
    // total volume is above zero.
    FootprintBar bar = owner.currentBar;
    java.util.List cells = this.cells;
    if (bar == null || Util.isEmpty(cells)) return null;
    Instrument instr = ctx.getDataContext().getInstrument();
    for(LevelBar levelBar : (java.util.List<LevelBar>)cells)
    {
      if (!levelBar.bounds.contains(x, y)) continue;
      PriceLevel pl = levelBar.level;
      String str = owner.get("LBL_PRICE_RANGE")+": "+instr.format(pl.getLow())+" - "+instr.format(pl.getHigh())+"\n";
      str += owner.get("LBL_VOLUME")+": "+Util.formatMK(pl.getTotalVolume())+"\n";
      if (pl.getBidVolume() > 0) str += owner.get("LBL_BID_VOLUME")+": "+Util.formatMK(pl.getBidVolume())+"\n";
      if (pl.getAskVolume() > 0) str += owner.get("LBL_ASK_VOLUME")+": "+Util.formatMK(pl.getAskVolume())+"\n";
      if (pl.getDelta() != 0) str += owner.get("LBL_DELTA")+": "+Util.formatMK(pl.getDelta())+"\n";
      if (bar.getTotalVolume() > 0)
      {
        str += "-----------------------\n";
        if (bar.getTotalVolume() > 0) str += owner.get("LBL_TOTAL_VOLUME")+": "+Util.formatMK(bar.getTotalVolume())+"\n";
        if (bar.getTotalAskVolume() > 0) str += owner.get("LBL_TOTAL_ASK_VOLUME")+": "+Util.formatMK(bar.getTotalAskVolume())+"\n";
        if (bar.getTotalBidVolume() > 0) str += owner.get("LBL_TOTAL_BID_VOLUME")+": "+Util.formatMK(bar.getTotalBidVolume())+"\n";
        if (bar.getTotalDelta() != 0) str += owner.get("LBL_TOTAL_DELTA")+": "+Util.formatMK(bar.getTotalDelta())+"\n";
      }
      return str;
    }
    return null;
  }

  @Override
  public void layout(DrawContext ctx)
  {
    FootprintBar bar = owner.currentBar;
    if (bar == null) return;
    Rectangle bounds = ctx.getBounds();
    final int tickHeight = (int)Math.round(ctx.getTickHeight()/2.0);

    // With bounds x=0, width=500, barWidth=100, padding=10: rightAligned gives x1=10 and x2=110;
    // otherwise x1=390 and x2=490.
    int x1 = owner.rightAligned ? bounds.x+owner.padding : bounds.x+bounds.width-owner.barWidth-owner.padding;
    int x2 = x1+owner.barWidth;
    java.util.List<PriceLevel> levels = bar.getLevels();
    PriceLevel pl = bar.getMaxLevel();
    double maxVol = pl == null ? 0 : pl.getTotalVolume();
    java.util.List cells = new ArrayList();
    for(PriceLevel level : levels)
    {
      // Width is proportional to the largest level. Volume 50 against a max of 200 with barWidth
      // 100 gives 25. The 2-pixel floor keeps small levels visible and hit-testable.
      int w = (int)(level.getTotalVolume()/maxVol*owner.barWidth);
      if (w < 2) w = 2;
      
      int y1 = ctx.translateValue(level.getLow());
      int y2 = ctx.translateValue(level.getHigh());
      int h = Math.abs(y1-y2);
      if (h < 2) h = 2;
      // The top edge is the smaller y, whichever of low and high maps higher on screen; height has
      // the same 2-pixel floor.
      y1 = Math.min(y1, y2) ;
      // Right-aligned cells grow rightward from x1; otherwise they are anchored at x2 and grow
      // leftward.
      LevelBar levelBar = new LevelBar(owner, level, new Rectangle(owner.rightAligned ? x1 : x2-w, y1, w, h), null);
      if (owner.maxVolumeMarker.isEnabled() && level.isMaxVolume())
      {
        levelBar.fill = owner.maxVolumeMarker.getColor();
      }
      cells.add(levelBar);
    }

    // The range is the current bar's: none until its levels show one.
    startIndex = endIndex = -1;
    if (owner.showImbalance)
    {
      int[] range = bar.getImbalanceRange(owner.imbalanceDepth);
      if (range != null)
      {
        endIndex = range[1];
        startIndex = range[0];
        if (owner.imbalanceMarker.isEnabled())
        {
          for(int i = range[0]; i <= range[1]; i++)
          {
            // Indexes outside the cell list are skipped. When both markers are enabled, the
            // max-volume cell keeps its own color.
            if (i < 0 || i >= cells.size()) continue;
            if (owner.maxVolumeMarker.isEnabled() && ((LevelBar)cells.get(i)).level.isMaxVolume()) continue;
            ((LevelBar)cells.get(i)).fill = owner.imbalanceMarker.getColor();
          }
        }
      }
    }   
    // Published only once the list is complete, so readers never see a partly built list.
    this.cells = cells;
  }  
  
  @Override
  public void draw(Graphics2D gc, DrawContext ctx)
  {
    java.util.List cells = this.cells;
    if (Util.isEmpty(cells)) return;
    // Negative indexes mean the bar has no range; indexes past the cells are clamped to the last cell.
    int i2 = endIndex, i1 = startIndex;
    if (owner.showImbalance && i2 >= 0 && i1 >= 0)
    {
      if (i2 >= cells.size()) i2 = cells.size()-1;
      if (i1 >= cells.size()) i1 = cells.size()-1;
      // b2 (end index) gives the top edge and b1 (start index) the bottom edge. The fill spans the
      // full column width between them, and the two price lines mark b2's high and b1's low.
      LevelBar b2 = (LevelBar)cells.get(i2);
      LevelBar b1 = (LevelBar)cells.get(i1);
      if (owner.rangeFill.isEnabled())
      {
        int y1 = b2.bounds.y;
        int y2 = b1.bounds.y+b1.bounds.height;
        Rectangle bounds = ctx.getBounds();
        gc.setColor(owner.rangeFill.getColor());
        gc.fillRect(owner.rightAligned ? bounds.x+owner.padding : bounds.x+bounds.width-owner.barWidth-owner.padding, y1, owner.barWidth, y2-y1);
      }
      drawPriceLine(gc, ctx, owner.priceLine, "", b2.level.getHigh(), -1);
      drawPriceLine(gc, ctx, owner.priceLine, "", b1.level.getLow(), -1);
    }
    if (owner.pocLine.isEnabled() && owner.currentBar != null)
    {
      PriceLevel pl = owner.currentBar.getMaxLevel();
      // Drawn at the midpoint of the max level. A level of 100.00–100.25 gives 100.125, labelled
      // "P:".
      drawPriceLine(gc, ctx, owner.pocLine, "P:", (pl.getLow()+pl.getHigh())/2, -1);
    }
    for(LevelBar levelBar : (java.util.List<LevelBar>)cells)
    {
      levelBar.draw(gc);
    }
  }
  
  /**
   * Spans the full bounds width, then stops at the cell holding the price on the side facing the
   * column. The label sits at the open end, and the line is shortened by the label's width.
   */
  private void drawPriceLine(Graphics2D gc, DrawContext ctx, PathInfo path, String prefix, float price, int x2)
  {
    java.util.List cells = this.cells;
    if (!path.isEnabled() || Util.isEmpty(cells)) return;
    LevelBar bar = null;
    for(LevelBar levelBar : (java.util.List<LevelBar>)cells)
    {
      // Inclusive at both ends, so a price on a shared boundary takes the lower-indexed cell. With
      // no match the line keeps the full width.
      if (levelBar.level.getLow() <= price && price <= levelBar.level.getHigh())
      {
        bar = levelBar;
        break;
      }
    }
    
    Rectangle bounds = ctx.getBounds();
    int x1 = bounds.x;
    x2 = bounds.x+bounds.width;
    if (bar != null)
    {
      if (owner.rightAligned)
        x1 = bar.bounds.x+bar.bounds.width;
      else
        x2 = bar.bounds.x;
    }
    int y = ctx.translateValue(price); 
    if (owner.labelStyle.isEnabled())
    {
      Instrument instr = ctx.getDataContext().getInstrument();
      // Rounded through the instrument before formatting, so the label shows a valid instrument
      // price.
      String label = instr.format(instr.round(price));
      if (!Util.isEmpty(prefix)) label = prefix+" "+label;
      gc.setFont(owner.labelStyle.getFont());
      gc.setColor(owner.labelStyle.getColor());
      FontMetrics fm = gc.getFontMetrics();
      int strWidth = fm.stringWidth(label);
      // The right-aligned label ends at x2 and the line is cut by width+2. Otherwise the label
      // starts at x1+2 and the line begins width+4 further right. Adding half the font height to y
      // roughly centres the text on the line.
      if (owner.rightAligned)
      {
        gc.drawString(label, x2 - strWidth, y+fm.getHeight()/2 - 2);
        x2 -= (strWidth+2);
      }
      else
      {
        gc.drawString(label, x1+2, y+fm.getHeight()/2 - 2);
        x1 += strWidth +4;
      }
    }
    if (ctx.isSelected())
      gc.setStroke(path.getSelectedStroke());
    else
      gc.setStroke(path.getStroke());
    gc.setColor(path.getColor());
    gc.drawLine(x1, y, x2, y);
  }  
}
