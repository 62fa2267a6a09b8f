package app.orderbook;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.CacheManager;
import com.melsanex.platform.common.Labels;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;

import app.chartwindow.AccountPicker;
import app.chartwindow.ChartWindow;

import event.Tick2;
import listener.GraphListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

/**
 * Time and sales: the trades of an instrument as the service prints them (time, price, size and
 * side, a trade at the ask being a buy), the newest on top. The quick search changes the instrument.
 */
public class TimeSalesWindow extends ChartWindow {
  private final Table table = new Table();

  public TimeSalesWindow(MWInstrument instrument) {
    setIcon(Icon.TRADES);
    setDefaultSize(340, 500);
    VBox.setVgrow(table, Priority.ALWAYS);
    getContent().getChildren().setAll(new AccountPicker(instrumentProperty()), table);
    instrumentProperty().addListener((o, old, i) -> follow((MWInstrument) i));
    // Titled without an instrument too: setInstrument(null) changes nothing, so follow would not run.
    setTitle(translate("TITLE_TIME_SALES"));
    setInstrument(instrument);
  }

  private void follow(MWInstrument i) {
    table.setInstrument(i);
    setTitle(translate("TITLE_TIME_SALES") + (i == null ? "" : " - " + i.getSymbol()));
  }

  @Override
  public String getTypeName() {
    return CacheManager.TIME_SALES;
  }

  @Override
  public List getNVPs() {
    List v = super.getNVPs();
    if (getInstrument() != null) v.add(nvp("instrument", getInstrument().getKey()));
    return v;
  }

  @Override
  public void fromJSON(JSONObject m) {
    MWInstrument i = instrumentKey(m, "instrument");
    if (i != null) setInstrument(i);
    super.fromJSON(m);
  }

  @Override
  public void destroy() {
    table.destroy();
    super.destroy();
  }

  /** The table of the trades, in this window and beside a chart (SHOW_TS_PANEL). */
  public static class Table extends TableView<Tick2> implements GraphListener {
    private static final int MAX_ROWS = 1000;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private LiveTicker ticker;

    public Table() {
      column("COL_TIME", t -> timeFormat.format(new Date(t.getTime())));
      column("COL_PRICE", t -> ticker.formatPrice(t.getPrice()));
      column("COL_SIZE", t -> com.melsanex.platform.common.AllowedOptionRegistry.formatQuantity(t.getVolumeAsFloat(), ticker.getInstrument()));
      column("COL_SIDE", t -> Labels.get(t.isAskTick() ? "MENU_BUY" : "MENU_SELL"));
      setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    private void column(String key, Function<Tick2, String> text) {
      TableColumn<Tick2, String> c = new TableColumn<>(Labels.get(key));
      c.setCellValueFactory(f -> new SimpleStringProperty(text.apply(f.getValue())));
      c.setSortable(false);
      getColumns().add(c);
    }

    // Listens to the trades of the instrument instead of the last one's.
    public void setInstrument(MWInstrument i) {
      if (ticker != null) ticker.removeTickListener(this);
      getItems().clear();
      ticker = LiveTicker.get(i);
      if (ticker != null) ticker.addTickListener(this);
    }

    @Override
    public void tick(Tick2 t) {
      LiveTicker from = ticker;
      UIUtil.runLater(() -> {
        if (from != ticker) return;
        List<Tick2> rows = getItems();
        rows.add(0, t);
        if (rows.size() > MAX_ROWS) rows.subList(MAX_ROWS, rows.size()).clear();
      });
    }

    public void destroy() {
      if (ticker != null) ticker.removeTickListener(this);
    }
  }
}
