/*
 * Holds one footprint cell's rectangle and optional marker fill, both set by
 * FootprintFigure.layout. draw paints the cell in the owner's colors, then optionally writes the
 * level's total volume inside it.
 */
package footprint;

import com.melsanex.platform.sdk.common.Util;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

class LevelBar 
{
  final FootprintStudy owner;
  Rectangle bounds;
  Color fill;
  PriceLevel level;
  
  LevelBar(FootprintStudy owner, PriceLevel level, Rectangle bounds, Color fill)
  {
    this.owner = owner;
    this.level = level;
    this.bounds = bounds;
    this.fill = fill;
  }
  
  void draw(Graphics2D gc)
  {
    if (owner.splitVolume)
    {
      gc.setColor(owner.askColor);
      // Ask occupies the right part in proportion to ask over total volume, and bid fills the
      // rest. For width 80 with ask 30 of 120: w=20, ask covers x+60..x+80 and bid covers x..x+60.
      int w = (int)((double)level.getAskVolume()/level.getTotalVolume()*bounds.width);
      int x = bounds.x+bounds.width-w;
      // Height minus one leaves a one-pixel gap between stacked cells.
      gc.fillRect(x, bounds.y, w, bounds.height-1);
      gc.setColor(owner.bidColor);
      gc.fillRect(bounds.x, bounds.y, x-bounds.x, bounds.height-1);
    }
    else if (fill == null)
    {
      gc.setColor(owner.defaultColor);
      gc.fillRect(bounds.x, bounds.y, bounds.width, bounds.height-1);
    }
    // A marker fill is painted over either base fill, so marker colors win.
    if (fill != null)
    {
      gc.setColor(fill);
      gc.fillRect(bounds.x, bounds.y, bounds.width, bounds.height-1);
    }
    if (!owner.volumeStyle.isEnabled() || bounds.height < 5) return;
    String text = Util.formatMK(level.getTotalVolume());
    if (Util.isEmpty(text)) return;
    FontMetrics fm = Util.getFontMetrics(owner.volumeStyle.getFont());
    int strWidth = fm.stringWidth(text);
    // Text is dropped for cells under 5 pixels, or when the font is more than 4 pixels taller than
    // the cell.
    if ((bounds.height-fm.getHeight()) < -4) return;
    gc.setFont(owner.volumeStyle.getFont());
    gc.setColor(owner.volumeStyle.getColor());
    // Placed at the left edge when right-aligned, flush right otherwise, and vertically centred in
    // the cell.
    gc.drawString(text, owner.rightAligned ? bounds.x : bounds.x+bounds.width-strWidth, bounds.y+bounds.height-3-((bounds.height-fm.getHeight())/2));
  }
}
