package com.melsanex.platform.common;

/**
 * Which features this build offers. Every answer comes from the edition the program is built as
 * (Edition) and the partner it is branded for (BrandInfo.Partner); nothing else is consulted.
 */
public class FeatureAccess {
  private static boolean full() { return Edition.isFull(); }

  /** A feature of the Feature list: data import/export, DOM, replay, trading, VWAP and drawing tools. */
  public static boolean isEnabled(Enums.Feature f) {
    if (f == null) return false;
    switch (f) {
      case TRADE:
      case DATA_EXPORT:
      case DATA_IMPORT:
      case DRAWING:
        return true;
      case ELLIOTT_WAVE:
        return isElliottWaveAllowed();
      case HARMONIC:
        return isHarmonicEnabled();
      default:
        return full();
    }
  }

  public static boolean isTradingEnabled() { return isEnabled(Enums.Feature.TRADE); }
  public static boolean isDOMEnabled() { return isEnabled(Enums.Feature.DOM); }
  public static boolean isTimeAndSalesEnabled() { return full(); }
  public static boolean isOrderFlowEnabled() { return full(); }
  public static boolean isScannerEnabled() { return full(); }
  public static boolean isAlertsAllowed() { return true; }
  public static boolean isMultiWindowEnabled() { return true; }
  public static boolean isChartLinkingEnabled() { return true; }
  public static boolean isCompactAllowed() { return true; }
  public static boolean isFeatureAvailable() { return full(); }
  /** Templates and the other saved-layout features. */
  public static boolean isAvailable() { return true; }
  public static boolean isTradePanelAllowed() { return Edition.hasTradePanel(); }
  /** The order book laid out as a trade panel, as the simple edition shows it. */
  public static boolean isTradePanelLayout() { return Edition.isSimpleEdition(); }

  // Analysis tools
  public static boolean isElliottWaveAllowed() { return full(); }
  public static boolean isElliottWaveEnabled() { return isElliottWaveAllowed(); }
  public static boolean isAutoWaveAllowed() { return full(); }
  public static boolean isHarmonicEnabled() { return full(); }
  public static boolean isFibonacciEnabled() { return true; }
  public static boolean isRegressionEnabled() { return full(); }
  public static boolean isMarkerEnabled() { return true; }
  public static boolean allowsRatioSettings() { return full(); }
  public static boolean allowsWatermark() { return true; }

  // Bar types
  public static boolean hasOrderFlow() { return full(); }
  public static boolean isOfaAllowed() { return hasOrderFlow(); }
  public static boolean hasRenkoBars() { return full(); }
  public static boolean hasRangeBars() { return full(); }
  public static boolean hasPointAndFigure() { return full(); }
  public static boolean hasTickBars() { return true; }
  public static boolean hasSecondBars() { return full(); }

  // Defaults that come with a partner's brand
  public static boolean useOhlcChartDefaults() { return BrandInfo.Partner.isZetaPartner(); }
  public static boolean useBrandedTheme() { return BrandInfo.Partner.isEpsilonPartner(); }
  public static boolean useBundledTemplates() { return Edition.isGammaEdition(); }
  public static boolean useEmbeddedTemplates() { return BrandInfo.Partner.isDeltaPartner(); }
}
