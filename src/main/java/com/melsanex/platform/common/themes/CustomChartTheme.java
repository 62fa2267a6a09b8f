package com.melsanex.platform.common.themes;

import com.melsanex.common.Util;

import org.w3c.dom.Element;

/** A chart theme the user made, kept in the config: starts light and takes the colors read. */
public class CustomChartTheme extends ChartTheme {
  public CustomChartTheme() {}

  /** Reads a chart_theme element: its name and dark attributes and a child per color. */
  public void readXML(Element el) {
    if (!Util.isEmpty(el.getAttribute("name"))) name = el.getAttribute("name");
    dark = Util.toBoolean(el.getAttribute("dark"));
    readColors(this, el);
  }
}
