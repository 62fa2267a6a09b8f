/*
 * Keeps a combo box of the day counts in ChartView.BAR_DATA_DAYS in step, both ways, with the
 * given property, which holds the count as an Integer.
 */
package app.chartwindow;

import app.chart.ChartView;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

/** Chooses how many days of history the active analysis loads. */
public class BarDataControl extends ComboBox<Integer> {
  public BarDataControl(ObjectProperty barData) {
    for (int d : ChartView.BAR_DATA_DAYS) getItems().add(d);
    setConverter(new StringConverter<Integer>() {
      @Override
      public String toString(Integer d) {
        return d == null ? "" : d + " " + com.melsanex.platform.common.Labels.get(d == 1 ? "LBL_DAY" : "LBL_DAYS");
      }

      @Override
      public Integer fromString(String s) {
        return null;
      }
    });
    setValue((Integer) barData.get());
    barData.addListener((o, old, neu) -> setValue((Integer) neu));
    valueProperty().addListener((o, old, neu) -> {
      // The equality check stops the echo: a value set by the property's listener already equals
      // the property, so it is not set back.
      if (neu != null && !neu.equals(barData.get())) barData.set(neu);
    });
  }
}
