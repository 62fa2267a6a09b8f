package com.melsanex.common;

import com.melsanex.common.ui.ImageLoader;

import java.util.Calendar;

import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;

/** Enumerations of the shared classes, each a nested type. */
public class Enums {

  /** Days of the week, with the matching java.util.Calendar day. */
  public enum DayOfWeek {
    MON(Calendar.MONDAY),
    TUE(Calendar.TUESDAY),
    WED(Calendar.WEDNESDAY),
    THU(Calendar.THURSDAY),
    FRI(Calendar.FRIDAY),
    SAT(Calendar.SATURDAY),
    SUN(Calendar.SUNDAY);

    private final int calendarDay;

    DayOfWeek(int calendarDay) { this.calendarDay = calendarDay; }

    public int getCalendarDay() { return calendarDay; }
  }

  /**
   * Toolbar and menu icons. The pictures are blank placeholders of the asked size: each icon gives
   * a transparent image, so buttons and menu items keep their layout.
   */
  public enum Icon {
    BOOK,
    CHART,
    CLOSE,
    DELETE,
    DELETE_ALL,
    DOM,
    DOWNLOAD,
    EXPORT_EXCEL,
    KEY,
    PENCIL,
    POPOUT,
    PREFERENCES,
    REFRESH,
    SMALL_PLUS,
    TRADES;

    public static final int DEFAULT_SIZE = 16;

    /** The icon as a node of the given size in pixels. */
    public Node get(int size) {
      return new ImageView(ImageLoader.load(getPath(), size, size));
    }

    /** The icon at its default size, drawn in the given color. */
    public Node createGraphic(Color color) {
      return get(DEFAULT_SIZE);
    }

    /** Where the icon's picture would be found among the program's images. */
    public String getPath() {
      return "images/icons/" + name().toLowerCase() + ".png";
    }
  }

  /** Where the tabs of a docked group are placed. */
  public enum TabLocation {
    TOP,
    BOTTOM,
    LEFT,
    RIGHT
  }

  /** Text settings. */
  public static class Text {
    /** The shape drawn around a text label. */
    public enum Outline {
      ROUNDED
    }
  }
}
