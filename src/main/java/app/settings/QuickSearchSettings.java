/*
 * Builds the quick search page: two checkboxes bound to AppSettings through callbacks, and a
 * SelectionList seeded from getLayoutNames() that an added save action writes back through
 * setLayoutNames.
 */
package app.settings;

import com.melsanex.common.Util;

import app.chartwindow.SelectionList;
import app.dialog.SettingsDialog;
import app.dialog.SettingsPage;

import javafx.scene.control.CheckBox;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

public class QuickSearchSettings extends SettingsPage{
  public QuickSearchSettings(SettingsDialog dialog) {
    super(dialog, "TITLE_QUICK_SEARCH", "MSG_QUICK_SEARCH");
  }

  @Override
  protected void initControls() {
    CheckBox ac = createSettingCheckBox("LBL_QS_AUTO_COMPLETE", com.melsanex.platform.common.AppSettings.isShowFooter(), v -> com.melsanex.platform.common.AppSettings.setShowFooter((Boolean)v));
    addControl(ac);

    CheckBox allEnabled = createSettingCheckBox("LBL_QS_ALL_INSTRUMENTS", com.melsanex.platform.common.AppSettings.isShowHeader(), v -> com.melsanex.platform.common.AppSettings.setShowHeader((Boolean)v));
    addControl(allEnabled);

    SelectionList picker = new SelectionList();
    picker.setPrefWidth(scale(500));
    GridPane.setVgrow(picker, Priority.ALWAYS);
    picker.setSelectedItems(com.melsanex.platform.common.AppSettings.getLayoutNames());
    addControl(picker);

    // The list is disabled whenever the LBL_QS_ALL_INSTRUMENTS checkbox is checked.
    addEnableAction(() -> { picker.setDisable(allEnabled.isSelected());});
    addSaveAction(() -> { com.melsanex.platform.common.AppSettings.setLayoutNames(picker.getSelectedItems()); });
    // Reports a change when the list's selected items differ from the stored names under
    // Util.compare, or when the auto-complete box no longer matches isShowFooter().
    addModifiedCheck(() -> !Util.compare(picker.getSelectedItems(), com.melsanex.platform.common.AppSettings.getLayoutNames()) || ac.isSelected() != com.melsanex.platform.common.AppSettings.isShowFooter());
  }
}
