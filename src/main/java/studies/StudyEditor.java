package studies;

import com.melsanex.platform.common.Labels;
import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.sdk.common.ColorInfo;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.sdk.common.PathInfo;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.ChartComponent;

import app.chartwindow.BaseDialog;

import java.awt.Font;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * The settings of a study, one row per setting: a check box for a flag, a field for a number or a
 * text, a list for a text with choices, a colour picker for a colour, and for line and font
 * styles their switch, colour and width or size. OK and Apply put the values into the study,
 * which builds itself again and redraws, and mark the analysis changed so they are saved with it;
 * Remove takes the study off the chart.
 */
public class StudyEditor extends BaseDialog {
  private final Study study;
  private final Map<String, Supplier<Object>> readers = new LinkedHashMap<>();

  public StudyEditor(Study study) {
    super(owner(study.getGraph()), true);
    this.study = study;
    setTitle(study.getName());
    GridPane grid = new GridPane();
    grid.setHgap(scale(8));
    grid.setVgap(scale(6));
    grid.setPadding(createInsets(10, 10, 10, 10));
    Settings s = study.getSettings();
    int row = 0;
    for (String k : s.getKeys()) {
      Node n = control(k, s.getValue(k), s.getChoices(k));
      if (n != null) grid.addRow(row++, new Label(label(k)), n);
    }
    ScrollPane sp = new ScrollPane(grid);
    sp.setFitToWidth(true);
    sp.setPrefViewportHeight(scale(420));
    setContent(sp);
    setButtons(createButton("BTN_OK", e -> {
      apply();
      close();
    }), createButton("BTN_APPLY", e -> apply()), createButton("LBL_REMOVE_STUDY", e -> {
      study.remove();
      close();
    }), createButton("BTN_CANCEL", e -> close()));
  }

  /**
   * The items of the chart's study menu: the components on the graph (choosing one selects it, and
   * a study also opens its editor), the studies gathered in a submenu while the graph groups them,
   * then a submenu that adds a study to the graph.
   */
  public static List<MenuItem> menuItems(Graph g) {
    List<MenuItem> v = new ArrayList<>();
    boolean group = g.getSettings() != null && g.getSettings().getBoolean("groupStudies");
    Menu grouped = new Menu(Labels.get("LBL_STUDIES"));
    for (Figure f : g.getFigures()) {
      if (!(f instanceof ChartComponent)) continue;
      MenuItem item = new MenuItem(f instanceof com.melsanex.platform.ui.draw.component.DrawComponent ? ((com.melsanex.platform.ui.draw.component.DrawComponent) f).getDescription() : f.toString());
      item.setOnAction(e -> {
        g.select(f, false);
        if (f instanceof Study) ((Study) f).edit();
      });
      if (group && f instanceof Study) grouped.getItems().add(item);
      else v.add(item);
    }
    if (!grouped.getItems().isEmpty()) v.add(0, grouped);
    if (!v.isEmpty()) v.add(new SeparatorMenuItem());
    Menu add = new Menu(Labels.get("ADD_STUDY"));
    add.getItems().addAll(addItems(g));
    v.add(add);
    return v;
  }

  /** An item per study the program knows: choosing one adds it to the graph. */
  public static List<MenuItem> addItems(Graph g) {
    List<MenuItem> v = new ArrayList<>();
    for (StudyInfo si : Study.getStudyInfos()) {
      MenuItem item = new MenuItem(si.getName());
      item.setDisable(!si.isSupported());
      item.setOnAction(e -> Study.add(si.getId(), g));
      v.add(item);
    }
    return v;
  }

  private static Stage owner(Graph g) {
    return g == null || g.getScene() == null || !(g.getScene().getWindow() instanceof Stage) ? null : (Stage) g.getScene().getWindow();
  }

  /** "imbalanceRatio" reads "Imbalance ratio". */
  static String label(String key) {
    String s = key.replaceAll("([a-z0-9])([A-Z])", "$1 $2").toLowerCase();
    return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  /** Puts the edited values into the study's settings; the study builds again and redraws. */
  public void apply() {
    Settings s = study.getSettings();
    for (Map.Entry<String, Supplier<Object>> e : readers.entrySet()) {
      Object v = e.getValue().get();
      if (v != null) s.setValue(e.getKey(), v);
    }
    study.applySettings();
    study.setModified(true);
  }

  private Node control(String key, Object v, String[] choices) {
    if (v instanceof Boolean) {
      CheckBox c = new CheckBox();
      c.setSelected((Boolean) v);
      readers.put(key, c::isSelected);
      return c;
    }
    if (v instanceof Number) {
      TextField f = new TextField(v instanceof Float || v instanceof Double ? String.valueOf(v) : String.valueOf(((Number) v).longValue()));
      f.setPrefColumnCount(8);
      readers.put(key, () -> number(f.getText(), (Number) v));
      return f;
    }
    if (v instanceof String && choices != null) {
      ComboBox<String> c = new ComboBox<>();
      c.getItems().setAll(choices);
      c.setValue((String) v);
      readers.put(key, c::getValue);
      return c;
    }
    if (v instanceof String) {
      TextField f = new TextField((String) v);
      readers.put(key, f::getText);
      return f;
    }
    if (v instanceof java.awt.Color) {
      ColorPicker p = picker((java.awt.Color) v);
      readers.put(key, () -> awt(p));
      return p;
    }
    if (v instanceof ColorInfo) {
      ColorInfo ci = (ColorInfo) v;
      CheckBox on = new CheckBox();
      on.setSelected(ci.isEnabled());
      ColorPicker p = picker(ci.getColor());
      readers.put(key, () -> new ColorInfo(awt(p), on.isSelected()));
      return new HBox(scale(6), on, p);
    }
    if (v instanceof PathInfo) {
      PathInfo pi = (PathInfo) v;
      CheckBox on = new CheckBox();
      on.setSelected(pi.isEnabled());
      ColorPicker p = picker(pi.getColor());
      TextField w = new TextField(String.valueOf(pi.getWidth()));
      w.setPrefColumnCount(4);
      readers.put(key, () -> {
        PathInfo n = new PathInfo(awt(p), number(w.getText(), pi.getWidth()).floatValue(), pi.getDash());
        n.setEnabled(on.isSelected());
        return n;
      });
      return new HBox(scale(6), on, p, w);
    }
    if (v instanceof FontInfo) {
      FontInfo fi = (FontInfo) v;
      CheckBox on = new CheckBox();
      on.setSelected(fi.isEnabled());
      ColorPicker p = picker(fi.getColor());
      Font font = fi.getFont() == null ? new Font(Font.SANS_SERIF, Font.PLAIN, 11) : fi.getFont();
      TextField size = new TextField(String.valueOf(font.getSize2D()));
      size.setPrefColumnCount(4);
      readers.put(key, () -> new FontInfo(font.deriveFont(Math.max(4f, number(size.getText(), font.getSize2D()).floatValue())), awt(p), fi.getBgColor()).withEnabled(on.isSelected()));
      return new HBox(scale(6), on, p, size);
    }
    return null;
  }

  /** The text as a number of the default's type; the default when it isn't one. */
  private static Number number(String text, Number def) {
    try {
      double d = Double.parseDouble(text.trim());
      if (def instanceof Integer) return (int) Math.round(d);
      if (def instanceof Long) return Math.round(d);
      if (def instanceof Float) return (float) d;
      return d;
    } catch (RuntimeException e) {
      return def;
    }
  }

  /** A colour picker showing the colour; none (the study's default colour) shows empty and reads back as none. */
  private static ColorPicker picker(java.awt.Color c) {
    return new ColorPicker(c == null ? null : javafx.scene.paint.Color.rgb(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha() / 255.0));
  }

  private static java.awt.Color awt(ColorPicker p) {
    javafx.scene.paint.Color c = p.getValue();
    if (c == null) return null;
    return new java.awt.Color((float) c.getRed(), (float) c.getGreen(), (float) c.getBlue(), (float) c.getOpacity());
  }
}
