package com.melsanex.platform.databean.cell;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.databean.RowFormat;
import com.melsanex.platform.databean.RowFormatSource;
import com.melsanex.platform.databean.TableColumnInfo;

import javafx.scene.control.TableCell;
import javafx.scene.paint.Color;

/**
 * A table cell showing its column's text for the row's bean, in its row's format when the table has
 * a RowFormatSource; a column of signed amounts (P&L, change) is shown green above zero and red below.
 */
public class BaseCell extends TableCell<Object, Object> {
  private final TableColumnInfo info;
  private final RowFormatSource rows;

  public BaseCell(TableColumnInfo info, RowFormatSource rows) {
    this.info = info;
    this.rows = rows;
    setAlignment(info.getAlignment());
  }

  public static Color getPriceUpColor(boolean dark) {
    return dark ? UIUtil.rgb(70, 200, 90) : UIUtil.rgb(0, 140, 40);
  }

  public static Color getPriceDownColor(boolean dark) {
    return dark ? UIUtil.rgb(240, 80, 70) : UIUtil.rgb(210, 30, 0);
  }

  @Override
  protected void updateItem(Object row, boolean empty) {
    super.updateItem(row, empty);
    RowFormat f = rows == null ? null : rows.getFormat(getTableRow());
    String style = f == null || f.getStyle() == null ? "" : f.getStyle();
    setStyle(style);
    if (empty || row == null) {
      setText(null);
      return;
    }
    setText(info.format(row));
    // Order book rows add their own look per column (size bars, highlights).
    if (row instanceof OrderBookRow) setStyle(style + ((OrderBookRow)row).getCellStyle(info.getProperty()));
    if (!info.isSigned()) return;
    Object v = info.getValue(row);
    double d = v instanceof Number ? ((Number)v).doubleValue() : 0;
    if (d != 0) setStyle(style + "-fx-text-fill: " + UIUtil.toCssColor(d > 0 ? getPriceUpColor(UIUtil.darkMode) : getPriceDownColor(UIUtil.darkMode)) + ";");
  }
}
