/*
 * Describes how one table row is drawn: a key, background and foreground colors, a font and a
 * stripe flag. It can be written to and read from JSON. Every change to background, font or stripe
 * rebuilds a cached JavaFX CSS string, which getStyle returns.
 */
package com.melsanex.platform.databean;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.util.JsonBuilder;
import com.melsanex.common.util.JsonParsable;

import java.awt.Font;
import java.util.List;

import javafx.scene.paint.Color;

import org.json.JSONObject;

public class RowFormat implements JsonBuilder, JsonParsable {
  /**
   * No setter runs here, so the style stays null until a setter or fromJSON is called.
   */
  public RowFormat(String key) {
    this.key = key;
  }

  public RowFormat(Font font) {
    this(font, true);
  }

  public RowFormat(Font font, boolean stripe) {
    setFont(font);
    setStripe(stripe);
  }

  public RowFormat(JSONObject obj) {
    fromJSON(obj);
  }

  @Override
  public List getNVPs() {
    return Util.list(
        strNvp("key", key),
        nvp("bg", background),
        nvp("fg", foreground),
        nvp("font", font),
        nvp("stripe", stripe, true)
    );
  }

  @Override
  public void fromJSON(JSONObject obj) {
    key = obj.str("key");
    background = obj.getColorFX("bg");
    foreground = obj.getColorFX("fg");
    font = obj.getFont("font");
    // Stripe defaults to true when absent, then the style is rebuilt from the loaded values.
    stripe = obj.is("stripe", true);
    updateStyle();
  }

  public String getKey() {
    return key;
  }

  public Color getBackground() {
    return background;
  }

  public void setBackground(Color c) {
    background = c;
    updateStyle();
  }

  public Color getForeground() {
    return foreground;
  }

  public void setForeground(Color c) {
    foreground = c;
    updateStyle();
  }

  public Font getFont() {
    return font;
  }

  public void setFont(Font f) {
    font = f;
    updateStyle();
  }

  public String getStyle() {
    return style;
  }

  public void setStripe(boolean stripe) {
    // The early return skips a rebuild when the flag is unchanged.
    if (stripe == this.stripe) return;
    this.stripe = stripe;
    updateStyle();
  }

  public boolean isStripe() {
    return stripe;
  }

  // Builds the JavaFX CSS style string from the background, stripe and font settings
  private void updateStyle() {
    // The foreground color is not part of this string.
    style = "";
    // An explicit background wins; without one, a non-striped row gets the plain cell color, while
    // a striped row gets no background rule.
    if (background != null)
      style += "-fx-background-color: " + UIUtil.toCssColor(background) + "; ";
    else if (!stripe)
      style += "-fx-background-color: -mw-table-cell-bg; ";
    // For example, no background, stripe off and no font gives "-fx-background-color:
    // -mw-table-cell-bg; ".
    if (font != null)
      style += UIUtil.toCssFont(font) + "; ";
  }

  @Override
  public RowFormat clone() {
    try {
      // The copy is shallow: it shares the color and font objects, and null is returned if
      // super.clone throws.
      return (RowFormat) super.clone();
    } catch (Exception e) { }
    return null;
  }

  private String key;
  private boolean stripe = true;
  private Color background;
  private Color foreground;
  private Font font;
  private String style;
}
