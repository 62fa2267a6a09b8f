package com.melsanex.platform.databean;

import bean.DataBean;
import com.melsanex.common.Util;
import com.melsanex.platform.common.Labels;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * A column a table may show: the row property it shows, its header text key, width and alignment,
 * how its value is written (price, percent, number, quantity or the bean's own text) and whether signed
 * values are coloured. Columns of computed values carry the function that works them out.
 * The Columns constants are shared; a table changes clones of them.
 */
public class TableColumnInfo implements Cloneable {
  static final char TEXT = 't', PRICE = 'p', PERCENT = '%', NUMBER = 'n', QUANTITY = 'q';

  private final String property, label;
  private final double width;
  private final Pos alignment;
  private char kind = TEXT;
  private boolean signed;
  private Function<Object, Object> value;
  private boolean visible = true;

  public TableColumnInfo(String property, String label, double width, Pos alignment) {
    this.property = property;
    this.label = label;
    this.width = width;
    this.alignment = alignment;
  }

  TableColumnInfo kind(char kind) { this.kind = kind; return this; }
  TableColumnInfo signed() { this.signed = true; return this; }
  TableColumnInfo value(Function<Object, Object> value) { this.value = value; return this; }

  public String getProperty() { return property; }
  public boolean hasProperty(String p) { return Util.compare(property, p); }
  public String getLabel() { return Labels.get(label); }
  public double getWidth() { return width; }
  public Pos getAlignment() { return alignment; }
  public boolean isSigned() { return signed; }
  public boolean isVisible() { return visible; }
  public void setVisible(boolean visible) { this.visible = visible; }

  @Override
  public TableColumnInfo clone() {
    try { return (TableColumnInfo)super.clone(); }
    catch (CloneNotSupportedException e) { throw new IllegalStateException(e); }
  }

  /** The column's value for a row: computed, the bean's property, or read through the row's getter. */
  public Object getValue(Object row) {
    if (row == null) return null;
    if (value != null) return value.apply(row);
    if (row instanceof DataBean) return ((DataBean)row).getProperty(property);
    String name = Character.toUpperCase(property.charAt(0)) + property.substring(1);
    for (String prefix : new String[] {"get", "is"}) {
      try {
        Method m = row.getClass().getMethod(prefix + name);
        return m.invoke(row);
      }
      catch (Exception e) { continue; }
    }
    return null;
  }

  /** The column's text for a row. */
  public String format(Object row) {
    if (kind == TEXT && value == null && row instanceof DataBean) return ((DataBean)row).format(property);
    Object v = getValue(row);
    if (v == null) return "";
    if (v instanceof Date) return Util.formatDate((Date)v, "yyyy-MM-dd");
    if (!(v instanceof Number)) return v.toString();
    double d = ((Number)v).doubleValue();
    if (Double.isNaN(d) || Double.isInfinite(d)) return "";
    switch (kind) {
      case PRICE: {
        MWInstrument inst = Columns.instrument(row);
        if (inst == null) return Util.formatDouble(d, 2);
        return inst.isValueValid((float)d) ? inst.formatValue((float)d) : "";
      }
      case PERCENT: return Util.formatDouble(d, 2) + "%";
      case QUANTITY: return com.melsanex.platform.common.AllowedOptionRegistry.formatQuantity((float)d, Columns.instrument(row));
      default: return d == Math.rint(d) ? Long.toString((long)d) : Util.formatDouble(d, 2);
    }
  }

  /** The table's column showing info's property, or null. */
  public static TableColumn find(TableView table, TableColumnInfo info) {
    for (Object o : table.getColumns()) {
      TableColumn c = (TableColumn)o;
      if (c.getUserData() instanceof TableColumnInfo && ((TableColumnInfo)c.getUserData()).hasProperty(info.getProperty())) return c;
    }
    return null;
  }

  /** A copy of the quote or instrument column of that property, or null. */
  public static TableColumnInfo getTickerColumn(String id) {
    for (TableColumnInfo[] all : new TableColumnInfo[][] {Columns.Ticker.ALL, Columns.Instrument.ALL}) {
      for (TableColumnInfo c : all) if (c.hasProperty(id)) return c.clone();
    }
    return null;
  }
}
