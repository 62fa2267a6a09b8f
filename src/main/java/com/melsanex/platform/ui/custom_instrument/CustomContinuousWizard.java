package com.melsanex.platform.ui.custom_instrument;

import com.melsanex.common.Util;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.BackAdjustMethod;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.RollMethod;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.ContinuousTicker;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.RollSettings;
import com.melsanex.platform.service.BaseService;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.SymbolUtil;

import app.chartwindow.BaseDialog;
import app.chartwindow.ChartWindow;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

/**
 * Makes a continuous future of a root ("ES"): an instrument that always stands for the root's
 * current contract (rolling by the root's roll settings), from a connected service. Its symbol is
 * the root. The roll method, days and back-adjust shown are the root's roll settings; changed, they
 * are kept for the root (its chart's history is stitched across the contracts by them). The new instrument is registered and chosen in the window the wizard was shown over.
 */
public class CustomContinuousWizard extends BaseDialog {
  private final TextField root = createTextField("", 100, true);
  private final TextField exchange = createTextField("", 100, true);
  private final ComboBox<ServiceType> service;
  private final ComboBox<RollMethod> rollMethod = createComboBox(List.of(RollMethod.values()));
  private final TextField rollDays = createTextField("", 60, true);
  private final ComboBox<BackAdjustMethod> adjust = createComboBox(List.of(BackAdjustMethod.values()));

  /** Makes a new continuous future (null), or one like the instrument given. */
  public CustomContinuousWizard(MWInstrument instrument) {
    super(null, false);
    setTitle(translate(instrument == null ? "NEW_CUSTOM_CONTINUOUS" : "EDIT_INSTRUMENT"));
    service = createComboBox(sourceTypes(instrument));
    root.setPromptText("ES");
    root.textProperty().addListener((o, old, r) -> showRoll(r));
    showRoll(null);
    if (instrument != null) {
      root.setText(instrument.getUnderlying());
      exchange.setText(Util.toString(instrument.getExchange()));
      service.setValue(instrument.getSourceType());
    }
    GridPane form = new GridPane();
    form.setHgap(scale(6));
    form.setVgap(scale(6));
    form.setPadding(createInsets(10, 10, 10, 10));
    form.addRow(0, createLabel("LBL_ROOT"), root);
    form.addRow(1, createLabel("LBL_EXCHANGE"), exchange);
    form.addRow(2, createLabel("LBL_SERVICE"), service);
    form.addRow(3, createLabel("LBL_ROLL_METHOD"), rollMethod);
    form.addRow(4, createLabel("LBL_DAYS"), rollDays);
    form.addRow(5, createLabel("LBL_BACK_ADJUST"), adjust);
    setContent(form);
    setButtons(createButton("BTN_OK", e -> finish()), createButton("BTN_CANCEL", e -> close()));
    focus(root);
  }

  private void showRoll(String rootText) {
    RollSettings rs = rollSettings(SymbolUtil.normalize(Util.trim(rootText)));
    rollMethod.setValue(rs.getRollMethod());
    rollDays.setText(Integer.toString(rs.getDays()));
    adjust.setValue(rs.getAdjustMethod());
  }

  /** The roll settings kept for the root, else the default ones. */
  static RollSettings rollSettings(String root) {
    Object rs = root == null ? null : AppSettings.getRollSettingsMap().get(root);
    return rs instanceof RollSettings ? (RollSettings) rs : AppSettings.getRollSettings(null);
  }

  /** The sources of the connected services (and of the instrument edited). */
  static List<ServiceType> sourceTypes(MWInstrument instrument) {
    List<ServiceType> v = new ArrayList<>();
    for (BaseService s : ServiceHome.getConnectedServices()) if (!v.contains(s.getSourceType())) v.add(s.getSourceType());
    if (instrument != null && instrument.getSourceType() != null && !v.contains(instrument.getSourceType())) v.add(instrument.getSourceType());
    return v;
  }

  /**
   * The continuous future of the root from the source: its current contract must be known (it is
   * looked up with the service when no contract of the root is registered yet). Null, with the
   * reason shown, when it cannot be made.
   */
  MWInstrument create(String rootText, String exchangeText, ServiceType type) {
    String r = SymbolUtil.normalize(Util.trim(rootText));
    if (Util.isEmpty(r)) return null;
    if (type == null) {
      showError("TITLE_ERROR", translate("MSG_NO_CONNECTION"), null);
      return null;
    }
    RollSettings rs = (RollSettings) rollSettings(r).clone();
    rs.setRollMethod(rollMethod.getValue());
    rs.setDays(Util.toInt(rollDays.getText()));
    rs.setAdjustMethod(adjust.getValue());
    AppSettings.getRollSettingsMap().put(r, rs);
    String ex = Util.isEmpty(Util.trim(exchangeText)) ? SymbolUtil.getExchangeCode(r) : Util.trim(exchangeText).toUpperCase();
    MWInstrument contract = SymbolUtil.getCurrentContract(r, type);
    if (contract == null) {
      for (BaseService s : ServiceHome.getConnectedServices()) {
        if (s.getSourceType() != type) continue;
        s.lookupInstruments(r, null, InstrumentType.FUTURE, ex);
      }
      contract = SymbolUtil.getCurrentContract(r, type);
    }
    if (contract == null) {
      showError("TITLE_ERROR", translate("MSG_NO_CONTRACT", r), null);
      return null;
    }
    MWInstrument c = new MWInstrument(r, InstrumentType.CONT_FUTURE, Util.isEmpty(ex) ? contract.getExchange() : ex, contract.getCurrency(), type);
    c.setUnderlying(r);
    c.setDescription(r + " " + translate("LBL_CONTINUOUS"));
    c.setMinTick(contract.getMinTick());
    c.setMinTickRules(contract.getMinTickRules());
    c.setPointValue(contract.getPointValue());
    c.setPointSize(contract.getPointSize());
    c.setResolved(true);
    return MWInstrument.update(c);
  }

  private void finish() {
    MWInstrument c = create(root.getText(), exchange.getText(), service.getValue());
    if (c == null) return;
    // A continuous contract already followed takes up the active contract of its roll settings.
    for (Object t : LiveTicker.getAllLoaded()) if (t instanceof ContinuousTicker && ((ContinuousTicker) t).getInstrument() == c) ((ContinuousTicker) t).instrumentUpdated();
    Window w = getScene() == null ? null : getScene().getWindow();
    close();
    if (w instanceof ChartWindow) ((ChartWindow)w).onInstrumentSelected(c);
  }
}
