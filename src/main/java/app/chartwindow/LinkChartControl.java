package app.chartwindow;

import com.melsanex.platform.common.Enums.ChartLink;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.ComboBox;

/** Chooses the link group of the window (none, or a colour): linked windows share instruments. */
public class LinkChartControl extends ComboBox<ChartLink> {
  public LinkChartControl(ObjectProperty link, boolean enabled) {
    getItems().add(null);
    getItems().addAll(ChartLink.values());
    setValue((ChartLink) link.get());
    setDisable(!enabled);
    link.addListener((o, old, neu) -> setValue((ChartLink) neu));
    valueProperty().addListener((o, old, neu) -> {
      if (neu != link.get()) link.set(neu);
    });
  }
}
