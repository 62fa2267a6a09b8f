package app.chartwindow;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ColorPicker;
import javafx.scene.paint.Color;

/**
 * A colour picker that offers the colours picked most recently, in every picker of the program.
 * The recent colours are saved with the settings (getRecentColors, load).
 */
public class ColorHistory extends ColorPicker {
  private static final int MAX_RECENT = 16;
  private static final ObservableList<Color> recent = FXCollections.observableArrayList();

  /** A picker showing color (a chart colour; null shows none chosen). */
  public ColorHistory(java.awt.Color color) {
    super(color == null ? null : toFX(color));
    Bindings.bindContent(getCustomColors(), recent);
    setOnAction(e -> addColor(getValue()));
  }

  /** The chosen colour, for painting charts; null when none is chosen. */
  public java.awt.Color getSelectedColor() {
    Color c = getValue();
    return c == null ? null : toAWT(c);
  }

  /** Puts c first among the recent colours. */
  public static void addColor(Color c) {
    if (c == null) return;
    recent.remove(c);
    recent.add(0, c);
    if (recent.size() > MAX_RECENT) recent.remove(MAX_RECENT, recent.size());
  }

  public static void addColor(java.awt.Color c) {
    if (c != null) addColor(toFX(c));
  }

  /** Replaces the recent colours with those saved, most recent first. */
  public static void load(List<Color> colors) {
    recent.clear();
    if (colors == null) return;
    for (int i = colors.size() - 1; i >= 0; i--) addColor(colors.get(i));
  }

  public static List<Color> getRecentColors() {
    return new ArrayList<>(recent);
  }

  static Color toFX(java.awt.Color c) {
    return Color.rgb(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha() / 255.0);
  }

  static java.awt.Color toAWT(Color c) {
    return new java.awt.Color((float) c.getRed(), (float) c.getGreen(), (float) c.getBlue(), (float) c.getOpacity());
  }
}
