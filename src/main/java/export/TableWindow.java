/*
 * Builds CSV text from a table's visible leaf columns once, when the window opens, and shows it
 * read-only. The Save button writes that same text to the file the user picks, so later edits to
 * the table are not picked up.
 */
package export;

import com.melsanex.common.Util;
import com.melsanex.platform.databean.TableColumnInfo;

import app.chartwindow.AppWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Exports a table: shows its rows as CSV (the visible columns, as the table shows them) and saves
 * them to a file the user chooses.
 */
public class TableWindow extends AppWindow {
  private final TextArea text = new TextArea();

  public TableWindow(TableView table) {
    super(table.getScene() == null ? null : table.getScene().getWindow(), true, true);
    setTitle(translate("TITLE_EXPORT_CSV"));
    text.setEditable(false);
    text.setText(toCSV(table));
    VBox.setVgrow(text, Priority.ALWAYS);
    Button save = new Button(translate("BTN_SAVE"));
    save.setOnAction(e -> {
      FileChooser fc = new FileChooser();
      fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv"));
      File f = fc.showSaveDialog(this);
      // A closed chooser returns null and nothing is written.
      if (f != null) save(f);
    });
    getContent().getChildren().setAll(text, new HBox(save));
    setDefaultSize(600, 400);
  }

  public boolean save(File f) {
    // Passes on the result of Util.writeFile, which the Save button ignores.
    return Util.writeFile(f, text.getText());
  }

  /** The visible columns' headers, then a line per row. */
  public static String toCSV(TableView table) {
    List<TableColumn> cols = new ArrayList<>();
    for (Object o : table.getVisibleLeafColumns()) cols.add((TableColumn)o);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < cols.size(); i++) sb.append(i > 0 ? "," : "").append(field(cols.get(i).getText()));
    sb.append('\n');
    for (Object row : table.getItems()) {
      for (int i = 0; i < cols.size(); i++) {
        TableColumn c = cols.get(i);
        // A column whose user data is a TableColumnInfo exports that info's formatted text, as the
        // table shows it; other columns export their raw cell value, and null becomes an empty
        // field.
        Object v = c.getUserData() instanceof TableColumnInfo ? ((TableColumnInfo)c.getUserData()).format(row) : c.getCellData(row);
        sb.append(i > 0 ? "," : "").append(field(v == null ? "" : v.toString()));
      }
      sb.append('\n');
    }
    return sb.toString();
  }

  private static String field(String s) {
    // A field without a comma, quote or newline is written as it is; otherwise it is wrapped in
    // quotes with inner quotes doubled, so the text say "hi", ok becomes "say ""hi"", ok".
    if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0) return s;
    return '"' + s.replace("\"", "\"\"") + '"';
  }
}
