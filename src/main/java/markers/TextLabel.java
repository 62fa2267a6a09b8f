package markers;

import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.sdk.draw.Text;
import com.melsanex.platform.ui.draw.DrawActions;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.ResizePoint;
import com.melsanex.platform.ui.draw.component.DrawComponent;

import core.ItemData;
import settings.DataSettings;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.font.TextAttribute;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TextInputDialog;

/**
 * A note written on the chart, its top left corner at its point: its text, font (size, bold,
 * italic, underline), colours, alignment and outline come from its properties. It is commentary:
 * the chart shows or hides all notes together.
 */
public class TextLabel extends DrawComponent {
  private static final String[] ALIGN = {"textAlignLeft", "textAlignHCenter", "textAlignRight"};
  private Text text;
  private boolean[] lastAlign = {true, false, false};

  public TextLabel(Graph graph) {
    super(new DataSettings("TEXT_TOOL", new Coordinate(0, 0)), graph, Feature.DRAWING);
    ItemData d = getInfo();
    d.setBoolean("commentary", true);
    for (String k : new String[] {"locked", "hidden", "bold", "italic", "underline", "outline", "textAlignHCenter", "textAlignRight"}) d.setBoolean(k, false);
    d.setBoolean("textAlignLeft", true);
    d.set("font", Font.SANS_SERIF);
    d.set("text", getString("LBL_TEXT"));
  }

  public String getText() {
    Object t = getInfo().get("text");
    return t == null ? "" : t.toString();
  }

  public void setText(String s) {
    getInfo().set("text", s == null ? "" : s);
    updateBounds();
  }

  /**
   * The alignment flags act as one choice: the flag turned on last wins and the others go off.
   * Returns Text.LEFT, CENTER or RIGHT.
   */
  private int alignment() {
    boolean[] now = new boolean[3];
    for (int i = 0; i < 3; i++) now[i] = getInfo().getBoolean(ALIGN[i]);
    int chosen = -1;
    for (int i = 0; i < 3; i++) if (now[i] && !lastAlign[i]) chosen = i;
    if (chosen < 0) for (int i = 2; i >= 0 && chosen < 0; i--) if (now[i]) chosen = i;
    if (chosen < 0) chosen = 0;
    for (int i = 0; i < 3; i++) {
      if (now[i] != (i == chosen)) { getInfo().setBoolean(ALIGN[i], i == chosen); graph.fireChanged(); }
      lastAlign[i] = i == chosen;
    }
    return chosen == 0 ? Text.LEFT : chosen == 1 ? Text.CENTER : Text.RIGHT;
  }

  @Override
  protected void updateBounds() {
    if (graph == null || getResizePoints().isEmpty()) return;
    Font font = getFont();
    if (getInfo().getBoolean("underline")) font = font.deriveFont(Map.of(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON));
    Text t = new Text(getText(), font, getFillColor(null), false);
    t.setAlignment(alignment());
    t.setTextColor(getTextColor(getColors().LINE));
    t.setShowBorder(getInfo().getBoolean("outline"));
    t.setBorderColor(getLineColor());
    t.layout(400);
    t.compact();
    ResizePoint p = (ResizePoint) getResizePoints().get(0);
    t.setLocation(p.getX(), p.getY());
    text = t;
    setBounds(t.getBounds());
  }

  @Override
  protected void drawFigure(Graphics2D g) {
    updateBounds();
    if (text != null) text.draw(g);
  }

  @Override
  public boolean hitTest(double x, double y) {
    return (getBounds() != null && getBounds().contains(x, y)) || super.hitTest(x, y);
  }

  @Override
  public void doubleClicked(Point point, int clicks) {
    editText();
  }

  /** A new note asks for its text. */
  @Override
  public void onCreated() {
    Platform.runLater(this::editText);
  }

  /** Asks for the text; a change is one undoable edit. */
  public void editText() {
    TextInputDialog d = new TextInputDialog(getText());
    d.setTitle(getTypeName());
    d.setHeaderText(null);
    d.showAndWait().ifPresent(s -> DrawActions.perform(this, () -> setText(s)));
  }

  @Override
  public void addMenuItems(ContextMenu menu, Point p) {
    addStandardMenuItems(menu);
    super.addMenuItems(menu, p);
  }
}
