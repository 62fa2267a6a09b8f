package app.chartwindow;

import com.melsanex.common.Util;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.TimeZone;

import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

/** Asks for a date and a time of day (HH:mm) to scroll the chart to. */
public class GotoDateDialog extends BaseDialog {
  private final DatePicker date = new DatePicker(LocalDate.now());
  private final TextField time = new TextField("09:30");
  private boolean cancelled = true;

  public GotoDateDialog() {
    super(null, false);
    setTitle(translate("TITLE_GOTO_DATE"));
    time.setPrefColumnCount(5);
    setContent(new HBox(scale(6), date, time));
    setButtons(createButton("BTN_OK", e -> ok()), createButton("BTN_CANCEL", e -> close()));
  }

  private void ok() {
    if (date.getValue() == null || parseTime() == null) return;
    cancelled = false;
    close();
  }

  private LocalTime parseTime() {
    try {
      return Util.isEmpty(time.getText()) ? LocalTime.MIDNIGHT : LocalTime.parse(time.getText().trim());
    } catch (DateTimeParseException e) {
      return null;
    }
  }

  public boolean isCancelled() {
    return cancelled;
  }

  /** The chosen moment in milliseconds, the date and time read in the time zone. */
  public long getTime(TimeZone zone) {
    return date.getValue().atTime(parseTime()).atZone(zone.toZoneId()).toInstant().toEpochMilli();
  }
}
