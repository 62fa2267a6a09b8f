/*
 * Keeps an editable list of names with a text field and Add and Remove buttons underneath. Typed
 * text is trimmed and added once, and selected rows are removed. setSelectedItems replaces the
 * whole list through the same add path, and getSelectedItems returns every name in the list.
 */
package app.chartwindow;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import com.melsanex.platform.common.Labels;

/**
 * A list the user makes: names are typed in and added, or selected and removed. The list is kept
 * in the order the names were added, each name once.
 */
public class SelectionList extends BorderPane {
  private final ListView<String> list = new ListView<>();
  private final TextField input = new TextField();

  public SelectionList() {
    list.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    list.setPrefHeight(FormPane.scale(150));
    Button add = new Button(Labels.get("BTN_ADD"));
    Button remove = new Button(Labels.get("BTN_REMOVE"));
    add.setOnAction(e -> addItem(input.getText()));
    input.setOnAction(e -> addItem(input.getText()));
    // The selection is copied first, because removing items changes the live selection list being
    // read.
    remove.setOnAction(e -> list.getItems().removeAll(new ArrayList<>(list.getSelectionModel().getSelectedItems())));
    remove.disableProperty().bind(list.getSelectionModel().selectedItemProperty().isNull());
    HBox.setHgrow(input, Priority.ALWAYS);
    HBox bar = new HBox(FormPane.scale(4), input, add, remove);
    bar.setPadding(new Insets(FormPane.scale(4), 0, 0, 0));
    setCenter(list);
    setBottom(bar);
  }

  private void addItem(String text) {
    String s = text == null ? "" : text.trim();
    if (s.isEmpty()) return;
    // Duplicates are skipped after trimming, so " a " entered after "a" adds nothing.
    if (!list.getItems().contains(s)) list.getItems().add(s);
    input.clear();
  }

  public void setSelectedItems(List items) {
    list.getItems().clear();
    // A null list just leaves the list empty.
    if (items == null) return;
    for (Object o : items) {
      // Going through addItem drops blank and duplicate names, and also clears the input field.
      if (o != null) addItem(o.toString());
    }
  }

  /**
   * Returns a copy of all names, not only the highlighted ones, so callers can't change the list.
   */
  public List<String> getSelectedItems() {
    return new ArrayList<>(list.getItems());
  }
}
