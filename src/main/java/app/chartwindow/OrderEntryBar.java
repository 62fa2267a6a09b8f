package app.chartwindow;

import com.melsanex.platform.common.AllowedOptionRegistry;
import com.melsanex.platform.common.Labels;
import com.melsanex.platform.databean.MWInstrument;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

/**
 * The quantity of the next order, typed in (a number, or with a K or M suffix), with a mark shown
 * while an exit strategy goes with the entries. The field and the quantity property follow each
 * other; a quantity the instrument can't trade is rounded to one it can.
 */
public class OrderEntryBar extends HBox {
  private final ObjectProperty instrumentProperty;
  private final FloatProperty quantityProperty;
  private final BooleanProperty strategyEnabled;
  private final TextField field = new TextField();
  private final Label esMark = new Label("ES");
  private final ChangeListener<Number> quantityListener = (o, old, neu) -> show();
  private final ChangeListener<Boolean> strategyListener = (o, old, neu) -> esMark.setVisible(Boolean.TRUE.equals(neu));

  public OrderEntryBar(ObjectProperty instrumentProperty, FloatProperty quantityProperty, BooleanProperty strategyEnabled) {
    this.instrumentProperty = instrumentProperty;
    this.quantityProperty = quantityProperty;
    this.strategyEnabled = strategyEnabled;
    setAlignment(Pos.CENTER_LEFT);
    setSpacing(4);
    field.setPrefColumnCount(5);
    field.setAlignment(Pos.CENTER_RIGHT);
    field.setTooltip(new Tooltip(Labels.get("LBL_QUANTITY")));
    field.setOnAction(e -> commit());
    field.focusedProperty().addListener((o, old, focused) -> {
      if (!focused) commit();
    });
    esMark.getStyleClass().add("es-mark");
    esMark.setTooltip(new Tooltip(Labels.get("LBL_EXIT_STRATEGY")));
    esMark.setVisible(strategyEnabled != null && strategyEnabled.get());
    getChildren().addAll(new Label(Labels.get("LBL_QTY_SHORT")), field, esMark);
    quantityProperty.addListener(quantityListener);
    if (strategyEnabled != null) strategyEnabled.addListener(strategyListener);
    show();
  }

  /** The quantity of the next order (the text being typed counts once it reads as a quantity). */
  public float getQuantity() {
    commit();
    return quantityProperty.get();
  }

  private void show() {
    MWInstrument i = instrumentProperty.get() instanceof MWInstrument ? (MWInstrument) instrumentProperty.get() : null;
    field.setText(AllowedOptionRegistry.formatQuantity(quantityProperty.get(), i));
  }

  private void commit() {
    try {
      float q = AllowedOptionRegistry.parseQuantity(field.getText());
      Object i = instrumentProperty.get();
      if (i instanceof MWInstrument) q = ((MWInstrument) i).roundQty(q);
      if (q > 0) quantityProperty.set(q);
    }
    catch (NumberFormatException e) {
      // Text that is no quantity gives way to the quantity held.
    }
    show();
  }

  public void destroy() {
    quantityProperty.removeListener(quantityListener);
    if (strategyEnabled != null) strategyEnabled.removeListener(strategyListener);
  }
}
