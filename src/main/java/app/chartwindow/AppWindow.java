package app.chartwindow;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.ImageLoader;
import com.melsanex.platform.common.CacheManager;
import com.melsanex.platform.common.ConfigStore;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Labels;
import com.melsanex.platform.ui.component.MessagePane;

import actions.ActionEntry;
import actions.ActionKey;
import actions.ActionManager;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.json.JSONObject;

/**
 * A window of the program: its content in `root` (a VBox of content in the middle), its actions,
 * its place on the screen and its saved state (name-value pairs of JSON). Open windows are listed
 * by CacheManager; a window is destroyed when it closes.
 */
public class AppWindow extends Stage implements ConfigStore {
  /** Windows opened without a saved place are put this far right and down of the last one. */
  private static final double CASCADE_STEP = 25;

  protected final BorderPane root = new BorderPane();
  protected final ActionManager actions = new ActionManager();
  private final VBox content = new VBox();
  private final DialogHost host = new DialogHost(root);
  private Icon icon;
  private boolean placed = false;
  private boolean destroyed = false;

  /** owner: the window this one stays over (null for none). */
  public AppWindow(Window owner, boolean resizable, boolean decorated) {
    if (owner != null) initOwner(owner);
    if (!decorated) initStyle(StageStyle.UNDECORATED);
    setResizable(resizable);
    root.setCenter(content);
    root.setPadding(getPadding());
    setScene(new Scene(host));

    // Window arrangement acts on every open window; each window offers it.
    actions.bind(Action.TILE_WINDOWS, e -> CacheManager.tileWindows());
    actions.bind(Action.CASCADE_WINDOWS, e -> CacheManager.cascadeWindows());
    actions.bind(Action.RESTORE_WINDOWS, e -> CacheManager.restoreWindows());

    addEventHandler(WindowEvent.WINDOW_SHOWING, e -> place());
    addEventHandler(WindowEvent.WINDOW_SHOWN, e -> CacheManager.addWindow(this));
    addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> {
      if (!destroyed) destroy();
    });
  }

  public String translate(String key, Object... args) {
    return Labels.get(key, args);
  }

  public ActionManager getActionManager() {
    return actions;
  }

  /** The key under which windows of this kind are saved and reopened. */
  public String getTypeName() {
    return "window";
  }

  public boolean isDestroyed() {
    return destroyed;
  }

  /** Releases what the window holds and closes it. */
  public void destroy() {
    destroyed = true;
    actions.destroy();
    CacheManager.removeWindow(this);
    if (isShowing()) close();
  }

  public Icon getIcon() {
    return icon;
  }

  public void setIcon(Icon icon) {
    this.icon = icon;
    if (icon == null) getIcons().clear();
    else getIcons().setAll(ImageLoader.load(icon.getPath(), Icon.DEFAULT_SIZE, Icon.DEFAULT_SIZE));
  }

  /** Shows a drawn icon (a node, e.g. the dot of the window's chart link) as the window's icon. */
  public void setIcon(javafx.scene.Node graphic) {
    if (graphic == null) {
      setIcon((Icon) null);
      return;
    }
    javafx.scene.SnapshotParameters sp = new javafx.scene.SnapshotParameters();
    sp.setFill(Color.TRANSPARENT);
    getIcons().setAll(graphic.snapshot(sp, null));
  }

  /** The window's content (laid out top to bottom) inside root. */
  public VBox getContent() {
    return content;
  }

  /** The space around the window's content. */
  protected Insets getPadding() {
    return padding(4);
  }

  protected Insets padding(int size) {
    return new Insets(FormPane.scale(size));
  }

  public Region createSpacer(int width) {
    return FormPane.spacer(FormPane.scale(width));
  }

  public Region createFiller() {
    return FormPane.filler();
  }

  /** The colour of the link the window is on, marked along its top edge; null for none. */
  protected java.awt.Color getLinkColor() {
    return null;
  }

  /** Shows the colour of the window's link again. */
  protected void updateLinkState() {
    java.awt.Color c = getLinkColor();
    if (c == null) {
      root.setBorder(null);
      return;
    }
    Color fx = Color.rgb(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha() / 255.0);
    root.setBorder(new Border(new BorderStroke(fx, BorderStrokeStyle.SOLID, null, new BorderWidths(3, 0, 0, 0))));
  }

  /** Size of the window when it opens without a saved size. */
  public void setDefaultSize(double width, double height) {
    if (placed) return;
    setWidth(FormPane.scale((int) width));
    setHeight(FormPane.scale((int) height));
  }

  public void setMinimumSize(double width, double height) {
    setMinWidth(FormPane.scale((int) width));
    setMinHeight(FormPane.scale((int) height));
  }

  /** Puts the window at bounds (screen coordinates); null leaves it where it is. */
  public void setBounds(Rectangle2D bounds) {
    if (bounds == null || bounds.getWidth() <= 0 || bounds.getHeight() <= 0) return;
    setX(bounds.getMinX());
    setY(bounds.getMinY());
    setWidth(bounds.getWidth());
    setHeight(bounds.getHeight());
    placed = true;
  }

  public Rectangle2D getBounds() {
    return new Rectangle2D(getX(), getY(), getWidth(), getHeight());
  }

  /** Brings a window placed off every screen (a screen since removed) back onto the main one. */
  public void applyLayout() {
    if (!placed) return;
    if (!Screen.getScreensForRectangle(getX(), getY(), Math.max(1, getWidth()), Math.max(1, getHeight())).isEmpty()) return;
    Rectangle2D s = Screen.getPrimary().getVisualBounds();
    setX(s.getMinX() + Math.max(0, (s.getWidth() - getWidth()) / 2));
    setY(s.getMinY() + Math.max(0, (s.getHeight() - getHeight()) / 2));
  }

  // A window with no saved place opens a step right and down of the last window opened, or in the
  // middle of the main screen when it is the first.
  private void place() {
    if (placed) {
      applyLayout();
      return;
    }
    placed = true;
    Rectangle2D s = Screen.getPrimary().getVisualBounds();
    if (Double.isNaN(getWidth()) || getWidth() <= 0) sizeToScene();
    AppWindow last = null;
    for (AppWindow w : CacheManager.getWindows()) {
      if (w != this && w.isShowing() && !w.isIconified()) last = w;
    }
    double x, y;
    if (last != null) {
      x = last.getX() + CASCADE_STEP;
      y = last.getY() + CASCADE_STEP;
      if (x + getWidth() > s.getMaxX() || y + getHeight() > s.getMaxY()) {
        x = s.getMinX();
        y = s.getMinY();
      }
    } else {
      x = s.getMinX() + Math.max(0, (s.getWidth() - getWidth()) / 2);
      y = s.getMinY() + Math.max(0, (s.getHeight() - getHeight()) / 2);
    }
    setX(x);
    setY(y);
  }

  /** Shows another window a step right and down of this one. */
  public void openWindow(Stage window) {
    window.setX(getX() + CASCADE_STEP);
    window.setY(getY() + CASCADE_STEP);
    if (window instanceof AppWindow) ((AppWindow) window).placed = true;
    window.show();
  }

  /** Shows a message (title and text label keys) over this window. */
  public void showMessage(String titleKey, String messageKey) {
    new MessagePane(MessagePane.Type.INFO, titleKey, translate(messageKey), 400).show(root);
  }

  /** Shows a wizard or another dialog over this window. */
  protected void showWizard(BaseDialog wizard) {
    host.showPane(wizard);
  }

  public DialogHost getHost() {
    return host;
  }

  /** Binds the window's own actions; a subclass binds its own and calls this from its constructor. */
  protected void bindActions() {}

  /** Adds the menu item of the window's action key, when the window has that action. */
  protected void addItem(ObservableList items, ActionKey key) {
    ActionEntry e = actions.getEntry(key);
    if (e == null || !key.isAllowed()) return;
    items.add(e.createMenuItem(null));
  }

  /** Separates the items about the window's frame from those about its bars. */
  protected void addFrameItems(ObservableList items) {
    if (!items.isEmpty()) items.add(new SeparatorMenuItem());
  }

  // ---- saved state: name-value pairs of a JSON object

  /** The window's state as name-value pairs; empty pairs are left out. */
  @Override
  public List getNVPs() {
    List<String> v = new ArrayList<>();
    v.add(nvp("type", getTypeName()));
    v.add(nvp("x", getX()));
    v.add(nvp("y", getY()));
    v.add(nvp("width", getWidth()));
    v.add(nvp("height", getHeight()));
    v.add(nvp("maximized", isMaximized(), false));
    return v;
  }

  @Override
  public void fromJSON(JSONObject m) {
    if (m.has("width") && m.has("height")) {
      setBounds(new Rectangle2D(m.getDouble("x", 0), m.getDouble("y", 0), m.getDouble("width"), m.getDouble("height")));
    }
    setMaximized(m.is("maximized", false));
    applyLayout();
  }
}
