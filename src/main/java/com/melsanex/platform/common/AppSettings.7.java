package com.melsanex.platform.common;

import bundle.SettingsBundle;
import com.melsanex.common.AsyncRunner;
import com.melsanex.common.Util;
import custom.CustomOptions;
import com.melsanex.platform.databean.AlertSettings;
import com.melsanex.platform.databean.ChartSettings;
import com.melsanex.platform.databean.DOMSettings;
import com.melsanex.platform.databean.DockSettings;
import com.melsanex.platform.databean.EWSettings;
import com.melsanex.platform.databean.GeneralSettings;
import com.melsanex.platform.databean.HarmonicSettings;
import com.melsanex.platform.databean.HistDataSettings;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.OptionChainSettings;
import com.melsanex.platform.databean.OrderBookSettings;
import com.melsanex.platform.databean.QuoteSettings;
import com.melsanex.platform.databean.ReplaySettings;
import com.melsanex.platform.databean.RollSettings;
import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.databean.TSSettings;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.sdk.common.Enums.BarData;
import studies.StudyInfoRegistry;
import options.AllowedOption;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ScheduledFuture;
import org.w3c.dom.Element;

/**
 * All settings are static and shared by the whole process. Several accessor names differ from the
 * fields they read and write, so check the field before changing one.
 */
public class AppSettings implements TickerCanvas {
    public static final String CONNECTION_KEY = "connection";
    public static final String MID_KEY = "mid";
    public static final String TRIAL_EXPIRES_KEY = "trialExpires";
    public static final String TRIAL_EXPIRED_KEY = "trialExpired";
    public static final String LEASE_EXPIRES_KEY = "leaseExpires";

    private static String accountName;
    private static String accountName2;
    private static String accountId;
    private static String accountLabel;

    private static File cacheDir;

    private static File saveImageDir;

    private static Map saveImageNames = new HashMap();

    private static int maxJournalEntries = 2000;
    private static int maxTradeHistory = 2000;
    private static int maxAlertHistory = 2000;
    private static List customTools = new ArrayList();

    private static Enums.WheelAction wheelAction = Enums.WheelAction.TIME_SHIFT;
    private static Enums.WheelAction altWheelAction = Enums.WheelAction.BAR_WIDTH;
    private static Enums.WheelAction shiftWheelAction = Enums.WheelAction.VERTICAL_SPACE;


    private static boolean mouseEnabled = true;
    private static boolean invertMouse = false;
    private static boolean invertAltMouse = false;
    private static boolean invertShiftMouse = false;


    private static DockSettings dockSettings = new DockSettings();
    private static boolean priceAxisTrading = true;
    private static boolean buySellTrading = true;
    private static boolean confirmClosePosition = true;
    private static boolean autoSubmitChartOrders = true;

    private static Enums.MouseClick createOrderClick = Enums.MouseClick.SINGLE_CLICK;
    private static Enums.MouseClick submitOrderClick = Enums.MouseClick.DOUBLE_CLICK;
    private static boolean orderTicket = false;
    private static Enums.OrderCombo defaultOrderCombo = Enums.OrderCombo.LIMIT;
    private static Enums.OrderCombo alternateOrderCombo = Enums.OrderCombo.MARKET;
    private static Enums.OrderCombo stopOrderCombo = Enums.OrderCombo.STOP;
    private static Enums.OrderCombo customOrderCombo = null;

    private static boolean orderImpact = true;
    private static boolean emailOnFilled = false;
    private static boolean emailOnRejected = false;
    private static String baseCurrency = "USD";
    private static boolean usePips = true;
    private static Enums.Align align = Enums.Align.RIGHT;
    private static Enums.Align filledAlign = Enums.Align.LEFT;
    private static boolean orderButtons = true;
    private static boolean confirmFlag = true;
    private static boolean clockFlag = true;
    private static Enums.TradeHistoryDisplay tradeHistoryDisplay = Enums.TradeHistoryDisplay.ENTRY_EXIT;
    private static Enums.Size tradeHistorySize = Enums.Size.SMALL;
    private static boolean autoSaveFlag = true;
    private static boolean initialized = false;

    private static boolean enableSounds = true;
    private static boolean showGaps = true;
    private static boolean showRuler = true;
    private static boolean showNotes = true;
    private static boolean oauthFlag = true;
    private static boolean forwardContractsFlag = true;

    private static QuoteSettings quoteSettings = new QuoteSettings();

    private static boolean clock24 = true;
    private static boolean autoSave = false;
    /**
     * Seconds, per getTimerInterval(); 300 gives a 300000 ms delay in scheduleTrialCheck().
     */
    private static int autoSaveInterval = 300;
    /**
     * Holds the task from scheduleTrialCheck(); it is null when nothing is scheduled.
     */
    static ScheduledFuture autoSaveTask = null;
    static boolean exportDirFlag = false;
    private static boolean confirmExit = true;

    private static int googlePollInterval = 30;
    private static boolean deleteExistingFlag = false;
    private static boolean iqFilterNTRF = false;
    private static int fxcmPollInterval = 500;
    private static boolean ibGoogleExtData = false;
    private static boolean ibTickDataEnabled = true;
    private static boolean useForwardContracts = true;
    private static int domSnapshotInterval = 500;
    private static int maxRecentStudies = 15;
    private static int hoverPopupDelay = 15;
    private static boolean oauthBrowserLogin = true;
    private static boolean linkStackedCharts = true;
    private static boolean filterBadTicks = false;
    private static boolean plLastPrice = true;
    private static boolean changeUseSettle = true;
    private static int uiUpdateInterval = 200;

    private static boolean useCommonMapping = false;
    private static HistDataSettings histDataSettings = new HistDataSettings();
    private static ChartSettings chartSettings = new ChartSettings();
    private static AlertSettings alertSettings = new AlertSettings();

    private static boolean overwriteStudies = true;
    private static boolean linkTemplates = true;
    private static boolean confirmOverwriteStudies = true;
    private static String defaultTemplateName;
    private static boolean useTemplates = false;
    private static Enums.TemplateTitle templateTitle = Enums.TemplateTitle.NAME_ONLY;

    private static boolean useDefaultScanner = false;
    private static boolean verticalResize = false;
    private static boolean toolShowSrcLine = true;

    private static EWSettings elliottWaveSettings = new EWSettings();
    private static HarmonicSettings harmonicSettings = new HarmonicSettings();

    /**
     * Starts as null, so getSymbolList() returns null until it is set or reset.
     */
    private static List hiddenStudies;
    private static List toolGroups = new ArrayList();

    private static File backupDir;
    private static File soundDir;

    private static Font defaultFont = null;

    private static List tickerTapeInstruments = new ArrayList();
    private static List instrumentFilter;

    private static Enums.Speed tickerTapeSpeed = Enums.Speed.MEDIUM;

    private static float watermarkAlpha = 0.75f;
    private static Enums.Location watermarkLocation = Enums.Location.BOTTOM_LEFT;
    private static Enums.WatermarkDisplay watermarkDisplay = Enums.WatermarkDisplay.ALL;
    private static Image backgroundImage = null;
    private static long lastSaveTime = 0;
    private static Insets watermarkInsets = new Insets(0, 0, 0, 0);

    /* E-mail */
    private static Enums.EmailMethod emailMethod = Enums.EmailMethod.NONE;
    private static Enums.EmailProtocol emailProtocol = null;
    private static ReplaySettings replaySettings = new ReplaySettings();
    private static DOMSettings domSettings = new DOMSettings();
    private static OrderBookSettings orderBookSettings = new OrderBookSettings();

    private static CustomOptions connectionInfo;
    private static TSSettings tsSettings = new TSSettings();
    private static Settings optionChainSettings = new OptionChainSettings();
    private static SettingsBundle guideSettings = new SettingsBundle();

    /**
     * The name is resolved under the "templates" folder of the install directory and may include
     * sub-paths.
     */
    private static String readTemplate(String name) {
        return Util.readFile(new File(new File(Workspace.getInstallDir(), "templates").getPath() + "/" + name));
    }

    /**
     * A null element gives null. A non-empty symbol attribute takes precedence, with the exchange
     * passed as read; DOM getAttribute returns an empty string for a missing attribute, not null.
     * Only when the symbol is empty is the numeric id attribute used.
     */
    private static MWInstrument parseInstrument(Element e) {
        if (e == null) return null;
        String symbol = e.getAttribute("symbol");
        String exch = e.getAttribute("exchange");
        if (!Util.isEmpty(symbol)) {
            return MWInstrument.get(symbol, exch);
        } else {
            return MWInstrument.get(Util.toInt(e.getAttribute("id")));
        }
    }

    /**
     * Blank text, a name that is not a constant (valueOf throws and the exception is caught), and
     * a constant that is not supported all give null. Callers must handle null for any unusable
     * value.
     */
    private static Enums.ClickShortcut parseClickShortcut(String s) {
        if (Util.isEmpty(s)) return null;
        try {
            Enums.ClickShortcut m = Enums.ClickShortcut.valueOf(s);
            return m.isSupported() ? m : null;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Cancels any pending task before scheduling, so at most one task made here is ever held in
     * autoSaveTask. cancel(true) also interrupts a task that is already running. With a zero or
     * negative interval, or while isAllowOffline() is false, the old task is cancelled and nothing
     * new is scheduled, so calling this in either state turns the check off.
     */
    public static void scheduleTrialCheck() {
        if (autoSaveTask != null) {
            autoSaveTask.cancel(true);
            autoSaveTask = null;
        }
        // Casting to long before multiplying keeps large second counts from overflowing int; the
        // default of 300 seconds becomes 300000 ms.
        long ms = (long) getTimerInterval() * 1000;
        if (ms > 0 && isAllowOffline()) {
            autoSaveTask = AsyncRunner.schedule(new TrialCheckTask(), ms);
        }
    }

    /**
     * Unknown or unsupported ids are dropped. An exception from one lookup is printed and that
     * entry skipped, so the remaining ids are still read. Empty input gives a new empty list,
     * never null, and order follows the input.
     */
    private static List parseStudyInfos(List<String> l) {
        List ids = new ArrayList();
        if (!Util.isEmpty(l)) {
            for (String s : l) {
                try {
                    StudyInfo si = StudyInfoRegistry.find(s);
                    if (si != null && si.isSupported()) {
                        ids.add(si);
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        }
        return ids;
    }

    /**
     * value must be non-null, since trim() is called before the empty check. Blank input returns
     * null, not an empty list. Each comma-separated token is looked up as an Action first and then
     * as a Tool, so a name found in both resolves to the Action. Tokens that match neither are
     * logged and skipped, so the result can be shorter than the token count.
     */
    private static List parseActions(String value) {
        value = value.trim();
        if (Util.isEmpty(value)) return null;
        List actions = new ArrayList();
        for (String tok : Util.tokenize(value, ',')) {
            Enum e = Enums.Action.find(tok);
            if (e == null) e = Enums.Tool.find(tok);
            if (e == null) Util.log.warning("Config::readActions() action/tool not found: " + tok);
            if (e != null) actions.add(e);
        }
        return actions;
    }

    /**
     * Returns defVal itself, the same instance, when the input is null or empty, or when no entry
     * is both found and allowed. A caller therefore gets an empty list only if defVal is one.
     * Order follows the input.
     */
    private static List filterAllowedOptions(List<String> list, List defVal) {
        if (list == null || list.isEmpty()) return defVal;
        List allowed = new ArrayList();
        for (String s : list) {
            AllowedOption o = AllowedOptionRegistry.find(s);
            if (o != null && o.isAllowed())
                allowed.add(o);
        }
        if (allowed.isEmpty()) return defVal;
        return allowed;
    }

    /**
     * Reads and writes maxJournalEntries (default 2000). There is no range check, so zero or
     * negative values are stored as given.
     */
    public static int getHistoryBarsLimit() {
        return maxJournalEntries;
    }

    public static void setHistoryBarsLimit(int v) {
        maxJournalEntries = v;
    }

    /**
     * Reads and writes maxTradeHistory (default 2000). It is stored without validation.
     */
    public static int getStudyBarsLimit() {
        return maxTradeHistory;
    }

    public static void setStudyBarsLimit(int v) {
        maxTradeHistory = v;
    }

    /**
     * Reads and writes maxAlertHistory (default 2000). It is stored without validation.
     */
    public static int getQuoteBarsLimit() {
        return maxAlertHistory;
    }

    public static void setQuoteBarsLimit(int v) {
        maxAlertHistory = v;
    }

    /**
     * Returns the stored list itself; callers that modify it change the shared setting.
     */
    @SuppressWarnings("rawtypes")
    public static List getWatchlist() {
        return customTools;
    }

    @SuppressWarnings("rawtypes")
    public static void setWatchlist(List v) {
        customTools = v;
    }


    /**
     * Returns the stored toolGroups list itself, not a copy.
     */
    @SuppressWarnings("rawtypes")
    public static List getLayouts() {
        return toolGroups;
    }

    @SuppressWarnings("rawtypes")
    public static void setLayouts(List v) {
        toolGroups = v;
    }

    public static DockSettings getDockSettings() {
        return dockSettings;
    }

    public static Enums.WheelAction getPrimaryWheelAction() {
        return wheelAction;
    }

    public static void setPrimaryWheelAction(Enums.WheelAction v) {
        wheelAction = v;
    }

    /**
     * Reads and writes mouseEnabled, which no other accessor shown here uses.
     */
    public static boolean isShowTooltips() {
        return mouseEnabled;
    }

    public static void setShowTooltips(boolean v) {
        mouseEnabled = v;
    }

    public static boolean isShowCrosshairLegend() {
        return invertMouse;
    }

    public static void setShowCrosshairLegend(boolean v) {
        invertMouse = v;
    }

    public static boolean isShowOrderLines2() {
        return invertAltMouse;
    }

    public static void setShowOrderLines2(boolean v) {
        invertAltMouse = v;
    }

    public static boolean isShowPositionLabels() {
        return invertShiftMouse;
    }

    public static void setShowPositionLabels(boolean v) {
        invertShiftMouse = v;
    }

    public static Enums.WheelAction getSecondaryWheelAction() {
        return altWheelAction;
    }

    public static void setSecondaryWheelAction(Enums.WheelAction v) {
        altWheelAction = v;
    }

    public static Enums.WheelAction getTertiaryWheelAction() {
        return shiftWheelAction;
    }

    public static void setTertiaryWheelAction(Enums.WheelAction v) {
        shiftWheelAction = v;
    }

    public static Enums.MouseClick getPrimaryMouseClick() {
        return createOrderClick;
    }

    public static void setPrimaryMouseClick(Enums.MouseClick v) {
        createOrderClick = v;
    }

    public static Enums.MouseClick getSecondaryMouseClick() {
        return submitOrderClick;
    }

    public static void setSecondaryMouseClick(Enums.MouseClick v) {
        submitOrderClick = v;
    }

    public static boolean isShowPriceAxis() {
        return priceAxisTrading;
    }

    public static void setShowPriceAxis(boolean v) {
        priceAxisTrading = v;
    }

    public static boolean isShowTimeAxis() {
        return buySellTrading;
    }

    public static void setShowTimeAxis(boolean v) {
        buySellTrading = v;
    }

    public static boolean isShowVolumeBars() {
        return confirmClosePosition;
    }

    public static void setShowVolumeBars(boolean v) {
        confirmClosePosition = v;
    }

    public static boolean isShowDepth() {
        return autoSubmitChartOrders;
    }

    public static void setShowDepth(boolean v) {
        autoSubmitChartOrders = v;
    }

    public static boolean isShowAccountBar() {
        return orderImpact;
    }

    public static void setShowAccountBar(boolean v) {
        orderImpact = v;
    }

    /**
     * A null field reads as LIMIT, so this getter never returns null.
     */
    public static Enums.OrderCombo getDefaultOrderCombo() {
        return defaultOrderCombo == null ? Enums.OrderCombo.LIMIT : defaultOrderCombo;
    }

    public static void setDefaultOrderCombo(Enums.OrderCombo v) {
        defaultOrderCombo = v;
    }

    /**
     * A null field reads as STOP. This differs from the field's initial value of MARKET.
     */
    public static Enums.OrderCombo getAlternateOrderCombo() {
        return alternateOrderCombo == null ? Enums.OrderCombo.STOP : alternateOrderCombo;
    }

    public static void setAlternateOrderCombo(Enums.OrderCombo v) {
        alternateOrderCombo = v;
    }

    /**
     * Unlike the two getters above, this has no fallback; it returns null once set to null.
     */
    public static Enums.OrderCombo getStopOrderCombo() {
        return stopOrderCombo;
    }

    public static void setStopOrderCombo(Enums.OrderCombo v) {
        stopOrderCombo = v;
    }

    /**
     * Starts as null and stays null until set.
     */
    public static Enums.OrderCombo getLastOrderCombo() {
        return customOrderCombo;
    }

    public static void setLastOrderCombo(Enums.OrderCombo v) {
        customOrderCombo = v;
    }

    public static boolean isConfirmOrders() {
        return orderTicket;
    }

    public static void setConfirmOrders(boolean v) {
        orderTicket = v;
    }

    public static Enums.Align getScaleAlign() {
        return align;
    }

    public static void setScaleAlign(Enums.Align v) {
        align = v;
    }

    public static Enums.Align getTitleAlign() {
        return filledAlign;
    }

    public static void setTitleAlign(Enums.Align v) {
        filledAlign = v;
    }

    public static boolean isShowLegend3() {
        return orderButtons;
    }

    public static void setShowLegend3(boolean v) {
        orderButtons = v;
    }

    public static boolean isShowStatusBar() {
        return confirmFlag;
    }

    public static void setShowStatusBar(boolean v) {
        confirmFlag = v;
    }

    public static boolean isShowToolbar() {
        return clockFlag;
    }

    public static void setShowToolbar(boolean v) {
        clockFlag = v;
    }

    public static boolean isUseLiveQuotes() {
        return emailOnFilled;
    }

    public static void setUseLiveQuotes(boolean v) {
        emailOnFilled = v;
    }

    public static boolean isAutoRefresh() {
        return emailOnRejected;
    }

    public static void setAutoRefresh(boolean v) {
        emailOnRejected = v;
    }

    public static AlertSettings getAlertSettings() {
        return alertSettings;
    }

    public static Enums.TradeHistoryDisplay getTradeHistoryDisplay() {
        return tradeHistoryDisplay;
    }

    public static void setTradeHistoryDisplay(Enums.TradeHistoryDisplay v) {
        tradeHistoryDisplay = v;
    }

    public static Enums.Size getLabelSize() {
        return tradeHistorySize;
    }

    public static void setLabelSize(Enums.Size v) {
        tradeHistorySize = v;
    }

    public static boolean isShowGridLines() {
        return confirmExit;
    }

    public static void setShowGridLines(boolean v) {
        confirmExit = v;
    }

    public static boolean isShowDataWindow() {
        return clock24;
    }

    public static void setShowDataWindow(boolean v) {
        clock24 = v;
    }

    /**
     * Reads autoSave, which scheduleTrialCheck() also checks, so this flag gates the scheduled
     * task.
     */
    public static boolean isAllowOffline() {
        return autoSave;
    }

    /**
     * Does not start or stop the scheduled task by itself; scheduleTrialCheck() reads this flag
     * when it runs.
     */
    public static void setAllowOffline(boolean b) {
        autoSave = b;
    }

    /** Interval in seconds. */
    public static int getTimerInterval() {
        return autoSaveInterval;
    }

    /**
     * Stored only; a running schedule keeps its old delay until scheduleTrialCheck() is called
     * again.
     */
    public static void setTimerInterval(int v) {
        autoSaveInterval = v;
    }

    public static boolean isAnalysisDirMapEnabled() {
        return useCommonMapping;
    }

    /**
     * Setting the same value returns early so the per-instrument maps are not cleared for nothing.
     * On a real change every known instrument's analysis directory map is cleared, so later
     * lookups follow the new mode.
     */
    public static void setAnalysisDirMapEnabled(boolean val) {
        if (val == useCommonMapping) return;
        useCommonMapping = val;
        for (MWInstrument i : MWInstrument.getAll()) i.clearAnalysisDirMap();
    }

    public static int getGooglePollInterval() {
        return googlePollInterval;
    }

    /** Values below 2 are raised to 2. */
    public static void setGooglePollInterval(int v) {
        if (v < 2) v = 2;
        googlePollInterval = v;
    }

    public static boolean isDeleteExisting() {
        return deleteExistingFlag;
    }

    public static void setDeleteExisting(boolean b) {
        deleteExistingFlag = b;
    }

    public static boolean isIqFilterNTRF() {
        return iqFilterNTRF;
    }

    public static void setIqFilterNTRF(boolean b) {
        iqFilterNTRF = b;
    }

    public static boolean isIbGoogleExtData() {
        return ibGoogleExtData;
    }

    public static void setIbGoogleExtData(boolean b) {
        ibGoogleExtData = b;
    }

    public static boolean isIbTickDataEnabled() {
        return ibTickDataEnabled;
    }

    public static void setIbTickDataEnabled(boolean b) {
        ibTickDataEnabled = b;
    }

    public static int getFxcmPollInterval() {
        return fxcmPollInterval;
    }

    public static void setFxcmPollInterval(int v) {
        fxcmPollInterval = v;
    }

    public static boolean isOauthBrowserLogin() {
        return oauthBrowserLogin;
    }

    public static void setOauthBrowserLogin(boolean b) {
        oauthBrowserLogin = b;
    }

    public static boolean isUseForwardContracts() {
        return useForwardContracts;
    }

    public static void setUseForwardContracts(boolean b) {
        useForwardContracts = b;
    }

    public static boolean isShowBarCount() {
        return showGaps;
    }

    public static void setShowBarCount(boolean v) {
        showGaps = v;
    }

    public static boolean isAutoSaveFlag() {
        return autoSaveFlag;
    }

    public static void setAutoSaveFlag(boolean v) {
        autoSaveFlag = v;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setInitialized(boolean v) {
        initialized = v;
    }

    public static boolean isShowVolume3() {
        return showRuler;
    }

    public static void setShowVolume3(boolean v) {
        showRuler = v;
    }

    public static boolean isShowNews() {
        return showNotes;
    }

    public static void setShowNews(boolean v) {
        showNotes = v;
    }

    public static boolean isShowSpreads() {
        return oauthFlag;
    }

    public static void setShowSpreads(boolean v) {
        oauthFlag = v;
    }

    public static boolean isShowMarkers2() {
        return forwardContractsFlag;
    }

    public static void setShowMarkers2(boolean b) {
        forwardContractsFlag = b;
    }

    public static boolean isShowEvents() {
        return enableSounds;
    }

    public static void setShowEvents(boolean b) {
        enableSounds = b;
    }

    public static QuoteSettings getQuoteSettings() {
        return quoteSettings;
    }

    public static boolean isBuySellGreen() {
        return quoteSettings.isBSGreen();
    }

    public static TimeZone getChartTimeZone() {
        return chartSettings.getTimeZone();
    }

    /**
     * The chart zone is compared with the JVM default as it is at call time, so changing the
     * default later can change the result.
     */
    public static boolean isUsingDefaultTimeZone() {
        return TimeZone.getDefault().equals(chartSettings.getTimeZone());
    }

    public static boolean isCrossHairEnabled() {
        return chartSettings.is("crossHair");
    }

    public static boolean isAutoScale() {
        return chartSettings.is("autoScale");
    }

    public static Enums.BarType getBarType() {
        return (Enums.BarType) chartSettings.get("barType");
    }

    public static boolean isStudyBarUpdates() {
        return chartSettings.is("studyBarUpdates");
    }

    public static boolean isStudyUseAccountPosition() {
        return chartSettings.is("studyUseAccountPosition");
    }

    public static int getMaxLinearBars() {
        return (Integer) chartSettings.get("maxLinearBars", 0);
    }

    public static int getMaxNonLinearBars() {
        return (Integer) chartSettings.get("maxNonLinearBars", 0);
    }

    public static Enums.Tool getDefaultTool() {
        return (Enums.Tool) chartSettings.get("defaultTool");
    }

    public static boolean isDoubleClickProperties() {
        return chartSettings.is("doubleClickProperties");
    }

    /**
     * An instrument without intraday data always gets 1440 (60 * 24), whatever the chart setting.
     * A null instrument uses the chart setting.
     */
    public static int getBarSize(MWInstrument instrument) {
        if (instrument != null && !instrument.hasIntradayData()) {
            return 60 * 24;
        }
        // The Integer cast requires the stored value to be an Integer; any other type throws
        // ClassCastException.
        return (Integer) chartSettings.get("barSize", 0);
    }

    public static int getStudyMinHeight() {
        return (Integer) chartSettings.get("studyMinHeight", 0);
    }

    public static int getStudyPrefHeight() {
        return (Integer) chartSettings.get("studyPrefHeight", 0);
    }

    public static int getHoverPopupDelay() {
        return (Integer) chartSettings.get("hoverPopupDelay", 0);
    }

    public static BarData getBarData() {
        return (BarData) chartSettings.get("barData");
    }

    public static int getBottomSpace() {
        return (Integer) chartSettings.get("bottomSpace", 0);
    }

    public static int getTopSpace() {
        return (Integer) chartSettings.get("topSpace", 0);
    }

    public static int getBarWidth() {
        return chartSettings.getBarWidth();
    }

    public static Enums.TemplateTitle getTemplateTitle() {
        return templateTitle;
    }

    public static void setTemplateTitle(Enums.TemplateTitle v) {
        templateTitle = v;
    }

    public static boolean isShowPanelTitles() {
        return overwriteStudies;
    }

    public static void setShowPanelTitles(boolean v) {
        overwriteStudies = v;
    }

    public static boolean isShowPanelBorders() {
        return linkTemplates;
    }

    public static void setShowPanelBorders(boolean v) {
        linkTemplates = v;
    }

    public static boolean isShowPanelShadows() {
        return confirmOverwriteStudies;
    }

    public static void setShowPanelShadows(boolean v) {
        confirmOverwriteStudies = v;
    }

    public static String getTemplateName() {
        return defaultTemplateName;
    }

    public static void setTemplateName(String v) {
        defaultTemplateName = v;
    }

    public static boolean isUseTemplates() {
        return useTemplates;
    }

    public static void setUseTemplates(boolean v) {
        useTemplates = v;
    }

    public static boolean isShowIndicatorLabels() {
        return useDefaultScanner;
    }

    public static void setShowIndicatorLabels(boolean v) {
        useDefaultScanner = v;
    }

    /**
     * All three must hold: templates are on, a template name is set, and the feature is available.
     * The cheap checks run first, so FeatureAccess is not consulted when templates are off or no
     * name is set.
     */
    public static boolean isTemplateInUse() {
        if (!useTemplates || Util.isEmpty(getTemplateName())) return false;
        if (!FeatureAccess.isAvailable()) return false;
        return true;
    }

    public static boolean isShowSplits() {
        return toolShowSrcLine;
    }

    public static void setShowSplits(boolean v) {
        toolShowSrcLine = v;
    }

    public static boolean isShowBreakEvens() {
        return toolShowRange;
    }

    public static void setShowBreakEvens(boolean v) {
        toolShowRange = v;
    }

    public static boolean isShowTimeLabels() {
        return verticalResize;
    }

    public static void setShowTimeLabels(boolean b) {
        verticalResize = b;
    }

    public static HarmonicSettings getHarmonicSettings() {
        return harmonicSettings;
    }

    public static EWSettings getEWSettings() {
        return elliottWaveSettings;
    }

    public static HistDataSettings getHistDataSettings() {
        return histDataSettings;
    }

    public static GeneralSettings getGeneralSettings() {
        return generalSettings;
    }

    /**
     * A per-instrument entry keyed by the instrument's common base is consulted only when contract
     * defaults are on and an instrument is given. A null instrument, defaults being off, or a
     * missing entry all fall back to the global roll settings.
     */
    public static RollSettings getRollSettings(MWInstrument instrument) {
        HistDataSettings st = getHistDataSettings();
        if (instrument != null && st.isContractDefaults()) {
            RollSettings rs = (RollSettings) rollSettings.get(instrument.getCommonBase());
            if (rs != null) return rs;
            return st.getRollSettings();
        }
        return st.getRollSettings();
    }

    public static Map getRollSettingsMap() {
        return rollSettings;
    }

    /**
     * Replaces the map that getRollSettings() reads from. getRollSettingsMap() hands out that same
     * map, so edits made through it apply at once.
     */
    public static void setRollSettingsMap(Map rollSettings) {
        AppSettings.rollSettings = rollSettings;
    }

    public static boolean isShowWatermarkAlt() {
        return showHiddenStudies;
    }

    public static void setShowHiddenStudiesFlag(boolean b) {
        showHiddenStudies = b;
    }

    @SuppressWarnings("rawtypes")
    public static List getSymbolList() {
        return hiddenStudies;
    }

    @SuppressWarnings("rawtypes")
    public static void setSymbolList(List v) {
        hiddenStudies = v;
    }

    /**
     * Assigns the disabledActions list object itself, not a copy, so later edits through either
     * field reach both.
     */
    @SuppressWarnings("rawtypes")
    public static void resetSymbolList() {
        hiddenStudies = disabledActions;
    }

    @SuppressWarnings("rawtypes")
    public static List getFilterList() {
        return alertSymbols;
    }

    @SuppressWarnings("rawtypes")
    public static void setFilterList(List v) {
        alertSymbols = v;
    }

    /**
     * Shares the bottomToolbarItems list object rather than copying it, so edits through either
     * field reach both.
     */
    @SuppressWarnings("rawtypes")
    public static void resetFilterList() {
        alertSymbols = bottomToolbarItems;
    }
}
