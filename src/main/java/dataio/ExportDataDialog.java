/*
 * Writes the bars of the chart's data series to a CSV file, one line per bar under a header. A
 * failed write becomes an exception, which the base dialog's OK shows instead of closing.
 */
package dataio;

import com.melsanex.common.Util;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.databean.MWInstrument;

import app.chart.ChartView;
import event.Bar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Writes the chart's bars to a CSV file: Date,Time,Open,High,Low,Close,Volume. */
public class ExportDataDialog extends DataFileDialog {
  public ExportDataDialog(ChartView analysis) {
    super(analysis, "TITLE_EXPORT_DATA", true);
  }

  public ExportDataDialog(MWInstrument instrument) {
    this(chartOf(instrument));
  }

  @Override
  public void run(File file) {
    DataSeries s = analysis.getDataSeries();
    SimpleDateFormat f = dateFormat();
    StringBuilder sb = new StringBuilder("Date,Time,Open,High,Low,Close,Volume\n");
    // A null series writes only the header line.
    for (int i = 0; s != null && i < s.size(); i++) {
      Bar b = s.getBar(i);
      // The pattern yyyy-MM-dd,HH:mm:ss has a comma inside it, so one format call fills both the
      // Date and Time columns.
      sb.append(f.format(new Date(b.getStartTime()))).append(',').append(b.getOpen()).append(',').append(b.getHigh())
          .append(',').append(b.getLow()).append(',').append(b.getClose()).append(',').append(b.getVolume()).append('\n');
    }
    if (!Util.writeFile(file, sb.toString())) throw new IllegalStateException(file.getPath());
  }
}
