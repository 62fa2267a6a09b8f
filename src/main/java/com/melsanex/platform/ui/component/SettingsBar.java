/*
 * Shows a window's chart link in a menu button and lets the user change it. The menu items write
 * into the link property passed in, and a listener on that property redraws the button, so a
 * change made elsewhere shows here too. destroy() removes that listener from the property.
 */
package com.melsanex.platform.ui.component;

import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.common.Labels;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.shape.Circle;

/**
 * The chart link of a window, shown and chosen from its status bar: none, or a colour shared with
 * the windows that follow the same instrument. Compact shows the link's dot only; otherwise its
 * name too.
 */
public class SettingsBar extends HBox {
  private final ObjectProperty linkProperty;
  private final boolean compact;
  private final MenuButton button = new MenuButton();
  /**
   * Kept in a field so that destroy() can remove the same listener instance that the constructor
   * added.
   */
  private final ChangeListener listener = (o, old, neu) -> show();

  public SettingsBar(ObjectProperty linkProperty, boolean compact) {
    this.linkProperty = linkProperty;
    this.compact = compact;
    setAlignment(Pos.CENTER);
    getStyleClass().add("settings-bar");
    button.getStyleClass().add("flat-button");
    button.setFocusTraversable(false);
    button.setTooltip(new Tooltip(Labels.get("LBL_CHART_LINK")));
    MenuItem none = new MenuItem(Labels.get("LBL_NO_LINK"));
    // A null link means no link; show() draws it as an empty grey ring.
    none.setOnAction(e -> linkProperty.set(null));
    button.getItems().add(none);
    for (ChartLink l : ChartLink.values()) {
      MenuItem item = new MenuItem(l.getLabel(), l.getFXIcon());
      item.setOnAction(e -> linkProperty.set(l));
      button.getItems().add(item);
    }
    getChildren().add(button);
    // The listener only fires on later changes, so show() is called once here to draw the current
    // value.
    linkProperty.addListener(listener);
    show();
  }

  public ChartLink getLink() {
    return (ChartLink) linkProperty.get();
  }

  private void show() {
    ChartLink l = getLink();
    if (l == null) {
      Circle c = new Circle(5);
      c.setFill(javafx.scene.paint.Color.TRANSPARENT);
      c.setStroke(javafx.scene.paint.Color.LIGHTGRAY);
      button.setGraphic(c);
    }
    else button.setGraphic(l.getFXIcon());
    // Compact bars always show an empty text. Otherwise a null link shows the LBL_NO_LINK label,
    // and any other link shows its own label.
    button.setText(compact ? "" : l == null ? Labels.get("LBL_NO_LINK") : l.getLabel());
  }

  public void destroy() {
    linkProperty.removeListener(listener);
  }
}
