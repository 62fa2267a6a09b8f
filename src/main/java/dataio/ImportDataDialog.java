package dataio;

import com.melsanex.common.Util;
import com.melsanex.platform.databean.MWInstrument;

import app.chart.ChartView;
import event.Bar;
import event.OhlcBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads bars from a CSV file (Date,Time,Open,High,Low,Close,Volume, as the export writes them; a
 * header line is skipped) and shows them in the chart in place of the loaded ones.
 */
public class ImportDataDialog extends DataFileDialog {
  public ImportDataDialog(ChartView analysis) {
    super(analysis, "TITLE_IMPORT_DATA", false);
  }

  public ImportDataDialog(MWInstrument instrument) {
    this(chartOf(instrument));
  }

  protected ImportDataDialog(ChartView analysis, String title) {
    super(analysis, title, false);
  }

  /** The lines of the file split at commas, the header and blank lines left out. */
  protected List<String[]> readRows(File file) {
    List<String[]> rows = new ArrayList<>();
    String text = Util.readFile(file);
    if (text == null) throw new IllegalArgumentException(file.getPath());
    for (String line : text.split("\\r?\\n")) {
      if (line.isBlank() || !Character.isDigit(line.trim().charAt(0))) continue;
      rows.add(line.trim().split("\\s*,\\s*"));
    }
    return rows;
  }

  @Override
  public void run(File file) throws Exception {
    SimpleDateFormat f = dateFormat();
    List<Bar> bars = new ArrayList<>();
    for (String[] r : readRows(file)) {
      long t = f.parse(r[0] + "," + r[1]).getTime();
      bars.add(new OhlcBar(analysis.getSettings().getBarSize(), t, Util.toFloat(r[3]), Util.toFloat(r[4]), Util.toFloat(r[2]),
          Util.toFloat(r[5]), r.length > 6 ? Util.toFloat(r[6]) : 0f));
    }
    analysis.setBars(bars);
  }
}
