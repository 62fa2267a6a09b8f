/*
 * Describes the Binance service to the platform: capability flags, a fixed catalogue of crypto
 * pairs with default symbols, presets and table layouts, and order types read per symbol from
 * exchange symbol info. Most methods return a constant or a freshly built list. getOrderTypes
 * looks the instrument up through BinanceService2.findSymbolInfo and parseOrderType, and
 * isMarginAccount inspects the account's type. The service type passed to the superclass is also
 * the one getOrderTypes uses to resolve an instrument's symbol.
 */
package binance;

import com.melsanex.common.SymbolEntry;
import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Columns;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TableColumnInfo;
import com.melsanex.platform.service.DefaultPresetSpec;
import com.melsanex.platform.service.FuturesContract;
import com.melsanex.platform.service.BaseService2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BinanceService extends BaseService2 {
  /**
   * Built once per service instance from three localized labels, each paired with a side-effect
   * code; getAccountSideEffects returns this same list for every account, margin or not.
   */
  private List sideEffectOptions = Util.list(createOption(localize("LBL_NORMAL"), "NO_SIDE_EFFECT"), createOption(localize("LBL_BORROW"), "MARGIN_BUY"), createOption(localize("LBL_REPAY"), "AUTO_REPAY"));
  
  public BinanceService() {
    super(ServiceType.BINANCE);
  }
  
  @Override
  public String getTitleKey() {
    return "MSG_LOGIN_BINANCE";
  }
  
  @Override
  public boolean hasSymbolSearch() {
    return true;
  }
  
  @Override
  public boolean supportsTrailingStops() {
    return true;
  }
  
  @Override
  public boolean supportsNetOrders() {
    return false;
  }
  
  @Override
  public boolean supportsHedging() {
	return true;  
  }

  @Override
  public InstrumentType[] getInstrumentTypes() {
    // Only crypto currencies are offered, which is also the type used by every default preset.
    return new InstrumentType[] {InstrumentType.CRYPTO_CURRENCY};
  }
  
  @Override
  public TableColumnInfo[] getTickColumns() { return Columns.Tick.BINANCE; }
  
  @Override
  public List getExchangeList() {
    // A single exchange entry, whose name matches the exchange string given to every instrument in
    // getAvailableInstruments and to the futures contract.
    return Util.list(new SymbolEntry("Binance", "Binance"));
  }
  
  @Override
  public String[] getDefaultSymbols() {
    // Every default symbol also appears in getAvailableInstruments, getDefaultPresets and
    // getFuturesContracts, so a symbol added here should be added to those lists too.
    return new String[] {"BTC/USDT", "BCH/USDT", "ETH/USDT", "LTC/USDT", "XRP/USDT", "BCH/BTC", "BTC/EUR"};
  }
  
  @Override
  public List getAvailableInstruments() {  
    // Builds a new list of 27 pairs on each call: five or six per base coin (BTC, BCH, ETH, LTC,
    // XRP), quoted in USDT, USDC, BUSD, TUSD, euro or Bitcoin.
    List all = new ArrayList<>();
    String exchange = "Binance";

    // The last argument differs by pair: 0.01 for most stablecoin and euro quotes, 0.0001 for XRP
    // pairs outside Bitcoin, and values from 0.0001 down to 0.00000001 for Bitcoin quotes.
    all.add(createInstrument("BTC/USDT", "Bitcoin/USDT", exchange, 0.01));
    all.add(createInstrument("BTC/USDC", "Bitcoin/USDC", exchange, 0.01));
    all.add(createInstrument("BTC/BUSD", "Bitcoin/BUSD", exchange, 0.01));
    all.add(createInstrument("BTC/TUSD", "Bitcoin/TUSD", exchange, 0.01));
    all.add(createInstrument("BTC/EUR", "Bitcoin/European Euro", exchange, 0.01));

    all.add(createInstrument("BCH/USDT", "Bitcoin Cash/USDT", exchange, 0.01));
    all.add(createInstrument("BCH/USDC", "Bitcoin Cash/USDC", exchange, 0.01));
    all.add(createInstrument("BCH/BUSD", "Bitcoin Cash/BUSD", exchange, 0.01));
    all.add(createInstrument("BCH/TUSD", "Bitcoin Cash/TUSD", exchange, 0.01));
    all.add(createInstrument("BCH/BTC", "Bitcoin Cash/Bitcoin", exchange, 0.0001));

    all.add(createInstrument("ETH/USDT", "Etherium/USDT", exchange, 0.01));
    all.add(createInstrument("ETH/USDC", "Etherium/USDC", exchange, 0.01));
    all.add(createInstrument("ETH/BUSD", "Etherium/BUSD", exchange, 0.01));
    all.add(createInstrument("ETH/TUSD", "Etherium/TUSD", exchange, 0.01));
    all.add(createInstrument("ETH/EUR", "Etherium/European Euro", exchange, 0.01));
    all.add(createInstrument("ETH/BTC", "Etherium/Bitcoin", exchange, 0.000001));
  
    all.add(createInstrument("LTC/USDT", "Litecoin/USDT", exchange, 0.01));
    all.add(createInstrument("LTC/USDC", "Litecoin/USDC", exchange, 0.01));
    all.add(createInstrument("LTC/BUSD", "Litecoin/BUSD", exchange, 0.01));
    all.add(createInstrument("LTC/TUSD", "Litecoin/TUSD", exchange, 0.01));
    all.add(createInstrument("LTC/BTC", "Litecoin/Bitcoin", exchange, 0.00001));

    all.add(createInstrument("XRP/USDT", "Ripple/USDT", exchange, 0.0001));
    all.add(createInstrument("XRP/USDC", "Ripple/USDC", exchange, 0.0001));
    all.add(createInstrument("XRP/BUSD", "Ripple/BUSD", exchange, 0.0001));
    all.add(createInstrument("XRP/TUSD", "Ripple/TUSD", exchange, 0.0001));
    all.add(createInstrument("XRP/EUR", "Ripple/European Euro", exchange, 0.0001));
    all.add(createInstrument("XRP/BTC", "Ripple/Bitcoin", exchange, 0.00000001));

    return all;
  }
  
  @Override
  public List getFuturesContracts() {
    // One contract on the Binance exchange listing twelve symbols, the same twelve that
    // getDefaultPresets covers.
    return Util.list(new FuturesContract("Binance", "BTC/USDT", "BTC/EUR", "BCH/USDT", "BCH/BTC", "ETH/USDT", "ETH/EUR", "ETH/BTC", "LTC/USDT", "LTC/BTC", "XRP/USDT", "XRP/EUR", "XRP/BTC"));
  }
  
  @Override
  public List getDefaultPresets() {
    List<DefaultPresetSpec> presets = new ArrayList<>();
    // Twelve presets, one per symbol in getFuturesContracts, all good-till-cancelled with the
    // final flag false; the three numbers scale with the pair, e.g. 0.005, 0.001 and 500 for BTC
    // pairs against 200, 10 and 100 for XRP/USDT and XRP/EUR.
    presets.add(new DefaultPresetSpec(InstrumentType.CRYPTO_CURRENCY, "BTC/USDT", TIF.GTC, 0.005f, 0.001f, 500, false));
    presets.add(new DefaultPresetSpec(InstrumentType.CRYPTO_CURRENCY, "BTC/EUR", TIF.GTC, 0.005f, 0.001f, 500, false));
    presets.add(new DefaultPresetSpec(InstrumentType.CRYPTO_CURRENCY, "BCH/USDT", TIF.GTC, 0.25f, 0.01f, 100, false));
    presets.add(new DefaultPresetSpec(InstrumentType.CRYPTO_CURRENCY, "BCH/BTC", TIF.GTC, 0.05f, 0.01f, 100, false));
    presets.add(new DefaultPresetSpec(InstrumentType.CRYPTO_CURRENCY, "ETH/USDT", TIF.GTC, 0.25f, 0.01f, 10, false));
    presets.add(new DefaultPresetSpec(InstrumentType.CRYPTO_CURRENCY, "ETH/EUR", TIF.GTC, 0.25f, 0.01f, 10, false));
    presets.add(new DefaultPresetSpec(InstrumentType.CRYPTO_CURRENCY, "ETH/BTC", TIF.GTC, 0.005f, 0.001f, 50, false));
    presets.add(new DefaultPresetSpec(InstrumentType.CRYPTO_CURRENCY, "LTC/USDT", TIF.GTC, 0.25f, 0.01f, 100, false));
    presets.add(new DefaultPresetSpec(InstrumentType.CRYPTO_CURRENCY, "LTC/BTC", TIF.GTC, 0.05f, 0.01f, 50, false));
    presets.add(new DefaultPresetSpec(InstrumentType.CRYPTO_CURRENCY, "XRP/USDT", TIF.GTC, 200f, 10f, 100, false));
    presets.add(new DefaultPresetSpec(InstrumentType.CRYPTO_CURRENCY, "XRP/EUR", TIF.GTC, 200f, 10f, 100, false));
    presets.add(new DefaultPresetSpec(InstrumentType.CRYPTO_CURRENCY, "XRP/BTC", TIF.GTC, 5f, 1f, 100, false));
    return presets;
  }

  @Override
  public boolean supportsMarketData() {
    return false;
  }
  
  @Override
  public boolean supportsSimulation() {
    return false;
  }
  
  @Override
  public boolean supportsTransfers() {
    return false;
  }
  
  @Override
  public boolean supportsShorting() {
    return false;
  }
  
  @Override
  public boolean supportsBracketOrders() {
    return true;
  }

  @Override
  public boolean supportsQuotes(MWInstrument i) {
	return true;  
  }
  
  @Override
  public boolean supportsOrderReplace() {
    return false;
  }

  @Override
  public boolean supportsOrderModify() {
    return false;
  }
  
  @Override
  public boolean supportsClose() {
    return false;
  }
  
  @Override
  public boolean requiresConfirmation(List orders) {
    return false;
  }
  
  @Override
  public boolean supportsFutures() {
    return false;
  }
  
  @Override
  public boolean supportsOrders() {
    return true;
  }
  
  @Override
  public boolean supportsOffline() {
    return true;
  }
  
  @Override
  public boolean supportsPositions() { return false; }
  
  @Override
  public boolean supportsCancel() {
    return true;
  }
    
  @Override
  public TableColumnInfo[] getBalanceColumns() { return Columns.Balance.BINANCE; }
  
  @Override
  public OrderType[] getOrderTypes(MWInstrument i) {
    // A null instrument skips the lookup and gets the default list at the end; otherwise the
    // instrument's symbol for this service type selects the exchange symbol info.
    JSONObject si = i == null ? null : BinanceService2.findSymbolInfo(i.getSymbol(getServiceType())); 
    if (si != null && si.has("orderTypes")) {
      List types = new ArrayList<>();
      // Each exchange order-type string maps to a platform OrderType, and only the first copy of
      // each type is kept, so strings mapping to LMT, MKT, LMT give [LMT, MKT].
      for (String type : si.getStringArray("orderTypes")) {
        OrderType ot = BinanceService2.parseOrderType(type);
        if (!types.contains(ot)) types.add(ot);
      }
      // An empty result, such as an empty orderTypes array, also falls through to the default four
      // types.
      if (!Util.isEmpty(types))
        return (OrderType[])types.toArray(new OrderType[0]);
    }
    return new OrderType[] {OrderType.MKT, OrderType.LMT, OrderType.STP, OrderType.STPLMT};
  }
  
  @Override
  public boolean supportsStopOrders() {
    return false;
  }
  
  @Override
  public boolean supportsBrackets() {
    return false;
  }
  
  @Override
  public TIF[] getTifOptions(MWInstrument i, OrderType ot) {
    // The same three time-in-force options for every instrument and order type; both arguments are
    // ignored.
    return new TIF[] {TIF.GTC, TIF.IOC, TIF.FOK};
  }
  
  @Override
  public boolean isMarginAccount(Account a) {
    // Margin is found by a case-sensitive substring test on the account type's string form, so a
    // type rendering as CROSS_MARGIN would count; a null account is never margin.
    return a != null && Util.toString(a.getType()).indexOf("MARGIN") >= 0;
  }
  
  @Override 
  public List getAccountSideEffects(Account a) {
    return sideEffectOptions;
  }  
  
  @Override
  public TableColumnInfo[] getInstrumentColumns() { 
    // A new array on each call: instrument identity columns first, then live ticker, day-range and
    // change columns.
    return new TableColumnInfo[] {
      Columns.Instrument.SYMBOL,              
      Columns.Instrument.TITLE,      
      Columns.Instrument.TYPE,
      Columns.Instrument.EXCHANGE,
      Columns.Instrument.DESCRIPTION,
      Columns.Instrument.NOTES,
      
      Columns.Ticker.VOLUME,
      Columns.Ticker.LAST_PRICE,
      Columns.Ticker.LAST_SIZE,
      Columns.Ticker.MIDPOINT,
      Columns.Ticker.LAST_TIMESTAMP,
      Columns.Ticker.BID_PRICE,
      Columns.Ticker.BID_SIZE,
      Columns.Ticker.ASK_PRICE,
      Columns.Ticker.ASK_SIZE,
      Columns.Ticker.HIGH,
      Columns.Ticker.LOW,
      Columns.Ticker.OPEN,
      Columns.Ticker.CLOSE,
      Columns.Ticker.CHANGE,      
      Columns.Ticker.CHANGE_PER,
      Columns.Ticker.INV_CHANGE,      
      Columns.Ticker.INV_CHANGE_PER,
      Columns.Ticker.PERCENT_OFF_HIGH,
      Columns.Ticker.PERCENT_OFF_LOW,
      Columns.Ticker.PERCENT_OFF_OPEN,
      Columns.Ticker.DAY_RANGE,
      Columns.Ticker.DAY_RANGE_PERCENT,
      };
  }
  
  @Override
  public TableColumnInfo[] getDefaultTickerColumns() { 
    // A shorter default layout drawn from the same column constants as getInstrumentColumns.
    return new TableColumnInfo[] {
        Columns.Instrument.SYMBOL,
        Columns.Instrument.DESCRIPTION,
        Columns.Ticker.LAST_PRICE,
        Columns.Ticker.BID_PRICE,
        Columns.Ticker.ASK_PRICE,
        Columns.Ticker.LAST_TIMESTAMP,
        Columns.Ticker.CHANGE,
        Columns.Ticker.CHANGE_PER,
        Columns.Ticker.OPEN,
        Columns.Ticker.HIGH,
        Columns.Ticker.LOW,
        Columns.Ticker.VOLUME,
    };
  }
  
  @Override
  public TableColumnInfo[] getTradeHistoryColumns() {
    return Columns.TradeHistory.BINANCE;
  }   
  
  @Override
  public boolean supportsRealtime(MWInstrument instrument) {
	return true;  
  }
  
  @Override
  public int[] getHistoryRange(MWInstrument instrument) {
    // The same four values for every instrument; the argument is not used.
    return new int[] {1, 5, 30, 1440};
  }  
  
}
