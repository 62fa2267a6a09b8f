package app.dialog;

import app.chartwindow.BaseDialog;
import app.settings.OfaGeneralSettings;
import app.settings.OrderDisplaySettings;
import app.settings.OrderSubmissionSettings;
import app.settings.QuickSearchSettings;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.ConfigOption;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The preferences: a list of settings pages on the left, the chosen page on the right. OK and
 * Apply store what was changed on any page in the settings, tell the settings' listeners and
 * write the settings file; Cancel (or closing the window) drops the changes not applied.
 */
public class SettingsDialog extends BaseDialog {
  private final List<SettingsPage> pages = new ArrayList<>();
  private final ListView<SettingsPage> pageList = new ListView<>();
  private final Label pageTitle = new Label();
  private final Label pageMessage = new Label();
  private final ScrollPane pageScroll = new ScrollPane();

  public SettingsDialog(Stage owner) {
    super(owner, true);
    setTitle(translate("TITLE_PREFERENCES"));
    setIcon(Icon.PREFERENCES);

    pageTitle.setStyle("-fx-font-weight: bold; -fx-font-size: 1.15em;");
    pageMessage.setWrapText(true);
    pageScroll.setFitToWidth(true);
    VBox right = new VBox(scale(6), pageTitle, pageMessage, pageScroll);
    VBox.setVgrow(pageScroll, Priority.ALWAYS);
    right.setPadding(createInsets(0, 0, 0, 10));
    pageList.setPrefWidth(scale(190));
    // The pages are shown on the right; the list shows their titles only.
    pageList.setCellFactory(l -> new ListCell<SettingsPage>() {
      @Override
      protected void updateItem(SettingsPage page, boolean empty) {
        super.updateItem(page, empty);
        setGraphic(null);
        setText(empty || page == null ? null : page.getTitle());
      }
    });
    pageList.getSelectionModel().selectedItemProperty().addListener((o, old, page) -> showPage(page));
    BorderPane content = new BorderPane(right, null, null, null, pageList);
    content.setPadding(createInsets(10, 10, 0, 10));
    content.setPrefSize(scale(820), scale(560));
    setContent(content);

    setButtons(createButton("BTN_OK", e -> {
      apply();
      close();
    }), createButton("BTN_APPLY", e -> apply()), createButton("BTN_CANCEL", e -> close()));

    addPage(new OrderDisplaySettings(this));
    addPage(new OrderSubmissionSettings(this));
    addPage(new QuickSearchSettings(this));
    addPage(new OfaGeneralSettings(this));
    pageList.getSelectionModel().select(0);
  }

  /** Opened from a part of a window: the dialog stays over that window. */
  public SettingsDialog(Node owner) {
    this(windowOf(owner));
  }

  private static Stage windowOf(Node node) {
    Window w = node == null || node.getScene() == null ? null : node.getScene().getWindow();
    return w instanceof Stage ? (Stage) w : null;
  }

  public void addPage(SettingsPage page) {
    page.init();
    pages.add(page);
    pageList.getItems().add(page);
  }

  public List<SettingsPage> getPages() {
    return new ArrayList<>(pages);
  }

  /** The page of a class, or null. */
  public <T extends SettingsPage> T getPage(Class<T> type) {
    for (SettingsPage p : pages) {
      if (type.isInstance(p)) return type.cast(p);
    }
    return null;
  }

  public void selectPage(SettingsPage page) {
    pageList.getSelectionModel().select(page);
  }

  public SettingsPage getSelectedPage() {
    return pageList.getSelectionModel().getSelectedItem();
  }

  private void showPage(SettingsPage page) {
    pageTitle.setText(page == null ? "" : page.getTitle());
    pageMessage.setText(page == null ? "" : page.getMessage());
    pageScroll.setContent(page);
  }

  /** True when some page holds a change not stored yet. */
  public boolean isModified() {
    for (SettingsPage p : pages) {
      if (p.isModified()) return true;
    }
    return false;
  }

  /**
   * Stores the changes of every page; when there were any, tells the settings' listeners and
   * writes the settings file. Returns whether anything was stored.
   */
  public boolean apply() {
    boolean saved = false;
    for (SettingsPage p : pages) {
      if (!p.isModified()) continue;
      p.saveSettings();
      saved = true;
    }
    if (saved) {
      AppSettings.fireConfigUpdated(ConfigOption.PREFERENCES);
      AppSettings.saveConfigFile();
    }
    return saved;
  }
}
