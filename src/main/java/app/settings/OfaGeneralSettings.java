/*
 * Builds a settings page that edits the values held by OfaSettings: two probe dimensions read and
 * written through static methods, plus the object returned by getPrintSettings(). initControls
 * seeds one control per stored value, lays the controls out in labelled rows, then calls
 * enableFields so dependent controls start in a state that matches their checkboxes. saveSettings
 * writes every control back, and isModified compares the same set of values. A new option
 * therefore needs a field, a control in initControls, a setter call in saveSettings and a
 * comparison in isModified.
 */
package app.settings;

import com.melsanex.common.Util;

import app.chartwindow.ColorHistory;
import app.chartwindow.FontPicker;
import app.controls.LineStylePicker;
import app.dialog.SettingsDialog;
import app.dialog.SettingsPage;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;

/**
 * Controls are kept in fields rather than locals because enableFields, saveSettings and isModified
 * all read them after initControls has created them.
 */
public class OfaGeneralSettings extends SettingsPage {
  /**
   * Only passes the title key and message key to SettingsPage; no controls are created in the
   * constructor, they are built in initControls.
   */
  public OfaGeneralSettings(SettingsDialog dialog) {
    super(dialog, "TITLE_OFA_GENERAL_SETTINGS", "MSG_OFA_SETTINGS");
  }

  /**
   * Each control is seeded from the value currently stored, so the page opens showing the settings
   * in effect. Every field that enableFields reads must be assigned before the call to it at the
   * end of this method.
   */
  @Override
  protected void initControls() {
    // Probe width and height come from static getters on OfaSettings, not from the print-settings
    // object; both spinners get the arguments 1, 99999, 1 after their initial value.
    probeWidthSpinner = createSpinner(com.melsanex.platform.databean.ofa.OfaSettings.getProbeWidth(), 1, 99999, 1);
    probeHeightSpinner = createSpinner(com.melsanex.platform.databean.ofa.OfaSettings.getProbeHeight(), 1, 99999, 1);
    // All the remaining controls are seeded from the object this getter returns.
    var print=com.melsanex.platform.databean.ofa.OfaSettings.getPrintSettings();
    activeFillColor = createColorPicker(print.getActiveFillColor());
    fillGradient = createCheckBox("LBL_OFA_FILL_GRADIENT", print.isFillGradient());
    showZeroValues = createCheckBox("LBL_OFA_SHOW_ZERO_VALUES", print.isShowZeroValues());
    hideFillInOfaMode = createCheckBox("LBL_OFA_HIDE_FILL_OFA_MODE", print.isHideFillInOfaMode());
    bidAlertEnabled = createCheckBox("LBL_ENABLED", print.isBidAlertEnabled());
    // Several checkboxes share the LBL_ENABLED label and are told apart only by the row they are
    // placed in further down.
    offerAlertEnabled = createCheckBox("LBL_ENABLED", print.isOfferAlertEnabled());
    
    // Each highlight toggle pairs with a color picker created below; enableFields disables that
    // picker while its toggle is off.
    highlightBestBid = createToggleBox(print.isHighlightBestBid());
    highlightBestOffer = createToggleBox(print.isHighlightBestOffer());
    highlightLastTrade = createToggleBox(print.isHighlightLastTrade());
    
    upFillColor = createColorPicker(print.getUpFillColor());
    downFillColor = createColorPicker(print.getDownFillColor());
    neutralFillColor = createColorPicker(print.getNeutralFillColor());
    
    // Each line-style picker gets the result of copy() on the stored style, and isModified later
    // compares the picker's style with the stored one through Util.compare.
    upOutlineStyle = createLineStylePicker(print.getUpOutline().copy(),false);
    downOutlineStyle = createLineStylePicker(print.getDownOutline().copy(), false);
    neutralOutlineStyle = createLineStylePicker(print.getNeutralOutline().copy(), false);
    upWickStyle = createLineStylePicker(print.getUpWick().copy(), false);
    downWickStyle = createLineStylePicker(print.getDownWick().copy(), false);
    neutralWickStyle = createLineStylePicker(print.getNeutralWick().copy(), false);
    
    bestBidHighlightColor = createColorPicker(print.getBestBidHighlightColor());
    bestOfferHighlightColor = createColorPicker(print.getBestOfferHighlightColor());
    lastTradeHighlightColor = createColorPicker(print.getLastTradeHighlightColor());
    
    // A font picker holds both a font and a font color, which saveSettings and isModified treat as
    // two separate stored properties.
    printFont = createFontPicker(print.getPrintFont(), print.getPrintFontColor());
    bidAlertFont = createFontPicker(print.getBidAlertFont(), print.getBidAlertFontColor());
    offerAlertFont = createFontPicker(print.getOfferAlertFont(), print.getOfferAlertFontColor());
    
    //alert fields
    bidPrintAlertColor = createColorPicker(print.getBidPrintAlertColor());
    bidPrintAlertEnabled = createCheckBox("LBL_ENABLED", print.isBidPrintAlertEnabled());
    offerPrintAlertColor = createColorPicker(print.getOfferPrintAlertColor());
    offerPrintAlertEnabled = createCheckBox("LBL_ENABLED", print.isOfferPrintAlertEnabled());
    // The print-alert size spinners get 1, 9, 1 after their stored value, while the synthetic
    // filter spinner below gets 0, 999999, 1.
    bidPrintAlertSize = createSpinner(print.getBidPrintAlertSize(), 1, 9, 1);
    offerPrintAlertSize = createSpinner(print.getOfferPrintAlertSize(), 1, 9, 1);
    
    syntheticFilterEnabled = createCheckBox("LBL_ENABLED", print.isSyntheticFilterEnabled());
    syntheticFilterSpinner = createSpinner(print.getSyntheticFilterSize(), 0, 999999, 1);


    // Rows appear top to bottom in the order of these calls. The first argument is the row's label
    // key, and the second is either one control or a group built by createRow, with spacers and
    // inline labels placed between controls.
    addRow("LBL_OFA_PROBE", createRow(probeWidthSpinner, createSpacer(5), createLabel("LBL_ROTATION"), probeHeightSpinner));
    addRow("LBL_OFA_ACTIVE_FILL_COLOR", createRow(activeFillColor, createSpacer(5), hideFillInOfaMode));
    addRow("LBL_OFA_UP_FILL_COLOR", createRow(upFillColor, createInlineLabel("LBL_OFA_DOWN"), downFillColor, createInlineLabel("LBL_OFA_NEUTRAL"), neutralFillColor, fillGradient));
    addRow("LBL_OFA_UP_OUTLINE", upOutlineStyle);
    addRow("LBL_OFA_DOWN_OUTLINE", downOutlineStyle);
    addRow("LBL_OFA_NEUTRAL_OUTLINE", neutralOutlineStyle);
    addRow("LBL_OFA_UP_WICK", upWickStyle);
    addRow("LBL_OFA_DOWN_WICK", downWickStyle);
    addRow("LBL_OFA_NEUTRAL_WICK", neutralWickStyle);
    addRow("LBL_OFA_PRINT_FONT", createRow(printFont, showZeroValues));
    addRow("LBL_OFA_BID_ALERT_FONT", createRow(bidAlertFont, bidAlertEnabled));
    addRow("LBL_OFA_OFFER_ALERT_FONT", createRow(offerAlertFont, offerAlertEnabled));
    // One row holds all three highlight groups, each made of a label, its color picker and its
    // toggle.
    addRow("LBL_OFA_HIGHLIGHT", createRow(createLabel("LBL_OFA_HIGHLIGHT_LAST_TRADE"), lastTradeHighlightColor, highlightLastTrade,
                                createLabel("LBL_OFA_HIGHLIGHT_BEST_BID"), bestBidHighlightColor, highlightBestBid,
                                createLabel("LBL_OFA_HIGHLIGHT_BEST_OFFER"), bestOfferHighlightColor, highlightBestOffer));
    addRow("LBL_OFA_BID_PRINT_ALERT", createRow(bidPrintAlertSize, createInlineLabel("LBL_OFA_SEQ"), bidPrintAlertColor, bidPrintAlertEnabled));
    addRow("LBL_OFA_OFFER_PRINT_ALERT", createRow(offerPrintAlertSize, createInlineLabel("LBL_OFA_SEQ"), offerPrintAlertColor, offerPrintAlertEnabled));
    addRow("LBL_OFA_SYNTHETIC_FILTER", createRow(syntheticFilterSpinner, syntheticFilterEnabled));

    // Without this call, dependent controls would start enabled even when their checkbox is
    // unchecked.
    enableFields();
  }
  
  /**
   * Each dependent control is disabled exactly when its controlling checkbox is unchecked.
   * Controls with no line here, such as the fill colors and the line styles, are never disabled by
   * this method.
   */
  @Override
  public void enableFields() {
    bidAlertFont.setDisable(!bidAlertEnabled.isSelected());
    offerAlertFont.setDisable(!offerAlertEnabled.isSelected());
    lastTradeHighlightColor.setDisable(!highlightLastTrade.isSelected());
    bestBidHighlightColor.setDisable(!highlightBestBid.isSelected());
    bestOfferHighlightColor.setDisable(!highlightBestOffer.isSelected());
    // A single bid print-alert checkbox governs both the alert color and the alert size, and the
    // offer side works the same way.
    bidPrintAlertColor.setDisable(!bidPrintAlertEnabled.isSelected());
    offerPrintAlertColor.setDisable(!offerPrintAlertEnabled.isSelected());
    bidPrintAlertSize.setDisable(!bidPrintAlertEnabled.isSelected());
    offerPrintAlertSize.setDisable(!offerPrintAlertEnabled.isSelected());
    syntheticFilterSpinner.setDisable(!syntheticFilterEnabled.isSelected());
  }
  
  /**
   * Writes every control back, the probe dimensions through static setters and everything else
   * onto the object returned by getPrintSettings(). Each value is written whether it changed or
   * not, and values in disabled controls are saved as well.
   */
  @Override
  public void saveSettings() {
    // The raw Spinner exposes its value as an Object, so Util.toInt converts it before it is
    // stored.
    com.melsanex.platform.databean.ofa.OfaSettings.setProbeWidth(Util.toInt(probeWidthSpinner.getValue()));
    com.melsanex.platform.databean.ofa.OfaSettings.setProbeHeight(Util.toInt(probeHeightSpinner.getValue()));
    var print=com.melsanex.platform.databean.ofa.OfaSettings.getPrintSettings();
    print.setActiveFillColor(activeFillColor.getSelectedColor()); 
    print.setShowZeroValues(showZeroValues.isSelected());
    print.setHideFillInOfaMode(hideFillInOfaMode.isSelected());
    print.setUpFillColor(upFillColor.getSelectedColor());
    print.setDownFillColor(downFillColor.getSelectedColor());
    print.setNeutralFillColor(neutralFillColor.getSelectedColor());
    print.setFillGradient(fillGradient.isSelected());
    print.setUpOutline(upOutlineStyle.getLineStyle());
    print.setDownOutline(downOutlineStyle.getLineStyle());
    print.setNeutralOutline(neutralOutlineStyle.getLineStyle());
    print.setUpWick(upWickStyle.getLineStyle());
    print.setDownWick(downWickStyle.getLineStyle());
    print.setNeutralWick(neutralWickStyle.getLineStyle());
    print.setBidAlertEnabled(bidAlertEnabled.isSelected());
    print.setOfferAlertEnabled(offerAlertEnabled.isSelected());
    // Font color and font are separate properties, so each font picker needs two setter calls here
    // and two comparisons in isModified.
    print.setPrintFontColor(printFont.getFontColor());
    print.setPrintFont(printFont.getSelectedFont());
    print.setBidAlertFontColor(bidAlertFont.getFontColor());
    print.setBidAlertFont(bidAlertFont.getSelectedFont());
    print.setOfferAlertFontColor(offerAlertFont.getFontColor());
    print.setOfferAlertFont(offerAlertFont.getSelectedFont());
    print.setHighlightBestBid(highlightBestBid.isSelected());
    print.setBestBidHighlightColor(bestBidHighlightColor.getSelectedColor());
    print.setHighlightBestOffer(highlightBestOffer.isSelected());
    print.setBestOfferHighlightColor(bestOfferHighlightColor.getSelectedColor());
    print.setHighlightLastTrade(highlightLastTrade.isSelected());
    print.setLastTradeHighlightColor(lastTradeHighlightColor.getSelectedColor());
    print.setBidPrintAlertColor(bidPrintAlertColor.getSelectedColor());
    print.setBidPrintAlertEnabled(bidPrintAlertEnabled.isSelected());
    print.setBidPrintAlertSize(Util.toInt(bidPrintAlertSize.getValue()));
    print.setOfferPrintAlertColor(offerPrintAlertColor.getSelectedColor());
    print.setOfferPrintAlertEnabled(offerPrintAlertEnabled.isSelected());
    print.setOfferPrintAlertSize(Util.toInt(offerPrintAlertSize.getValue()));
    print.setSyntheticFilterEnabled(syntheticFilterEnabled.isSelected());
    print.setSyntheticFilterSize(Util.toInt(syntheticFilterSpinner.getValue()));
  }
  
  /**
   * Returns true at the first control that differs from its stored value; the || chain stops
   * there, so the order of the checks does not change the result. Booleans and spinner integers
   * are compared with !=, and colors, fonts and line styles with Util.compare. For example, if the
   * width spinner shows 120 and getProbeWidth() returns 100, the first test is already true and
   * nothing further is read.
   */
  @Override
  public boolean isModified() {
    var print=com.melsanex.platform.databean.ofa.OfaSettings.getPrintSettings();
    return Util.toInt(probeWidthSpinner.getValue()) != com.melsanex.platform.databean.ofa.OfaSettings.getProbeWidth() ||
           Util.toInt(probeHeightSpinner.getValue()) != com.melsanex.platform.databean.ofa.OfaSettings.getProbeHeight() ||
           showZeroValues.isSelected() != print.isShowZeroValues() ||
           bidAlertEnabled.isSelected() != print.isBidAlertEnabled() ||
           offerAlertEnabled.isSelected() != print.isOfferAlertEnabled() ||
           fillGradient.isSelected() != print.isFillGradient() ||
           hideFillInOfaMode.isSelected() != print.isHideFillInOfaMode() ||
           highlightBestBid.isSelected() != print.isHighlightBestBid() ||
           highlightBestOffer.isSelected() != print.isHighlightBestOffer() ||
           highlightLastTrade.isSelected() != print.isHighlightLastTrade() ||
           !Util.compare(activeFillColor.getSelectedColor(), print.getActiveFillColor()) ||
           !Util.compare(upFillColor.getSelectedColor(), print.getUpFillColor()) ||
           !Util.compare(downFillColor.getSelectedColor(), print.getDownFillColor()) ||
           !Util.compare(neutralFillColor.getSelectedColor(), print.getNeutralFillColor()) ||
           !Util.compare(lastTradeHighlightColor.getSelectedColor(), print.getLastTradeHighlightColor()) ||
           !Util.compare(bestBidHighlightColor.getSelectedColor(), print.getBestBidHighlightColor()) ||
           !Util.compare(bestOfferHighlightColor.getSelectedColor(), print.getBestOfferHighlightColor()) ||
           !Util.compare(printFont.getFontColor(), print.getPrintFontColor()) ||
           !Util.compare(printFont.getSelectedFont(), print.getPrintFont()) ||
           !Util.compare(bidAlertFont.getFontColor(), print.getBidAlertFontColor()) ||
           !Util.compare(bidAlertFont.getSelectedFont(), print.getBidAlertFont()) ||
           !Util.compare(offerAlertFont.getFontColor(), print.getOfferAlertFontColor()) ||
           !Util.compare(offerAlertFont.getSelectedFont(), print.getOfferAlertFont())||
           !Util.compare(upOutlineStyle.getLineStyle(), print.getUpOutline()) ||
           !Util.compare(downOutlineStyle.getLineStyle(), print.getDownOutline()) ||
           !Util.compare(neutralOutlineStyle.getLineStyle(), print.getNeutralOutline()) ||
           !Util.compare(upWickStyle.getLineStyle(), print.getUpWick()) ||
           !Util.compare(downWickStyle.getLineStyle(), print.getDownWick()) ||
           !Util.compare(neutralWickStyle.getLineStyle(), print.getNeutralWick()) ||
           !Util.compare(bidPrintAlertColor.getSelectedColor(), print.getBidPrintAlertColor()) ||
           bidPrintAlertEnabled.isSelected() != print.isBidPrintAlertEnabled() ||
           Util.toInt(bidPrintAlertSize.getValue()) != print.getBidPrintAlertSize() ||
           !Util.compare(offerPrintAlertColor.getSelectedColor(), print.getOfferPrintAlertColor()) ||
           offerPrintAlertEnabled.isSelected() != print.isOfferPrintAlertEnabled() ||
           Util.toInt(offerPrintAlertSize.getValue()) != print.getOfferPrintAlertSize() ||
           print.isSyntheticFilterEnabled() != syntheticFilterEnabled.isSelected() ||
           Util.toInt(syntheticFilterSpinner.getValue()) != print.getSyntheticFilterSize();
  }
  
  /**
   * These fields stay null until initControls assigns them, so enableFields, saveSettings and
   * isModified depend on it having run first.
   */
  private Spinner probeWidthSpinner;
  private Spinner probeHeightSpinner;
  private CheckBox bidAlertEnabled;
  private CheckBox offerAlertEnabled;
  private CheckBox showZeroValues;
  private CheckBox fillGradient;
  private CheckBox hideFillInOfaMode;
  private CheckBox highlightBestBid;
  private CheckBox highlightBestOffer;
  private CheckBox highlightLastTrade;
  private CheckBox bidPrintAlertEnabled;
  private CheckBox offerPrintAlertEnabled;
  private CheckBox syntheticFilterEnabled;
  private ColorHistory activeFillColor;
  private ColorHistory upFillColor;
  private ColorHistory downFillColor;
  private ColorHistory neutralFillColor;
  private ColorHistory lastTradeHighlightColor;
  private ColorHistory bestBidHighlightColor;
  private ColorHistory bestOfferHighlightColor;
  private ColorHistory bidPrintAlertColor;
  private ColorHistory offerPrintAlertColor;
  private LineStylePicker upOutlineStyle;
  private LineStylePicker downOutlineStyle;
  private LineStylePicker neutralOutlineStyle;
  private LineStylePicker upWickStyle;
  private LineStylePicker downWickStyle;
  private LineStylePicker neutralWickStyle;
  private FontPicker printFont;
  private FontPicker bidAlertFont;
  private FontPicker offerAlertFont;
  private Spinner bidPrintAlertSize;
  private Spinner offerPrintAlertSize;
  private Spinner syntheticFilterSpinner;
}
