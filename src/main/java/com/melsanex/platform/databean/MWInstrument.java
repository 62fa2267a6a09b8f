package com.melsanex.platform.databean;

import com.melsanex.common.Util;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.service.BaseService;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.SymbolUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * A tradable instrument of one data source: symbol, exchange, type, contract details (tick, point
 * value, expiry) and its trading hours. Instruments are kept in a directory keyed by getKey(), the
 * normalized symbol (with the exchange when the source's symbols are not unique) and the source
 * name, e.g. "ESH5:CME.RITHMIC" or "BTCUSDT.BINANCE".
 */
public class MWInstrument implements Instrument {
  private static final Map<String, MWInstrument> directory = new LinkedHashMap<>();
  private static int nextId = 1;

  private final int uniqueId;
  private String symbol, exchange, primaryExchange, currency, underlying, description, sourceDescription, productCode, symbolData;
  private InstrumentType type;
  private ServiceType sourceType;
  private Date expiryDate;
  private double minTick = 0.01, pointSize = 1, pointValue = 1, contractValue, priceMagnifier = 1;
  private int plDivisor;
  private List minTickRules;
  private boolean tickOverride, resolved;
  private Double strikePrice;
  private java.io.File analysisDir;
  private OptionType optionType;

  public MWInstrument(String symbol, InstrumentType type, String exchange, String currency, ServiceType sourceType) {
    synchronized (directory) { uniqueId = nextId++; }
    this.symbol = symbol;
    this.type = type;
    this.exchange = exchange;
    this.currency = currency;
    this.sourceType = sourceType;
    if (type == InstrumentType.CRYPTO_CURRENCY) minTick = SymbolUtil.getCryptoMinTick2(symbol);
  }

  // ---- directory

  /** The registered instrument of the key, or null. */
  public static MWInstrument getByKey(String key) {
    if (key == null) return null;
    synchronized (directory) { return directory.get(key); }
  }

  /** The registered instrument of the symbol (any exchange) from the source, or null. */
  public static MWInstrument get(String symbol, ServiceType type) {
    if (symbol == null) return null;
    String norm = SymbolUtil.normalize(symbol);
    for (MWInstrument i : getAllOf(type)) {
      if (SymbolUtil.normalize(i.symbol).equals(norm)) return i;
    }
    return null;
  }

  /** The registered instrument of the symbol on the exchange from any source, or null. */
  public static MWInstrument get(String symbol, String exchange) {
    for (MWInstrument i : getAllOf(null)) {
      if (SymbolUtil.normalize(i.symbol).equals(SymbolUtil.normalize(symbol)) && (Util.isEmpty(exchange) || Util.compareIgnoreCase(exchange, i.exchange))) return i;
    }
    return null;
  }

  /** Like get(symbol, type) but the symbol must match exactly, case included. */
  public static MWInstrument getStrict(String symbol, ServiceType type) {
    for (MWInstrument i : getAllOf(type)) {
      if (Util.compare(i.symbol, symbol)) return i;
    }
    return null;
  }

  /** The registered instrument of the symbol on the exchange from the source, or null. */
  public static MWInstrument get(String symbol, String exchange, ServiceType type) {
    if (Util.isEmpty(exchange)) return get(symbol, type);
    MWInstrument i = getByKey(buildKey(symbol, exchange, type));
    if (i != null) return i;
    // Sources with unique symbols key without the exchange.
    i = get(symbol, type);
    return i != null && (Util.isEmpty(i.exchange) || Util.compareIgnoreCase(i.exchange, exchange) || type == null || type.isSymbolUnique()) ? i : null;
  }

  /** The instrument of a key, or of a symbol written as "symbol" or "symbol.SOURCE". */
  public static MWInstrument get(String symbolOrKey) {
    MWInstrument i = getByKey(symbolOrKey);
    return i != null ? i : resolveFromKey(symbolOrKey);
  }

  /** The instrument of a unique id. */
  public static MWInstrument get(int id) {
    for (MWInstrument i : (List<MWInstrument>)getAll()) if (i.uniqueId == id) return i;
    return null;
  }

  /** All registered instruments. */
  public static List<MWInstrument> getAll() {
    synchronized (directory) { return new ArrayList<>(directory.values()); }
  }

  private static List<MWInstrument> getAllOf(ServiceType type) {
    List<MWInstrument> l = new ArrayList<>();
    for (MWInstrument i : (List<MWInstrument>)getAll()) if (type == null || i.sourceType == type) l.add(i);
    return l;
  }

  /** Registers the instrument unless one of its key is already there; returns the registered one. */
  public static MWInstrument create(MWInstrument inst) {
    if (inst == null) return null;
    synchronized (directory) {
      MWInstrument existing = directory.get(inst.getKey());
      if (existing != null) return existing;
      directory.put(inst.getKey(), inst);
      return inst;
    }
  }

  /** Registers the instrument, replacing one of the same key. */
  public static MWInstrument createAndRegister(MWInstrument inst) {
    if (inst == null) return null;
    synchronized (directory) { directory.put(inst.getKey(), inst); }
    return inst;
  }

  /** Copies the details of the instrument into the registered one of its key (registering it if new). */
  public static MWInstrument update(MWInstrument inst) {
    MWInstrument existing = getByKey(inst.getKey());
    if (existing == null || existing == inst) return createAndRegister(inst);
    existing.copyFrom(inst);
    return existing;
  }

  /**
   * The instrument of a key written by getKey(): the registered one, or one built from the key (a
   * dated future is generated from its contract rules) and registered.
   */
  public static MWInstrument resolveFromKey(String key) {
    if (Util.isEmpty(key)) return null;
    MWInstrument i = getByKey(key);
    if (i != null) return i;
    int dot = key.lastIndexOf('.');
    ServiceType type = dot > 0 ? ServiceType.read(key.substring(dot + 1)) : null;
    String sym = type == null ? key : key.substring(0, dot);
    String exch = null;
    if (sym.indexOf(':') > 0) {
      exch = sym.substring(sym.indexOf(':') + 1);
      sym = sym.substring(0, sym.indexOf(':'));
    }
    i = get(sym, exch, type);
    if (i != null) return i;
    if (type == null) return null;
    // A futures root keyed without an exchange is the continuous contract of the root (see getKey).
    if (exch == null && type != ServiceType.BINANCE && SymbolUtil.getExchangeCode(sym) != null) {
      i = new MWInstrument(sym, InstrumentType.CONT_FUTURE, SymbolUtil.getExchangeCode(sym), "USD", type);
      i.setUnderlying(sym);
      i.setMinTick(SymbolUtil.getTickSize(sym));
      return createAndRegister(i);
    }
    // A Binance key is a crypto pair, no futures contract: the "/" buildKey dropped goes back before
    // the quote currency, so "BTCUSDT" reads as "BTC/USDT", the symbol the service gives it.
    String quote = type == ServiceType.BINANCE && sym.length() > 5 ? SymbolUtil.getQuoteCurrency(sym) : null;
    if (quote != null && sym.endsWith(quote)) sym = sym.substring(0, sym.length() - quote.length()) + "/" + quote;
    i = type == ServiceType.BINANCE ? null : SymbolUtil.getOrCreateInstrument(sym, type, true);
    if (i != null) return i;
    i = new MWInstrument(sym, type == ServiceType.BINANCE ? InstrumentType.CRYPTO_CURRENCY : InstrumentType.STOCK, exch, "USD", type);
    return createAndRegister(i);
  }

  /** For an expired dated future, the nearest live contract of the same root; else the instrument. */
  public static MWInstrument resolveExpiredContract(MWInstrument inst) {
    if (inst == null || !inst.isFuture() || !inst.isExpired()) return inst;
    MWInstrument next = SymbolUtil.getNearestContract(inst.getUnderlying(), inst.getSourceType());
    return next == null ? inst : create(next);
  }

  /** The nearest live contract of a root among the registered sources' contracts, or null. */
  public static MWInstrument findNearestContract(String root) {
    MWInstrument best = null;
    for (MWInstrument i : (List<MWInstrument>)getAll()) {
      if (!i.isFuture() || i.expiryDate == null || i.isExpired() || !Util.compare(i.getUnderlying(), root)) continue;
      if (best == null || i.getExpiryTime() < best.getExpiryTime()) best = i;
    }
    if (best != null) return best;
    MWInstrument n = SymbolUtil.getNearestContract(root, ServiceType.RITHMIC);
    return n == null ? null : create(n);
  }

  static String buildKey(String symbol, String exchange, ServiceType type) {
    String k = SymbolUtil.normalize(symbol);
    if (!Util.isEmpty(exchange) && type != null && !type.isSymbolUnique()) k += ":" + exchange.toUpperCase();
    return k + "." + (type == null ? "" : type.getName());
  }

  // ---- identity

  /** The key; a continuous contract keys without the exchange, which follows its active contract. */
  public String getKey() { return buildKey(symbol, isCustomContinuous() ? null : exchange, sourceType); }
  public int getUniqueId() { return uniqueId; }
  /** The order defaults of the instrument, or null when it has none. */
  public OrderPreset getOrderPreset() { return listener.PresetStore.get(this); }
  public String getSymbol() { return symbol; }

  /** The symbol in the form the given source uses. */
  public String getSymbol(ServiceType target) {
    if (target == null || sourceType == null || target == sourceType || target.isCompatible(sourceType)) return symbol;
    return SymbolUtil.getSourceSymbol(this, sourceType, target);
  }

  /** The symbol shown to the user: the symbol, with the root's description for continuous contracts. */
  public String getSymbolDisplay() { return symbol; }
  public String getSymbolData() { return symbolData; }
  /** The symbol history is requested under from the source. */
  public String getHistoricalSymbol(ServiceType target) { return getSymbol(target); }
  public String getTitle() {
    if (!Util.isEmpty(description)) return description;
    String d = SymbolUtil.getContractDescription(getUnderlying());
    return Util.isEmpty(d) ? symbol : d;
  }
  public String getDescription() { return !tickOverride && !Util.isEmpty(sourceDescription) ? sourceDescription : getTitle(); }
  public void setDescription(String d) { description = d; }
  public void setSourceDescription(String d) { sourceDescription = d; }
  public String getExchange() { return exchange; }
  /** The exchange as the given source names it. */
  public String getExchange(ServiceType target) { return SymbolUtil.getExchangeFor(exchange, symbol, type, sourceType, target); }
  public void setExchange(String e) { exchange = e; }
  public String getPrimaryExchange() { return Util.isEmpty(primaryExchange) ? exchange : primaryExchange; }
  public String getCurrency() { return currency; }
  public void setCurrency(String c) { currency = c; }
  public InstrumentType getType() { return type; }
  public ServiceType getSourceType() { return sourceType; }
  public String getProductCode() { return productCode; }
  public void setProductCode(String p) { productCode = p; }

  /** The root of a future ("ES" for "ESH5"), the given underlying when set. */
  /**
   * The folder of this instrument's analyses under base: with the common mapping on, every contract
   * of a future shares its root's folder; otherwise each symbol has its own.
   */
  public java.io.File getAnalysisDir(java.io.File base) {
    if (analysisDir == null || !analysisDir.getParentFile().equals(base)) {
      String name = AppSettings.isAnalysisDirMapEnabled() && isFuture() && getUnderlying() != null ? getUnderlying() : symbol;
      analysisDir = new java.io.File(base, name.replaceAll("[^A-Za-z0-9._-]", "_"));
    }
    return analysisDir;
  }

  public void clearAnalysisDirMap() {
    analysisDir = null;
  }

  public String getUnderlying() {
    if (underlying != null) return underlying;
    if (isFuture()) {
      String[] parts = SymbolUtil.splitContractSymbol(symbol);
      if (parts != null) return parts[0];
    }
    return symbol;
  }
  public void setUnderlying(String u) { underlying = u; }

  /** The registered instrument of the underlying, or null. */
  public MWInstrument getUnderlyingInstrument() {
    String u = getUnderlying();
    return Util.compare(u, symbol) ? null : get(u, exchange, sourceType);
  }

  /** The root the per-root settings (e.g. roll settings) are kept under. */
  public String getCommonBase() { return getUnderlying(); }

  // ---- type

  public boolean isFuture() { return type == InstrumentType.FUTURE; }
  public boolean isOption() { return type == InstrumentType.FUTURE_OPTION || optionType != null; }
  public boolean isCash() { return type == InstrumentType.CASH; }
  public boolean isCrypto() { return type == InstrumentType.CRYPTO_CURRENCY; }
  public boolean isIndex() { return type == InstrumentType.INDEX; }
  public boolean isStock() { return type == InstrumentType.STOCK; }
  public boolean isCFD() { return false; }
  public boolean isIB() { return sourceType != null && sourceType.isIB(); }
  public boolean isRithmic() { return sourceType != null && sourceType.isRithmic(); }
  /** A continuous contract kept by the platform, following the current contract of its root. */
  public boolean isCustomContinuous() { return type == InstrumentType.CONT_FUTURE; }
  public boolean isResolved() { return resolved; }
  /** Trades (level 1 prices) are published for it; indexes only publish a value. */
  public boolean isLevel1PriceSupported() { return !isIndex(); }
  /** Intraday history is available (sources giving daily data only have none). */
  public boolean hasIntradayData() { return sourceType != ServiceType.GOOGLE && sourceType != ServiceType.METASTOCK; }
  public void setResolved(boolean r) { resolved = r; }

  // ---- contract

  public Date getExpiryDate() { return expiryDate; }
  public void setExpiryDate(Date d) { expiryDate = d; }
  public long getExpiryTime() { return expiryDate == null ? 0 : expiryDate.getTime(); }

  /** Expired once the expiry day has ended. */
  public boolean isExpired() {
    return expiryDate != null && ServiceHome.getServerTime() >= expiryDate.getTime() + 86400000L;
  }

  /** Expired from the expiry time itself. */
  public boolean isExpiredStrict() {
    return expiryDate != null && ServiceHome.getServerTime() >= expiryDate.getTime();
  }

  /** The month letter of a dated future ("H" for "ESH5"), from the symbol or else the expiry. */
  public String getLetter() {
    String[] parts = SymbolUtil.splitContractSymbol(symbol);
    if (parts != null && parts[1].length() == 1 && Character.isLetter(parts[1].charAt(0)) && !Util.isEmpty(parts[2])) return parts[1];
    if (expiryDate == null) return "";
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
    c.setTime(expiryDate);
    return "FGHJKMNQUVXZ".substring(c.get(Calendar.MONTH), c.get(Calendar.MONTH) + 1);
  }

  /** For a continuous contract its current dated contract (by the roll settings); else itself. */
  public MWInstrument getActiveContract() {
    if (!isCustomContinuous()) return this;
    MWInstrument c = SymbolUtil.getCurrentContract(getUnderlying(), sourceType);
    return c == null ? null : create(c);
  }

  /** The roll settings given, else those kept for the root. */
  public RollSettings getRollSettings(RollSettings rs) {
    return rs != null ? rs : AppSettings.getRollSettings(this);
  }

  public Double getStrikePrice() { return strikePrice; }
  public void setStrikePrice(double p) { strikePrice = p; }
  public OptionType getOptionType() { return optionType; }
  public void setOptionType(OptionType t) { optionType = t; }

  // ---- prices

  public double getMinTick() { return minTick; }
  public float getMinTickFloat() { return (float)minTick; }
  public void setMinTick(double t) { if (t > 0) minTick = t; }
  public boolean isTickOverride() { return tickOverride; }
  public void setTickOverride(boolean b) { tickOverride = b; }
  public List getMinTickRules() { return minTickRules; }
  public void setMinTickRules(List rules) { minTickRules = rules; }
  /** Size of one point for P&L: a price move of pointSize is worth pointValue per unit. */
  public double getPointSize() { return pointSize; }
  public void setPointSize(double s) { if (s > 0) pointSize = s; }
  public double getPointValue() { return pointValue; }
  public void setPointValue(double v) { pointValue = v; }
  public double getContractValue() { return contractValue; }
  public void setContractValue(double v) { contractValue = v; }
  /** P&L from the source is divided by this when above zero. */
  public int getPLDivisor() { return plDivisor; }
  public void setPLDivisor(int d) { plDivisor = d; }
  /** Prices from the source are multiplied by this when above one (e.g. yen futures). */
  public double getPriceMagnifier() { return priceMagnifier; }
  public void setPriceMagnifier(double m) { priceMagnifier = m; }

  /** Rounds to the nearest tick. */
  @Override
  public float round(float price) { return (float)round((double)price); }

  public double round(double price) {
    if (minTick <= 0 || Double.isNaN(price) || Double.isInfinite(price)) return price;
    BigDecimal tick = BigDecimal.valueOf(minTick);
    BigDecimal ticks = BigDecimal.valueOf(price).divide(tick, 0, java.math.RoundingMode.HALF_UP);
    return ticks.multiply(tick).doubleValue();
  }

  /** Rounds a quantity: whole units, or the crypto lot step. */
  public float roundQty(float qty) {
    if (isCrypto()) return (float)(Math.round(qty * 1e8) / 1e8);
    return Math.round(qty);
  }

  /** A price is valid when it is a real, non-zero number. */
  public boolean isValueValid(float v) {
    return v != 0 && !Float.isNaN(v) && !Float.isInfinite(v) && v != Float.MAX_VALUE && v != -Float.MAX_VALUE;
  }

  public int getDecimals() {
    return Math.max(0, BigDecimal.valueOf(minTick).stripTrailingZeros().scale());
  }

  /** The price with the tick's decimals. */
  @Override
  public String format(float value) { return formatValue(value); }

  /** The price with the tick's decimals. */
  public String formatValue(float value) {
    return BigDecimal.valueOf(round((double)value)).setScale(getDecimals(), java.math.RoundingMode.HALF_UP).toPlainString();
  }

  /**
   * P&L of qty units (negative for short) from entry to exit in the instrument's currency; the
   * currency asked for is the account's and no conversion rate is known here, so amounts in
   * another currency are returned as they are.
   */
  public double calcPnLAndConvert(float entry, float exit, float qty, String currency) {
    // Worked out on the prices and quantity as written (74.12, not the float nearest it), so whole
    // ticks give whole amounts. A price that is no number gives none, as a float sum would.
    if (!Float.isFinite(entry) || !Float.isFinite(exit) || !Float.isFinite(qty)) return Double.NaN;
    BigDecimal pnl = decimal(exit).subtract(decimal(entry)).multiply(BigDecimal.valueOf(pointValue)).multiply(decimal(qty))
        .divide(BigDecimal.valueOf(pointSize), java.math.MathContext.DECIMAL64);
    if (plDivisor > 0) pnl = pnl.divide(BigDecimal.valueOf(plDivisor), java.math.MathContext.DECIMAL64);
    return pnl.doubleValue();
  }

  private static BigDecimal decimal(float v) {
    return new BigDecimal(Float.toString(v));
  }

  // ---- trading defaults

  public float getDefaultQuantity() {
    List<Float> q = getPresetQuantities();
    return q.isEmpty() ? 1 : q.get(0);
  }

  /** Quantities offered as presets in the order windows. */
  public List<Float> getPresetQuantities() {
    if (isCrypto()) {
      // Multiples of the step as written: 0.01 * 10 is 0.1, not a float sum's 0.099999994.
      BigDecimal step = decimal((float) Math.max(minTick, 0.001));
      List<Float> v = new ArrayList<>();
      for (int m : new int[] {1, 5, 10, 50, 100}) v.add(step.multiply(BigDecimal.valueOf(m)).floatValue());
      return v;
    }
    return new ArrayList<>(Arrays.asList(1f, 2f, 3f, 5f, 10f));
  }

  /** Futures default to DAY orders, 24-hour markets to GTC. */
  public TIF getDefaultTIF() { return isCrypto() || isCash() ? TIF.GTC : TIF.DAY; }

  /** The connected service giving this instrument's live data, or null. */
  public BaseService getRealTimeService() { return ServiceHome.getRealTimeService(this); }

  // ---- trading hours

  public TradingHours getTradingHours() {
    TradingHours h = TradingHours.get(SymbolUtil.getTradingHoursName(getUnderlying(), sourceType));
    if (h != null) return h;
    if (isCrypto() || isCash()) return TradingHours.get(TradingHours.ALWAYS);
    if (isStock() || isIndex()) return TradingHours.get(TradingHours.US_STOCK);
    return TradingHours.get(TradingHours.CME_EQUITY);
  }

  public boolean isInsideTradingHours(long time, boolean rth) { return getTradingHours().isInside(time, rth); }
  public long getStartOfDay(long time, boolean rth) { return getTradingHours().getStartOfDay(time, rth); }
  public long getEndOfDay(long time, boolean rth) { return getTradingHours().getEndOfDay(time, rth); }
  public long getStartOfNextDay(long time, boolean rth) { return getTradingHours().getStartOfNextDay(time, rth); }
  @Override
  public long getStartOfEveningSession(long time) { return getTradingHours().getStartOfEveningSession(time); }

  /** Copies the contract details of another description of this instrument. */
  public void copyFrom(MWInstrument o) {
    if (o == null || o == this) return;
    if (!Util.isEmpty(o.exchange)) exchange = o.exchange;
    if (!Util.isEmpty(o.currency)) currency = o.currency;
    if (o.underlying != null) underlying = o.underlying;
    if (o.description != null) description = o.description;
    if (o.sourceDescription != null) sourceDescription = o.sourceDescription;
    if (o.productCode != null) productCode = o.productCode;
    if (o.type != null) type = o.type;
    if (o.expiryDate != null) expiryDate = o.expiryDate;
    if (!tickOverride) minTick = o.minTick;
    if (o.minTickRules != null) minTickRules = o.minTickRules;
    pointSize = o.pointSize;
    pointValue = o.pointValue;
    contractValue = o.contractValue;
    plDivisor = o.plDivisor;
    priceMagnifier = o.priceMagnifier;
    if (o.strikePrice != null) strikePrice = o.strikePrice;
    if (o.optionType != null) optionType = o.optionType;
    resolved = resolved || o.resolved;
  }

  @Override
  public boolean equals(Object o) {
    return o == this || (o instanceof MWInstrument && getKey().equals(((MWInstrument)o).getKey()));
  }

  @Override
  public int hashCode() { return SymbolUtil.normalize(String.valueOf(symbol)).hashCode(); }

  @Override
  public String toString() { return symbol + (Util.isEmpty(exchange) ? "" : "." + exchange); }
}
