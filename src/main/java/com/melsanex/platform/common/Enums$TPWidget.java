package com.melsanex.platform.common;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.themes.Colors;
import com.melsanex.platform.sdk.common.FontInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Widgets that can be placed on a trade panel. The display label of each one is looked up from its
 * constant name.
 */
public enum Enums$TPWidget {
  ACCOUNT_CHOOSER,
  BREAK_EVEN,
  BREAKOUT,
  BREAK_DOWN_FADE_UP,
  BREAK_UP_FADE_DOWN,
  BUY_ASK,
  BUY_BID,
  BUY_LIMIT,
  BUY_MIT,
  BUY_MKT,
  BUY_SELL,
  BUY_STOP,
  CANCEL_ALL,
  CANCEL_BUYS,
  CANCEL_SELLS,
  DIVIDER,
  EXIT_STRATEGY,
  FADE,
  FLATTEN,
  FLATTEN_ALL,
  FLOW_PANE,
  GRID_PANE,
  HSPACER,
  ORDER_TICKET,
  PL_LABEL,
  PL_PRICE_LABEL,
  POS_LABEL,
  QUANTITY_CHOOSER,
  QUANTITY_SELECTOR,
  REVERSE,
  SELL_ASK,
  SELL_BID,
  SELL_LIMIT,
  SELL_MIT,
  SELL_MKT,
  SELL_STOP,
  SPREAD_LABEL,
  TIF_CHOOSER,
  VSPACER;

  public boolean isButton() {
    return Util.in(this, BREAK_EVEN, BREAKOUT, BREAK_DOWN_FADE_UP, BREAK_UP_FADE_DOWN, BUY_BID, BUY_ASK,
        BUY_LIMIT, BUY_MIT, BUY_MKT, BUY_STOP, CANCEL_ALL, CANCEL_BUYS, CANCEL_SELLS, FADE, FLATTEN,
        FLATTEN_ALL, REVERSE, SELL_ASK, SELL_BID, SELL_LIMIT, SELL_MIT, SELL_MKT, SELL_STOP);
  }

  /**
   * A subset of isButton that leaves out BREAK_EVEN, the cancel buttons, FLATTEN, FLATTEN_ALL and
   * REVERSE.
   */
  public boolean isEntryButton() {
    return Util.in(this, BREAKOUT, BREAK_DOWN_FADE_UP, BREAK_UP_FADE_DOWN, BUY_BID, BUY_ASK,
        BUY_LIMIT, BUY_MIT, BUY_MKT, BUY_STOP, FADE, SELL_ASK, SELL_BID, SELL_LIMIT, SELL_MIT, SELL_MKT, SELL_STOP);
  }

  /**
   * Returns a label only for the four widgets for which supportsShowLabel is true; all others get
   * null.
   */
  public String getLabel() {
    switch (this) {
      case QUANTITY_CHOOSER:  return Enums.getString("LBL_QTY_SHORT");
      case PL_LABEL:          return Enums.getString("LBL_PNL");
      case PL_PRICE_LABEL:    return Enums.getString("LBL_PNL");
      case POS_LABEL:         return Enums.getString("LBL_POS");
    }
    return null;
  }

  /**
   * Returns null for widgets that are not buttons. The theme and the isBuySellGreen setting are
   * read on every call, so a change takes effect the next time this is called.
   */
  public FontInfo getFont() {
    switch (this) {
      case BREAK_EVEN:
      case BREAK_DOWN_FADE_UP:
      case BREAK_UP_FADE_DOWN:
      case BREAKOUT:
      case FADE:
      case FLATTEN:
      case FLATTEN_ALL:
      case REVERSE:
        if (UIUtil.darkTheme) return new FontInfo(FontDefaults.getFontName(), com.melsanex.common.ColorConstants.WHITE, UIUtil.getColor(40, 40, 40), false);
        return new FontInfo(FontDefaults.getFontName(), com.melsanex.common.ColorConstants.BLACK, UIUtil.getColor(200, 200, 200), false);
      case BUY_ASK:
      case BUY_BID:
      case BUY_STOP:
      case BUY_MIT:
      case BUY_LIMIT:
      case BUY_MKT:
      case CANCEL_BUYS:
        return new FontInfo(FontDefaults.getFontName(), com.melsanex.common.ColorConstants.WHITE, AppSettings.isBuySellGreen()?UIUtil.getColor(25, 150, 50):Colors.getAccentColor(), false);
      case SELL_ASK:
      case SELL_BID:
      case SELL_STOP:
      case SELL_MIT:
      case SELL_MKT:
      case SELL_LIMIT:
      case CANCEL_SELLS:
        return new FontInfo(FontDefaults.getFontName(), com.melsanex.common.ColorConstants.WHITE, UIUtil.getColor(150, 35, 35), false);
      case CANCEL_ALL:
        return new FontInfo(FontDefaults.getFontName(), com.melsanex.common.ColorConstants.BLACK, UIUtil.getColor(230, 230, 0), false);
    }
    return null;
  }

  public int getColspan() {
    switch (this) {
      case ACCOUNT_CHOOSER:
      case ORDER_TICKET:
      case EXIT_STRATEGY:
      case BUY_SELL:
      case QUANTITY_SELECTOR:
        return 2;
    }
    return 1;
  }

  /**
   * Buy stop, MIT and limit default to -10; sell stop, MIT and limit and the breakout/fade entries
   * default to +10. Other widgets return 0, including some for which supportsOffset is true.
   */
  public int getOffset() {
    switch (this) {
      case BUY_STOP:
      case BUY_MIT:
      case BUY_LIMIT:
        return -10;
      case BREAK_UP_FADE_DOWN:
      case BREAK_DOWN_FADE_UP:
      case BREAKOUT:
      case FADE:
      case SELL_STOP:
      case SELL_MIT:
      case SELL_LIMIT:
        return 10;
    }
    return 0;
  }

  /**
   * Limit and MIT entries on one side use the same price source as stops on the other: BUY_LIMIT
   * and SELL_STOP both use BID.
   */
  public Enums$OrderInput getInput() {
    if (Util.in(this, BUY_BID, SELL_BID, BUY_MIT, SELL_STOP, BUY_LIMIT)) return Enums$OrderInput.BID;
    else if (Util.in(this, SELL_ASK, BUY_ASK, SELL_MIT, BUY_STOP, SELL_LIMIT)) return Enums$OrderInput.ASK;
    return null;
  }

  public boolean supportsOffset() {
    return Util.in(this, BREAK_EVEN, BUY_BID, BUY_ASK, SELL_ASK, SELL_BID, BUY_STOP, SELL_STOP, BUY_MIT, BUY_LIMIT, SELL_LIMIT, SELL_MIT, BREAK_UP_FADE_DOWN, BREAK_DOWN_FADE_UP, BREAKOUT, FADE);
  }

  public boolean supportsInput() {
    return Util.in(this, BUY_STOP, SELL_STOP, BUY_MIT, SELL_MIT, BUY_LIMIT, SELL_LIMIT);
  }

  public boolean supportsShowLabel() {
    return Util.in(this, QUANTITY_CHOOSER, PL_LABEL, PL_PRICE_LABEL, POS_LABEL);
  }

  public boolean supportsCancelExisting() {
    return Util.in(this, FLATTEN, REVERSE, BREAK_EVEN);
  }

  @Override
  public String toString() { return label; }

  /**
   * Set once while each constant is created. For example, BUY_MKT looks up the key
   * "TP_WIDGET_BUY_MKT".
   */
  String label = Enums.getString("TP_WIDGET_" + name());

  /**
   * All widgets in declaration order except ORDER_TICKET. A new array is built on every call.
   */
  public static Enums$TPWidget[] getDOMOptions() {
    List<Enums$TPWidget> list = new ArrayList<Enums$TPWidget>();
    for(Enums$TPWidget t : Enums$TPWidget.values()) list.add(t);
    list.remove(ORDER_TICKET);
    return list.toArray(new Enums$TPWidget[0]);
  }

  /**
   * Every widget in declaration order, in a new array on each call, so callers may change the
   * array they receive.
   */
  public static Enums$TPWidget[] getTradeOptions() {
    List<Enums$TPWidget> list = new ArrayList<Enums$TPWidget>();
    for(Enums$TPWidget t : Enums$TPWidget.values()) list.add(t);
    return list.toArray(new Enums$TPWidget[0]);
  }
}
