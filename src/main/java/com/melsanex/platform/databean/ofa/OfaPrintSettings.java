/*
 * Holds how the OFA tools draw prints as plain fields, each starting at the default given where it
 * is declared and changed only through its setter or fromJSON. toJSON writes every field under a
 * key equal to its name: booleans and ints as they are, colours through color, fonts through font
 * and line styles through their own toJSON. fromJSON reads the same keys back, keeping a field's
 * current value whenever its key is absent or reads as null, so a partial or older object only
 * overrides what it holds. OfaSettings keeps one instance and saves it under "print".
 */
package com.melsanex.platform.databean.ofa;

import config.LineStyle;

import org.json.JSONObject;

/**
 * How the OFA tools show prints: fill colours, outlines and wicks, highlights of the best bid and
 * offer and the last trade, fonts, print alerts and the synthetic-print filter. Colours are
 * written as #rrggbbaa, fonts as name, style and size.
 */
public class OfaPrintSettings {
  /**
   * The colours built from three components are opaque (alpha 255), so they are written with "ff"
   * last; this default becomes "#ffeb3bff".
   */
  private java.awt.Color activeFillColor = new java.awt.Color(255, 235, 59);
  private boolean fillGradient = false;
  private boolean showZeroValues = false;
  private boolean hideFillInOfaMode = false;
  private boolean bidAlertEnabled = false;
  private boolean offerAlertEnabled = false;
  private boolean highlightBestBid = false;
  private boolean highlightBestOffer = false;
  /**
   * Highlighting the last trade is the only highlight on by default; best bid and best offer start
   * off.
   */
  private boolean highlightLastTrade = true;
  private java.awt.Color upFillColor = new java.awt.Color(38, 166, 154);
  private java.awt.Color downFillColor = new java.awt.Color(239, 83, 80);
  private java.awt.Color neutralFillColor = new java.awt.Color(158, 158, 158);
  /**
   * Outlines and wicks start as 1f line styles in a darker shade of the matching up, down or
   * neutral fill; up and down wicks share their outline's colour.
   */
  private LineStyle upOutline = new LineStyle(new java.awt.Color(0, 121, 107), 1f, null);
  private LineStyle downOutline = new LineStyle(new java.awt.Color(198, 40, 40), 1f, null);
  private LineStyle neutralOutline = new LineStyle(new java.awt.Color(97, 97, 97), 1f, null);
  private LineStyle upWick = new LineStyle(new java.awt.Color(0, 121, 107), 1f, null);
  private LineStyle downWick = new LineStyle(new java.awt.Color(198, 40, 40), 1f, null);
  private LineStyle neutralWick = new LineStyle(new java.awt.Color(97, 97, 97), 1f, null);
  private java.awt.Color bestBidHighlightColor = new java.awt.Color(30, 136, 229);
  private java.awt.Color bestOfferHighlightColor = new java.awt.Color(229, 57, 53);
  private java.awt.Color lastTradeHighlightColor = new java.awt.Color(255, 193, 7);
  /**
   * The print font is plain and the two alert fonts bold, all Dialog at 11; font() stores them
   * with style 0 and 1, the java.awt.Font values of PLAIN and BOLD.
   */
  private java.awt.Font printFont = new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 11);
  private java.awt.Color printFontColor = java.awt.Color.BLACK;
  private java.awt.Font bidAlertFont = new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.BOLD, 11);
  private java.awt.Color bidAlertFontColor = new java.awt.Color(21, 101, 192);
  private java.awt.Font offerAlertFont = new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.BOLD, 11);
  private java.awt.Color offerAlertFontColor = new java.awt.Color(198, 40, 40);
  private java.awt.Color bidPrintAlertColor = new java.awt.Color(144, 202, 249);
  private boolean bidPrintAlertEnabled = false;
  /**
   * The print alert sizes start at 3 for both sides; neither the setters nor fromJSON check their
   * range, so any int, negative included, is kept.
   */
  private int bidPrintAlertSize = 3;
  private java.awt.Color offerPrintAlertColor = new java.awt.Color(239, 154, 154);
  private boolean offerPrintAlertEnabled = false;
  private int offerPrintAlertSize = 3;
  private boolean syntheticFilterEnabled = false;
  /**
   * With the filter off the size of 0 is only stored; both values are saved and read independently
   * of each other.
   */
  private int syntheticFilterSize = 0;

  /**
   * None of the setters check their argument: a null colour or font is stored as given, and
   * color() and font() then yield null for it in toJSON.
   */
  public java.awt.Color getActiveFillColor() { return activeFillColor; }
  public void setActiveFillColor(java.awt.Color v) { activeFillColor = v; }

  public boolean isFillGradient() { return fillGradient; }
  public void setFillGradient(boolean v) { fillGradient = v; }

  public boolean isShowZeroValues() { return showZeroValues; }
  public void setShowZeroValues(boolean v) { showZeroValues = v; }

  public boolean isHideFillInOfaMode() { return hideFillInOfaMode; }
  public void setHideFillInOfaMode(boolean v) { hideFillInOfaMode = v; }

  public boolean isBidAlertEnabled() { return bidAlertEnabled; }
  public void setBidAlertEnabled(boolean v) { bidAlertEnabled = v; }

  public boolean isOfferAlertEnabled() { return offerAlertEnabled; }
  public void setOfferAlertEnabled(boolean v) { offerAlertEnabled = v; }

  public boolean isHighlightBestBid() { return highlightBestBid; }
  public void setHighlightBestBid(boolean v) { highlightBestBid = v; }

  public boolean isHighlightBestOffer() { return highlightBestOffer; }
  public void setHighlightBestOffer(boolean v) { highlightBestOffer = v; }

  public boolean isHighlightLastTrade() { return highlightLastTrade; }
  public void setHighlightLastTrade(boolean v) { highlightLastTrade = v; }

  public java.awt.Color getUpFillColor() { return upFillColor; }
  public void setUpFillColor(java.awt.Color v) { upFillColor = v; }

  public java.awt.Color getDownFillColor() { return downFillColor; }
  public void setDownFillColor(java.awt.Color v) { downFillColor = v; }

  public java.awt.Color getNeutralFillColor() { return neutralFillColor; }
  public void setNeutralFillColor(java.awt.Color v) { neutralFillColor = v; }

  public LineStyle getUpOutline() { return upOutline; }
  public void setUpOutline(LineStyle v) { upOutline = v; }

  public LineStyle getDownOutline() { return downOutline; }
  public void setDownOutline(LineStyle v) { downOutline = v; }

  public LineStyle getNeutralOutline() { return neutralOutline; }
  public void setNeutralOutline(LineStyle v) { neutralOutline = v; }

  public LineStyle getUpWick() { return upWick; }
  public void setUpWick(LineStyle v) { upWick = v; }

  public LineStyle getDownWick() { return downWick; }
  public void setDownWick(LineStyle v) { downWick = v; }

  public LineStyle getNeutralWick() { return neutralWick; }
  public void setNeutralWick(LineStyle v) { neutralWick = v; }

  public java.awt.Color getBestBidHighlightColor() { return bestBidHighlightColor; }
  public void setBestBidHighlightColor(java.awt.Color v) { bestBidHighlightColor = v; }

  public java.awt.Color getBestOfferHighlightColor() { return bestOfferHighlightColor; }
  public void setBestOfferHighlightColor(java.awt.Color v) { bestOfferHighlightColor = v; }

  public java.awt.Color getLastTradeHighlightColor() { return lastTradeHighlightColor; }
  public void setLastTradeHighlightColor(java.awt.Color v) { lastTradeHighlightColor = v; }

  public java.awt.Font getPrintFont() { return printFont; }
  public void setPrintFont(java.awt.Font v) { printFont = v; }

  public java.awt.Color getPrintFontColor() { return printFontColor; }
  public void setPrintFontColor(java.awt.Color v) { printFontColor = v; }

  public java.awt.Font getBidAlertFont() { return bidAlertFont; }
  public void setBidAlertFont(java.awt.Font v) { bidAlertFont = v; }

  public java.awt.Color getBidAlertFontColor() { return bidAlertFontColor; }
  public void setBidAlertFontColor(java.awt.Color v) { bidAlertFontColor = v; }

  public java.awt.Font getOfferAlertFont() { return offerAlertFont; }
  public void setOfferAlertFont(java.awt.Font v) { offerAlertFont = v; }

  public java.awt.Color getOfferAlertFontColor() { return offerAlertFontColor; }
  public void setOfferAlertFontColor(java.awt.Color v) { offerAlertFontColor = v; }

  public java.awt.Color getBidPrintAlertColor() { return bidPrintAlertColor; }
  public void setBidPrintAlertColor(java.awt.Color v) { bidPrintAlertColor = v; }

  public boolean isBidPrintAlertEnabled() { return bidPrintAlertEnabled; }
  public void setBidPrintAlertEnabled(boolean v) { bidPrintAlertEnabled = v; }

  public int getBidPrintAlertSize() { return bidPrintAlertSize; }
  public void setBidPrintAlertSize(int v) { bidPrintAlertSize = v; }

  public java.awt.Color getOfferPrintAlertColor() { return offerPrintAlertColor; }
  public void setOfferPrintAlertColor(java.awt.Color v) { offerPrintAlertColor = v; }

  public boolean isOfferPrintAlertEnabled() { return offerPrintAlertEnabled; }
  public void setOfferPrintAlertEnabled(boolean v) { offerPrintAlertEnabled = v; }

  public int getOfferPrintAlertSize() { return offerPrintAlertSize; }
  public void setOfferPrintAlertSize(int v) { offerPrintAlertSize = v; }

  public boolean isSyntheticFilterEnabled() { return syntheticFilterEnabled; }
  public void setSyntheticFilterEnabled(boolean v) { syntheticFilterEnabled = v; }

  public int getSyntheticFilterSize() { return syntheticFilterSize; }
  public void setSyntheticFilterSize(int v) { syntheticFilterSize = v; }

  /**
   * A new object is built on each call, so changing the result does not change these settings;
   * fromJSON reads back every key written here.
   */
  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    // Colours go through color(), giving lowercase #rrggbbaa, so the alpha chosen in the settings
    // survives a save and load.
    json.put("activeFillColor", color(activeFillColor));
    json.put("fillGradient", fillGradient);
    json.put("showZeroValues", showZeroValues);
    json.put("hideFillInOfaMode", hideFillInOfaMode);
    json.put("bidAlertEnabled", bidAlertEnabled);
    json.put("offerAlertEnabled", offerAlertEnabled);
    json.put("highlightBestBid", highlightBestBid);
    json.put("highlightBestOffer", highlightBestOffer);
    json.put("highlightLastTrade", highlightLastTrade);
    json.put("upFillColor", color(upFillColor));
    json.put("downFillColor", color(downFillColor));
    json.put("neutralFillColor", color(neutralFillColor));
    // Line styles are written as the nested objects their own toJSON returns, and fromJSON builds
    // a new LineStyle from each.
    json.put("upOutline", upOutline.toJSON());
    json.put("downOutline", downOutline.toJSON());
    json.put("neutralOutline", neutralOutline.toJSON());
    json.put("upWick", upWick.toJSON());
    json.put("downWick", downWick.toJSON());
    json.put("neutralWick", neutralWick.toJSON());
    json.put("bestBidHighlightColor", color(bestBidHighlightColor));
    json.put("bestOfferHighlightColor", color(bestOfferHighlightColor));
    json.put("lastTradeHighlightColor", color(lastTradeHighlightColor));
    // Fonts are nested objects with name, style and size rather than strings, see font().
    json.put("printFont", font(printFont));
    json.put("printFontColor", color(printFontColor));
    json.put("bidAlertFont", font(bidAlertFont));
    json.put("bidAlertFontColor", color(bidAlertFontColor));
    json.put("offerAlertFont", font(offerAlertFont));
    json.put("offerAlertFontColor", color(offerAlertFontColor));
    json.put("bidPrintAlertColor", color(bidPrintAlertColor));
    json.put("bidPrintAlertEnabled", bidPrintAlertEnabled);
    json.put("bidPrintAlertSize", bidPrintAlertSize);
    json.put("offerPrintAlertColor", color(offerPrintAlertColor));
    json.put("offerPrintAlertEnabled", offerPrintAlertEnabled);
    json.put("offerPrintAlertSize", offerPrintAlertSize);
    json.put("syntheticFilterEnabled", syntheticFilterEnabled);
    json.put("syntheticFilterSize", syntheticFilterSize);
    return json;
  }

  /** Reads what toJSON wrote; what is missing keeps its value. */
  public void fromJSON(JSONObject json) {
    // OfaSettings.fromJSON hands over json.obj("print") directly, so a settings object without a
    // "print" entry can arrive here, and a null leaves every field as it is.
    if (json == null) return;
    // A colour is replaced only when getColor returns non-null for its key, so an absent key keeps
    // the current colour; the value is read a second time for the assignment.
    if (json.getColor("activeFillColor") != null) activeFillColor = json.getColor("activeFillColor");
    // The current value is passed as the fallback of is(), so a missing boolean key leaves the
    // field unchanged rather than resetting it to false.
    fillGradient = json.is("fillGradient", fillGradient);
    showZeroValues = json.is("showZeroValues", showZeroValues);
    hideFillInOfaMode = json.is("hideFillInOfaMode", hideFillInOfaMode);
    bidAlertEnabled = json.is("bidAlertEnabled", bidAlertEnabled);
    offerAlertEnabled = json.is("offerAlertEnabled", offerAlertEnabled);
    highlightBestBid = json.is("highlightBestBid", highlightBestBid);
    highlightBestOffer = json.is("highlightBestOffer", highlightBestOffer);
    highlightLastTrade = json.is("highlightLastTrade", highlightLastTrade);
    if (json.getColor("upFillColor") != null) upFillColor = json.getColor("upFillColor");
    if (json.getColor("downFillColor") != null) downFillColor = json.getColor("downFillColor");
    if (json.getColor("neutralFillColor") != null) neutralFillColor = json.getColor("neutralFillColor");
    // has() decides here, not a null check: when the key is present the whole line style is
    // replaced by one built from the nested object, with no merge of fields left out of it.
    if (json.has("upOutline")) upOutline = new LineStyle(json.obj("upOutline"));
    if (json.has("downOutline")) downOutline = new LineStyle(json.obj("downOutline"));
    if (json.has("neutralOutline")) neutralOutline = new LineStyle(json.obj("neutralOutline"));
    if (json.has("upWick")) upWick = new LineStyle(json.obj("upWick"));
    if (json.has("downWick")) downWick = new LineStyle(json.obj("downWick"));
    if (json.has("neutralWick")) neutralWick = new LineStyle(json.obj("neutralWick"));
    if (json.getColor("bestBidHighlightColor") != null) bestBidHighlightColor = json.getColor("bestBidHighlightColor");
    if (json.getColor("bestOfferHighlightColor") != null) bestOfferHighlightColor = json.getColor("bestOfferHighlightColor");
    if (json.getColor("lastTradeHighlightColor") != null) lastTradeHighlightColor = json.getColor("lastTradeHighlightColor");
    // Fonts follow the colour rule: only a non-null result of getFont replaces the current font.
    if (json.getFont("printFont") != null) printFont = json.getFont("printFont");
    if (json.getColor("printFontColor") != null) printFontColor = json.getColor("printFontColor");
    if (json.getFont("bidAlertFont") != null) bidAlertFont = json.getFont("bidAlertFont");
    if (json.getColor("bidAlertFontColor") != null) bidAlertFontColor = json.getColor("bidAlertFontColor");
    if (json.getFont("offerAlertFont") != null) offerAlertFont = json.getFont("offerAlertFont");
    if (json.getColor("offerAlertFontColor") != null) offerAlertFontColor = json.getColor("offerAlertFontColor");
    if (json.getColor("bidPrintAlertColor") != null) bidPrintAlertColor = json.getColor("bidPrintAlertColor");
    bidPrintAlertEnabled = json.is("bidPrintAlertEnabled", bidPrintAlertEnabled);
    // getInt gets the current size as its fallback, so a missing alert size keeps its value, 3 by
    // default.
    bidPrintAlertSize = json.getInt("bidPrintAlertSize", bidPrintAlertSize);
    if (json.getColor("offerPrintAlertColor") != null) offerPrintAlertColor = json.getColor("offerPrintAlertColor");
    offerPrintAlertEnabled = json.is("offerPrintAlertEnabled", offerPrintAlertEnabled);
    offerPrintAlertSize = json.getInt("offerPrintAlertSize", offerPrintAlertSize);
    syntheticFilterEnabled = json.is("syntheticFilterEnabled", syntheticFilterEnabled);
    // The synthetic filter's flag and size are read independently, so an object may turn the
    // filter on while the size keeps whatever it held before.
    syntheticFilterSize = json.getInt("syntheticFilterSize", syntheticFilterSize);
  }

  /**
   * Each channel becomes two lowercase hex digits, alpha last, for components 0 to 255; for
   * example Color(239, 83, 80) with full alpha gives "#ef5350ff", and a null colour gives null.
   */
  private static String color(java.awt.Color c) {
    return c == null ? null : String.format("#%02x%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
  }

  /**
   * Returns null for a null font; otherwise the style is the int style bits and the size a double
   * from getSize2D, so a fractional size is not rounded; the default print font gives name
   * "Dialog", style 0, size 11.0.
   */
  private static JSONObject font(java.awt.Font f) {
    if (f == null) return null;
    return new JSONObject().put("name", f.getName()).put("style", f.getStyle()).put("size", (double) f.getSize2D());
  }
}
