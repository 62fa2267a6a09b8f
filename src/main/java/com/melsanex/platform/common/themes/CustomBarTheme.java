package com.melsanex.platform.common.themes;

import com.melsanex.common.Util;

import org.w3c.dom.Element;

/** A bar theme the user made, kept in the config. */
public class CustomBarTheme extends BarTheme {
  public CustomBarTheme() {}

  /** Reads a bar_theme element: its name attribute and a child per color. */
  public void readXML(Element el) {
    if (!Util.isEmpty(el.getAttribute("name"))) name = el.getAttribute("name");
    ChartTheme.readColors(this, el);
  }
}
