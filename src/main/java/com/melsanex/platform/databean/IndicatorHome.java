/*
 * Static helpers for price-level indicators such as bid, ask and last. They normalise legacy and
 * property names, draw an indicator's horizontal line and tag on a chart, and convert indicators
 * to and from JSON and XML. Colour lookups fall back to theme defaults when the IndicatorInfo
 * leaves a colour null. IndicatorInfo is treated as immutable: the set* methods build a new
 * instance with one field changed and copy the rest.
 */
package com.melsanex.platform.databean;

import com.melsanex.common.ColorConstants;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.AllowedOptionRegistry;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.sdk.common.IndicatorInfo;
import com.melsanex.platform.ui.draw.Graph;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class IndicatorHome
{
  /**
   * Canonical indicator names, used as setting keys and as the names the colour and label lookups
   * switch on.
   */
  public static final String ASK = "ask";
  public static final String MIDPOINT = "midpoint";
  public static final String BID = "bid";
  public static final String LAST = "last";
  public static final String HIGH = "high";
  public static final String LOW = "low";
  public static final String OPEN = "open";
  public static final String CLOSE = "close";
  public static final String PREV_HIGH = "prevHigh";
  public static final String PREV_LOW = "prevLow";
  public static final String AVG_ENTRY = "avgEntry";
  public static final String SETTLEMENT = "settle";

  /**
   * Maps legacy upper-case names to canonical ones. Null stays null, and any other name, including
   * one already canonical, passes through unchanged. Average entry and settlement have no legacy
   * form here.
   */
  public static String convertOldName(String name)
  {
    if (name == null) return null;
    switch(name) {
    case "BID_INDICATOR": return BID;
    case "ASK_INDICATOR": return ASK;
    case "MIDPOINT_INDICATOR": return MIDPOINT;
    case "LAST_INDICATOR": return LAST;
    case "HIGH_INDICATOR": return HIGH;
    case "LOW_INDICATOR": return LOW;
    case "OPEN_INDICATOR": return OPEN;
    case "CLOSE_INDICATOR": return CLOSE;
    case "PREV_HIGH_INDICATOR": return PREV_HIGH;
    case "PREV_LOW_INDICATOR": return PREV_LOW;
    default: return name;
    }
  }

  /** Convert a property name to an indicator name */
  public static String property2Name(String property)
  {
    // Null or empty input is returned as is; unknown properties pass through unchanged, so the
    // result need not be a built-in name.
    if (Util.isEmpty(property)) return property;
    switch(property) { 
    case "askPrice": return ASK; 
    case "bidPrice": return BID; 
    case "midpoint": return MIDPOINT; 
    case "lastPrice": return LAST;
    case "high": return HIGH;
    case "low": return LOW;
    case "open": return OPEN;
    case "close": return CLOSE;
    case "highPrevDay": return PREV_HIGH;
    case "lowPrevDay": return PREV_LOW;
    case "settle": return SETTLEMENT;
    default: return property;
    }
  }

  public static void drawLine(IndicatorInfo ind, Graph gr, Graphics2D g, boolean isTop, int y)
  {
    // With isTop true this draws the full-width line and then the tag; with isTop false it draws
    // only the tag, so a bottom pass with no tag has nothing to do.
    if (ind == null || !ind.isEnabled()) return;
    if (!isTop && !ind.isShowTag()) return;
    Rectangle r = gr.getPlotBounds();
    // Skip positions more than 20 pixels outside the plot; e.g. with r.y 100 and height 200, y
    // from 80 to 320 is drawn.
    if (y < (r.y - 20) || y > (r.y + r.height + 20)) return;

    if (isTop) {
      g.setStroke(ind.getLineStroke());
      g.setColor(getLineColor(ind));
      g.drawLine(r.x, y, r.x+r.width, y);
    }

    if (ind.isShowTag() && !Util.isEmpty(ind.getTag())) {
      // Determine the label position
      g.setFont(ind.getFont());
      FontMetrics fm = g.getFontMetrics();
      if (fm == null) return;
      // The tag box is text width plus 6 (3 pixels each side, matching startX+3 below),
      // right-aligned 1 pixel inside the plot; e.g. text width 30 in a plot at x 0, width 500,
      // gives width 36 and startX 463.
      int width = fm.stringWidth(ind.getTag())+6;
      int startX = r.x + r.width - width - 1;
      // Box height is max ascent plus 4, centred on y; the baseline at y plus half the ascent
      // roughly centres the glyphs.
      int height = fm.getMaxAscent()+4;
      Color c = ind.getTagBgColor();
      // A null tag background uses the theme background, and a null text colour below picks white
      // on dark themes and black otherwise.
      if (c == null) c = gr.getTheme().BACKGROUND;
      g.setColor(c);
      g.fillRoundRect(startX, y-(height/2), width, height, 5, 5);
      c = ind.getTagTextColor();
      if (c == null) c = gr.getTheme().isDark() ? ColorConstants.WHITE : ColorConstants.BLACK;
      g.setColor(c);
      g.drawString(ind.getTag(), startX+3, y+(fm.getMaxAscent()/2));
    }
  }

  public static boolean isBuildIn(String indicator)
  {
    if (Util.isEmpty(indicator)) return false;
    // Built-in means one of the twelve canonical constants; legacy names such as BID_INDICATOR do
    // not match, so convert them first.
    return Util.in(indicator, new String[] { ASK, MIDPOINT, BID, LAST, HIGH, LOW, OPEN, CLOSE, PREV_HIGH, PREV_LOW, AVG_ENTRY, SETTLEMENT });
  }

  public static String getFormLabel(String indicator)
  {
    // Labels come from AllowedOptionRegistry under the legacy upper-case keys; empty or unknown
    // names give an empty string, not null.
    if (Util.isEmpty(indicator)) return "";
    switch(indicator)
    {
    case ASK: return AllowedOptionRegistry.getString("ASK_INDICATOR");
    case BID: return AllowedOptionRegistry.getString("BID_INDICATOR");
    case MIDPOINT: return AllowedOptionRegistry.getString("MIDPOINT_INDICATOR");
    case LAST: return AllowedOptionRegistry.getString("LAST_INDICATOR");
    case HIGH: return AllowedOptionRegistry.getString("HIGH_INDICATOR");
    case LOW: return AllowedOptionRegistry.getString("LOW_INDICATOR");
    case OPEN: return AllowedOptionRegistry.getString("OPEN_INDICATOR");
    case CLOSE: return AllowedOptionRegistry.getString("CLOSE_INDICATOR");
    case PREV_HIGH: return AllowedOptionRegistry.getString("PREV_HIGH_INDICATOR");
    case PREV_LOW: return AllowedOptionRegistry.getString("PREV_LOW_INDICATOR");
    case AVG_ENTRY: return AllowedOptionRegistry.getString("AVG_ENTRY_INDICATOR");
    case SETTLEMENT: return AllowedOptionRegistry.getString("SETTLEMENT_INDICATOR");
    default: return "";
    }
  }

  public static String toJSON(IndicatorInfo x) 
  {
    IndicatorJsonWriter jw = new IndicatorJsonWriter();
    // Field order fixes the JSON layout. The font is passed as null when the indicator uses the
    // default font, and the NotDefault variants receive the defaults false, 1f and false.
    return jw.build(Util.list
        (
            jw.str("name", x.getName()),
            jw.bool("enabled", x.isEnabled()),
            jw.boolNotDefault("showLine", x.isShowLine(), false),
            jw.bool("showLabel", x.isShowLabel()),
            jw.floatNotDefault("width", x.getLineWidth(), 1f),
            jw.dash("dash", x.getLineDash()),
            jw.color("lineColor", x.getLineColor()),
            jw.color("outlineColor", x.getOutlineColor()),
            jw.color("labelColor", x.getLabelColor()),
            jw.color("textColor", x.getTextColor()),
            jw.font("font", x.isUseDefaultFont() ? null : x.getFont()),
            jw.flag("top", x.isTop()),
            jw.color("tagTextColor", x.getTagTextColor()),
            jw.color("tagBgColor", x.getTagBgColor()),
            jw.boolNotDefault("showTag", x.isShowTag(), false),
            jw.optStr("tag", x.getTag())
            ));
    
  }

  public static IndicatorInfo fromJSON(String name, JSONObject json)
  {
    // A "name" in the JSON overrides the argument. Without an explicit "top", ask, bid and last
    // default to top. This check runs on the name as read, before convertOldName.
    if (json.has("name")) name = json.str("name");
    boolean top = false;
    if (json.has("top")) {
      top = json.is("top", false);
    } else if (!Util.isEmpty(name)) {
      switch(name) {
      case ASK:
      case BID:
      case LAST: top = true; break;
      }
    }
    name = convertOldName(name);
    Color tbg = json.getColor("tagBgColor");
    // An explicit showTagOutline of false drops the tag background, so drawLine falls back to the
    // theme background.
    if (json.has("showTagOutline") && !json.is("showTagOutline", false)) tbg = null;
    // Where both forms exist, the short keys (bg, text, outline, line) are read in preference to
    // the long ones; width defaults to 1 and enabled to true.
    return new IndicatorInfo(name,
        json.getColor(json.has("bg") ? "bg" : "labelColor"),
        json.getColor(json.has("text") ? "text" : "textColor"),
        json.getColor(json.has("outline") ? "outline" : "outlineColor"),
        json.is("outlineEnabled"),
        json.getFont("font"), 
        top,
        json.is("showLabel"),
        json.getColor(json.has("line") ? "line" : "lineColor"),
        json.getFloat("width", 1f),
        json.getDash("dash"),
        json.is("showLine", false),
        json.is("showTag", false),
        json.str("tag"),
        json.getColor("tagTextColor"),
        tbg,
        json.is("enabled", true));
  }

  public static IndicatorInfo readXML(Element el)
  {
    if (el == null) return null;
    String name = convertOldName(el.getAttribute("name"));
    // A zero or negative width becomes 1. The remaining flags are fixed here: outline enabled and
    // label shown, top and showTag false, and both tag colours and the tag text null.
    float width = Util.toFloat(el.getAttribute("width"));
    if (width <= 0) width = 1;
    float[] dash = Util.readDash(el.getAttribute("dash"));
    return new IndicatorInfo(name, 
        Util.readColor(XmlUtil.getChildText("labelColor", el)), 
        Util.readColor(XmlUtil.getChildText("textColor", el)), 
        Util.readColor(XmlUtil.getChildText("outlineColor", el)), 
        true, UIUtil.readFont(XmlUtil.getChildText("font", el)), 
        false,
        true, 
        Util.readColor(XmlUtil.getChildText("lineColor", el)),
        width, 
        dash, 
        Util.toBoolean(el.getAttribute("showLine"), false), 
        false,
        null,
        null,
        null,
        Util.toBoolean(el.getAttribute("enabled"), true)
        );
  }

  /**
   * Explicit line colour first, then the name-based theme default; a null indicator resolves
   * through the name overload's fallback.
   */
  public static Color getLineColor(IndicatorInfo ind) { 
    if (ind != null && ind.getLineColor() != null) return ind.getLineColor();
    return getLineColor(ind == null ? null : ind.getName()); 
  }

  public static Color getLineColor(String indicator) {
    ChartTheme theme = ChartTheme.getTheme();
    if (!Util.isEmpty(indicator)) {
      switch(indicator) {
      case ASK: return theme.ASK_LINE;
      case BID: return theme.BID_LINE;
      case MIDPOINT: return theme.PRICE_LINE;
      case LAST: return theme.PRICE_LINE;
      case HIGH: return theme.HIGH_LINE;
      case LOW: return theme.LOW_LINE;
      case OPEN: return theme.OPEN_LINE;
      case CLOSE: return theme.CLOSE_LINE;
      case AVG_ENTRY: return ColorConstants.ORANGE;
      case SETTLEMENT: return ColorConstants.GREEN;
      }
    }

    // Empty, unknown and previous-day names get white on dark themes and black otherwise; midpoint
    // and last share the price line colour.
    return theme.isDark() ? ColorConstants.WHITE : ColorConstants.BLACK;
  }

  public static Color getTextColor(IndicatorInfo ind) { 
    if (ind != null && ind.getTextColor() != null) return ind.getTextColor();
    return getTextColor(ind == null ? null : ind.getName()); 
  }

  public static Color getTextColor(String indicator) 
  {
    // This name default ignores the theme: white text for high and low, black for every other
    // name.
    if (Util.in(indicator, new String[] { HIGH, LOW})) return ColorConstants.WHITE;
    return ColorConstants.BLACK;
  }

  public static Color getOutlineColor(IndicatorInfo ind) {
    if (ind != null && ind.getOutlineColor() != null) return ind.getOutlineColor();
    // There is no per-name default here: any missing outline colour uses the theme's IND_OUTLINE.
    return ChartTheme.getTheme().IND_OUTLINE;
  }

  public static Color getLabelColor(IndicatorInfo ind) { 
    // A null indicator or an unknown name yields white. Otherwise the result is the theme
    // background for that indicator, or fixed orange and green for average entry and settlement.
    if (ind == null) return ColorConstants.WHITE;
    return ind.getLabelColor() == null ? getLabelColor(ind.getName()) : ind.getLabelColor();
  }

  public static Color getLabelColor(String indicator) {
    if (Util.isEmpty(indicator)) return ColorConstants.WHITE;
    ChartTheme theme = ChartTheme.getTheme();
    switch(indicator) {
    case ASK: return theme.IND_ASK_PRICE_BG;
    case BID: return theme.IND_BID_PRICE_BG;
    case MIDPOINT: return theme.IND_LAST_VALUE_BG;
    case LAST: return theme.IND_LAST_VALUE_BG;
    case HIGH: return theme.IND_HIGH_PRICE_BG;
    case LOW: return theme.IND_LOW_PRICE_BG;
    case OPEN: return theme.IND_OPEN_PRICE_BG;
    case CLOSE: return theme.IND_CLOSE_PRICE_BG;
    case AVG_ENTRY: return ColorConstants.ORANGE;
    case SETTLEMENT: return ColorConstants.GREEN;
    default: return ColorConstants.WHITE;
    }
  }

  public static IndicatorInfo of(String name, boolean enabled) { return of(name, enabled, false); }
  public static IndicatorInfo of(String name, boolean enabled, boolean top)
  {
    // Defaults for a new indicator: no explicit colours or font, outline enabled, label shown,
    // width 1 with a 3-on 3-off dash, line and tag hidden.
    return new IndicatorInfo(name, null, null, null, true, null, top, true, null, 1, new float[] {3, 3}, false, false, null, null, null, enabled);
  }

  public static IndicatorInfo setEnabled(IndicatorInfo ind, boolean val)
  {
    // Copies every field of ind except enabled; ind must not be null, since its getters are called
    // directly.
    return new IndicatorInfo(ind.getName(), ind.getLabelColor(), ind.getTextColor(), ind.getOutlineColor(), ind.isOutlineEnabled(), ind.getFont(), ind.isTop(), ind.isShowLabel(), ind.getLineColor(), ind.getLineWidth(), ind.getLineDash(), ind.isShowLine(), ind.isShowTag(), ind.getTag(), ind.getTagTextColor(), ind.getTagBgColor(), val);
  }
  
  public static IndicatorInfo setLabel(IndicatorInfo ind, Color labelColor, Color textColor, Color outlineColor)
  {
    // Replaces the three label colours and ties outline enabled to whether outlineColor is
    // non-null, so passing null turns the outline off.
    return new IndicatorInfo(ind.getName(), labelColor, textColor, outlineColor, outlineColor != null, ind.getFont(), ind.isTop(), ind.isShowLabel(), ind.getLineColor(), ind.getLineWidth(), ind.getLineDash(), ind.isShowLine(), ind.isShowTag(), ind.getTag(), ind.getTagTextColor(), ind.getTagBgColor(), ind.isEnabled());
  }

  public static IndicatorInfo setShowLine(IndicatorInfo ind, boolean showLine)
  {
    return new IndicatorInfo(ind.getName(), ind.getLabelColor(), ind.getTextColor(), ind.getOutlineColor(), ind.isOutlineEnabled(), ind.getFont(), ind.isTop(), ind.isShowLabel(), ind.getLineColor(), ind.getLineWidth(), ind.getLineDash(), showLine, ind.isShowTag(), ind.getTag(), ind.getTagTextColor(), ind.getTagBgColor(), ind.isEnabled());
  }
}
