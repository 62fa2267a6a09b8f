package com.melsanex.platform.common;

import com.melsanex.common.Util;
import com.melsanex.platform.databean.ChartSettings;
import com.melsanex.platform.databean.DOMSettings;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.OptionChainSettings;
import com.melsanex.platform.databean.OrderBookSettings;
import com.melsanex.platform.databean.ReplaySettings;
import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.databean.StrategyPanelSettings;
import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.databean.TSSettings;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.sdk.common.Enums.IntervalType;
import com.melsanex.platform.service.ServiceHome;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Holds application-wide preferences in static fields. The getters and setters read and write this
 * shared state directly, and lists are returned without copying unless a method makes a copy.
 */
public class AppSettings implements ConfigStore {

  public static final String CONNECTION_KEY = "connection";

  public static final String MID_KEY = "mid";
  public static final String TRIAL_EXPIRES_KEY = "trialExpires";
  public static final String TRIAL_EXPIRED_KEY = "trialExpired";
  public static final String LEASE_EXPIRES_KEY = "leaseExpires";

  private static String stringOne;
  private static String stringTwo;
  private static String stringThree;
  private static String stringFour;

  private static File exportDir, cacheDir;
  private static Map importDirsByInstrument = new HashMap();
  private static File saveImageDir;
  private static Map instrumentFiles = new HashMap();
  private static Map saveImageNames = new HashMap();
  private static File backupDir, soundDir;
  private static List recentFiles = new ArrayList();
  private static boolean orderTicket = false;
  private static boolean orderImpact = true;
  private static boolean emailOnFilled = false;
  private static boolean emailOnRejected = false;
  private static String baseCurrency = "USD";
  private static boolean usePips = true;
  private static boolean initialized = false;

  private static int googlePollInterval = 30;
  private static int fxcmPollInterval = 500;
  private static int tickHistoryLimit = 2000;
  private static int domHistoryLimit = 5000;
  private static int domSnapshotInterval = 500;
  private static int maxRecentStudies = 15;
  private static int hoverPopupDelay = 15;
  private static boolean linkStackedCharts = true;
  private static boolean filterBadTicks = false;
  private static boolean plLastPrice = true;
  private static boolean changeUseSettle = true;
  private static Enums.VAMethod vaMethod = Enums.VAMethod.STANDARD;
  private static Map rollSettings = Collections.synchronizedMap(new HashMap());

  private static ChartSettings chartSettings = new ChartSettings();

  private static boolean confirmOverwriteStudies = true;
  private static String defaultTemplateName;
  private static boolean useForwardContracts = false;
  private static boolean useDefaultScanner = false;
  private static boolean verticalResize = false;
  private static boolean toolShowSrcLine = true;
  private static boolean toolShowRange = true;
  private static boolean deleteExistingFlag = false;
  private static boolean notifyOnFill = false;
  private static boolean showHiddenStudies = true;
  private static boolean fullScreen = false;
  private static boolean bottomToolbarEnabled = false;
  private static boolean bsSelectorEnabled = true;
  private static List favoriteStudies;
  private static List bottomToolbarActions;
  private static List hiddenStudies2;
  private static List hiddenStrategies;
  private static List alertSymbols;
  private static List disabledActions;
  private static List bsSelectorToolbarItems;
  private static List bottomToolbarItems;
  private static List toolGroups = new ArrayList();
  private static boolean backupDeleteExisting = false;
  private static Font defaultFont = null;

  private static List tickerTapeInstruments = new ArrayList();
  private static List instrumentFilter;
  private static Enums.Speed tickerTapeSpeed = Enums.Speed.MEDIUM;
  private static boolean tickerTapeChangePer = true;
  private static boolean tickerTapeChange = false;
  private static boolean tickerTapeEnabled = false;
  private static boolean newsInBrowser = false;
  private static boolean showTooltip = true;
  private static boolean watermarkEnabled = false;
  private static float watermarkAlpha = .75f;
  private static File watermarkFile;
  private static boolean watermarkLoadFailed = false;
  private static Enums.Location watermarkLocation = Enums.Location.BOTTOM_LEFT;
  private static Enums.WatermarkDisplay watermarkDisplay = Enums.WatermarkDisplay.ALL;
  private static Image backgroundImage = null;
  private static long lastSaveTime = 0;
  private static Insets watermarkInsets = new Insets(0, 0, 0, 0);
  private static boolean quickSearchAll = true;
  private static boolean quickSearchAutoComplete = true;
  private static List quickSearchInstruments = new ArrayList();
  private static Enums.EmailMethod emailMethod = Enums.EmailMethod.NONE;
  private static String smtpServer, smtpUsername, smtpPassword, smtpFrom, smtpTo;
  private static int smtpPort = 25;
  private static Enums.EmailProtocol emailProtocol = null;
  private static List recentEmails = new ArrayList();
  private static ReplaySettings replaySettings = new ReplaySettings();
  private static DOMSettings domSettings = new DOMSettings();
  private static OrderBookSettings orderBookSettings = new OrderBookSettings();
  private static Options.CustomOptions connectionInfo;
  private static TSSettings tsSettings = new TSSettings();
  private static Settings optionChainSettings = new OptionChainSettings();
  private static boolean autoConnect = true;
  private static boolean clientOCO = true;
  private static boolean clientAttach = true;
  private static boolean clientMIT = true;
  private static boolean compactPagesFlag = false;
  private static StrategyPanelSettings strategyPanelSettings = new StrategyPanelSettings();

  private static List recentStudies = new ArrayList();
  private static List recentStrategies = new ArrayList();

  private static List barSizes = new ArrayList();
  private static List defaultBarSizes = new ArrayList();
  private static List barSizeSelector = new ArrayList();
  private static List allBarSizes = new ArrayList();
  private static List recentFlags = new ArrayList();

  private static Map linkMap = new HashMap();

  private static int autoBackupMax = 20;

  private static Settings defaultSettings = new Presets.BaseSettings();

  private static Color gridColor, textColor, accentColor;

  public static void setToolbarVisible(boolean visible) {
    bsSelectorEnabled = visible;
  }

  public static boolean isToolbarVisible() {
    return bsSelectorEnabled;
  }

  public static boolean isFullScreen() {
    return fullScreen;
  }

  public static void setFullScreen(boolean b) {
    fullScreen = b;
  }

  public static List getFavoriteStudies() {
    return favoriteStudies;
  }

  public static void setFavoriteStudies(List favoriteStudies) {
    AppSettings.favoriteStudies = favoriteStudies;
  }

  public static boolean isTradingEnabled() {
    return bottomToolbarEnabled;
  }

  public static void setTradingEnabled(boolean b) {
    AppSettings.bottomToolbarEnabled = b;
  }

  public static List getFavoriteStrategies() {
    return bottomToolbarActions;
  }

  public static void setFavoriteStrategies(List favoriteStrategies) {
    AppSettings.bottomToolbarActions = favoriteStrategies;
  }

  public static boolean isSoundEnabled() {
    return deleteExistingFlag;
  }

  public static void setSoundEnabled(boolean b) {
    AppSettings.deleteExistingFlag = b;
  }

  public static List getHiddenStudies() {
    return hiddenStudies2;
  }

  public static void setHiddenStudies(List hiddenStudies) {
    AppSettings.hiddenStudies2 = hiddenStudies;
  }

  public static boolean isNotifyOnFill() {
    return notifyOnFill;
  }

  public static void setNotifyOnFill(boolean b) {
    AppSettings.notifyOnFill = b;
  }

  public static List getHiddenStrategies() {
    return hiddenStrategies;
  }

  public static void setHiddenStrategies(List hiddenStudies) {
    AppSettings.hiddenStrategies = hiddenStudies;
  }

  public static List getStudyPresets() {
    return bottomToolbarItems;
  }

  public static List getRecentStudyTemplates() {
    return disabledActions;
  }

  public static List getDefaultStudies() {
    return bsSelectorToolbarItems;
  }

  public static void addRecentSymbol(String symbol) {
    if (Util.isEmpty(symbol)) return;
    // Removing before inserting at the front moves a repeated symbol to the top instead of listing
    // it twice.
    recentFlags.remove((Object) symbol);
    recentFlags.add(0, symbol);
    // Keeps the 14 most recent symbols; adding a 15th drops the oldest.
    if (recentFlags.size() > 14) {
      List l = new ArrayList();
      for (int i = 0; i < 14; i++) {
        l.add(recentFlags.get(i));
      }
      recentFlags = l;
    }
  }

  public static List getRecentSymbols() {
    return recentFlags;
  }

  public static void addRecentStudy(StudyInfo si) {
    if (si == null) return;
    // Removal happens before the checks, so passing a strategy or an unsupported study takes it
    // out of the list without adding it back.
    recentStudies.remove(si);
    if (!si.isStrategy() && si.isSupported()) recentStudies.add(0, si);
    // Entries beyond maxRecentStudies, 15 by default, are dropped from the end, oldest first.
    if (recentStudies.size() > maxRecentStudies) {
      List l = new ArrayList();
      for (int i = 0; i < maxRecentStudies; i++) {
        l.add(recentStudies.get(i));
      }
      recentStudies = l;
    }
  }

  public static List getRecentStudies() {
    return recentStudies;
  }

  public static void addRecentStrategy(StudyInfo si) {
    if (si == null) return;
    // Removal happens before the checks, so passing a non-strategy or an unsupported strategy
    // takes it out of the list without adding it back.
    recentStrategies.remove(si);
    if (si.isStrategy() && si.isSupported()) recentStrategies.add(0, si);
    // The strategy list is capped at hoverPopupDelay entries, 15 by default.
    if (recentStrategies.size() > hoverPopupDelay) {
      List l = new ArrayList();
      for (int i = 0; i < hoverPopupDelay; i++) {
        l.add(recentStrategies.get(i));
      }
      recentStrategies = l;
    }
  }

  public static List getRecentStrategies() {
    return recentStrategies;
  }

  public static List getRecentFiles() {
    return recentFiles;
  }

  public static void addRecentFile(File file) {
    // Files that do not exist are not recorded.
    if (!file.exists()) return;
    // Iterates over a copy so entries can be removed from recentFiles inside the loop without a
    // ConcurrentModificationException.
    List newList = new ArrayList(recentFiles);
    for (Iterator it = newList.iterator(); it.hasNext();) {
      File f = (File) it.next();
      try {
        // Files are matched by canonical path, so different spellings of the same file count as
        // one entry; if a path cannot be resolved, the entry is kept.
        if (Util.compare(f.getCanonicalPath(), file.getCanonicalPath())) recentFiles.remove(f);
      } catch (Exception ex) {

      }
    }

    recentFiles.add(0, file);
    // Keeps at most the 20 most recent files.
    if (recentFiles.size() > 20) {
      List l = Util.subList(recentFiles, 0, 20);
      recentFiles = l;
    }
  }

  public static List getRecentEmails() {
    return recentEmails;
  }

  public static void addRecentEmail(String toAdd) {
    toAdd = Util.trim(toAdd);
    // Trimmed input that is not a valid address is ignored.
    if (!Util.isValidEmail(toAdd)) return;
    List newList = new ArrayList(recentEmails);
    for (Iterator it = newList.iterator(); it.hasNext();) {
      String f = (String) it.next();
      try {
        // Addresses that compare equal ignoring case are removed, so the newly added spelling
        // takes the front place.
        if (Util.compareIgnoreCase(f, toAdd)) recentEmails.remove(f);
      } catch (Exception ex) {}
    }

    recentEmails.add(0, toAdd);
    // Keeps at most the 20 most recent addresses.
    if (recentEmails.size() > 20) {
      List l = Util.subList(recentEmails, 0, 20);
      recentEmails = l;
    }
  }

  public static String getCurrency() {
    return baseCurrency;
  }

  public static void setCurrency(String s) {
    baseCurrency = s;
  }

  public static void setAnimate(boolean b) {
    usePips = b;
  }

  public static boolean isAnimate() {
    return usePips;
  }

  public static File getDefaultDataDir() {
    return cacheDir;
  }

  public static void setDefaultDataDir(File file) {
    cacheDir = file;
  }

  public static File getInstrumentDataDir(MWInstrument i) {
    // Keys are MWInstrument objects, so lookups rely on its equals and hashCode.
    File f = (File) importDirsByInstrument.get(i);
    // Instruments without their own directory use the default data directory.
    if (f == null) return cacheDir;
    else return f;
  }

  public static void setInstrumentDataDir(MWInstrument i, File file) {
    importDirsByInstrument.put(i, file);
  }

  public static File getDefaultInstrumentDir() {
    return saveImageDir;
  }

  public static void setDefaultInstrumentDir(File file) {
    saveImageDir = file;
  }

  public static File getStrategyDir() {
    return exportDir;
  }

  public static void setStrategyDir(File file) {
    exportDir = file;
  }

  public static File getImportDir() {
    return soundDir;
  }

  public static void setImportDir(File file) {
    soundDir = file;
  }

  public static File getInstrumentFile(MWInstrument i) {
    File f = (File) instrumentFiles.get(i);
    // Instruments without their own file entry fall back to getDefaultInstrumentDir().
    if (f == null) return saveImageDir;
    else return f;
  }

  public static void setInstrumentFile(MWInstrument i, File file) {
    instrumentFiles.put(i, file);
  }

  public static String getStringOverride(String key) {
    return (String) saveImageNames.get(key);
  }

  public static void setStringOverride(String key, String file) {
    saveImageNames.put(key, file);
  }

  public static File getExportDir() {
    return backupDir;
  }

  public static void setExportDir(File file) {
    backupDir = file;
  }

  public static boolean isShowLegend() {
    return backupDeleteExisting;
  }

  public static void setShowLegend(boolean showLegend) {
    AppSettings.backupDeleteExisting = showLegend;
  }

  public static void setChartLabels(List labels) {
    // Labels equal to the defaults are stored as null, so only a customized list is kept as an
    // override.
    if (Util.compare(labels, (List) chartSettings.get("defaultChartLabels"))) labels = null;
    chartSettings.set("chartLabels", labels);
  }

  public static List getChartLabels() {
    // An explicit chartLabels entry takes precedence over the defaults.
    if (chartSettings.has("chartLabels")) return (List) chartSettings.get("chartLabels");
    else return (List) chartSettings.get("defaultChartLabels");
  }

  public static Font getChartFont() {
    return defaultFont == null ? FontDefaults.getDefaultFont() : defaultFont;
  }

  public static void setChartFont(Font f) {
    // A font equal to the default is stored as null, so getChartFont keeps following FontDefaults.
    defaultFont = Util.compare(f, FontDefaults.getDefaultFont()) ? null : f;
  }

  public static List getInstruments() {
    // With no stored list, a fresh list is built on every call from the supported symbols,
    // skipping symbols that give no instrument and duplicates; that list is not stored.
    if (Util.isEmpty(tickerTapeInstruments)) {
      List result = new ArrayList();
      List<String> symbols = ServiceHome.getSupportedSymbols();
      for (String s : symbols) {
        MWInstrument mwi = MWInstrument.get(s);
        if (mwi != null && !result.contains(mwi)) result.add(mwi);
      }
      return result;
    } else if (tickerTapeInstruments == null) return new ArrayList();
    return tickerTapeInstruments;
  }

  public static void setInstruments(List tickerTapeInstruments) {
    // Comparing against getInstruments() means a list equal to the one derived from the supported
    // symbols is not stored, so the derived default keeps applying.
    if (Util.compare(tickerTapeInstruments, getInstruments())) return;
    AppSettings.tickerTapeInstruments = tickerTapeInstruments;
    // Drops the cached tickers so getLiveTickers rebuilds them from the new list.
    instrumentFilter = null;
  }

  public static List getLiveTickers() {
    // The ticker list is cached after the first call and rebuilt only after setInstruments stores
    // a different list.
    if (instrumentFilter != null) return instrumentFilter;
    List result = new ArrayList();
    List instruments = AppSettings.getInstruments();
    if (!Util.isEmpty(instruments)) for (Iterator iter = instruments.iterator(); iter.hasNext();) {
      MWInstrument instrument = (MWInstrument) iter.next();
      result.add(LiveTicker.get(instrument));
    }
    instrumentFilter = result;
    return result;
  }

  public static Enums.Speed getAnimationSpeed() {
    return tickerTapeSpeed;
  }

  public static void setAnimationSpeed(Enums.Speed tickerTapeSpeed) {
    AppSettings.tickerTapeSpeed = tickerTapeSpeed;
  }

  public static boolean isShowBid() {
    return tickerTapeChangePer;
  }

  public static void setShowBid(boolean tickerTapeChangePer) {
    AppSettings.tickerTapeChangePer = tickerTapeChangePer;
  }

  public static boolean isShowAsk() {
    return tickerTapeChange;
  }

  public static void setShowAsk(boolean tickerTapeChange) {
    AppSettings.tickerTapeChange = tickerTapeChange;
  }

  public static boolean isShowVolume() {
    return tickerTapeEnabled;
  }

  public static void setShowVolume(boolean tickerTapeEnabled) {
    AppSettings.tickerTapeEnabled = tickerTapeEnabled;
  }

  public static boolean isShowOpenInterest() {
    return newsInBrowser;
  }

  public static void setShowOpenInterest(boolean b) {
    newsInBrowser = b;
  }

  public static boolean isShowTooltip() {
    return showTooltip;
  }

  public static void setShowTooltip(boolean b) {
    showTooltip = b;
  }

  public static boolean isShowMarkers() {
    return watermarkEnabled;
  }

  public static void setShowMarkers(boolean showMarkers) {
    AppSettings.watermarkEnabled = showMarkers;
  }

  public static File getWatermarkFile() {
    return watermarkFile;
  }

  public static void setWatermarkFile(File f) {
    // Setting the same file again keeps the cached image and any recorded load failure.
    if (Util.compare(watermarkFile, f)) return;
    watermarkFile = f;
    // Clearing the cached image, timestamp and failure flag makes the next loadWatermarkImage call
    // read the new file.
    backgroundImage = null;
    lastSaveTime = 0;
    watermarkLoadFailed = false;
  }

  /**
   * Loads the watermark image on demand and reloads it when the file on disk changes. Returns null
   * when no file is set, the file does not exist, or an earlier read failed.
   */
  public static Image loadWatermarkImage() {
    // After a failed read, null is returned without retrying until setWatermarkFile is given a
    // different file, which clears the flag.
    if (watermarkFile == null || !watermarkFile.exists() || watermarkLoadFailed) return null;
    // The cached image is reused while the file's modification time is not newer than the last
    // successful read; a lastSaveTime of 0 forces the first read.
    if (watermarkFile.lastModified() <= lastSaveTime) return backgroundImage;
    synchronized (AppSettings.class) {
      try {
        backgroundImage = ImageIO.read(watermarkFile);
        lastSaveTime = watermarkFile.lastModified();
      } catch (IOException e) {
        Util.log.severe("getWatermarkImage() Unable to read image: " + watermarkFile.getAbsolutePath());
        e.printStackTrace();
        watermarkLoadFailed = true;
      }
    }
    return backgroundImage;
  }

  public static float getWatermarkOpacity() {
    return watermarkAlpha;
  }

  public static void setWatermarkOpacity(float alpha) {
    watermarkAlpha = alpha;
  }

  public static Enums.Location getWatermarkLocation() {
    return watermarkLocation;
  }

  public static void setWatermarkLocation(Enums.Location loc) {
    watermarkLocation = loc;
  }

  public static Enums.WatermarkDisplay getWatermarkDisplay() {
    return watermarkDisplay;
  }

  public static void setWatermarkDisplay(Enums.WatermarkDisplay loc) {
    watermarkDisplay = loc;
  }

  public static Insets getWatermarkInsets() {
    return watermarkInsets;
  }

  public static void setWatermarkInsets(Insets insets) {
    watermarkInsets = insets;
  }

  public static boolean isShowHeader() {
    return quickSearchAll;
  }

  public static void setShowHeader(boolean quickSearchAll) {
    AppSettings.quickSearchAll = quickSearchAll;
  }

  public static boolean isShowFooter() {
    return quickSearchAutoComplete;
  }

  public static void setShowFooter(boolean quickSearchAutoComplete) {
    AppSettings.quickSearchAutoComplete = quickSearchAutoComplete;
  }

  public static List getLayoutNames() {
    return quickSearchInstruments;
  }

  public static void setLayoutNames(List quickSearchInstruments) {
    AppSettings.quickSearchInstruments = quickSearchInstruments;
  }

  public static Enums.EmailMethod getEmailMethod() {
    return emailMethod;
  }

  public static void setEmailMethod(Enums.EmailMethod emailMethod) {
    AppSettings.emailMethod = emailMethod;
  }

  public static String getEmailUser() {
    return smtpServer;
  }

  public static void setEmailUser(String emailUser) {
    AppSettings.smtpServer = emailUser;
  }

  public static Enums.EmailProtocol getEmailProtocol() {
    return emailProtocol;
  }

  public static void setEmailProtocol(Enums.EmailProtocol emailProtocol) {
    AppSettings.emailProtocol = emailProtocol;
  }

  public static int getSmtpPort() {
    return smtpPort;
  }

  public static void setSmtpPort(int port) {
    AppSettings.smtpPort = port;
  }

  public static String getEmailHost() {
    return smtpUsername;
  }

  public static void setEmailHost(String emailHost) {
    AppSettings.smtpUsername = emailHost;
  }

  public static String getEmailPassword() {
    // The stored value is encrypted and is decrypted on each read.
    return BrandInfo.PasswordCipher.decrypt(smtpPassword);
  }

  public static void setEmailPassword(String emailPass) {
    emailPass = Util.trim(emailPass);
    // A blank password clears the stored value; otherwise only the encrypted form is kept.
    if (Util.isEmpty(emailPass)) smtpPassword = null;
    else try {
      smtpPassword = BrandInfo.PasswordCipher.encrypt(emailPass);
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  public static String getEmailUsername() {
    return smtpFrom;
  }

  public static void setEmailUsername(String emailUsername) {
    AppSettings.smtpFrom = emailUsername;
  }

  public static String getEmailFrom() {
    return smtpTo;
  }

  public static void setEmailFrom(String emailFrom) {
    AppSettings.smtpTo = emailFrom;
  }

  public static int getConnectTimeoutMillis() {
    return tickHistoryLimit;
  }

  public static void setConnectTimeoutMillis(int connectTimeout) {
    AppSettings.tickHistoryLimit = connectTimeout;
  }

  public static int getReadTimeoutMillis() {
    return domHistoryLimit;
  }

  public static void setReadTimeoutMillis(int readTimeout) {
    AppSettings.domHistoryLimit = readTimeout;
  }

  public static int getPollMillis() {
    return domSnapshotInterval;
  }

  public static void setPollMillis(int pollTimeout) {
    AppSettings.domSnapshotInterval = pollTimeout;
  }

  public static ReplaySettings getReplaySettings() {
    return replaySettings;
  }

  public void setReplaySettings(ReplaySettings replaySettings) {
    AppSettings.replaySettings = replaySettings;
  }

  public static StrategyPanelSettings getStrategyPanelSettings() {
    return strategyPanelSettings;
  }

  public void setStrategyPanelSettings(StrategyPanelSettings strategyPanelSettings) {
    AppSettings.strategyPanelSettings = strategyPanelSettings;
  }

  public static boolean isCompactLayout() {
    return filterBadTicks;
  }

  public static void setCompactLayout(boolean compactLayout) {
    AppSettings.filterBadTicks = compactLayout;
  }

  public static boolean isShowPriceLabels() {
    return plLastPrice;
  }

  public static void setShowPriceLabels(boolean b) {
    AppSettings.plLastPrice = b;
  }

  public static boolean isLiveChangeColoring() {
    return changeUseSettle;
  }

  public static void setLiveChangeColoring(boolean b) {
    // Loaded tickers are refreshed only on an actual change, since their change values depend on
    // this flag.
    boolean changed = b != changeUseSettle;
    changeUseSettle = b;
    if (changed) {
      List<LiveTicker> list = (List<LiveTicker>) LiveTicker.getAllLoaded();
      for (LiveTicker t : list)
        t.updateChange();
    }
  }

  public static Enums.VAMethod getVolumeAnalysisMethod() {
    return vaMethod;
  }

  public static void setVolumeAnalysisMethod(Enums.VAMethod vaMethod) {
    AppSettings.vaMethod = vaMethod;
  }

  public static boolean isVolumeAnalysisEnabled() {
    return linkStackedCharts;
  }

  public static void setVolumeAnalysisEnabled(boolean b) {
    AppSettings.linkStackedCharts = b;
  }

  public static DOMSettings getDomSettings() {
    return domSettings;
  }

  public static void setDomSettings(DOMSettings domSettings) {
    AppSettings.domSettings = domSettings;
  }

  public static OrderBookSettings getOrderBookSettings() {
    return orderBookSettings;
  }

  public static void setOrderBookSettings(OrderBookSettings orderBookSettings) {
    AppSettings.orderBookSettings = orderBookSettings;
  }

  public static Options.CustomOptions getCustomSettings() {
    // Created on first use, so this never returns null.
    if (connectionInfo == null) connectionInfo = new Options.CustomOptions();
    return connectionInfo;
  }

  public static void setCustomSettings(Options.CustomOptions connectionInfo) {
    AppSettings.connectionInfo = connectionInfo;
  }

  public static TSSettings getTsSettings() {
    return tsSettings;
  }

  public static void setTsSettings(TSSettings tsSettings) {
    AppSettings.tsSettings = tsSettings;
  }

  public static ChartSettings getChartSettings() {
    return chartSettings;
  }

  public static Settings getOptionChainSettings() {
    return optionChainSettings;
  }

  public static void setOptionChainSettings(Settings optionChainSettings) {
    AppSettings.optionChainSettings = optionChainSettings;
  }

  public static Settings getDefaultSettings() {
    return defaultSettings;
  }

  public static void setDefaultSettings(Settings settings) {
    defaultSettings = settings;
  }

  // Keeps only the bar sizes that the enabled features and the instrument's data can support
  private static List filterBarSizes(List list, MWInstrument instrument) {
    List result = new ArrayList();
    if (Util.isEmpty(list)) return result;
    // A null instrument counts as having intraday data, so only the feature flags limit the
    // result. For an instrument without intraday data, only linear sizes of at least 1440 minutes
    // survive: a 60-minute bar is dropped, a daily one is kept.
    boolean intraday = instrument == null || instrument.hasIntradayData();
    for (BarSize size : (List<BarSize>) list) {
      boolean supported;
      if (size.isPointAndFigure() || size.isReversal()) supported = intraday && Features.isPointFigureEnabled();
      else if (size.isRenko() || size.isHybridRenko() || size.getType() == BarSizeType.NT_RENKO) supported = intraday && Features.isRenkoEnabled();
      else if (size.isOFAProbe() || size.isOFALinear()) supported = intraday && Features.isOFAEnabled();
      else if (size.isRange()) supported = intraday && Features.isRangeEnabled();
      else if (Util.in(size.getIntervalType(), IntervalType.SECOND, IntervalType.MILLISECOND)) supported = intraday && Features.isSecondBarsEnabled();
      else if (size.isConstantVolume()) supported = intraday && Features.isTickBarsEnabled() && ServiceHome.supportsConstantVolume(instrument);
      else supported = size.isLinear() || intraday && Features.isTickBarsEnabled() && ServiceHome.supportsTickBars(instrument);
      // Without intraday data, linear bar sizes must be at least daily
      if (supported && (intraday || !size.isLinear() || size.getIntervalMinutes() >= 1440)) result.add(size);
    }
    return result;
  }

  public static List getSelectorBarSizes(MWInstrument instrument) {
    return filterBarSizes(barSizeSelector, instrument);
  }

  public static void setSelectorBarSizes(List list) {
    // Filtering with no instrument drops sizes whose features are disabled; the per-instrument
    // limits are applied again in getSelectorBarSizes.
    List filtered = filterBarSizes(list, (MWInstrument) null);
    // Listeners are notified only when the filtered list differs from the stored one.
    if (Util.compare(filtered, barSizeSelector)) return;
    barSizeSelector = filtered;
    notifyConfigChanged(Enums.ConfigOption.BAR_SELECTOR);
  }

  public static List getBarSizes() {
    // Copies are returned so callers can change them without touching the stored lists; an empty
    // custom list falls back to the defaults.
    if (Util.isEmpty(barSizes)) return new ArrayList(defaultBarSizes);
    return new ArrayList(barSizes);
  }

  public static List getDefaultBarSizes() {
    return new ArrayList(defaultBarSizes);
  }

  public static List getAllBarSizes() {
    return new ArrayList(allBarSizes);
  }

}
