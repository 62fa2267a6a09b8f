package com.melsanex.platform.sdk.common;

/** The enumerations of the study and drawing SDK, each a nested type. */
public class Enums {

  /** The price data bars are built from. (No constant is named in the code; these are the chosen ones.) */
  public enum BarData {
    LAST,
    BID,
    ASK,
    MIDPOINT
  }

  /** How bars are formed: by time (LINEAR), by ticks, volume, range, or the brick and reversal kinds. */
  public enum BarSizeType {
    LINEAR,
    TICK,
    CONSTANT_VOLUME,
    RANGE,
    RENKO,
    HYBRID_RENKO,
    NT_RENKO,
    POINT_AND_FIGURE,
    REVERSAL,
    BID_ASK,
    OFA,
    OFA_LINEAR
  }

  /** The time unit of a time bar. */
  public enum IntervalType {
    MILLISECOND,
    SECOND,
    MINUTE,
    DAY,
    WEEK,
    MONTH
  }

  /** The data and trading services, one for each family of connections. */
  public enum Service {
    AMP,
    ATC,
    BARCHART,
    BINANCE,
    BITSTAMP,
    COINBASE,
    COINIGY,
    CQG,
    CRYPTO_COMPARE,
    DAW,
    DEEP_DISCOUNT,
    DIRECTFX,
    DITTO_TRADE,
    DORMAN,
    DRIVE_WEALTH,
    DT,
    DXFEED,
    EDGE_CLEAR,
    EMINI_FUTURES,
    ESIGNAL,
    FOREX,
    FXCM,
    GLOBAL_DATA_FEEDS,
    GOOGLE,
    IB,
    IQFEED,
    KRAKEN,
    METASTOCK,
    MONEYNET,
    OANDA,
    OEC,
    OPTIMUS,
    QUESTRADE,
    RITHMIC,
    SAXO_BANK,
    STAGE5,
    TDA,
    TF4L,
    TOP_STEP,
    TRADEKING,
    TRADE_PRO_FUTURES,
    TRADE_STATION,
    TRADIER,
    TRANSACT,
    TRUEDATA
  }

  /** The shape drawn around a text. */
  public enum TextOutline {
    CIRCLE
  }
}
