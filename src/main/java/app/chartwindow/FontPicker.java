/*
 * Shows a family list, a size spinner, bold and italic toggles and a colour picker in one row,
 * filled from an AWT font and colour, and builds a new AWT font from their state on request.
 */
package app.chartwindow;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;

/**
 * Picks a font for chart text: family, size, bold, italic, and its colour.
 */
public class FontPicker extends HBox {
  private static final java.awt.Font DEFAULT_FONT = new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 12);

  private final ComboBox<String> family = new ComboBox<>();
  private final Spinner<Integer> size;
  private final ToggleButton bold = new ToggleButton("B");
  private final ToggleButton italic = new ToggleButton("I");
  private final ColorHistory color;

  public FontPicker(java.awt.Font font, java.awt.Color fontColor) {
    java.awt.Font f = font == null ? DEFAULT_FONT : font;
    List<String> names = new ArrayList<>(javafx.scene.text.Font.getFamilies());
    // Each missing logical family is inserted at index 0, so they end up in front in the order
    // MONOSPACED, SERIF, SANS_SERIF, DIALOG.
    for (String logical : new String[] {java.awt.Font.DIALOG, java.awt.Font.SANS_SERIF, java.awt.Font.SERIF, java.awt.Font.MONOSPACED}) {
      if (!names.contains(logical)) names.add(0, logical);
    }
    // A family absent from the list is still offered first, so the current font shows as chosen.
    if (!names.contains(f.getName())) names.add(0, f.getName());
    family.getItems().setAll(names);
    family.setValue(f.getName());
    family.setPrefWidth(FormPane.scale(150));
    // Sizes stay within 4 to 96; a size of 12.5 rounds to 13.
    size = new Spinner<>(4, 96, Math.round(f.getSize2D()));
    size.setEditable(true);
    size.setPrefWidth(FormPane.scale(70));
    bold.setSelected(f.isBold());
    bold.setStyle("-fx-font-weight: bold;");
    italic.setSelected(f.isItalic());
    italic.setStyle("-fx-font-style: italic;");
    color = new ColorHistory(fontColor);
    setSpacing(FormPane.scale(4));
    setAlignment(Pos.CENTER_LEFT);
    getChildren().setAll(family, size, bold, italic, color);
  }

  public java.awt.Font getSelectedFont() {
    // Style flags combine bitwise: both toggles give BOLD|ITALIC, neither gives PLAIN (0).
    int style = (bold.isSelected() ? java.awt.Font.BOLD : 0) | (italic.isSelected() ? java.awt.Font.ITALIC : 0);
    return new java.awt.Font(family.getValue(), style, size.getValue());
  }

  public java.awt.Color getFontColor() {
    return color.getSelectedColor();
  }
}
