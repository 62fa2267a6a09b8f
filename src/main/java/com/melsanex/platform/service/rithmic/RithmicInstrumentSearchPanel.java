/*
 * Adapts the instrument search form and results table for Rithmic. The results show underlying,
 * symbol, expiry, exchange, type and description columns. The field layout depends on the
 * instrument type currently chosen: option types get a two-row grid with expiration, strike and
 * call fields, and every other type, including no type, gets a single wrapped row.
 */
package com.melsanex.platform.service.rithmic;

import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.databean.Columns;
import com.melsanex.platform.databean.TableConfig;
import com.melsanex.platform.service.BaseService;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.GridPane;

public class RithmicInstrumentSearchPanel extends search.InstrumentSearchPanel {

  public RithmicInstrumentSearchPanel(BaseService service) {
    super(service, "MSG_SEARCH_RITHMIC_INSTRUMENTS");
  }

  @Override
  protected TableConfig createTableConfig(InstrumentType type) {
    return new TableConfig(Columns.Instrument.UNDERLYING, Columns.Instrument.SYMBOL, Columns.Instrument.EXPIRY_DATE, Columns.Instrument.EXCHANGE, Columns.Instrument.TYPE, Columns.Instrument.SEARCH_DESC);
  }

  @Override
  protected void layoutFields() {
    int col, row;
    InstrumentType instrumentType = getInstrumentType();
    // A null type falls through to the single-row layout, so the option-only fields such as strike
    // and call are not shown then.
    if (instrumentType != null && instrumentType.isOption()) {
      GridPane pane = createGridPane();
      pane.setAlignment(Pos.CENTER_LEFT);
      // setAll replaces whatever fieldPane held before, so calling layoutFields again after the
      // type changes swaps one layout for the other instead of stacking them.
      fieldPane.getChildren().setAll(new Node[] { pane });
      col = row = 0;

      // Row 1
      pane.add(label("LBL_PRODUCT_CODE"), col++, row);
      pane.add(symbolField, col++, row);
      pane.add(label("LBL_TYPE"), col++, row);
      pane.add(typeField, col++, row);
      pane.add(label("LBL_EXCHANGE"), col++, row);
      pane.add(exchangeField, col++, row);

      // Row 2
      row++;
      // The column restarts at zero so the second row's labels line up under the first row's;
      // searchButton lands in column 6, after the three label and field pairs in columns 0 to 5.
      col = 0;
      pane.add(label("LBL_EXPIRATION"), col++, row);
      pane.add(expirationField, col++, row);
      pane.add(label("LBL_STRIKE"), col++, row);
      pane.add(strikeField, col++, row);
      pane.add(label("LBL_CALL"), col++, row);
      pane.add(callField, col++, row);
      pane.add(searchButton, col++, row);
    }
    else {
      fieldPane.getChildren().setAll(new Node[] {
          wrapNodes(label("LBL_SYMBOL"), symbolField, label("LBL_TYPE"), typeField, label("LBL_EXCHANGE"), exchangeField, searchButton)
      });
    }
  }
}
