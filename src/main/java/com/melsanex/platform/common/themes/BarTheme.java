package com.melsanex.platform.common.themes;

import com.melsanex.common.Util;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * The colors bars are painted with: fill and outline of up and down bars. The current theme is
 * the one every chart uses; themes are registered by name.
 */
public class BarTheme {
  private static final List<BarTheme> themes = new ArrayList<>();
  private static BarTheme current;

  public Color UP_FILL;
  public Color UP_LINE;
  public Color DOWN_FILL;
  public Color DOWN_LINE;

  protected String name;

  static {
    register(new BarTheme("green_red", new Color(0, 170, 70), new Color(220, 40, 40)));
    register(new BarTheme("light_blue", new Color(90, 170, 240), new Color(60, 60, 60)));
    register(new BarTheme("black_white", Color.WHITE, Color.BLACK));
    current = themes.get(0);
  }

  protected BarTheme() {
    this("custom", new Color(0, 170, 70), new Color(220, 40, 40));
  }

  protected BarTheme(String name, Color up, Color down) {
    this.name = name;
    UP_FILL = up;
    DOWN_FILL = down;
    UP_LINE = up.darker();
    DOWN_LINE = down.darker();
  }

  public String getName() { return name; }

  public static synchronized BarTheme getTheme() { return current; }

  public static synchronized void setTheme(BarTheme theme) {
    if (theme != null) current = theme;
  }

  /** The registered theme of the name, or null. */
  public static synchronized BarTheme getTheme(String name) {
    for (BarTheme t : themes) if (Util.compare(t.name, name)) return t;
    return null;
  }

  public static synchronized List<BarTheme> getThemes() { return new ArrayList<>(themes); }

  /** Adds the theme, replacing one of the same name. */
  public static synchronized void register(BarTheme theme) {
    for (int i = 0; i < themes.size(); i++) {
      if (Util.compare(themes.get(i).name, theme.name)) {
        if (current == themes.get(i)) current = theme;
        themes.set(i, theme);
        return;
      }
    }
    themes.add(theme);
  }

  @Override
  public String toString() { return name; }
}
