package core;

import java.awt.Color;

/** Colours the chart's items share. */
public class Palette {
  /** The outline of an order's label when the order belongs to no group. */
  public static final Color OUTLINE = new Color(60, 60, 60);
}
