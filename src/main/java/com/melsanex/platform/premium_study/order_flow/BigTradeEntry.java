/*
 * Holds one large trade with its time, price, volume, side, id and display colors, and orders
 * trades by time, then volume, then price. Colors come from the font and are faded by the owning
 * BigTrades alpha whenever that alpha is below 255.
 */
package com.melsanex.platform.premium_study.order_flow;

import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.sdk.common.Util;

import java.awt.Color;

class BigTradeEntry implements Comparable<BigTradeEntry> {
  final BigTrades trades;
  long time, tradeId;
  float price, volume;
  boolean isBuy;
  String volumeLabel;
  FontInfo font;
  Color background, foreground;

  BigTradeEntry(BigTrades trades, long time, float price, float volume, boolean isBuy, FontInfo f, long tradeId) {
    this.trades = trades;
    this.time = time;
    this.price = price;
    this.isBuy = isBuy;
    this.font = f;
    this.tradeId = tradeId;
    // updateColors reads only font and trades, both assigned above, so it can run before volume is
    // set.
    updateColors();
    this.volume = volume;
    this.volumeLabel = Util.formatMK(volume);
  }

  void updateColors() {
    background = font.getBgColor();
    foreground = font.getColor();
    if (trades.alpha < 255) {
      background = Util.getAlphaFill(background, trades.alpha);
      foreground = Util.getAlphaFill(foreground, trades.alpha);
    }
  }

  /* Sort by time, volume, price */
  public int compareWith(BigTradeEntry tr2) {
    if (tr2 == this) return 0;
    if (time == tr2.time) {
      // Equal time and volume fall through to price, so only trades matching in all three compare
      // as 0.
      if (volume == tr2.volume) return Float.compare(price, tr2.price);
      else return Float.compare(volume, tr2.volume);
    }
    else return Long.compare(time, tr2.time);
  }

  @Override
  public String toString() {
    // A tradeId of 0 is left out of the text.
    return Util.formatMK(volume) + " " + Util.formatYYYYMMMDDHHSSMMM(time) + (tradeId == 0 ? "" : " " + tradeId);
  }

  public int compareTo(BigTradeEntry bigTradeEntry) {
    return compareWith(bigTradeEntry);
  }
}
