/*
 * Makes one toggle button per preset quantity of the instrument in instrumentProperty and keeps
 * three things in step. The buttons are rebuilt when the instrument changes, the pressed button
 * follows quantityProperty, and a style class follows strategyEnabled. All buttons share one
 * ToggleGroup, so at most one is pressed, and pressing one writes its preset into
 * quantityProperty. destroy removes the three listeners but leaves the buttons.
 */
package app.orderbook;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.AllowedOptionRegistry;
import com.melsanex.platform.databean.MWInstrument;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.FlowPane;

/**
 * A button per preset quantity of the instrument; pressing one makes it the quantity of the next
 * order. The button of the quantity chosen stays pressed; while an exit strategy goes with the
 * entries the buttons are marked.
 */
public class QuickSizeBar extends FlowPane {
  /**
   * Untyped; only a value that is an MWInstrument yields buttons, and anything else leaves the bar
   * empty.
   */
  private final ObjectProperty instrumentProperty;
  private final FloatProperty quantityProperty;
  private final BooleanProperty strategyEnabled;
  private final ToggleGroup group = new ToggleGroup();
  /**
   * An instrument change rebuilds through runOnFxThread. The quantity and strategy listeners run
   * on whichever thread changes their property.
   */
  private final ChangeListener instrumentListener = (o, old, neu) -> UIUtil.runOnFxThread(this::rebuild);
  private final ChangeListener<Number> quantityListener = (o, old, neu) -> select();
  private final ChangeListener<Boolean> strategyListener = (o, old, neu) -> mark();

  public QuickSizeBar(ObjectProperty instrumentProperty, FloatProperty quantityProperty, BooleanProperty strategyEnabled) {
    super(3, 3);
    this.instrumentProperty = instrumentProperty;
    this.quantityProperty = quantityProperty;
    this.strategyEnabled = strategyEnabled;
    setAlignment(Pos.CENTER);
    setPadding(new Insets(2, 4, 2, 4));
    getStyleClass().add("quick-size-bar");
    instrumentProperty.addListener(instrumentListener);
    quantityProperty.addListener(quantityListener);
    if (strategyEnabled != null) strategyEnabled.addListener(strategyListener);
    rebuild();
  }

  private void rebuild() {
    // The toggles are also cleared from the group, so old buttons no longer take part in its
    // one-pressed rule.
    getChildren().clear();
    group.getToggles().clear();
    Object o = instrumentProperty.get();
    MWInstrument i = o instanceof MWInstrument ? (MWInstrument) o : null;
    List<Float> presets = i == null ? null : i.getPresetQuantities();
    // A null or non-instrument value, or an instrument with no presets, leaves the bar empty.
    if (Util.isEmpty(presets)) return;
    for (Float q : presets) {
      ToggleButton b = new ToggleButton(AllowedOptionRegistry.formatQuantity(q, i));
      b.setUserData(q);
      b.setToggleGroup(group);
      b.setFocusTraversable(false);
      b.getStyleClass().add("quick-size");
      // Clicking the pressed button unpresses it, and setting an unchanged quantity fires no
      // change event. The explicit select call therefore presses the button again.
      b.setOnAction(e -> {
        quantityProperty.set(q);
        select();
      });
      getChildren().add(b);
    }
    // The new buttons take the current quantity and strategy state at once instead of waiting for
    // the next change.
    select();
    mark();
  }

  private void select() {
    for (Object t : group.getToggles()) {
      ToggleButton b = (ToggleButton) t;
      // The stored Float is unboxed and compared exactly. With presets 1, 2 and 5, a quantity of 3
      // leaves no button pressed.
      b.setSelected(((Float) b.getUserData()) == quantityProperty.get());
    }
  }

  private void mark() {
    // Without a strategy property the buttons are never marked.
    boolean on = strategyEnabled != null && strategyEnabled.get();
    for (Object t : group.getToggles()) {
      ToggleButton b = (ToggleButton) t;
      // The contains check stops repeated true values from adding the class twice.
      if (on && !b.getStyleClass().contains("with-exit-strategy")) b.getStyleClass().add("with-exit-strategy");
      else if (!on) b.getStyleClass().remove("with-exit-strategy");
    }
  }

  public void destroy() {
    instrumentProperty.removeListener(instrumentListener);
    quantityProperty.removeListener(quantityListener);
    if (strategyEnabled != null) strategyEnabled.removeListener(strategyListener);
  }
}
