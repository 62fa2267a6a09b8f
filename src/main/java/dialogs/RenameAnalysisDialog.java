package dialogs;

import com.melsanex.common.Util;
import com.melsanex.platform.ui.draw.ChartPane;

/** Gives the chart's analysis a new name (an untitled one is saved under it). */
public class RenameAnalysisDialog extends SaveAsDialog {
  public RenameAnalysisDialog(ChartPane graph) {
    super(graph);
    setTitle(translate("TITLE_RENAME_ANALYSIS"));
  }

  @Override
  protected void ok() {
    String n = getName();
    if (Util.isEmpty(n)) return;
    analysis.rename(n);
    close();
  }
}
