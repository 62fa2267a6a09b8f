package com.melsanex.platform.common.themes;

import java.awt.Color;

/**
 * The colors of trading on charts: buy (green, or blue when the buy/sell box isn't green) and sell
 * lines and buttons of orders, and the accent color. "Light" variants are for dark themes.
 */
public class Colors {
  private static final Color BUY_GREEN = new Color(25, 150, 50);
  private static final Color BUY_GREEN_LIGHT = new Color(60, 200, 90);
  private static final Color BUY_BLUE = new Color(30, 90, 200);
  private static final Color BUY_BLUE_LIGHT = new Color(80, 140, 240);
  private static final Color SELL = new Color(190, 35, 35);
  private static final Color SELL_LIGHT = new Color(240, 80, 80);

  public static Color getBuyGreen() { return BUY_GREEN; }
  public static Color getBuyGreenLight() { return BUY_GREEN_LIGHT; }
  public static Color getBuyBlue() { return BUY_BLUE; }
  public static Color getBuyBlueLight() { return BUY_BLUE_LIGHT; }
  public static Color getBuyLineGreenLight() { return BUY_GREEN_LIGHT; }
  public static Color getBuyLineBlue() { return BUY_BLUE; }
  public static Color getBuyLineBlueLight() { return BUY_BLUE_LIGHT; }
  public static Color getBuyBtnGreen() { return BUY_GREEN; }
  public static Color getBuyBtnBlue() { return BUY_BLUE; }
  public static Color getSellLine() { return SELL; }
  public static Color getSellLineLight() { return SELL_LIGHT; }
  public static Color getSellBtn() { return SELL; }
  public static Color getSellAction() { return SELL_LIGHT; }
  public static Color getActionFG() { return Color.WHITE; }
  /** The light background of a button that no longer acts (a filled order's label, its grey text on it). */
  public static Color getBtnDisabled() { return new Color(218, 218, 218); }

  /** The accent color of the program (blue), used where green is not wanted. */
  public static Color getAccentColor() { return BUY_BLUE; }
}
