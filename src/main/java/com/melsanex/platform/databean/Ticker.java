package com.melsanex.platform.databean;

import bean.DataBean;
import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.service.TickType;

import java.util.Date;

/**
 * The quote of an instrument: last trade, best bid and ask, the day's open/high/low/close,
 * volumes and open interest. update() sets a value and tells the property listeners under the
 * property name of its TickType ("lastPrice", "bidPrice", ...).
 */
public abstract class Ticker extends DataBean implements Instrument {
  protected final MWInstrument instrument;
  private float lastPrice, lastSize, bidPrice, bidSize, askPrice, askSize;
  private float open, high, low, close, settlement, highPrevDay, lowPrevDay;
  private float dayVolume, avgVolume, yesterdayVolume, openInterest;
  private long lastTimestamp;
  private double commissionRate;

  protected Ticker(MWInstrument instrument) {
    this.instrument = instrument;
  }

  public MWInstrument getInstrument() { return instrument; }
  @Override public String getKey() { return instrument.getKey(); }
  public String getSymbol() { return instrument.getSymbol(); }
  public String getSymbol(ServiceType type) { return instrument.getSymbol(type); }
  /** The exchange the instrument trades on. */
  public String getExchangeSymbol() { return instrument.getExchange(); }
  public String getExchange() { return instrument.getExchange(); }
  public String getCurrency() { return instrument.getCurrency(); }
  public Date getExpiryDate() { return instrument.getExpiryDate(); }
  public double getTickSize() { return instrument.getMinTick(); }
  public float getMinTickFloat() { return instrument.getMinTickFloat(); }
  public double getPointSize() { return instrument.getPointSize(); }
  public double getPointValue() { return instrument.getPointValue(); }
  public int getPLDivisor() { return instrument.getPLDivisor(); }
  public boolean isValueValid(float v) { return instrument.isValueValid(v); }
  /** Replayed (historical) data rather than a live feed. */
  public boolean isReplay() { return false; }

  @Override public float round(float price) { return instrument.round(price); }
  @Override public String format(float price) { return instrument.formatValue(price); }
  @Override public long getStartOfEveningSession(long time) { return instrument.getStartOfEveningSession(time); }
  @Override public long getStartOfDay(long time, boolean rth) { return instrument.getStartOfDay(time, rth); }
  @Override public long getEndOfDay(long time, boolean rth) { return instrument.getEndOfDay(time, rth); }
  @Override public boolean isInsideTradingHours(long time, boolean rth) { return instrument.isInsideTradingHours(time, rth); }
  @Override public String formatPrice(float value) { return instrument.formatValue(value); }

  /** The price as a whole number of ticks. */
  public int priceToInt(float price) { return (int)Math.round(price / instrument.getMinTick()); }

  public float getLastPrice() { return lastPrice; }
  public float getLastSizeAsFloat() { return lastSize; }
  public float getBidPrice() { return bidPrice; }
  public float getBidSizeAsFloat() { return bidSize; }
  public float getAskPrice() { return askPrice; }
  public float getAskSizeAsFloat() { return askSize; }
  public float getOpen() { return open; }
  public float getHigh() { return high; }
  public float getLow() { return low; }
  public float getClose() { return close; }
  public float getSettlement() { return settlement; }
  public float getHighPrevDay() { return highPrevDay; }
  public float getLowPrevDay() { return lowPrevDay; }
  public float getDayVolume() { return dayVolume; }
  public float getAvgVolume() { return avgVolume; }
  public float getYesterdayVolume() { return yesterdayVolume; }
  public float getOpenInterest() { return openInterest; }
  public long getLastTimestamp() { return lastTimestamp; }

  /** Change of the last price from the previous close (the settlement when there is no close). */
  public float getChange() {
    float ref = isValueValid(close) ? close : settlement;
    if (!isValueValid(lastPrice) || !isValueValid(ref)) return 0;
    return round(lastPrice - ref);
  }

  /** Tells the listeners the change again (after the way it is shown changed). */
  public void updateChange() { firePropertyChange("change", null, getChange()); }

  /** The midpoint of bid and ask, or the last price without both. */
  public float getMidOrLast() {
    if (isValueValid(bidPrice) && isValueValid(askPrice)) return round((bidPrice + askPrice) / 2);
    return lastPrice;
  }

  /**
   * The price a position of qty would close at: the bid for a long, the ask for a short, the last
   * price without a quote.
   */
  public float getCurrentPrice(float qty) {
    float p = qty > 0 ? bidPrice : qty < 0 ? askPrice : 0;
    return isValueValid(p) ? p : lastPrice;
  }

  /** Commission per unit traded; none unless a rate is set. */
  public void setCommissionRate(double rate) { commissionRate = rate; }
  public double calcCommission(float qty) { return commissionRate * Math.abs(qty); }

  /** Sets one value and tells the listeners of its property. */
  public void update(TickType type, double value) {
    if (type == null) return;
    Object old;
    float f = (float)value;
    switch (type) {
      case LAST_PRICE: old = lastPrice; lastPrice = f; break;
      case LAST_SIZE: old = lastSize; lastSize = f; break;
      case BID_PRICE: old = bidPrice; bidPrice = f; break;
      case BID_SIZE: old = bidSize; bidSize = f; break;
      case ASK_PRICE: old = askPrice; askPrice = f; break;
      case ASK_SIZE: old = askSize; askSize = f; break;
      case OPEN: old = open; open = f; break;
      case HIGH: old = high; high = f; break;
      case LOW: old = low; low = f; break;
      case CLOSE: old = close; close = f; break;
      case SETTLE: old = settlement; settlement = f; break;
      case HIGH_PREV_DAY: old = highPrevDay; highPrevDay = f; break;
      case LOW_PREV_DAY: old = lowPrevDay; lowPrevDay = f; break;
      case VOLUME: old = dayVolume; dayVolume = f; break;
      case AVG_VOLUME: old = avgVolume; avgVolume = f; break;
      case YESTERDAY_VOLUME: old = yesterdayVolume; yesterdayVolume = f; break;
      case OPEN_INTEREST: old = openInterest; openInterest = f; break;
      case LAST_TIMESTAMP: {
        long o = lastTimestamp;
        lastTimestamp = (long)value;
        firePropertyChange(type.getProperty(), o, lastTimestamp);
        return;
      }
      default: return;
    }
    firePropertyChange(type.getProperty(), old, f);
    if (type == TickType.LAST_PRICE || type == TickType.CLOSE || type == TickType.SETTLE) firePropertyChange("change", null, getChange());
  }

  /** Clears every value (without telling the listeners). */
  public void clear() {
    lastPrice = lastSize = bidPrice = bidSize = askPrice = askSize = 0;
    open = high = low = close = settlement = highPrevDay = lowPrevDay = 0;
    dayVolume = avgVolume = yesterdayVolume = openInterest = 0;
    lastTimestamp = 0;
  }

  @Override
  public Object getProperty(String prop) {
    switch (prop) {
      case "symbol": return getSymbol();
      case "symbolDisplay": return instrument.getSymbolDisplay();
      case "activeContract": { MWInstrument a = instrument.getActiveContract(); return a == null ? getSymbol() : a.getSymbol(); }
      case "settle": return settlement;
      case "lastSize": return lastSize;
      case "bidSize": return bidSize;
      case "askSize": return askSize;
      default: return super.getProperty(prop);
    }
  }

  @Override
  public String format(String prop) {
    switch (prop) {
      case "lastPrice": case "bidPrice": case "askPrice": case "open": case "high": case "low": case "close":
      case "settle": case "highPrevDay": case "lowPrevDay": {
        float v = ((Number)getProperty(prop)).floatValue();
        return isValueValid(v) ? instrument.formatValue(v) : "";
      }
      case "change": return getChange() == 0 ? "" : instrument.formatValue(getChange());
      case "lastTimestamp": return lastTimestamp == 0 ? "" : Util.formatDate(lastTimestamp, "HH:mm:ss");
      default: return Util.toString(getProperty(prop));
    }
  }

  @Override
  public String toString() { return getClass().getSimpleName() + "[" + instrument + "]"; }
}
