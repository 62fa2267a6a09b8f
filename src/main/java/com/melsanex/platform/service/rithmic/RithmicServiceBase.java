/*
 * Supplies the shared Rithmic capability profile: which environments, aggregation modes,
 * instrument types, exchanges, order types, time-in-force choices and table columns apply, and
 * which features are switched on or off. The constructor fills the environment, data-service and
 * aggregation lists once, and a subclass can replace the environment list by calling
 * setEnvironments after super. The futures symbol and category lists are rebuilt from SymbolUtil's
 * Rithmic contracts on each call, while the default symbols are computed lazily and then cached.
 * Most capability queries ignore their instrument argument and return fixed answers.
 */
package com.melsanex.platform.service.rithmic;

import com.melsanex.common.SymbolEntry;
import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.FuturesCategory;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.Labels;
import com.melsanex.platform.databean.Columns;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TableColumnInfo;
import com.melsanex.platform.service.BaseService2;
import com.melsanex.platform.service.ExpiringContract;
import com.melsanex.platform.service.SymbolUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for Rithmic based services.
 */
public class RithmicServiceBase extends BaseService2 {
  /**
   * The getters hand out these same list objects rather than copies, so anything that edits a
   * returned list changes this service's state.
   */
  protected List environments;
  protected List aggregationOptions;
  protected List dataServiceTypes;
  /**
   * Filled by getDefaultSymbols; it stays null until at least one nearest contract resolves, so
   * the lookups are repeated on every call until then.
   */
  protected String[] defaultSymbols;

  public RithmicServiceBase(ServiceType type) {
    super(type);
    // The default environment set for plain Rithmic services; PartnerRithmicService overwrites it
    // right after this constructor returns, because setEnvironments allocates a new list.
    setEnvironments(REnv.PAPER_TRADING, REnv.CHICAGO, REnv.RITHMIC_04_COLO, REnv.RITHMIC_04_AURORA, REnv.SPEED_UP,
      REnv.EUROPE, REnv.SAO_PAOLO, REnv.SINGAPORE, REnv.TOKYO,
      REnv.PAPER_CHICAGO, REnv.PAPER_EUROPE, REnv.PAPER_SAO_PAOLO, REnv.PAPER_SINGAPORE, REnv.PAPER_TOKYO, REnv.SIMULATED);
    // Exposed through getDataServiceTypes, even though hasDataServiceSelector reports false.
    dataServiceTypes = Util.list(ServiceType.BARCHART, ServiceType.IQFEED, ServiceType.ESIGNAL);
    aggregationOptions = Util.list(new SymbolEntry(Labels.get("LBL_NON_AGGREGATED"), "NON_AGG"), new SymbolEntry(Labels.get("LBL_AGGREGATED"), "AGG"));
    // On Windows a third gateway entry is appended, so the list has three options there and two
    // elsewhere.
    if (Util.isWindows()) aggregationOptions.add(new SymbolEntry(Labels.get("LBL_RTRADER_GATEWAY"), "GATEWAY"));
  }

  @Override
  public String getEnvironmentLabel() {
    return localize("LBL_RITHMIC_ENV");
  }

  @Override
  public String getDataLabel() {
    return localize("LBL_RITHMIC_DATA");
  }

  @Override
  public boolean usesEnvironments() {
    return true;
  }

  @Override
  public List getAggregationOptions() {
    return aggregationOptions;
  }


  /**
   * Replaces rather than extends the environment list: each call starts a new ArrayList, so only
   * the last call's values remain. Each entry pairs the enum's toString text with its constant
   * name, and an empty argument list leaves the service with no environments.
   */
  protected void setEnvironments(REnv ... e) {
    environments = new ArrayList();
    for (REnv env : e) {
      environments.add(new SymbolEntry(env.toString(), env.name()));
    }
  }

  @Override
  public boolean hasDataServiceSelector() { return false; }

  /** Used to determine if the symbols search panel appears that allows searching for instruments based on string matching */
  @Override
  public boolean hasSymbolSearch() { return true; }

  /** Returns the set of instrument types that this account supports. */
  @Override
  public InstrumentType[] getInstrumentTypes() {
    // A new array is built on each call, so editing the returned array does not affect later
    // calls.
    return new InstrumentType[] { InstrumentType.FUTURE, InstrumentType.SPREAD, InstrumentType.FUTURE_OPTION };
  }

  /** Returns the list of exchanges that this account supports. */
  @Override
  public List getExchangeList() {
    // Built anew on every call, with 17 entries in the listed order from AMEX to NYMEX; each entry
    // pairs a short exchange code with a display name.
    List l = new ArrayList();
    l.add(new SymbolEntry("AMEX", "American Stock Exchange"));
    l.add(new SymbolEntry("ARCA", "ARCA"));
    l.add(new SymbolEntry("BATS", "BATS"));
    l.add(new SymbolEntry("BYX", "BYX"));
    l.add(new SymbolEntry("CME", "Chicago Merchantile Exchange"));
    l.add(new SymbolEntry("CBOT", "Chicago Board Of Trade"));
    l.add(new SymbolEntry("COMEX", "Commodities Exchange Center"));
    l.add(new SymbolEntry("EUREX", "European Exchange"));
    l.add(new SymbolEntry("HSFX", "HSFX"));
    l.add(new SymbolEntry("KCBT", "KCBT"));
    l.add(new SymbolEntry("ICE", "International Commodities Exchange"));
    l.add(new SymbolEntry("LIFFE", "LIFFE"));
    l.add(new SymbolEntry("MATIF", "MATIF"));
    l.add(new SymbolEntry("MGEX", "MGEX"));
    l.add(new SymbolEntry("NLX", "NLX"));
    l.add(new SymbolEntry("NYBOT", "New York Board Of Trade"));
    l.add(new SymbolEntry("NYMEX", "New York Mercantile Exchange"));
    return l;
  }

  @Override
  public List getFuturesSymbols() {
    List l = new ArrayList();
    // Reads the full Rithmic contract list on every call and converts each contract with toEntry,
    // keeping its order; an empty contract list gives an empty result.
    List<ExpiringContract> list = SymbolUtil.getAllRithmicContracts();
    for(ExpiringContract ec : list) {
      l.add(toEntry(ec));
    }
    return l;
  }

  @Override
  public List getFuturesCategories() {
    List l = new ArrayList();
    // The contract list is fetched once per call and shared by all nine categoryEntry calls, so
    // every category is derived from the same snapshot; the order of the adds sets the order of
    // the returned list.
    List<ExpiringContract> list = SymbolUtil.getAllRithmicContracts();
    l.add(categoryEntry("Indices", list, FuturesCategory.INDEX));
    l.add(categoryEntry("Energies", list, FuturesCategory.ENERGY));
    l.add(categoryEntry("Grains", list, FuturesCategory.GRAIN));
    l.add(categoryEntry("Metals", list, FuturesCategory.METAL));
    l.add(categoryEntry("Currencies", list, FuturesCategory.CURRENCY));
    l.add(categoryEntry("Financials", list, FuturesCategory.FINANCIAL));
    l.add(categoryEntry("Softs", list, FuturesCategory.SOFT));
    l.add(categoryEntry("Eurex", list, FuturesCategory.EUREX));
    l.add(categoryEntry("Crypto", list, FuturesCategory.CRYPTO));
    return l;
  }

  @Override
  public boolean supportsBracketOrders() { return true; }

  @Override
  public boolean supportsOrderModify() { return true; }

  @Override
  public boolean supportsOrderReplace() { return true; }

  /** Called for futures to determine if an option can look up the futures expiration based on the option expiration. */
  @Override
  public boolean supportsExpiryLookup() { return false; }

  @Override
  public boolean supportsStopOrders() { return true; }

  /** Returns a list of environments that are supported by this service */
  @Override
  public List getEnvironments() { return environments; }

  @Override
  public boolean supportsCancelAll() { return true; }

  /** Returns a set of service types that this service can use for data. */
  @Override
  public List getDataServiceTypes() { return dataServiceTypes; }

  /** Returns the set of order types that are supported for the specified instrument. */
  @Override
  public OrderType[] getOrderTypes(MWInstrument instrument) {
    // The same six order types are offered whatever instrument is passed, null included.
    return new OrderType[] { OrderType.MKT, OrderType.LMT, OrderType.STP, OrderType.STPLMT, OrderType.LIT, OrderType.TRAIL };
  }

  @Override
  public TableColumnInfo[] getOrderColumns() {
    return Columns.Order.RITHMIC;
  }

  @Override
  public TableColumnInfo[] getPositionColumns() {
    return Columns.Position.RITHMIC;
  }

  /** Returns true if this account supports an account list */
  @Override
  public boolean supportsAccountList() { return true; }

  @Override
  public TableColumnInfo[] getAccountColumns() {
    return Columns.Account.RITHMIC;
  }

  /** Returns true if this account supports positions. */
  @Override
  public boolean supportsPositions() { return true; }

  /** Returns true if this account supports trade history */
  @Override
  public boolean supportsTradeHistory() { return false; }

  /** Returns true if this account supports showing closed positions. */
  @Override
  public boolean supportsClosedPositions() { return true; }

  /**
   * Every symbol list is accepted; the argument is never examined.
   */
  @Override
  public boolean supportsSymbolList(List symbols) { return true; }

  @Override
  public boolean supportsOrderTicket() { return true; }

  /** Returns the set of time in force options that are supported for the specified instrument and order type. */
  @Override
  public TIF[] getTifOptions(MWInstrument instrument, OrderType orderType) {
    // The same four time-in-force choices are returned regardless of instrument and order type.
    return new TIF[] { TIF.DAY, TIF.GTC, TIF.FOC, TIF.IOC };
  }

  @Override
  public boolean supportsLevelTwo() {
    // Reports no level-two support, although supportsDepth returns true for every instrument; the
    // two flags are answered separately.
    return false;
  }

  @Override
  public TableColumnInfo[] getClosedPositionColumns() {
    return Columns.ClosedPosition.RITHMIC;
  }

  @Override
  public TableColumnInfo[] getTradeHistoryColumns() {
    // Columns are supplied here even though supportsTradeHistory reports false.
    return Columns.TradeHistory.RITHMIC;
  }

  @Override
  public boolean supportsAutoFill() {
    return false;
  }

  @Override
  public String[] getDefaultSymbols() {
    // Lazy cache: the nearest-contract lookups run only while defaultSymbols is null. If none of
    // the eleven roots resolves, the field stays null and null is returned, so the lookups run
    // again on the next call.
    if (defaultSymbols == null) {
      MWInstrument esInst = MWInstrument.findNearestContract("ES");
      MWInstrument ymInst = MWInstrument.findNearestContract("YM");
      MWInstrument nqInst = MWInstrument.findNearestContract("NQ");
      MWInstrument clInst = MWInstrument.findNearestContract("CL");
      MWInstrument gcInst = MWInstrument.findNearestContract("GC");
      MWInstrument siInst = MWInstrument.findNearestContract("SI");
      MWInstrument zcInst = MWInstrument.findNearestContract("ZC");
      MWInstrument geInst = MWInstrument.findNearestContract("GE");
      MWInstrument audInst = MWInstrument.findNearestContract("6A");
      MWInstrument gbpInst = MWInstrument.findNearestContract("6B");
      MWInstrument cadInst = MWInstrument.findNearestContract("6C");

      // Each resolved contract adds its service-specific symbol in the fixed order ES, YM, NQ, CL,
      // GC, SI, ZC, GE, 6A, 6B, 6C, and unresolved roots are skipped without leaving a gap. For
      // example, if only ES and CL resolve, the result holds two symbols with ES's first.
      List<String> symbols = new ArrayList();
      if (esInst != null) symbols.add(esInst.getSymbol(getServiceType()));
      if (ymInst != null) symbols.add(ymInst.getSymbol(getServiceType()));
      if (nqInst != null) symbols.add(nqInst.getSymbol(getServiceType()));
      if (clInst != null) symbols.add(clInst.getSymbol(getServiceType()));
      if (gcInst != null) symbols.add(gcInst.getSymbol(getServiceType()));
      if (siInst != null) symbols.add(siInst.getSymbol(getServiceType()));
      if (zcInst != null) symbols.add(zcInst.getSymbol(getServiceType()));
      if (geInst != null) symbols.add(geInst.getSymbol(getServiceType()));
      if (audInst != null) symbols.add(audInst.getSymbol(getServiceType()));
      if (gbpInst != null) symbols.add(gbpInst.getSymbol(getServiceType()));
      if (cadInst != null) symbols.add(cadInst.getSymbol(getServiceType()));
      // An empty list is not cached, so callers get null rather than an empty array.
      if (!Util.isEmpty(symbols))
        defaultSymbols = symbols.toArray(new String[0]);
    }
    return defaultSymbols;
  }
  
  @Override
  public boolean supportsOrderHistory() {
    return true;
  }
  
  @Override
  public boolean supportsPnlUpdates() {
    return true;
  }

  @Override
  public boolean supportsTickers() { return true; }

  @Override
  public boolean supportsQuoteUpdates() { return true; }

  /** Returns true if the specified instrument supports realtime quotes */
  @Override
  public boolean supportsQuotes(MWInstrument instrument) { return true; }

  /** Returns true if this instrument supports level 2 (market depth) */
  @Override
  public boolean supportsDepth(MWInstrument instrument) { return true; }

  /** Return true if the given instrument can be traded. */
  @Override
  public boolean canTrade(MWInstrument instrument) { return true; }

  /** Return true if this account supports delayed data */
  @Override
  public boolean supportsDelayedData() { return false; }

  /** Returns the set of call columns that are supported for this instrument. */
  @Override
  public TableColumnInfo[] getCallColumns() { return Columns.CallPut.RITHMIC_CALL_COLS; }

  /** Returns the set of put columns that are supported for this instrument. */
  @Override
  public TableColumnInfo[] getPutColumns() { return Columns.CallPut.RITHMIC_PUT_COLS; }

  @Override
  public TableColumnInfo[] getDefaultCallColumns() { return Columns.CallPut.RITHMIC_DEFAULT_CALL_COLS; }

  @Override
  public TableColumnInfo[] getDefaultPutColumns() { return Columns.CallPut.RITHMIC_DEFAULT_PUT_COLS; }

  @Override
  public String[] getExcludedSymbols() { return null; }

  @Override
  public TableColumnInfo[] getDefaultTickerColumns() {
    // A fixed array is rebuilt on each call; it mixes instrument, ticker and position columns,
    // with the position quantity, unrealized PnL and account columns placed last.
    return new TableColumnInfo[] { Columns.Instrument.SYMBOL, Columns.Instrument.ACTIVE_CONTRACT, Columns.Instrument.EXCHANGE, Columns.Instrument.CURRENCY, Columns.Instrument.TYPE,
        Columns.Ticker.LAST_PRICE,
        Columns.Ticker.LAST_SIZE, Columns.Ticker.ASK_PRICE, Columns.Ticker.BID_PRICE,Columns.Ticker.MIDPOINT, Columns.Ticker.ASK_SIZE, Columns.Ticker.BID_SIZE, Columns.Ticker.BID_ASK_SIZE, Columns.Ticker.SPREAD, Columns.Ticker.LAST_TIMESTAMP,
        Columns.Instrument.EXPIRY_DATE, Columns.Ticker.OPEN, Columns.Ticker.CLOSE, Columns.Ticker.SETTLE, Columns.Ticker.VOLUME, Columns.Ticker.OPEN_INTEREST,
        Columns.Ticker.CHANGE, Columns.Ticker.CHANGE_PER, Columns.Ticker.INV_CHANGE, Columns.Ticker.INV_CHANGE_PER, Columns.Ticker.PERCENT_OFF_HIGH, Columns.Ticker.PERCENT_OFF_LOW, Columns.Ticker.PERCENT_OFF_OPEN,
        Columns.Ticker.DAY_RANGE, Columns.Ticker.DAY_RANGE_PERCENT, Columns.Ticker.HIGH, Columns.Ticker.LOW,
        Columns.Instrument.DESCRIPTION, Columns.Instrument.NOTES, Columns.Ticker.POSITION, Columns.Ticker.UNREALIZED_PNL, Columns.Ticker.PIPS, Columns.Ticker.AVG_PRICE,
        Columns.Position.QUANTITY, Columns.Position.UNREALIZED_PNL, Columns.Position.ACCOUNT
    };
  }

  @Override
  public TableColumnInfo[] getDefaultQuoteColumns() {
    // A shorter default set than the ticker columns, with no instrument metadata beyond symbol and
    // expiry and no position columns.
    return new TableColumnInfo[] { Columns.Instrument.SYMBOL, Columns.Ticker.LAST_PRICE,
        Columns.Ticker.CHANGE, Columns.Ticker.CHANGE_PER, Columns.Ticker.BID_PRICE, Columns.Ticker.BID_SIZE, Columns.Ticker.ASK_PRICE, Columns.Ticker.ASK_SIZE, Columns.Ticker.LAST_TIMESTAMP,
        Columns.Instrument.EXPIRY_DATE, Columns.Ticker.OPEN, Columns.Ticker.CLOSE, Columns.Ticker.SETTLE,
        Columns.Ticker.LOW, Columns.Ticker.HIGH, Columns.Ticker.VOLUME, Columns.Ticker.OPEN_INTEREST };
  }

  @Override
  public int[] getHistoryRange(MWInstrument instrument) { return new int[] { 1, 1440 }; }

  @Override
  public boolean supportsRealtime(MWInstrument instrument) { return true; }

  @Override
  public boolean supportsMarketData(MWInstrument instrument) { return true; }

  @Override
  public boolean supportsTickerList() { return true; }

  /** Returns true if this service supports historical data */
  @Override
  public boolean supportsHistory() { return true; }    

  @Override
  public boolean supportsQuoteRequests() { return true; }

  @Override
  public boolean isTradable(MWInstrument instrument) {
    // A null instrument counts as tradable, so only a non-null instrument whose underlying is 6E
    // is rejected; an underlying of ES, for example, returns true.
    if (instrument == null) return true;
    // 6E contracts are excluded from trading
    return !Util.in(instrument.getUnderlying(), new String[] { "6E" });
  }
}
