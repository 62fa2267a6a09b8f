package dataio;

import com.melsanex.common.Util;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.databean.MWInstrument;

import app.chart.ChartView;

import java.io.File;
import java.text.SimpleDateFormat;

/**
 * Reads trades from a CSV file (Date,Time,Price,Size, in time order) and builds the chart's bars
 * of its bar size from them.
 */
public class TickImportDialog extends ImportDataDialog {
  public TickImportDialog(ChartView analysis) {
    super(analysis, "TITLE_IMPORT_TICK_DATA");
  }

  public TickImportDialog(MWInstrument instrument) {
    super(chartOf(instrument), "TITLE_IMPORT_TICK_DATA");
  }

  /**
   * Puts the trades into bars as live trades would be put (a new bar when the bar size says: a
   * time span passed, so many trades, so much volume, or the range reached).
   */
  @Override
  public void run(File file) throws Exception {
    SimpleDateFormat f = dateFormat();
    BarSize size = analysis.getSettings().getBarSize();
    DataSeries series = new DataSeries(analysis.getInstrument(), size);
    for (String[] r : readRows(file)) {
      long t = f.parse(r[0] + "," + r[1]).getTime();
      float price = Util.toFloat(r[2]), qty = r.length > 3 ? Util.toFloat(r[3]) : 0f;
      series.addTrade(t, price, qty);
    }
    analysis.setBars(series.getBars());
  }
}
