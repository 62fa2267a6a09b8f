package com.melsanex.platform.common.themes;

import com.melsanex.common.Util;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The colors charts are painted with: background and lines, the price indicator lines and their
 * value labels, and the order buttons. The current theme is the one every chart uses; themes are
 * registered by name (the built-in ones, then those the user made).
 */
public class ChartTheme {
  private static final List<ChartTheme> themes = new ArrayList<>();
  private static ChartTheme current;

  public Color BACKGROUND;
  public Color LINE;
  public Color PRICE_LINE;
  public Color BID_LINE;
  public Color ASK_LINE;
  public Color HIGH_LINE;
  public Color LOW_LINE;
  public Color OPEN_LINE;
  public Color CLOSE_LINE;
  public Color IND_LAST_VALUE_BG;
  public Color IND_BID_PRICE_BG;
  public Color IND_ASK_PRICE_BG;
  public Color IND_HIGH_PRICE_BG;
  public Color IND_LOW_PRICE_BG;
  public Color IND_OPEN_PRICE_BG;
  public Color IND_CLOSE_PRICE_BG;
  public Color IND_OUTLINE;
  public Color CANCEL_BG;

  protected String name;
  protected boolean dark;

  static {
    register(new ChartTheme("light", false, new Color(255, 255, 255), new Color(60, 60, 60)));
    register(new ChartTheme("dark", true, new Color(20, 20, 24), new Color(200, 200, 200)));
    register(new ChartTheme("twilight", true, new Color(28, 34, 52), new Color(170, 180, 200)));
    current = themes.get(0);
  }

  protected ChartTheme() {
    this("custom", false, Color.WHITE, Color.DARK_GRAY);
  }

  protected ChartTheme(String name, boolean dark, Color background, Color line) {
    this.name = name;
    this.dark = dark;
    BACKGROUND = background;
    LINE = line;
    PRICE_LINE = dark ? new Color(230, 230, 230) : new Color(30, 30, 30);
    BID_LINE = new Color(30, 110, 220);
    ASK_LINE = new Color(210, 40, 40);
    HIGH_LINE = new Color(0, 150, 60);
    LOW_LINE = new Color(200, 60, 0);
    OPEN_LINE = new Color(120, 120, 120);
    CLOSE_LINE = new Color(150, 100, 0);
    IND_LAST_VALUE_BG = dark ? new Color(90, 90, 90) : new Color(60, 60, 60);
    IND_BID_PRICE_BG = BID_LINE;
    IND_ASK_PRICE_BG = ASK_LINE;
    IND_HIGH_PRICE_BG = HIGH_LINE;
    IND_LOW_PRICE_BG = LOW_LINE;
    IND_OPEN_PRICE_BG = OPEN_LINE;
    IND_CLOSE_PRICE_BG = CLOSE_LINE;
    IND_OUTLINE = dark ? Color.BLACK : Color.WHITE;
    CANCEL_BG = new Color(150, 35, 35);
  }

  public String getName() { return name; }
  public boolean isDark() { return dark; }
  /** The colour of the chart's lines and text. */
  public Color getLineColor() { return LINE; }

  /** The theme every chart paints with. */
  public static synchronized ChartTheme getTheme() { return current; }

  public static synchronized void setTheme(ChartTheme theme) {
    if (theme != null) current = theme;
  }

  /** The registered theme of the name, or null. */
  public static synchronized ChartTheme getTheme(String name) {
    for (ChartTheme t : themes) if (Util.compare(t.name, name)) return t;
    return null;
  }

  public static synchronized List<ChartTheme> getThemes() { return new ArrayList<>(themes); }

  /** Adds the theme, replacing one of the same name. */
  public static synchronized void register(ChartTheme theme) {
    for (int i = 0; i < themes.size(); i++) {
      if (Util.compare(themes.get(i).name, theme.name)) {
        if (current == themes.get(i)) current = theme;
        themes.set(i, theme);
        return;
      }
    }
    themes.add(theme);
  }

  /** Reads the name and dark flag attributes and one child element per color, by field name. */
  static void readColors(Object theme, Element el) {
    for (Field f : theme.getClass().getFields()) {
      if (f.getType() != Color.class || Modifier.isStatic(f.getModifiers())) continue;
      Color c = Util.readColor(com.melsanex.common.util.XmlUtil.getChild(f.getName(), el));
      if (c == null) continue;
      try { f.set(theme, c); }
      catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }
  }

  @Override
  public String toString() { return name; }
}
