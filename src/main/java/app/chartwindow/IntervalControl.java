package app.chartwindow;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.draw.ChartPane;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.ComboBox;

/** Chooses the bar size of the active chart among the sizes the settings and the edition offer. */
public class IntervalControl extends ComboBox<BarSize> {
  private boolean updating;

  public IntervalControl(ObjectProperty<BarSize> barSize, ObjectProperty<ChartPane> graph) {
    setConverter(new javafx.util.StringConverter<BarSize>() {
      @Override public String toString(BarSize b) { return b == null ? "" : b.getLabel(); }
      @Override public BarSize fromString(String s) { return BarSize.parse(s); }
    });
    graph.addListener((o, old, g) -> fill(g, barSize.get()));
    fill(graph.get(), barSize.get());
    barSize.addListener((o, old, neu) -> {
      // A size chosen in the bar settings becomes its kind's entry here.
      if (neu != null && !getItems().contains(neu)) fill(graph.get(), neu);
      updating = true;
      setValue(neu);
      updating = false;
    });
    valueProperty().addListener((o, old, neu) -> {
      if (!updating && neu != null && !neu.equals(barSize.get())) barSize.set(neu);
    });
  }

  private void fill(ChartPane g, BarSize current) {
    updating = true;
    getItems().setAll(getAllowedSizes(g == null ? null : g.getInstrument()));
    setValue(current);
    updating = false;
  }

  /**
   * The bar sizes of the settings for the instrument: the kinds the edition allows, each in the
   * size the settings give it (the one last chosen for the kind), then time bars.
   */
  public static List<BarSize> getAllowedSizes(MWInstrument instrument) {
    List<BarSize> v = (List<BarSize>) AppSettings.getBarSizes(instrument);
    v.replaceAll(BarSize::resolve);
    return v;
  }
}
