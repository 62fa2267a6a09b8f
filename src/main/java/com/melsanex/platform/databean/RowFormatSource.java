package com.melsanex.platform.databean;

import javafx.scene.control.TableRow;

/** Gives the font and stripes of a table's rows; null leaves a row as the table styles it. */
public interface RowFormatSource {
  RowFormat getFormat(TableRow row);

  /** Whether the rows are striped (every other row shaded). */
  default boolean isStripe() { return false; }
}
