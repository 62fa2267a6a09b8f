package com.melsanex.common.ui;

import com.melsanex.common.AsyncRunner;
import com.melsanex.common.SymbolEntry;
import com.melsanex.common.Util;
import com.melsanex.common.util.Destroyable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Cell;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import org.w3c.dom.Element;

/**
 * User interface helpers: the UI thread, colors and fonts for JavaFX and Java2D, text measuring,
 * tables, mouse events, shapes, menus and the browser.
 */
public class UIUtil {
  /** True while the dark theme is in use. */
  public static boolean darkMode = false;
  /** True when the theme may not be changed by loaded settings. */
  public static boolean themeLocked = false;

  // ---- the JavaFX thread

  /** Runs the work later on the JavaFX thread. */
  public static void runLater(Runnable r) {
    Platform.runLater(r);
  }

  /** Runs the work on the JavaFX thread after the delay in milliseconds. */
  public static void runLater(Runnable r, long delayMs) {
    Platform.runLater(() -> {
      PauseTransition pause = new PauseTransition(Duration.millis(Math.max(0, delayMs)));
      pause.setOnFinished(e -> r.run());
      pause.play();
    });
  }

  /** Runs the work now when on the JavaFX thread, else later on it. */
  public static void runOnFxThread(Runnable r) {
    if (Platform.isFxApplicationThread()) r.run();
    else Platform.runLater(r);
  }

  /** Runs the work off the JavaFX thread. */
  public static void runAsync(Runnable r) {
    AsyncRunner.execute(r);
  }

  // ---- colors and fonts

  /** A Java2D color. */
  public static Color getColor(int r, int g, int b) {
    return new Color(r, g, b);
  }

  /** A JavaFX color. */
  public static javafx.scene.paint.Color rgb(int r, int g, int b) {
    return javafx.scene.paint.Color.rgb(r, g, b);
  }

  /** The color as a plain opaque-or-not java.awt.Color, whatever subclass it came as. */
  public static Color normalizeColor(Color c) {
    return c == null ? null : new Color(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
  }

  /** The color as CSS text, e.g. "rgba(255,0,0,1.0)". Null gives "transparent". */
  public static String toCssColor(javafx.scene.paint.Color c) {
    if (c == null) return "transparent";
    return "rgba(" + Math.round(c.getRed() * 255) + "," + Math.round(c.getGreen() * 255) + "," + Math.round(c.getBlue() * 255) + ","
        + c.getOpacity() + ")";
  }

  /** The Java2D font as JavaFX CSS, e.g. "-fx-font-family: 'Dialog'; -fx-font-size: 12.0pt". */
  public static String toCssFont(Font f) {
    if (f == null) return "";
    String s = "-fx-font-family: '" + f.getFamily() + "'; -fx-font-size: " + f.getSize2D() + "pt";
    if (f.isBold()) s += "; -fx-font-weight: bold";
    if (f.isItalic()) s += "; -fx-font-style: italic";
    return s;
  }

  /** The Java2D font in bold. */
  public static Font deriveBold(Font f) {
    return f == null ? null : f.deriveFont(f.getStyle() | Font.BOLD);
  }

  /** The JavaFX font matching the Java2D font; null gives the default font. */
  public static javafx.scene.text.Font createFont(Font f) {
    if (f == null) return javafx.scene.text.Font.getDefault();
    return javafx.scene.text.Font.font(f.getFamily(), f.isBold() ? FontWeight.BOLD : FontWeight.NORMAL,
        f.isItalic() ? FontPosture.ITALIC : FontPosture.REGULAR, f.getSize2D());
  }

  /**
   * A font element: "name", "style" (0 plain, 1 bold, 2 italic, 3 both) and "size" attributes. A
   * null element gives null.
   */
  public static Font readFont(Element el) {
    if (el == null) return null;
    String name = el.hasAttribute("name") ? el.getAttribute("name") : el.getAttribute("family");
    if (Util.isEmpty(name)) name = Font.DIALOG;
    int style = Util.toInt(el.getAttribute("style"));
    float size = Util.toFloat(el.getAttribute("size"));
    return new Font(name, style, 1).deriveFont(size > 0 ? size : 12f);
  }

  /**
   * A font written as text: "name,style,size" (style 0 plain, 1 bold, 2 italic, 3 both) or the
   * java.awt.Font.decode form "name-BOLD-12". Empty text gives null.
   */
  public static Font readFont(String s) {
    if (Util.isEmpty(s)) return null;
    List<String> l = Util.tokenize(s, ',');
    if (l.size() == 3) return new Font(l.get(0), Util.toInt(l.get(1)), 1).deriveFont(Util.toFloat(l.get(2)) > 0 ? Util.toFloat(l.get(2)) : 12f);
    return Font.decode(s.trim());
  }

  /** The width of the text in the JavaFX font. */
  public static double textWidth(String s, javafx.scene.text.Font font) {
    if (s == null || s.isEmpty()) return 0;
    Text t = new Text(s);
    if (font != null) t.setFont(font);
    return t.getLayoutBounds().getWidth();
  }

  // ---- Java2D shapes

  /**
   * The closed area between two lines: along the first, then back along the second. Either line
   * null gives null.
   */
  public static Path2D fillBetween(Path2D a, Path2D b) {
    if (a == null || b == null) return null;
    List<double[]> top = points(a), bottom = points(b);
    if (top.isEmpty() || bottom.isEmpty()) return null;
    Path2D.Double area = new Path2D.Double();
    area.moveTo(top.get(0)[0], top.get(0)[1]);
    for (int i = 1; i < top.size(); i++) area.lineTo(top.get(i)[0], top.get(i)[1]);
    for (int i = bottom.size() - 1; i >= 0; i--) area.lineTo(bottom.get(i)[0], bottom.get(i)[1]);
    area.closePath();
    return area;
  }

  private static List<double[]> points(Path2D p) {
    List<double[]> list = new ArrayList<>();
    double[] c = new double[6];
    for (PathIterator it = p.getPathIterator(null, 1.0); !it.isDone(); it.next()) {
      int type = it.currentSegment(c);
      if (type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_LINETO) list.add(new double[] {c[0], c[1]});
    }
    return list;
  }

  /** True when the point is on the line, within a few pixels. */
  public static boolean intersects(Path2D p, double x, double y) {
    if (p == null) return false;
    return new BasicStroke(6f).createStrokedShape(p).contains(x, y);
  }

  // ---- windows, nodes and events

  /** The showing stages. */
  public static List<Stage> getStages() {
    List<Stage> list = new ArrayList<>();
    for (Window w : Window.getWindows()) if (w instanceof Stage && w.isShowing()) list.add((Stage) w);
    return list;
  }

  /** The focused window, or else the first showing one; null when none is showing. */
  public static Window getActiveWindow() {
    Window first = null;
    for (Window w : Window.getWindows()) {
      if (!w.isShowing()) continue;
      if (w.isFocused()) return w;
      if (first == null) first = w;
    }
    return first;
  }

  /** True when the node lies inside the ancestor. */
  public static boolean isAncestor(Node ancestor, Node node) {
    if (ancestor == null || node == null) return false;
    for (Parent p = node.getParent(); p != null; p = p.getParent()) if (p == ancestor) return true;
    return false;
  }

  /** Releases the node and what it holds: destroyable nodes are destroyed, children first. */
  public static void dispose(Node n) {
    if (n == null) return;
    if (n instanceof Parent) for (Node c : new ArrayList<>(((Parent) n).getChildrenUnmodifiable())) dispose(c);
    if (n instanceof Destroyable) ((Destroyable) n).destroy();
  }

  public static boolean isDoubleClick(MouseEvent e) {
    return e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2;
  }

  /** True for a click that opens a context menu rather than selecting. */
  public static boolean isPopupClick(MouseEvent e) {
    return e.isPopupTrigger() || e.getButton() == MouseButton.SECONDARY;
  }

  /** True while any modifier key is held. */
  public static boolean isModifierDown(MouseEvent e) {
    return e.isShiftDown() || e.isControlDown() || e.isAltDown() || e.isMetaDown() || e.isShortcutDown();
  }

  /** True for a wheel turn that zooms (with the control or command key) rather than scrolls. */
  public static boolean isZoomScroll(ScrollEvent e) {
    return e.isControlDown() || e.isShortcutDown();
  }

  /** The item of the table row or list cell that was clicked, or null. */
  public static Object getClickedItem(MouseEvent e) {
    return itemAt(e.getPickResult() == null ? null : e.getPickResult().getIntersectedNode());
  }

  /** The item of the table row or list cell the context menu was asked on, or null. */
  public static Object getContextItem(ContextMenuEvent e) {
    return itemAt(e.getPickResult() == null ? null : e.getPickResult().getIntersectedNode());
  }

  private static Object itemAt(Node n) {
    for (; n != null; n = n.getParent()) {
      if (n instanceof javafx.scene.control.TableRow) return ((javafx.scene.control.TableRow<?>) n).getItem();
      if (n instanceof Cell && !(n instanceof javafx.scene.control.TableCell)) return ((Cell<?>) n).getItem();
    }
    return null;
  }

  /** Shows the context menu where it was asked for. */
  public static void showMenu(ContextMenu menu, ContextMenuEvent e) {
    if (menu == null || e == null) return;
    Node owner = e.getSource() instanceof Node ? (Node) e.getSource() : null;
    if (owner != null) menu.show(owner, e.getScreenX(), e.getScreenY());
    else if (getActiveWindow() != null) menu.show(getActiveWindow(), e.getScreenX(), e.getScreenY());
    e.consume();
  }

  // ---- controls

  /**
   * Selects, among the items, the one standing for the value: a {@link SymbolEntry} with that key,
   * or an item equal to it or to its text. With no match the first item is selected.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void selectItem(ComboBox box, List items, Object value) {
    if (box == null) return;
    if (items != null) for (Object item : items) {
      Object key = item instanceof SymbolEntry ? ((SymbolEntry) item).getKey() : item;
      if (Objects.equals(key, value) || (value != null && key != null && key.toString().equals(value.toString()))) {
        box.getSelectionModel().select(item);
        return;
      }
    }
    if (!box.getItems().isEmpty()) box.getSelectionModel().select(0);
  }

  /** Sorts the table again by its current sort columns. */
  public static void sortTable(TableView<?> table) {
    if (table != null) table.sort();
  }

  /** The labels of the table's column headers (found once the table is shown). */
  public static List<Label> getHeaderLabels(TableView<?> table) {
    List<Label> list = new ArrayList<>();
    if (table == null) return list;
    for (Node n : table.lookupAll(".column-header .label")) if (n instanceof Label) list.add((Label) n);
    return list;
  }

  /** The height in pixels of one table row: the fixed cell size, else a shown row's height, else 24. */
  public static int getRowHeight(TableView<?> table) {
    if (table == null) return 24;
    if (table.getFixedCellSize() > 0) return (int) Math.round(table.getFixedCellSize());
    for (Node n : table.lookupAll(".table-row-cell")) {
      double h = n.getLayoutBounds().getHeight();
      if (h > 0) return (int) Math.round(h);
    }
    return 24;
  }

  /** The table's vertical scroll bar (once the table is shown), or null. */
  public static ScrollBar getVerticalScrollBar(TableView<?> table) {
    if (table == null) return null;
    for (Node n : table.lookupAll(".scroll-bar"))
      if (n instanceof ScrollBar && ((ScrollBar) n).getOrientation() == Orientation.VERTICAL) return (ScrollBar) n;
    return null;
  }

  // ---- outside

  /** Opens the address in the system's web browser. */
  public static void openBrowser(String url) {
    if (Util.isEmpty(url)) return;
    AsyncRunner.execute(() -> {
      try {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
          Desktop.getDesktop().browse(new URI(url));
          return;
        }
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.startsWith("mac")) new ProcessBuilder("open", url).start();
        else if (os.startsWith("windows")) new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
        else new ProcessBuilder("xdg-open", url).start();
      }
      catch (Exception e) {
        Util.log.warning("UIUtil::openBrowser() " + url + ": " + Util.getMessage(e));
      }
    });
  }
}
