package chart;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Labels;
import com.melsanex.platform.databean.ExitStrategy;
import com.melsanex.platform.databean.UpdateListener;

import app.orderbook.TradeContext;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;

/**
 * The exit strategy that goes with the entries placed from a trade context: none, or one of the
 * saved exit strategies. When an entry placed with one fills, its stops and targets are placed.
 * The list follows changes of the saved strategies while the panel is shown.
 */
public class ExitStrategyPanel extends HBox {
  private final TradeContext context;
  private final ComboBox<ExitStrategy> choice = new ComboBox<>();
  private final UpdateListener listListener = () -> UIUtil.runOnFxThread(this::refresh);
  private final ChangeListener contextListener = (o, old, neu) -> UIUtil.runOnFxThread(this::showChosen);
  private boolean updating;

  public ExitStrategyPanel(TradeContext context) {
    this.context = context;
    setAlignment(Pos.CENTER_LEFT);
    setSpacing(5);
    setPadding(new Insets(2, 5, 2, 5));
    getStyleClass().add("exit-strategy-panel");
    choice.setMaxWidth(Double.MAX_VALUE);
    HBox.setHgrow(choice, javafx.scene.layout.Priority.ALWAYS);
    choice.setCellFactory(l -> new Cell());
    choice.setButtonCell(new Cell());
    choice.valueProperty().addListener((o, old, es) -> {
      if (!updating) choose(es);
    });
    Label label = new Label(Labels.get("LBL_EXIT_STRATEGY"));
    label.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
    getChildren().addAll(label, choice);
    refresh();
    // Listens to the saved strategies and to the context only while shown, so a panel dropped
    // with its window leaves nothing behind.
    sceneProperty().addListener((o, old, scene) -> {
      ObjectProperty p = context.getExitStrategyProperty();
      if (scene != null) {
        ExitStrategy.addListener(listListener);
        if (p != null) p.addListener(contextListener);
        refresh();
      }
      else {
        ExitStrategy.removeListener(listListener);
        if (p != null) p.removeListener(contextListener);
      }
    });
  }

  /** The exit strategy chosen, or null for none. */
  public ExitStrategy getExitStrategy() {
    return choice.getValue();
  }

  /** Chooses the exit strategy for the context (null for none). */
  public void choose(ExitStrategy es) {
    ObjectProperty p = context.getExitStrategyProperty();
    if (p != null) p.set(es);
    BooleanProperty on = context.getStrategyEnabledProperty();
    if (on != null) on.set(es != null);
    showChosen();
  }

  private void refresh() {
    List<ExitStrategy> v = new ArrayList<>();
    v.add(null);
    for (Object o : ExitStrategy.getAll()) v.add((ExitStrategy) o);
    updating = true;
    try {
      choice.getItems().setAll(v);
    }
    finally {
      updating = false;
    }
    showChosen();
  }

  private void showChosen() {
    ExitStrategy es = context.getExitStrategy();
    // A chosen strategy deleted since is shown by the saved one of its id.
    if (es != null && !choice.getItems().contains(es)) es = ExitStrategy.getById(es.getId());
    updating = true;
    try {
      choice.setValue(es);
    }
    finally {
      updating = false;
    }
  }

  private static class Cell extends ListCell<ExitStrategy> {
    @Override
    protected void updateItem(ExitStrategy es, boolean empty) {
      super.updateItem(es, empty);
      setText(empty ? null : es == null ? Labels.get("LBL_NONE") : es.getName());
    }
  }
}
