package com.melsanex.platform.common;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.databean.MWInstrument;

import app.chartwindow.AppWindow;
import app.chartwindow.ChartLinkRegistry;
import app.chartwindow.ChartWindow;
import app.orderbook.DOMPanel;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.stage.Window;

/**
 * Opens windows for instruments and shows errors of actions taken in a window over that window.
 */
public class ChartLinkOpener {

  /**
   * Shows an error with a title (a label key) over the window of the owner (a node, a window, or
   * null for none). Without a running JavaFX toolkit the error is only logged.
   */
  public static void showError(Object owner, String titleKey, String message) {
    show(Alert.AlertType.ERROR, owner, titleKey, message);
  }

  /** Shows a warning like showError. */
  public static void showWarning(Object owner, String titleKey, String message) {
    show(Alert.AlertType.WARNING, owner, titleKey, message);
  }

  private static void show(Alert.AlertType type, Object owner, String titleKey, String message) {
    Util.log.warning(AllowedOptionRegistry.getString(titleKey) + ": " + message);
    if (isFxRunning()) UIUtil.runLater(() -> alert(type, owner, titleKey, message).show());
  }

  private static Alert alert(Alert.AlertType type, Object owner, String titleKey, String message) {
    String title = AllowedOptionRegistry.getString(titleKey);
    Alert a = new Alert(type, Util.toString(message));
    a.setTitle(title);
    a.setHeaderText(title);
    Window w = owner instanceof Window ? (Window)owner : owner instanceof Node && ((Node)owner).getScene() != null ? ((Node)owner).getScene().getWindow() : null;
    if (w != null) a.initOwner(w);
    return a;
  }

  /**
   * Asks the user to go on (OK) or not over the owner's window, as showError shows an error, and
   * waits for the answer (from any thread); true to go on. Without a JavaFX toolkit the answer is yes.
   */
  public static boolean confirm(Object owner, String titleKey, String message) {
    if (!isFxRunning()) return true;
    java.util.concurrent.FutureTask<Boolean> ask = new java.util.concurrent.FutureTask<>(() ->
        alert(Alert.AlertType.CONFIRMATION, owner, titleKey, message).showAndWait().orElse(null) == javafx.scene.control.ButtonType.OK);
    if (Platform.isFxApplicationThread()) ask.run();
    else Platform.runLater(ask);
    try {
      return ask.get();
    }
    catch (Exception e) {
      return false;
    }
  }

  private static boolean isFxRunning() {
    try {
      Platform.runLater(() -> {});
      return true;
    }
    catch (IllegalStateException e) { return false; }
  }

  /**
   * Shows the instrument in the windows on a link (every linked window for ALL, and windows on
   * ALL for any link), except in the one it came from.
   */
  public static void open(ChartLink link, MWInstrument instrument, ChartLinkRegistry except) {
    if (link == null || instrument == null) return;
    for (ChartLinkRegistry w : ChartLinkRegistry.getRegistered()) {
      ChartLink l = w.getChartLink();
      if (w == except || l == null) continue;
      if (link == ChartLink.ALL || l == link || l == ChartLink.ALL) w.setInstrument(instrument);
    }
  }

  /** The instrument of a window on a link changed: the other windows on its link follow. */
  public static void open(ChartLinkRegistry source, Object instrument) {
    if (source == null || !(instrument instanceof MWInstrument)) return;
    open(source.getChartLink(), (MWInstrument) instrument, source);
  }

  /** The DOM panels of the open windows showing the instrument (all of them for null). */
  public static List<DOMPanel> getDomPanels(MWInstrument instrument) {
    List<DOMPanel> v = new ArrayList<>();
    for (AppWindow w : CacheManager.getWindows()) {
      if (!(w instanceof ChartWindow)) continue;
      DOMPanel d = ((ChartWindow) w).getDom();
      if (d == null) continue;
      if (instrument == null || instrument.equals(((ChartWindow) w).getInstrument())) v.add(d);
    }
    return v;
  }
}
