package com.melsanex.platform.common;

import java.awt.BasicStroke;
import java.awt.Stroke;

/** The strokes figures draw with: solid lines of 1 to 3 points and dashed lines of 1 and 2. */
public class Strokes {
  public static final Stroke SOLID_LINE = new BasicStroke(1f);
  public static final Stroke SOLID_LINE_2PT = new BasicStroke(2f);
  public static final Stroke SOLID_LINE_3PT = new BasicStroke(3f);
  public static final Stroke DASH_LINE = dashed(1f);
  public static final Stroke DASH_LINE_2 = dashed(2f);

  /** A dashed stroke of the width: 4 px on, 4 px off. */
  public static Stroke dashed(float width) {
    return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {4f, 4f}, 0f);
  }
}
