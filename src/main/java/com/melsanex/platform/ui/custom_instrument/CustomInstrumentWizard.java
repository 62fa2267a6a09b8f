package com.melsanex.platform.ui.custom_instrument;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.MWInstrument;

import app.chartwindow.BaseDialog;
import app.chartwindow.ChartWindow;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

/**
 * Makes an instrument the program does not list yet, described by the user: its symbol at a
 * connected service, exchange, kind, currency, tick size and point value. The instrument is
 * registered (the service quotes and charts it by that symbol) and chosen in the window the wizard
 * was shown over. Given an instrument, the wizard starts from its details: it is the instrument
 * editor, and the instrument of the same symbol takes the details given.
 */
public class CustomInstrumentWizard extends BaseDialog {
  private final TextField symbol = createTextField("", 120, true);
  private final TextField description = createTextField("", 200, true);
  private final TextField exchange = createTextField("", 100, true);
  private final TextField currency = createTextField("USD", 60, true);
  private final TextField tickSize = createTextField("0.01", 80, true);
  private final TextField pointValue = createTextField("1", 80, true);
  private final ComboBox<InstrumentType> type;
  private final ComboBox<ServiceType> service;

  public CustomInstrumentWizard(MWInstrument instrument) {
    super(null, false);
    setTitle(translate(instrument == null ? "NEW_CUSTOM_INSTRUMENT" : "EDIT_INSTRUMENT"));
    type = createComboBox(java.util.List.of(InstrumentType.FUTURE, InstrumentType.STOCK, InstrumentType.INDEX, InstrumentType.CASH,
        InstrumentType.CRYPTO_CURRENCY, InstrumentType.SPREAD));
    service = createComboBox(CustomContinuousWizard.sourceTypes(instrument));
    if (instrument != null) {
      symbol.setText(instrument.getSymbol());
      description.setText(Util.toString(instrument.getDescription()));
      exchange.setText(Util.toString(instrument.getExchange()));
      currency.setText(Util.toString(instrument.getCurrency()));
      tickSize.setText(Double.toString(instrument.getMinTick()));
      pointValue.setText(Double.toString(instrument.getPointValue()));
      if (type.getItems().contains(instrument.getType())) type.setValue(instrument.getType());
      service.setValue(instrument.getSourceType());
    }
    GridPane form = new GridPane();
    form.setHgap(scale(6));
    form.setVgap(scale(6));
    form.setPadding(createInsets(10, 10, 10, 10));
    form.addRow(0, createLabel("LBL_SYMBOL"), symbol);
    form.addRow(1, createLabel("COL_DESCRIPTION"), description);
    form.addRow(2, createLabel("LBL_TYPE"), type);
    form.addRow(3, createLabel("LBL_EXCHANGE"), exchange);
    form.addRow(4, createLabel("COL_CURRENCY"), currency);
    form.addRow(5, createLabel("LBL_TICK_SIZE"), tickSize);
    form.addRow(6, createLabel("LBL_POINT_VALUE"), pointValue);
    form.addRow(7, createLabel("LBL_SERVICE"), service);
    setContent(form);
    setButtons(createButton("BTN_OK", e -> finish()), createButton("BTN_CANCEL", e -> close()));
    focus(symbol);
  }

  /** The instrument the fields describe, registered; null (the reason shown) when they are not complete. */
  MWInstrument create() {
    String sym = Util.trim(symbol.getText()).toUpperCase();
    if (Util.isEmpty(sym)) return null;
    if (service.getValue() == null) {
      showError("TITLE_ERROR", translate("MSG_NO_CONNECTION"), null);
      return null;
    }
    double tick, value;
    try {
      tick = Double.parseDouble(Util.trim(tickSize.getText()));
      value = Double.parseDouble(Util.trim(pointValue.getText()));
    } catch (NumberFormatException e) {
      showError("TITLE_ERROR", translate("MSG_INVALID_NUMBER"), null);
      return null;
    }
    if (tick <= 0 || value <= 0) {
      showError("TITLE_ERROR", translate("MSG_INVALID_NUMBER"), null);
      return null;
    }
    String ex = Util.trim(exchange.getText()).toUpperCase();
    MWInstrument i = new MWInstrument(sym, type.getValue(), Util.isEmpty(ex) ? null : ex,
        Util.isEmpty(Util.trim(currency.getText())) ? "USD" : Util.trim(currency.getText()).toUpperCase(), service.getValue());
    if (!Util.isEmpty(Util.trim(description.getText()))) i.setDescription(Util.trim(description.getText()));
    i.setMinTick(tick);
    i.setTickOverride(true);
    i.setPointValue(value);
    MWInstrument r = MWInstrument.update(i);
    // An instrument edited keeps the tick size given, whatever its service says.
    r.setTickOverride(true);
    r.setMinTick(tick);
    return r;
  }

  private void finish() {
    MWInstrument i = create();
    if (i == null) return;
    Window w = getScene() == null ? null : getScene().getWindow();
    close();
    if (w instanceof ChartWindow) ((ChartWindow)w).onInstrumentSelected(i);
  }
}
