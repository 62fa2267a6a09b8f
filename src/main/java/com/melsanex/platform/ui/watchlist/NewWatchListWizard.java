/*
 * Pressing OK runs finish, which checks the trimmed name and then registers a new list in the
 * watch list directory. It then adds the symbol text to that list and closes the dialog. Finally
 * it passes the list on, but only if the scene's window is a ChartWindow.
 */
package com.melsanex.platform.ui.watchlist;

import com.melsanex.common.Util;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.databean.WatchListDirectory;
import com.melsanex.platform.ui.component.WatchListView;

import app.chartwindow.BaseDialog;
import app.chartwindow.ChartWindow;

import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

/**
 * Makes a watch list: its name and the symbols of its first instruments (separated by commas or
 * spaces). The new list is saved and shown in the window the wizard was shown over.
 */
public class NewWatchListWizard extends BaseDialog {
  private final TextField name = createTextField("", 250, true);
  private final TextField symbols = createTextField("", 250, true);

  public NewWatchListWizard() {
    super(null, false);
    setTitle(translate("NEW_WATCH_LIST"));
    symbols.setPromptText("ESZ5, NQZ5");
    GridPane form = new GridPane();
    form.setHgap(scale(6));
    form.setVgap(scale(6));
    form.setPadding(createInsets(10, 10, 10, 10));
    form.addRow(0, createLabel("LBL_NAME"), name);
    form.addRow(1, createLabel("LBL_SYMBOLS"), symbols);
    setContent(form);
    setButtons(createButton("BTN_OK", e -> finish()), createButton("BTN_CANCEL", e -> close()));
    focus(name);
  }

  private void finish() {
    String n = name.getText().trim();
    // A name of only spaces trims to empty, so OK does nothing and the dialog stays open without a
    // message.
    if (Util.isEmpty(n)) return;
    // A name already in the directory shows an error and keeps the dialog open, so no second list
    // is made under that name.
    if (WatchListDirectory.find(n) != null) {
      showError("TITLE_ERROR", translate("MSG_WATCH_LIST_EXISTS", n), null);
      return;
    }
    WatchList list = new WatchList(n);
    WatchListDirectory.add(list);
    // The raw field text is handed over unparsed and is added only after the list is already in
    // the directory.
    WatchListView.addSymbols(list, symbols.getText());
    // The window is read before close(); with no scene it is null, and then no window is told of
    // the list.
    Window w = getScene() == null ? null : getScene().getWindow();
    close();
    if (w instanceof ChartWindow) ((ChartWindow)w).onWatchListSelected(list);
  }
}
