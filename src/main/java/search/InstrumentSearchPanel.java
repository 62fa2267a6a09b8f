package search;

import com.melsanex.common.AsyncRunner;
import com.melsanex.common.SymbolEntry;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.common.Labels;
import com.melsanex.platform.databean.Columns;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TableConfig;
import com.melsanex.platform.service.BaseService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * Searches the instruments of a service: a message, the search fields (laid out by the subclass,
 * which may lay option types out differently), and a table of the instruments found, whose
 * columns the subclass picks per instrument type. The instrument picked (double click or Enter in
 * the table) is resolved with the service into selectedInstrumentProperty. By itself it searches by
 * symbol, type and exchange, for a service without a panel of its own.
 */
public class InstrumentSearchPanel extends BorderPane {
  protected final BaseService service;
  /** Holds the fields as layoutFields() places them. */
  protected final Pane fieldPane = new VBox(4);
  protected final TextField symbolField = new TextField();
  protected final ComboBox<InstrumentType> typeField = new ComboBox<>();
  protected final ComboBox<String> exchangeField = new ComboBox<>();
  protected final ComboBox<Long> expirationField = new ComboBox<>();
  protected final TextField strikeField = new TextField();
  /** Call or put. */
  protected final ComboBox<OptionType> callField = new ComboBox<>();
  protected final Button searchButton = new Button(Labels.get("BTN_SEARCH"));
  protected final TableView<MWInstrument> table = new TableView<>();
  private final Label statusLabel = new Label();
  private final ObjectProperty<MWInstrument> selectedInstrument = new SimpleObjectProperty<>();
  private InstrumentType layoutType;
  private static final SimpleDateFormat expiryFormat = new SimpleDateFormat("MMM yyyy");

  public InstrumentSearchPanel(BaseService service, String messageKey) {
    this.service = service;
    Label message = new Label(Labels.get(messageKey));
    message.setWrapText(true);

    InstrumentType[] types = service.getDescriptor().getInstrumentTypes();
    typeField.getItems().setAll(types);
    if (types.length > 0) typeField.setValue(types[0]);
    exchangeField.setEditable(true);
    List<String> exchanges = new ArrayList<>();
    exchanges.add("");
    for (Object o : service.getDescriptor().getExchangeList()) exchanges.add(o instanceof SymbolEntry ? ((SymbolEntry)o).getLabel() : String.valueOf(o));
    exchangeField.getItems().setAll(exchanges);
    expirationField.setConverter(new StringConverter<Long>() {
      @Override public String toString(Long t) { return t == null ? "" : formatExpiry(t); }
      @Override public Long fromString(String s) { return null; }
    });
    callField.getItems().setAll(OptionType.values());
    callField.setValue(OptionType.CALL);
    symbolField.setPrefColumnCount(10);
    strikeField.setPrefColumnCount(6);

    symbolField.setOnAction(e -> runSearch());
    searchButton.setOnAction(e -> runSearch());
    searchButton.setDefaultButton(true);
    typeField.valueProperty().addListener((o, a, b) -> relayout());
    // Option expiries are listed once the underlying is known.
    symbolField.focusedProperty().addListener((o, a, focused) -> { if (!focused) loadExpirations(); });
    exchangeField.valueProperty().addListener((o, a, b) -> loadExpirations());

    table.setPlaceholder(new Label(""));
    table.setOnMouseClicked(e -> { if (UIUtil.isDoubleClick(e)) pickSelected(); });
    table.setOnKeyPressed(e -> { if (e.getCode() == javafx.scene.input.KeyCode.ENTER) pickSelected(); });

    VBox top = new VBox(6, message, fieldPane, statusLabel);
    top.setPadding(new Insets(6));
    setTop(top);
    setCenter(table);
    relayout();
  }

  /** The columns of the results table for instruments of the type. */
  protected TableConfig createTableConfig(InstrumentType type) {
    return new TableConfig(Columns.Instrument.SYMBOL, Columns.Instrument.SEARCH_DESC, Columns.Instrument.EXCHANGE, Columns.Instrument.TYPE);
  }

  /** Places the search fields in fieldPane, by getInstrumentType(). */
  protected void layoutFields() {
    fieldPane.getChildren().setAll(wrapNodes(label("LBL_SYMBOL"), symbolField, label("LBL_TYPE"), typeField, label("LBL_EXCHANGE"), exchangeField, searchButton));
  }

  public InstrumentType getInstrumentType() { return typeField.getValue(); }

  public ObjectProperty<MWInstrument> selectedInstrumentProperty() { return selectedInstrument; }

  public MWInstrument getSelectedInstrument() { return selectedInstrument.get(); }

  private void relayout() {
    InstrumentType type = getInstrumentType();
    layoutFields();
    if (type != layoutType || table.getColumns().isEmpty()) createTableConfig(type).configure(table);
    layoutType = type;
  }

  protected GridPane createGridPane() {
    GridPane pane = new GridPane();
    pane.setHgap(6);
    pane.setVgap(6);
    return pane;
  }

  protected Label label(String key) {
    Label l = new Label(Labels.get(key));
    l.setMinWidth(Pane.USE_PREF_SIZE);
    return l;
  }

  /** The nodes in a row that wraps when narrow. */
  protected Node wrapNodes(Node... nodes) {
    FlowPane p = new FlowPane(6, 6, nodes);
    p.setAlignment(Pos.CENTER_LEFT);
    return p;
  }

  private static String formatExpiry(long t) {
    synchronized (expiryFormat) { return expiryFormat.format(new Date(t)); }
  }

  private String exchange() {
    String ex = exchangeField.getEditor() != null && exchangeField.isEditable() ? exchangeField.getEditor().getText() : exchangeField.getValue();
    if (Util.isEmpty(ex)) ex = exchangeField.getValue();
    return Util.isEmpty(ex) ? null : ex.trim().toUpperCase();
  }

  /**
   * The instruments the service finds for the search: options of the type by underlying, expiry,
   * strike and call/put; other types by symbol (or its start) and exchange. Blocks while the
   * service asks its server.
   */
  public List<MWInstrument> search(String symbol, InstrumentType type, String exchange, Long expiration, Double strike, OptionType optionType) {
    List<MWInstrument> list = new ArrayList<>();
    String sym = symbol == null ? "" : symbol.trim().toUpperCase();
    String ex = Util.isEmpty(exchange) ? null : exchange.trim().toUpperCase();
    List found = type != null && type.isOption() ? service.lookupOptionSeries(sym, type, ex, optionType, expiration, strike)
        : service.lookupInstruments(sym, null, type, ex);
    if (found != null) for (Object o : found) if (o instanceof MWInstrument && !list.contains(o)) list.add((MWInstrument)o);
    return list;
  }

  /** The instruments found for the symbol (or its start) of the type on the exchange. */
  public List<MWInstrument> search(String symbol, InstrumentType type, String exchange) {
    return search(symbol, type, exchange, null, null, null);
  }

  /** The instrument as the service knows it, looked up in full (tick size, point value, expiry). */
  public MWInstrument resolve(MWInstrument is) {
    if (is == null) return null;
    try {
      MWInstrument r = service.resolveInstrument(is.getSymbol(service.getSourceType()), is.getType(), null, is.getExchange(service.getSourceType()));
      return r != null ? r : is;
    }
    catch (Exception e) {
      Util.log.warning("InstrumentSearchPanel::resolve() " + is + ": " + Util.getMessage(e));
      return is;
    }
  }

  private void runSearch() {
    String symbol = symbolField.getText();
    InstrumentType type = getInstrumentType();
    String ex = exchange();
    Long expiration = expirationField.getValue();
    Double strike = Util.isEmpty(strikeField.getText()) ? null : Util.toDouble(strikeField.getText().trim());
    OptionType optionType = callField.getValue();
    searchButton.setDisable(true);
    statusLabel.setText(Labels.get("MSG_SEARCHING"));
    AsyncRunner.execute(() -> {
      List<MWInstrument> l;
      try {
        l = search(symbol, type, ex, expiration, strike, optionType);
      }
      catch (Exception e) {
        Util.log.warning("InstrumentSearchPanel::search() " + Util.getMessage(e));
        l = new ArrayList<>();
      }
      List<MWInstrument> result = l;
      UIUtil.runLater(() -> {
        table.setItems(FXCollections.observableArrayList(result));
        statusLabel.setText(result.isEmpty() ? Labels.get("MSG_NO_INSTRUMENTS_FOUND") : "");
        searchButton.setDisable(false);
      });
    });
  }

  private void loadExpirations() {
    InstrumentType type = getInstrumentType();
    String symbol = symbolField.getText();
    if (type == null || !type.isOption() || Util.isEmpty(symbol)) return;
    String ex = exchange();
    AsyncRunner.execute(() -> {
      List l = service.lookupExpirations(symbol.trim().toUpperCase(), type, ex);
      List<Long> dates = new ArrayList<>();
      if (l != null) for (Object o : l) if (o instanceof Long) dates.add((Long)o);
      UIUtil.runLater(() -> expirationField.getItems().setAll(dates));
    });
  }

  /** Picks the instrument selected in the table, as a double click on it does. */
  public void pickSelected() {
    MWInstrument is = table.getSelectionModel().getSelectedItem();
    if (is == null) return;
    AsyncRunner.execute(() -> {
      MWInstrument r = resolve(is);
      UIUtil.runLater(() -> selectedInstrument.set(r));
    });
  }
}
