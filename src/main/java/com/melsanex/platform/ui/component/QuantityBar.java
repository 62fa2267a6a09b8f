package com.melsanex.platform.ui.component;

import com.melsanex.platform.service.ServiceHome;

import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * The right of a trade window's status bar: the server's time, ticking each second while the bar
 * is shown.
 */
public class QuantityBar extends HBox {
  private final Label label = new Label();
  private final Timeline clock = new Timeline(new KeyFrame(Duration.seconds(1), e -> update()));
  private final SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");

  public QuantityBar() {
    setAlignment(Pos.CENTER_RIGHT);
    getStyleClass().add("quantity-bar");
    getChildren().add(label);
    clock.setCycleCount(Animation.INDEFINITE);
    // The clock runs only while the bar is in a window that is showing, so a closed window's bar
    // stops.
    sceneProperty().flatMap(Scene::windowProperty).flatMap(Window::showingProperty).orElse(false)
        .addListener((o, old, showing) -> {
          if (showing) clock.play();
          else clock.stop();
        });
    update();
  }

  public String getText() {
    return label.getText();
  }

  private void update() {
    label.setText(format.format(new Date(ServiceHome.getServerTime())));
  }
}
