/*
 * Reads and declares the price ladder settings. The getters look values up by key in the static
 * definition below, and each boolean getter passes true as its fallback, matching the defaults
 * declared for those keys.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.sdk.common.ColorInfo;

import java.awt.Color;

/** The DOM (price ladder): rows, order defaults, columns shown and their colors. */
public class DOMSettings extends Settings {
  /**
   * Null unless set, since the definition gives tif and orderExpiry no default.
   */
  public Enums.TIF getTif() { return get("tif"); }
  public Enums.OrderExpiry getOrderExpiry() { return get("orderExpiry"); }
  public boolean isQs() { return is("qs", true); }
  public boolean isPl() { return is("pl", true); }
  public boolean isShowSpread() { return is("showSpread", true); }
  public boolean isHistogram() { return is("histogram", true); }
  public boolean isShowBidAskHist() { return is("showBidAskHist", true); }
  public boolean isGrid() { return is("grid", true); }
  public boolean isEntryExit() { return is("entryExit", true); }

  /**
   * Returns the Settings copy as this type, so callers need no cast.
   */
  @Override
  public DOMSettings clone() { return (DOMSettings) super.clone(); }

  /**
   * One static definition serves every instance, and the double-brace block runs its add calls
   * once when the class initializes. Rows default to 40, and every ColorInfo and Color entry
   * defaults to null.
   */
  private static Definition def = new Definition() {{
    add("rows", Integer.class, 40);
    add("tif", Enums.TIF.class, null);
    add("orderExpiry", Enums.OrderExpiry.class, null);
    add("orderTicket", Boolean.class, false);
    add("doubleClickOrder", Boolean.class, false);
    add("usePips", Boolean.class, false);
    add("grid", Boolean.class, true);
    add("totals", Boolean.class, true);
    add("entryExit", Boolean.class, true);
    add("pl", Boolean.class, true);
    add("qs", Boolean.class, true);
    add("bidAsk", Boolean.class, true);
    add("histogram", Boolean.class, true);
    add("showSpread", Boolean.class, true);
    add("showBidAskHist", Boolean.class, true);
    add("showValueArea", Boolean.class, false);
    add("showLastSize", Boolean.class, true);
    // The (Object) cast picks the plain-value overload of add for the null border.
    add("bidDivider", BorderInfo.class, (Object) null);
    add("priceSessionFill", ColorInfo.class, null);
    add("bidPrice", ColorInfo.class, null);
    add("askPrice", ColorInfo.class, null);
    add("lastPrice", ColorInfo.class, null);
    add("bidColFill", ColorInfo.class, null);
    add("askColFill", ColorInfo.class, null);
    add("atAskHighlight", ColorInfo.class, null);
    add("atBidHighlight", ColorInfo.class, null);
    add("avgEntry", ColorInfo.class, null);
    add("avgEntryLong", Color.class, null);
    add("volumeAlign", Enums.Align.class, null);
    add("volBarColor", Color.class, null);
    add("vaBarColor", Color.class, null);
  }};
  @Override protected Definition getDefinition() { return def; }
}
