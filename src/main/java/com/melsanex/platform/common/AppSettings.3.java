package com.melsanex.platform.common;

import settings.ChartLabelEntry;
import settings.SettingsBundle;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.Enums.AxisStyle;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.Enums.ChartLabel;
import com.melsanex.platform.common.Enums.ChartShade;
import com.melsanex.platform.common.Enums.ChartSymbol;
import com.melsanex.platform.common.Enums.ClickShortcut;
import com.melsanex.platform.common.Enums.Location;
import com.melsanex.platform.common.Enums.TemplateTitle;
import com.melsanex.platform.common.Enums.WatermarkDisplay;
import com.melsanex.platform.common.themes.BarTheme;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.databean.BorderInfo;
import com.melsanex.platform.databean.ChartSettings;
import com.melsanex.platform.databean.ChartTemplate;
import com.melsanex.platform.databean.DOMSettings;
import com.melsanex.platform.databean.IndicatorHome;
import com.melsanex.platform.databean.IndicatorSettings;
import com.melsanex.platform.databean.QuoteSettings;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.ColorInfo;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.sdk.common.Enums.IntervalType;
import com.melsanex.platform.service.ServiceHome;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds application-wide settings in static fields, so every caller shares one copy. applyDefaults
 * changes that shared state in place and returns nothing.
 */
public class AppSettings implements ConfigStore
{
  public static final String CONNECTION_KEY = "connection";
  public static final String TRIAL_EXPIRES_KEY = "trialExpires";
  public static final String TRIAL_EXPIRED_KEY = "trialExpired";
  public static final String LEASE_EXPIRES_KEY = "leaseExpires";

  private static String accountId;

  private static QuoteSettings quoteSettings = new QuoteSettings();
  private static boolean useForwardContracts = true;
  private static boolean oathBrowserLogin = true;
  private static boolean linkStackedCharts = true;
  private static boolean filterBadTicks = false;

  private static ChartSettings chartSettings = new ChartSettings();
  private static List disabledActions;

  private static boolean backupDeleteExisting = false;

  // DOM Settings
  private static DOMSettings domSettings = new DOMSettings();
  private static SettingsBundle guideSettings = new SettingsBundle();

  /**
   * Starts empty. In this class only the simple edition fills it.
   */
  private static List barSizeSelector = new ArrayList();


  /**
   * Applies edition, service and feature defaults in a fixed order. The blocks are not exclusive,
   * so when two of them set the same key the later one wins. With the simple edition and OHLC
   * defaults both active, barType ends as OHLC rather than FLATSTICK. With bundled templates
   * active, barSize ends as 1440 whatever the edition set. With both the branded theme and bundled
   * templates active, quote "bsGreen" ends true. Reordering the blocks changes which value
   * survives.
   */
  public static void applyDefaults()
  {
    // The simple edition skips the else branch, so the service-based choice between last and
    // bid/ask and the config-file check never run for it. Its bar size selector replaces the whole
    // list, so only the nine sizes below are offered.
    if (BrandInfo.AppIdentity.isSimpleEdition())
    {
      linkStackedCharts = false;

      chartSettings.set("barType", BarType.FLATSTICK);
      chartSettings.set("barSize", 5);
      chartSettings.set("axisStyle", AxisStyle.SIMPLE);
      chartSettings.set("topSpace", 20);
      chartSettings.set("bottomSpace", 20);
      chartSettings.set("displayBars", 0.9);
      chartSettings.set("overlayVolume", false);
      chartSettings.set("showVolume", false);

      // Bar size selector
      barSizeSelector = Util.list(new BarSize[]
      {
        BarSize.getBarSize(1), BarSize.getBarSize(3), BarSize.getBarSize(5),
        BarSize.getBarSize(15), BarSize.getBarSize(30), BarSize.getBarSize(60),
        BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.DAY, 1),
        BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.WEEK, 1),
        BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.MONTH, 1)
      });

      domSettings.set("bidDivider", new BorderInfo(0.75F, UIUtil.getColor(255, 255, 0), true));
      domSettings.set("showSpread", false);
      domSettings.set("totals", false);

      // DOM Price Level Columns
      domSettings.set("priceSessionFill", new ColorInfo(UIUtil.getColor(128, 128, 128), true));
      domSettings.set("bidPrice", new ColorInfo(UIUtil.getColor(192, 192, 192), true));
      domSettings.set("askPrice", new ColorInfo(UIUtil.getColor(192, 192, 192), true));
      domSettings.set("lastPrice", new ColorInfo(UIUtil.getColor(255, 255, 255), true));
      domSettings.set("bidColFill", new ColorInfo(UIUtil.getColor(30, 90, 170), true));
      domSettings.set("askColFill", new ColorInfo(UIUtil.getColor(170, 30, 60), true));
      domSettings.set("showBidAskHist", false);
      domSettings.set("atAskHighlight", new ColorInfo(UIUtil.getColor(75, 255, 75), true));
      domSettings.set("atBidHighlight", new ColorInfo(UIUtil.getColor(255, 75, 75), true));

      domSettings.set("volumeAlign", Align.LEFT);
      domSettings.set("volBarColor", UIUtil.getColor(120, 120, 120));
      domSettings.set("showValueArea", true);
      domSettings.set("vaBarColor", UIUtil.getColor(0, 100, 100));

      domSettings.set("avgEntry", new ColorInfo(UIUtil.getColor(73, 86, 255), true));
      domSettings.set("avgEntryLong", UIUtil.getColor(240, 0, 0));

      domSettings.set("showLastSize", false);
    }
    else
    {
      // This test runs first, so a service that passes both tests gets bid/ask shown. Either
      // branch leaves exactly one of last or bid/ask enabled. When neither test matches, all three
      // indicators keep their current state.
      if (ServiceHome.isBidAskService()) // show bid/ask instead of last
      {
        IndicatorSettings is = getChartSettings().getIndicators();
        is.set("last", IndicatorHome.setEnabled(is.getLast(), false));
        is.set("bid", IndicatorHome.setEnabled(is.getBid(), true));
        is.set("ask", IndicatorHome.setEnabled(is.getAsk(), true));
      }
      else if (ServiceHome.isLastPriceService() || ServiceHome.isPrimaryConfigService() || ServiceHome.isSecondaryConfigService()) // show last instead of bid/ask
      {
        IndicatorSettings is = getChartSettings().getIndicators();
        is.set("last", IndicatorHome.setEnabled(is.getLast(), true));
        is.set("bid", IndicatorHome.setEnabled(is.getBid(), false));
        is.set("ask", IndicatorHome.setEnabled(is.getAsk(), false));
      }

      // Primary and secondary config services also matched the last-price branch above, so they
      // reach here with last enabled and bid/ask disabled.
      if (ServiceHome.isPrimaryConfigService() || ServiceHome.isSecondaryConfigService())
      {
        // Without a config file, extended data is turned off
        File file = Workspace.findFile("config");
        // A null result and a missing file are treated alike. When the file exists, extendedData
        // keeps its current value and is not forced on.
        if (file == null || !file.exists())
          getChartSettings().set("extendedData", false);
      }
    }

    // Runs after the edition and service blocks. Its bid, ask and last entries override the
    // choices made there, and its barType replaces the simple edition's FLATSTICK.
    if (FeatureAccess.useOhlcChartDefaults())
    {
      chartSettings.set("barType", BarType.OHLC);
      IndicatorSettings is = chartSettings.getIndicators();
      is.set(
          IndicatorHome.of("bid", false, true),
          IndicatorHome.of("ask", false, true),
          IndicatorHome.of("last", true, true),
          IndicatorHome.of("midpoint", false),
          IndicatorHome.of("high", true),
          IndicatorHome.of("low", true),
          IndicatorHome.of("open", true),
          IndicatorHome.of("close", false),
          IndicatorHome.of("prevHigh", false),
          IndicatorHome.of("prevLow", false),
          IndicatorHome.of("settle", false));

      chartSettings.set("chartSymbol", ChartSymbol.TITLE);
      chartSettings.set("majorTimes", false);
      chartSettings.set("crossHair", true);
      chartSettings.set("autoScale", false);
      chartSettings.set("doubleCrossHair", false);
      chartSettings.set("barWidth", 70);
      // Replaces any default chart label list with a single bar-countdown label.
      chartSettings.set("defaultChartLabels", Util.list(new ChartLabelEntry[]{new ChartLabelEntry(ChartLabel.BAR_COUNT_DOWN)}));
    }

    // If bundled templates are also active, the block below sets "bsGreen" back to true.
    if (FeatureAccess.useBrandedTheme())
    {
      quoteSettings.set("bsGreen", false);

      ChartTheme.setTheme(ChartTheme.getTheme("twilight"));
      BarTheme.setTheme(BarTheme.getTheme("light_blue"));

      setShowMarkers(true);

      // Watermark logo
      setWatermarkOpacity(0.75f);
      // Builds the path from the install directory's absolute path. java.io.File accepts the
      // forward slashes on Windows as well. Nothing in this method checks that the image exists.
      setWatermarkFile(new File(Workspace.getInstallDir().getAbsolutePath() + "/images/logos/partner_logo.png"));
      setWatermarkLocation(Location.TOP_LEFT);
      setWatermarkDisplay(WatermarkDisplay.ALL);
      // java.awt.Insets takes top, left, bottom, right, so the logo sits 40 in from the top and 10
      // in from the left of the TOP_LEFT corner.
      setWatermarkInsets(new Insets(40, 10, 0, 0));
    }

    if (FeatureAccess.useBundledTemplates())
    {
      // One try covers every step of this block. An exception from any step, such as a failed
      // readTemplate, skips all later steps: templates after the failing one are not registered
      // and "Default" is not selected. Settings made before the failure stay applied. The
      // exception is only printed, and applyDefaults goes on to the embedded templates block.
      try
      {
        // Overrides the false set by the branded theme block when both are active. The barSize of
        // 1440 below is 24 × 60, a day counted in minutes, and replaces the simple edition's 5.
        quoteSettings.set("bsGreen", true);

        // Set default bar size to daily
        chartSettings.set("barSize", 1440);

        // Set default ctrl-click action on the chart
        chartSettings.set("ctrlClick", ClickShortcut.HORIZONTAL_LINE);

        // Disable the bid/ask/high/low indicators
        IndicatorSettings isIS = chartSettings.getIndicators();
        // Only these four indicators are switched off. Last and the others keep whatever the
        // earlier blocks left.
        isIS.set(
            IndicatorHome.setEnabled(isIS.getBid(), false),
            IndicatorHome.setEnabled(isIS.getAsk(), false),
            IndicatorHome.setEnabled(isIS.getHigh(), false),
            IndicatorHome.setEnabled(isIS.getLow(), false));

        // "Default" must match the name later passed to setTemplateName; renaming one without the
        // other selects a template that was never registered. Each template gets its data before
        // register is called.
        ChartTemplate ct1 = new ChartTemplate("Default");
        ct1.setData(readTemplate("tsu/tpl1.xml"));
        ChartTemplate.register(ct1);

        ChartTemplate ct2 = new ChartTemplate("Short Term Moving Averages");
        ct2.setData(readTemplate("tsu/tpl2.xml"));
        ChartTemplate.register(ct2);

        ChartTemplate ct3 = new ChartTemplate("Long Term Moving Averages");
        ct3.setData(readTemplate("tsu/tpl3.xml"));
        ChartTemplate.register(ct3);

        ChartTemplate ct4 = new ChartTemplate("Oscillators");
        ct4.setData(readTemplate("tsu/tpl4.xml"));
        ChartTemplate.register(ct4);

        ChartTemplate ct5 = new ChartTemplate("Bollingers");
        ct5.setData(readTemplate("tsu/tpl5.xml"));
        ChartTemplate.register(ct5);

        ChartTemplate ct6 = new ChartTemplate("ADX Parabolic");
        ct6.setData(readTemplate("tsu/tpl6.xml"));
        ChartTemplate.register(ct6);

        // Use the default template
        setTemplateName("Default");
        // Turned on only after all six templates are registered, so an earlier failure leaves
        // templates unused.
        setUseTemplates(true);

        setTemplateTitle(TemplateTitle.NAME_AND_LABELS);
        setShowPanelTitles(true);
        setShowPanelShadows(false);
        setShowPanelBorders(true);

        // Also overrides the simple edition's volume settings, which were already false.
        chartSettings.set("showVolume", false); // don't display volume on main chart
        chartSettings.set("overlayVolume", false);
        chartSettings.set("shade", ChartShade.VERTICAL);
        chartSettings.set("showWM",true);
        chartSettings.set("wmShowDesc",true);
        chartSettings.set("wmShowSymbol",false);
        chartSettings.set("wmLoc",Location.BOTTOM_MIDDLE);

        disabledActions.remove(Action.TB_QUICK_SEARCH);
      }
      catch (Exception e1)
      {
        e1.printStackTrace();
      }
    }

    // Independent of the bundled-templates block and guarded by its own try, so a failure there
    // does not stop these registrations. Both sets can be registered in the same run.
    if (FeatureAccess.useEmbeddedTemplates())
    {
      try
      {
        // Each study entry inside the data repeats "DD Tpl 1" as its tplName, so renaming the
        // template means editing those fields too. The EMA's input key "CCI:_STUDY_" takes its
        // values from the CCI study in the same pane, so the two must stay together.
        ChartTemplate ct1 = new ChartTemplate("DD Tpl 1");
        ct1.setData("[{\"type\":\"PRICE\",\"id\":\"price\"},{\"type\":\"STUDY\",\"id\":\"com.melsanex;CCI:14\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"CCI\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 1\",\"settings\":{\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":14}],\"paths\":[{\"name\":\"line\",\"width\":2,\"c1\":\"0,255,0\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\"}],\"bars\":[{\"name\":\"bar\",\"enabled\":false,\"color\":\"135,206,235\"}],\"shades\":[{\"name\":\"topFill\",\"type\":\"ABOVE\",\"enabled\":false,\"value\":0,\"key1\":\"topGuide\",\"key2\":\"line\",\"color\":\"200,230,255,120\"},{\"name\":\"bottomFill\",\"type\":\"BELOW\",\"enabled\":false,\"value\":0,\"key1\":\"bottomGuide\",\"key2\":\"line\",\"color\":\"255,200,210,120\"}],\"guides\":[{\"name\":\"topGuide\",\"value\":100,\"ind\":false,\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"},{\"name\":\"bottomGuide\",\"value\":-100,\"ind\":false,\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"},{\"name\":\"centerGuide\",\"value\":0,\"ind\":false,\"line\":true,\"dash\":\"3,3\",\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"}]}},{\"type\":\"study\",\"id\":1,\"ns\":\"com.melsanex\",\"sid\":\"EMA\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 1\",\"settings\":{\"inputs\":[{\"name\":\"input\",\"dataInput\":{\"key\":\"CCI:_STUDY_\"}}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":9},{\"name\":\"shift\",\"type\":\"int\",\"value\":0},{\"name\":\"fillForward\",\"type\":\"boolean\"},{\"name\":\"enableBarColor\",\"type\":\"boolean\",\"value\":false}],\"colors\":[{\"name\":\"upColor\",\"color\":\"120,255,120\"},{\"name\":\"neutralColor\",\"color\":\"255,255,245\"},{\"name\":\"downColor\",\"color\":\"255,90,90\"}],\"paths\":[{\"name\":\"line\",\"dash\":\"3,3\",\"c1\":\"62,62,255\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"ind\",\"enabled\":false,\"dash\":\"3,3\"}]}}]},{\"type\":\"STUDY\",\"id\":\"com.melsanex;TRIX:12:8\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"TRIX\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 1\",\"settings\":{\"inputs\":[{\"name\":\"input\",\"barInput\":\"CLOSE\"}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":12},{\"name\":\"period2\",\"type\":\"int\",\"value\":8}],\"paths\":[{\"name\":\"line\",\"width\":2,\"c1\":\"0,255,0\"},{\"name\":\"signalLine\",\"dash\":\"3,3\",\"c1\":\"255,70,70\",\"c2\":\"255,90,90\",\"c3\":\"255,70,70\",\"c4\":\"255,90,90\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\"},{\"name\":\"signalInd\",\"enabled\":false,\"dash\":\"3,3\"}]}}]},{\"type\":\"STUDY\",\"id\":\"com.melsanex;DSS_BRESSERT:10:5:10\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"DSS_BRESSERT\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 1\",\"settings\":{\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":10},{\"name\":\"period2\",\"type\":\"int\",\"value\":5},{\"name\":\"period3\",\"type\":\"int\",\"value\":10}],\"paths\":[{\"name\":\"line\",\"width\":2,\"c1\":\"62,62,255\"},{\"name\":\"line2\",\"c1\":\"255,70,70\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\",\"bg\":\"255,255,245\"},{\"name\":\"ind2\",\"dash\":\"3,3\",\"bg\":\"255,70,70\"}],\"shades\":[{\"name\":\"topFill\",\"type\":\"ABOVE\",\"value\":0,\"key1\":\"topGuide\",\"key2\":\"line\",\"color\":\"200,230,255,120\"},{\"name\":\"bottomFill\",\"type\":\"BELOW\",\"value\":0,\"key1\":\"bottomGuide\",\"key2\":\"line\",\"color\":\"255,200,210,120\"}],\"guides\":[{\"name\":\"topGuide\",\"value\":80,\"line\":true,\"lc\":\"255,70,70\"},{\"name\":\"middleGuide\",\"value\":50,\"enabled\":false,\"line\":true,\"dash\":\"3,3\"},{\"name\":\"bottomGuide\",\"value\":20,\"line\":true,\"lc\":\"80,255,80\"}]}}]}]");
        ChartTemplate.register(ct1);

        // The tplName fields inside the data repeat "DD Tpl 2" and must change with the name. The
        // ribbon study sits in the price pane, while MACD and SMI get panes of their own.
        ChartTemplate ct2 = new ChartTemplate("DD Tpl 2");
        ct2.setData("[{\"type\":\"PRICE\",\"id\":\"price\",\"figures\":[{\"type\":\"study\",\"id\":4,\"ns\":\"com.melsanex\",\"sid\":\"ID_MA_RIBBON\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 2\",\"settings\":{\"inputs\":[{\"name\":\"input\",\"barInput\":\"CLOSE\"}],\"methods\":[{\"name\":\"method\",\"value\":\"SMA\"}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":20},{\"name\":\"step\",\"type\":\"int\",\"value\":5},{\"name\":\"count\",\"type\":\"int\",\"value\":12}],\"paths\":[{\"name\":\"line\",\"c1\":\"70,160,255\"},{\"name\":\"line2\",\"c1\":\"255,0,0\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\",\"bg\":\"70,160,255\"}]}}]},{\"type\":\"STUDY\",\"id\":\"com.melsanex;MACD:CLOSE:EMA:12:26:9\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"MACD\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 2\",\"settings\":{\"inputs\":[{\"name\":\"input\",\"barInput\":\"CLOSE\"}],\"methods\":[{\"name\":\"method\",\"value\":\"EMA\"},{\"name\":\"signalMethod\",\"value\":\"SMA\"}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":12},{\"name\":\"period2\",\"type\":\"int\",\"value\":26},{\"name\":\"signalPeriod\",\"type\":\"int\",\"value\":9}],\"paths\":[{\"name\":\"macdLine\",\"width\":1.5,\"c1\":\"0,255,0\"},{\"name\":\"signalLine\",\"dash\":\"3,3\",\"c1\":\"255,70,70\"},{\"name\":\"bar\",\"bars\":true,\"c1\":\"135,206,235\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"macdInd\",\"dash\":\"3,3\"},{\"name\":\"signalInd\",\"enabled\":false,\"dash\":\"3,3\",\"bg\":\"255,70,70\"},{\"name\":\"histInd\",\"enabled\":false,\"dash\":\"3,3\",\"bg\":\"135,206,235\"}],\"shades\":[{\"name\":\"topFill\",\"type\":\"ABOVE\",\"enabled\":false,\"value\":0,\"key1\":\"macdLine\",\"key2\":\"signalLine\",\"color\":\"200,230,255,120\"},{\"name\":\"bottomFill\",\"type\":\"BELOW\",\"enabled\":false,\"value\":0,\"key1\":\"macdLine\",\"key2\":\"signalLine\",\"color\":\"255,200,210,120\"}]}}]},{\"type\":\"STUDY\",\"id\":\"com.melsanex;SMI:2:14:9:9\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"SMI\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 2\",\"settings\":{\"methods\":[{\"name\":\"method\",\"value\":\"EMA\"}],\"values\":[{\"name\":\"hlPeriod\",\"type\":\"int\",\"value\":2},{\"name\":\"maPeriod\",\"type\":\"int\",\"value\":14},{\"name\":\"smoothPeriod\",\"type\":\"int\",\"value\":9},{\"name\":\"signalPeriod\",\"type\":\"int\",\"value\":9}],\"paths\":[{\"name\":\"line\",\"width\":1.5,\"c1\":\"62,62,255\"},{\"name\":\"signalLine\",\"c1\":\"255,70,70\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\"},{\"name\":\"signalInd\",\"enabled\":false,\"dash\":\"3,3\",\"bg\":\"255,70,70\"}],\"guides\":[{\"name\":\"topGuide\",\"value\":40,\"enabled\":false,\"line\":true,\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"},{\"name\":\"middleGuide\",\"value\":0,\"enabled\":false,\"line\":true,\"dash\":\"3,3\",\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"},{\"name\":\"bottomGuide\",\"value\":-40,\"enabled\":false,\"line\":true,\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"}]}}]}]");
        ChartTemplate.register(ct2);

        // Unlike the other templates, the price pane comes last here, after two study panes marked
        // "top".
        ChartTemplate ct3 = new ChartTemplate("DD Tpl 3");
        ct3.setData("[{\"type\":\"STUDY\",\"id\":\"com.melsanex;RMO\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"RMO\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 3\",\"settings\":{\"values\":[{\"name\":\"paintBars\",\"type\":\"boolean\",\"value\":true}],\"colors\":[{\"name\":\"upColor\",\"color\":\"80,255,80\"},{\"name\":\"downColor\",\"color\":\"255,70,70\"},{\"name\":\"neutralColor\",\"color\":\"70,160,255\"}],\"paths\":[{\"name\":\"line\",\"enabled\":false,\"c1\":\"80,255,80\"},{\"name\":\"line2\",\"enabled\":false,\"c1\":\"255,70,70\"}],\"markers\":[{\"name\":\"upMarker\",\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\"}]}}],\"top\":true},{\"type\":\"STUDY\",\"id\":\"com.melsanex;STO_FULL:9:3:3\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"STO_FULL\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 3\",\"settings\":{\"methods\":[{\"name\":\"method\",\"value\":\"EMA\"}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":9},{\"name\":\"period2\",\"type\":\"int\",\"value\":3},{\"name\":\"period3\",\"type\":\"int\",\"value\":3}],\"paths\":[{\"name\":\"kLine\",\"width\":2,\"c1\":\"62,62,255\"},{\"name\":\"dLine\",\"dash\":\"3,3\",\"c1\":\"255,70,70\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"kInd\",\"dash\":\"3,3\"},{\"name\":\"dInd\",\"enabled\":false,\"dash\":\"3,3\",\"bg\":\"255,70,70\"}],\"guides\":[{\"name\":\"topGuide\",\"value\":80,\"line\":true},{\"name\":\"middleGuide\",\"value\":50,\"enabled\":false,\"line\":true,\"dash\":\"3,3\",\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"},{\"name\":\"bottomGuide\",\"value\":20,\"line\":true}]}}],\"top\":true},{\"type\":\"PRICE\",\"id\":\"price\"}]");
        ChartTemplate.register(ct3);

        // Three EMA studies with periods 21, 55 and 89 overlay price, with Williams %R in its own
        // pane. Their tplName fields repeat "DD Tpl 4".
        ChartTemplate ct4 = new ChartTemplate("DD Tpl 4");
        ct4.setData("[{\"type\":\"PRICE\",\"id\":\"price\",\"figures\":[{\"type\":\"study\",\"id\":17,\"ns\":\"com.melsanex\",\"sid\":\"EMA\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 4\",\"settings\":{\"inputs\":[{\"name\":\"input\",\"barInput\":\"CLOSE\"}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":21},{\"name\":\"shift\",\"type\":\"int\",\"value\":0},{\"name\":\"fillForward\",\"type\":\"boolean\"},{\"name\":\"enableBarColor\",\"type\":\"boolean\",\"value\":false}],\"colors\":[{\"name\":\"upColor\",\"color\":\"120,255,120\"},{\"name\":\"neutralColor\",\"color\":\"255,255,245\"},{\"name\":\"downColor\",\"color\":\"255,90,90\"}],\"paths\":[{\"name\":\"line\",\"c1\":\"255,0,0\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\"}]}},{\"type\":\"study\",\"id\":18,\"ns\":\"com.melsanex\",\"sid\":\"EMA\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 4\",\"settings\":{\"inputs\":[{\"name\":\"input\",\"barInput\":\"CLOSE\"}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":55},{\"name\":\"shift\",\"type\":\"int\",\"value\":0},{\"name\":\"fillForward\",\"type\":\"boolean\"},{\"name\":\"enableBarColor\",\"type\":\"boolean\",\"value\":false}],\"colors\":[{\"name\":\"upColor\",\"color\":\"120,255,120\"},{\"name\":\"neutralColor\",\"color\":\"255,255,245\"},{\"name\":\"downColor\",\"color\":\"255,90,90\"}],\"paths\":[{\"name\":\"line\",\"c1\":\"0,255,0\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\"}]}},{\"type\":\"study\",\"id\":19,\"ns\":\"com.melsanex\",\"sid\":\"EMA\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 4\",\"settings\":{\"inputs\":[{\"name\":\"input\",\"barInput\":\"CLOSE\"}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":89},{\"name\":\"shift\",\"type\":\"int\",\"value\":0},{\"name\":\"fillForward\",\"type\":\"boolean\"},{\"name\":\"enableBarColor\",\"type\":\"boolean\",\"value\":false}],\"colors\":[{\"name\":\"upColor\",\"color\":\"120,255,120\"},{\"name\":\"neutralColor\",\"color\":\"255,255,245\"},{\"name\":\"downColor\",\"color\":\"255,90,90\"}],\"paths\":[{\"name\":\"line\",\"c1\":\"238,130,238\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\",\"bg\":\"238,130,238\",\"text\":\"255,255,255\"}]}}]},{\"type\":\"STUDY\",\"id\":\"com.melsanex;WILL_R:11\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"WILL_R\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 4\",\"settings\":{\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":11}],\"paths\":[{\"name\":\"line\",\"c1\":\"62,62,255\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\"}],\"shades\":[{\"name\":\"topFill\",\"type\":\"ABOVE\",\"value\":0,\"key1\":\"topGuide\",\"key2\":\"line\",\"color\":\"200,230,255,120\"},{\"name\":\"bottomFill\",\"type\":\"BELOW\",\"value\":0,\"key1\":\"bottomGuide\",\"key2\":\"line\",\"color\":\"255,200,210,120\"}],\"guides\":[{\"name\":\"topGuide\",\"value\":-20,\"line\":true,\"lc\":\"0,255,0\",\"label\":\"0,255,0\",\"text\":\"255,255,255\"},{\"name\":\"middleGuide\",\"value\":-50,\"enabled\":false,\"line\":true,\"dash\":\"3,3\",\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"},{\"name\":\"bottomGuide\",\"value\":-80,\"line\":true,\"lc\":\"255,0,0\",\"label\":\"255,0,0\",\"text\":\"255,255,255\"}]}}]}]");
        ChartTemplate.register(ct4);
      }
      catch (Exception e1)
      {
        // Only printed. A failure part way leaves the earlier DD templates registered and the
        // later ones missing.
        e1.printStackTrace();
      }
    }
  }

}
