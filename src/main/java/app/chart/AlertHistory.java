package app.chart;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Labels;
import com.melsanex.platform.databean.AlertSettings;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.ui.draw.component.graph.AlertLine;

import java.io.File;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

/**
 * The price alerts that fired or were cancelled, newest first, for every chart. Entries older than
 * the alert settings' history days are dropped. A firing alert is shown and sounded as the alert
 * settings say.
 */
public class AlertHistory {
  public enum Status { FIRED, CANCELLED }

  /** One alert that fired (at the trade that crossed it) or was cancelled. */
  public static class Entry {
    private final long time = System.currentTimeMillis();
    private final String symbol, source;
    private final double price, tradePrice;
    private final Status status;

    Entry(AlertLine alert, Status status, double tradePrice) {
      MWInstrument i = alert.getInstrument();
      this.symbol = i == null ? "" : i.getSymbol();
      this.source = alert.getSource();
      this.price = alert.getPrice();
      this.tradePrice = tradePrice;
      this.status = status;
    }

    public long getTime() { return time; }
    public String getSymbol() { return symbol; }
    public String getSource() { return source; }
    public double getPrice() { return price; }
    /** The trade that crossed the price (NaN for a cancelled alert). */
    public double getTradePrice() { return tradePrice; }
    public Status getStatus() { return status; }

    @Override
    public String toString() {
      return Util.formatDate(time, "yyyy-MM-dd HH:mm:ss") + " " + symbol + " " + status + " " + price
          + (Double.isNaN(tradePrice) ? "" : " @ " + tradePrice) + (source == null ? "" : " " + source);
    }
  }

  private static final ObservableList<Entry> entries = FXCollections.observableArrayList();

  public static ObservableList<Entry> getEntries() {
    return entries;
  }

  public static void clear() {
    synchronized (entries) { entries.clear(); }
  }

  /** The alert fired at the trade: kept, shown and sounded. */
  public static void fired(AlertLine alert, double tradePrice) {
    add(new Entry(alert, Status.FIRED, tradePrice));
    AlertSettings s = AppSettings.getAlertSettings();
    if (s == null) return;
    if (s.is("playSound", true)) sound(s);
    if (s.is("showAlert", true)) {
      Platform.runLater(() -> {
        Alert a = new Alert(Alert.AlertType.INFORMATION, alert.getText());
        a.setTitle(Labels.get("TITLE_ALERT"));
        a.setHeaderText(alert.getInstrument() == null ? null : alert.getInstrument().getSymbol());
        a.show();
      });
    }
  }

  public static void cancelled(AlertLine alert) {
    add(new Entry(alert, Status.CANCELLED, Double.NaN));
  }

  private static void add(Entry e) {
    AlertSettings s = AppSettings.getAlertSettings();
    int days = s == null || s.get("historyDays") == null ? 30 : ((Number) s.get("historyDays")).intValue();
    long oldest = System.currentTimeMillis() - days * 86400000L;
    Runnable r = () -> {
      synchronized (entries) {
        entries.add(0, e);
        entries.removeIf(x -> x.getTime() < oldest);
      }
    };
    if (Platform.isFxApplicationThread()) r.run();
    else Platform.runLater(r);
  }

  /** The chosen sound file when there is one (and no preset sound is wanted), else the system beep. */
  private static void sound(AlertSettings s) {
    Object f = s.get("soundFile");
    if (!s.is("presetSound", true) && f instanceof File && ((File) f).isFile()) {
      UIUtil.runAsync(() -> {
        try {
          Clip clip = AudioSystem.getClip();
          clip.addLineListener(ev -> { if (ev.getType() == LineEvent.Type.STOP) clip.close(); });
          try (AudioInputStream in = AudioSystem.getAudioInputStream((File) f)) {
            clip.open(in);
          }
          clip.start();
        }
        catch (Exception ex) {
          Util.log.warning("AlertHistory: cannot play " + f + ": " + ex.getMessage());
          java.awt.Toolkit.getDefaultToolkit().beep();
        }
      });
    }
    else java.awt.Toolkit.getDefaultToolkit().beep();
  }
}
