package app.chartwindow;

import com.melsanex.platform.common.Enums.BarType;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.ComboBox;

/** Chooses how the active chart draws its bars (the property holds the BarType's ordinal). */
public class BarTypeControl extends ComboBox<BarType> {
  public BarTypeControl(ObjectProperty<Integer> barType) {
    getItems().setAll(BarType.values());
    setValue(barType.get() == null ? null : BarType.values()[barType.get()]);
    barType.addListener((o, old, neu) -> setValue(neu == null ? null : BarType.values()[neu]));
    valueProperty().addListener((o, old, neu) -> {
      if (neu != null && (barType.get() == null || barType.get() != neu.ordinal())) barType.set(neu.ordinal());
    });
  }
}
