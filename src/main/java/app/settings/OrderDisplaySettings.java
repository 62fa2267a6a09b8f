/*
 * Builds a page of order display options in which each control is given a callback that calls the
 * matching AppSettings setter; this class overrides no save or modified-check method.
 */
package app.settings;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums;

import app.dialog.SettingsDialog;
import app.dialog.SettingsPage;

public class OrderDisplaySettings extends SettingsPage {
  public OrderDisplaySettings(SettingsDialog dialog) {
    super(dialog, "TITLE_ORDER_DISPLAY","MSG_ORDER_DISPLAY");
  }

  @Override
  protected void initControls() {
    // Both alignment boxes offer only the values from Enums.Align.leftMidRight(), and the callback
    // casts its untyped value back to Enums.Align.
    addRow("LBL_ORDER_ALIGN", createChoiceBox(Enums.Align.leftMidRight(), com.melsanex.platform.common.AppSettings.getOrderAlign(), v -> com.melsanex.platform.common.AppSettings.setOrderAlign((Enums.Align)v)));
    addRow("LBL_FILLED_ORDER_ALIGN", createChoiceBox(Enums.Align.leftMidRight(), com.melsanex.platform.common.AppSettings.getFilledOrderAlign(), v -> com.melsanex.platform.common.AppSettings.setFilledOrderAlign((Enums.Align)v)));
    // Three of these checkboxes use getter and setter callbacks on AppSettings; the filled-orders
    // one is instead bound by the property name showFilledOrders on the chart settings object.
    addCheckBoxes(Util.list(
        createSettingCheckBox("LBL_SHOW_BUTTONS", com.melsanex.platform.common.AppSettings.isShowOrderButtons(), v -> com.melsanex.platform.common.AppSettings.setShowOrderButtons((Boolean)v)),
        createSettingCheckBox("LBL_SHOW_ORDER_LINES", com.melsanex.platform.common.AppSettings.isShowOrderLines(), v -> com.melsanex.platform.common.AppSettings.setShowOrderLines((Boolean)v)),
        createPropertyCheckBox(com.melsanex.platform.common.AppSettings.getChartSettings(),"showFilledOrders","LBL_SHOW_FILLED_ORDERS"),
        createSettingCheckBox("LBL_SHOW_FILLED_LINES", com.melsanex.platform.common.AppSettings.isShowFilledOrderLines(), v -> com.melsanex.platform.common.AppSettings.setShowFilledOrderLines((Boolean)v))
    ));
  }
}
