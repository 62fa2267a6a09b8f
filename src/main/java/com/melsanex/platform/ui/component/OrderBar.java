package com.melsanex.platform.ui.component;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Labels;
import com.melsanex.platform.service.BaseService;
import com.melsanex.platform.service.RealTimeListener;
import com.melsanex.platform.service.ServiceHome;

import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

/**
 * The left of a trade window's status bar: whether orders can be sent, that is, which trading
 * connections are logged in (a green dot and their names) or that none is (a red dot).
 */
public class OrderBar extends HBox {
  private final Circle dot = new Circle(4);
  private final Label label = new Label();
  private final RealTimeListener listener = s -> UIUtil.runOnFxThread(this::update);

  public OrderBar() {
    setAlignment(Pos.CENTER_LEFT);
    setSpacing(5);
    getStyleClass().add("order-bar");
    getChildren().addAll(dot, label);
    ServiceHome.addConnectionListener(listener);
    update();
  }

  public String getText() {
    return label.getText();
  }

  private void update() {
    List<BaseService> services = ServiceHome.getConnectedServices();
    StringBuilder sb = new StringBuilder();
    for (BaseService s : services) {
      if (sb.length() > 0) sb.append(", ");
      sb.append(s.getDescriptor().getServiceName());
    }
    boolean on = !services.isEmpty();
    dot.setFill(on ? Color.rgb(40, 170, 60) : Color.rgb(210, 40, 30));
    label.setText(on ? Labels.get("LBL_CONNECTED_TO", sb.toString()) : Labels.get("LBL_NOT_CONNECTED"));
  }

  public void destroy() {
    ServiceHome.removeConnectionListener(listener);
  }
}
