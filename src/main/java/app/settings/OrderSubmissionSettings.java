/*
 * Builds the order submission page: a group of AppSettings checkboxes, two mouse-click combo boxes
 * that may not hold the same value unless it is NONE, and four choice boxes that map price-axis
 * modifier keys to an order combo. Checkboxes and choice boxes report through setter callbacks,
 * while the two click combos are saved by an added save action and checked by an added modified
 * check. The LBL_ORDER_USE_PIPS checkbox appears only when at least one account is hedging.
 */
package app.settings;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.Account;

import app.dialog.SettingsDialog;
import app.dialog.SettingsPage;

import java.util.List;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;

public class OrderSubmissionSettings extends SettingsPage {
  public OrderSubmissionSettings(SettingsDialog dialog) {
    super(dialog, "TITLE_ORDER_SUBMISSION", "MSG_ORDER_SUBMIT_OPTIONS");
  }

  @Override
  protected void initControls() {
    // Becomes true if any account from AccountService reports isHedging(), and stays false when
    // there are no accounts.
    boolean hedging = false;
    for(Account a : (List<Account>)com.melsanex.platform.service.AccountService.getAccounts()) {
      if(a.isHedging())
        hedging = true;
    }
    
    List<CheckBox> opts = Util.list(
        createSettingCheckBox("LBL_PRICE_AXIS_ENABLED", com.melsanex.platform.common.AppSettings.isShowPriceAxis(), v -> com.melsanex.platform.common.AppSettings.setShowPriceAxis((Boolean)v)),
        createSettingCheckBox("LBL_BID_ASK_ENABLED", com.melsanex.platform.common.AppSettings.isShowTimeAxis(), v -> com.melsanex.platform.common.AppSettings.setShowTimeAxis((Boolean)v)),
        createSettingCheckBox("LBL_CONFIRM_CLOSE_POSITION", com.melsanex.platform.common.AppSettings.isShowVolumeBars(), v -> com.melsanex.platform.common.AppSettings.setShowVolumeBars((Boolean)v)),
        createSettingCheckBox("LBL_AUTO_SUBMIT_CHART_ORDERS", com.melsanex.platform.common.AppSettings.isAutoTransmit(), v -> com.melsanex.platform.common.AppSettings.setAutoTransmit((Boolean)v)),
        createSettingCheckBox("LBL_SHOW_OCO_WARNING", com.melsanex.platform.common.AppSettings.isAutoReconnect(), v -> com.melsanex.platform.common.AppSettings.setAutoReconnect((Boolean)v)),
        createSettingCheckBox("LBL_SHOW_ATTACH_WARNING", com.melsanex.platform.common.AppSettings.isShowLegend2(), v -> com.melsanex.platform.common.AppSettings.setShowLegend2((Boolean)v)),
        createSettingCheckBox("LBL_ORDER_EMAIL_ON_FILLED", com.melsanex.platform.common.AppSettings.isUseLiveQuotes(), v -> com.melsanex.platform.common.AppSettings.setUseLiveQuotes((Boolean)v)),
        createSettingCheckBox("LBL_ORDER_EMAIL_ON_REJECTED", com.melsanex.platform.common.AppSettings.isAutoRefresh(), v -> com.melsanex.platform.common.AppSettings.setAutoRefresh((Boolean)v)));
    if(hedging) 
      opts.add(createSettingCheckBox("LBL_ORDER_USE_PIPS", com.melsanex.platform.common.AppSettings.isAnimate(), v -> com.melsanex.platform.common.AppSettings.setAnimate((Boolean)v)));

    // createBox holds the primary click and submitBox the secondary. Each one is first filled
    // without the other's stored value, then set to its own stored value.
    ComboBox createBox = createComboBox();
    ComboBox submitBox = createComboBox(); 
    populateClickCombo(createBox,com.melsanex.platform.common.AppSettings.getSecondaryMouseClick(),com.melsanex.platform.common.AppSettings.getPrimaryMouseClick());
    populateClickCombo(submitBox,com.melsanex.platform.common.AppSettings.getPrimaryMouseClick(),com.melsanex.platform.common.AppSettings.getSecondaryMouseClick());

    // the primary and secondary can't be the same
    createBox.setOnAction((e) -> populateClickCombo(submitBox, createBox.getValue(), submitBox.getValue()));
    // Each handler rebuilds the other combo without the value just chosen and passes that combo's
    // current value back as the selection to keep.
    submitBox.setOnAction((e) -> populateClickCombo(createBox, submitBox.getValue(), createBox.getValue()));

    addSpanningRow(createSectionLabel("LBL_OPTIONS"), 2); 
    addRow("LBL_CREATE_ORDER", createRow(createBox, createSettingCheckBox("LBL_SHOW_ORDER_TICKET", com.melsanex.platform.common.AppSettings.isConfirmOrders(), v -> com.melsanex.platform.common.AppSettings.setConfirmOrders((Boolean)v))));
    addRow("LBL_AUTO_SUBMIT", submitBox);
    addCheckBoxes(opts);

    addSpanningRow(createSectionLabel("LBL_PRICE_AXIS_MODIFIERS"), 2); 
    // All four modifier rows share this one array, so they offer the same choices.
    Enums.OrderCombo[] combos = Enums.OrderCombo.getOrderCombos(null, null);
    addRow("LBL_NO_MODIFIER", createChoiceBox(combos, com.melsanex.platform.common.AppSettings.getDefaultOrderCombo(), v -> com.melsanex.platform.common.AppSettings.setDefaultOrderCombo((Enums.OrderCombo)v)));
    addRow("LBL_SHIFT_MODIFIER", createChoiceBox(combos, com.melsanex.platform.common.AppSettings.getAlternateOrderCombo(), v -> com.melsanex.platform.common.AppSettings.setAlternateOrderCombo((Enums.OrderCombo)v)));
    addRow("LBL_CTRL_MODIFIER", createChoiceBox(combos, com.melsanex.platform.common.AppSettings.getStopOrderCombo(), v -> com.melsanex.platform.common.AppSettings.setStopOrderCombo((Enums.OrderCombo)v)));
    addRow("LBL_CTRL_SHIFT_MODIFIER", createChoiceBox(combos, com.melsanex.platform.common.AppSettings.getLastOrderCombo(), v -> com.melsanex.platform.common.AppSettings.setLastOrderCombo((Enums.OrderCombo)v)));

    // The click combos have no setter callback, so their values are written here: createBox goes
    // to setPrimaryMouseClick and submitBox to setSecondaryMouseClick.
    addSaveAction(() -> {
       com.melsanex.platform.common.AppSettings.setPrimaryMouseClick((Enums.MouseClick)createBox.getValue()); 
       com.melsanex.platform.common.AppSettings.setSecondaryMouseClick((Enums.MouseClick)submitBox.getValue());
    });
    // Comparing by reference with != is enough here because the combo items are Enums.MouseClick
    // constants.
    addModifiedCheck(() -> com.melsanex.platform.common.AppSettings.getPrimaryMouseClick() != createBox.getValue()
        || com.melsanex.platform.common.AppSettings.getSecondaryMouseClick() != submitBox.getValue()
    );
  }

  /**
   * Refills combo with every MouseClick value except currentSelection, always keeping NONE, then
   * selects newSelection, or the first item when newSelection is null. The updating flag makes
   * nested calls return at once: setting a value can fire that combo's onAction, whose handler
   * would otherwise rebuild the other combo and bounce straight back here.
   */
  private void populateClickCombo(ComboBox combo, Object currentSelection, Object newSelection) {
    if(updating) return;

    updating = true;
    try {
      combo.getItems().clear();
      for(Enums.MouseClick e : Enums.MouseClick.values()) 
        if(e != currentSelection || e == Enums.MouseClick.NONE) combo.getItems().add(e);

      if(newSelection != null)
        combo.setValue(newSelection);
      else
        combo.getSelectionModel().select(0);
    } finally {
      // Cleared in finally so that an exception while refilling cannot leave the flag set and
      // block every later call.
      updating = false;
    }
  }

  /**
   * Re-entry guard that only populateClickCombo sets and clears.
   */
  private boolean updating = false;
}
