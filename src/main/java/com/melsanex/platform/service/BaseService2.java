/*
 * Supplies the default answers a connection gives about itself. Most login answers are derived
 * from lower-level hooks, so a subclass that overrides one hook changes several login fields at
 * once: the instrument types, environments, aggregation options and data service selector. Many
 * capability checks delegate to broader ones: a per-instrument check falls back to the
 * service-wide flag, and isTradable falls back through canTrade to supportsOrders. A subclass can
 * therefore narrow a capability at the level it needs. Instruments and list entries made here
 * carry the service type given to the constructor.
 */
package com.melsanex.platform.service;

import com.melsanex.common.SymbolEntry;
import com.melsanex.common.Util;
import com.melsanex.platform.common.AllowedOptionRegistry;
import com.melsanex.platform.common.Enums.FuturesCategory;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TableColumnInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The descriptor of a kind of connection: what its login asks for, what it offers (instrument
 * types, exchanges, order types, TIFs, depth, history) and the columns of its tables. Each service
 * (BaseService) has one; subclasses override what differs from the defaults here.
 *
 * The login fields follow from the descriptor: a service with environments asks for a server (one
 * of its environments), one with aggregation options for a connection type, one with a data
 * service selector for a separate market-data account, and one trading crypto currencies logs in
 * with an API key and secret instead of a user and password.
 */
public abstract class BaseService2 {
  /**
   * May be null. The name, help key and signup URL getters check for null, so a descriptor without
   * a type still answers with an empty name or null keys.
   */
  private final ServiceType serviceType;

  protected BaseService2(ServiceType serviceType) {
    this.serviceType = serviceType;
  }

  public ServiceType getServiceType() { return serviceType; }
  /**
   * With no service type this gives the empty string, which toString also returns.
   */
  public String getServiceName() { return serviceType == null ? "" : serviceType.getLabel(); }

  /** Text of a label key. */
  protected String localize(String key) { return AllowedOptionRegistry.getString(key); }

  /** A choice of a list, shown by its label, standing for a value. */
  protected SymbolEntry createOption(String label, String value) { return new SymbolEntry(label, value); }

  /** An instrument of this service. */
  protected MWInstrument createInstrument(String symbol, String description, String exchange, double minTick) {
    // The instrument takes the first declared type. With the default empty array it falls back to
    // STOCK, so a crypto-only service that declares CRYPTO_CURRENCY first gets crypto instruments.
    InstrumentType[] types = getInstrumentTypes();
    // The quote currency is derived from the symbol itself, not from the exchange or the service.
    MWInstrument i = new MWInstrument(symbol, types.length > 0 ? types[0] : InstrumentType.STOCK, exchange, SymbolUtil.getQuoteCurrency(symbol), serviceType);
    i.setDescription(description);
    i.setMinTick(minTick);
    return i;
  }

  /** A futures contract as a list entry: "ESH5 - E-Mini S&P 500". */
  protected SymbolEntry toEntry(ExpiringContract c) {
    // The entry's value is the contract object itself, not its symbol string, so a selection
    // yields the whole contract.
    return new SymbolEntry(c.getSymbol() + " - " + c.getDescription(), c);
  }

  /** A named group of the contracts of one category. */
  protected SymbolEntry categoryEntry(String name, List<ExpiringContract> contracts, FuturesCategory category) {
    // Contracts are kept in their given order and matched by category identity. A category with no
    // contracts still yields a named entry with an empty list.
    List l = new ArrayList();
    for (ExpiringContract c : contracts) if (c.getCategory() == category) l.add(toEntry(c));
    return new SymbolEntry(name, l);
  }

  // ---- login

  public String getTitleKey() { return "MSG_LOGIN"; }
  /**
   * True only when CRYPTO_CURRENCY is among getInstrumentTypes. With the default empty array this
   * is false, so the login asks for a user and password instead.
   */
  public boolean supportsApiKey() { return Util.in(InstrumentType.CRYPTO_CURRENCY, (Object[])getInstrumentTypes()); }
  public boolean isApiKeyEditable() { return true; }
  public boolean supportsApiSecret() { return supportsApiKey(); }
  /**
   * The username and password fields are the exact complement of the API key field. A service can
   * never show both pairs unless it overrides these flags.
   */
  public boolean supportsUsername() { return !supportsApiKey(); }
  public boolean supportsPassword() { return !supportsApiKey(); }
  /**
   * The server field and its choices come straight from the environment hooks below. Overriding
   * usesEnvironments and getEnvironments is enough to show a server list.
   */
  public boolean supportsServer() { return usesEnvironments(); }
  public List getServers() { return getEnvironments(); }
  public boolean supportsDataAccount() { return hasDataServiceSelector(); }
  /**
   * The connection type field appears only when getAggregationOptions returns at least one entry.
   */
  public boolean supportsConnectionType() { return !Util.isEmpty(getAggregationOptions()); }
  public List getConnectionTypes() { return getAggregationOptions(); }
  public String getDeprecationMessage() { return null; }
  public String getApiKeyLabel() { return localize("LBL_API_KEY"); }
  public String getApiSecretLabel() { return localize("LBL_API_SECRET"); }
  public String getUsernameLabel() { return localize("LBL_USERNAME"); }
  public String getPasswordLabel() { return localize("LBL_PASSWORD"); }
  /**
   * Both branches localize LBL_SERVER unless getEnvironmentLabel is overridden. The choice only
   * matters for services that rename their environments.
   */
  public String getServerLabel() { return usesEnvironments() ? getEnvironmentLabel() : localize("LBL_SERVER"); }
  public String getDataUsernameLabel() { return getDataLabel(); }
  public String getDataPasswordLabel() { return localize("LBL_PASSWORD"); }
  public String getConnectionTypeLabel() { return localize("LBL_CONNECTION_TYPE"); }
  public String getHelpUrl() { return null; }
  /**
   * Null when there is no service type, so no help link is built.
   */
  public String getHelpLabelKey() { return serviceType == null ? null : serviceType.getHelp(); }
  /**
   * Null both for a missing type and for an empty website URL, so callers only need to test for
   * null.
   */
  public String getSignupUrl() { return serviceType == null || Util.isEmpty(serviceType.getWebsiteUrl()) ? null : serviceType.getWebsiteUrl(); }
  public String getSignupLabelKey() { return "LBL_SIGNUP"; }
  public boolean isWarningsEnabled() { return true; }

  public String getEnvironmentLabel() { return localize("LBL_SERVER"); }
  public String getDataLabel() { return localize("LBL_DATA_USERNAME"); }
  /**
   * These hooks are the sources the login methods above read. Overriding them keeps the server,
   * connection type and data account fields consistent with each other.
   */
  public boolean usesEnvironments() { return false; }
  public List getEnvironments() { return Collections.emptyList(); }
  public List getAggregationOptions() { return Collections.emptyList(); }
  public boolean hasDataServiceSelector() { return false; }
  public List getDataServiceTypes() { return Collections.emptyList(); }
  public boolean supportsOffline() { return false; }

  // ---- instruments and data

  public InstrumentType[] getInstrumentTypes() { return new InstrumentType[0]; }
  public List getExchangeList() { return Collections.emptyList(); }
  public boolean hasSymbolSearch() { return false; }
  public String[] getDefaultSymbols() { return new String[0]; }
  public String[] getExcludedSymbols() { return null; }
  public List getAvailableInstruments() { return Collections.emptyList(); }
  public List getFuturesSymbols() { return Collections.emptyList(); }
  public List getFuturesCategories() { return Collections.emptyList(); }
  public List getFuturesContracts() { return Collections.emptyList(); }
  public List getDefaultPresets() { return Collections.emptyList(); }
  /**
   * Like supportsApiKey, this is driven purely by the declared instrument types. Here the type is
   * FUTURE.
   */
  public boolean supportsFutures() { return Util.in(InstrumentType.FUTURE, (Object[])getInstrumentTypes()); }
  public boolean supportsSymbolList(List symbols) { return true; }
  public boolean supportsExpiryLookup() { return false; }
  public boolean supportsMarketData() { return true; }
  /**
   * The per-instrument form defers to the service-wide flag, so a subclass can veto single
   * instruments without changing the default.
   */
  public boolean supportsMarketData(MWInstrument instrument) { return supportsMarketData(); }
  public boolean supportsTickers() { return true; }
  public boolean supportsTickerList() { return true; }
  public boolean supportsQuoteUpdates() { return true; }
  public boolean supportsQuoteRequests() { return false; }
  public boolean supportsQuotes(MWInstrument instrument) { return true; }
  /**
   * Depth for any instrument follows the service-wide level-two flag unless overridden per
   * instrument.
   */
  public boolean supportsDepth(MWInstrument instrument) { return supportsLevelTwo(); }
  public boolean supportsLevelTwo() { return true; }
  public boolean supportsRealtime(MWInstrument instrument) { return true; }
  public boolean supportsDelayedData() { return false; }
  public boolean supportsHistory() { return true; }
  /** The bar sizes (minutes) history is available in; empty means any. */
  public int[] getHistoryRange(MWInstrument instrument) { return new int[0]; }
  public boolean supportsAutoFill() { return false; }

  // ---- trading

  public OrderType[] getOrderTypes(MWInstrument instrument) { return new OrderType[] { OrderType.MKT, OrderType.LMT, OrderType.STP, OrderType.STPLMT }; }
  /**
   * Both arguments are ignored. Every instrument and order type gets DAY and GTC.
   */
  public TIF[] getTifOptions(MWInstrument instrument, OrderType orderType) { return new TIF[] { TIF.DAY, TIF.GTC }; }
  public boolean supportsOrders() { return true; }
  /**
   * Turning off supportsOrders also hides the order ticket, unless this method is overridden
   * separately.
   */
  public boolean supportsOrderTicket() { return supportsOrders(); }
  public boolean supportsOrderModify() { return true; }
  public boolean supportsOrderReplace() { return false; }
  public boolean supportsStopOrders() { return true; }
  /** Orders on the instrument can show less than their quantity (max show quantity). */
  public boolean supportsMaxShowQty(MWInstrument instrument) { return false; }
  public boolean supportsTrailingStops() { return false; }
  public boolean supportsBracketOrders() { return false; }
  /**
   * Alias of supportsBracketOrders; overriding supportsBracketOrders changes both.
   */
  public boolean supportsBrackets() { return supportsBracketOrders(); }
  public boolean supportsCancel() { return true; }
  public boolean supportsCancelAll() { return false; }
  public boolean supportsClose() { return true; }
  public boolean supportsNetOrders() { return true; }
  public boolean supportsHedging() { return false; }
  public boolean supportsShorting() { return true; }
  public boolean supportsSimulation() { return false; }
  public boolean supportsTransfers() { return false; }
  public boolean requiresConfirmation(List orders) { return false; }
  /**
   * Default chain isTradable → canTrade → supportsOrders. Overriding canTrade restricts both
   * per-instrument checks at once.
   */
  public boolean canTrade(MWInstrument instrument) { return supportsOrders(); }
  /**
   * Adds no rule of its own; it only forwards to canTrade.
   */
  public boolean isTradable(MWInstrument instrument) { return canTrade(instrument); }
  /**
   * Every account is treated as a cash account unless a subclass recognizes margin.
   */
  public boolean isMarginAccount(Account a) { return false; }
  public List getAccountSideEffects(Account a) { return Collections.emptyList(); }

  // ---- accounts and positions

  public boolean supportsAccountList() { return true; }
  public boolean supportsPositions() { return true; }
  public boolean supportsClosedPositions() { return false; }
  public boolean supportsTradeHistory() { return true; }
  public boolean supportsOrderHistory() { return false; }
  public boolean supportsPnlUpdates() { return false; }

  // ---- table columns (the tables show their defaults when these are null)

  public TableColumnInfo[] getAccountColumns() { return null; }
  public TableColumnInfo[] getBalanceColumns() { return null; }
  public TableColumnInfo[] getOrderColumns() { return null; }
  public TableColumnInfo[] getPositionColumns() { return null; }
  public TableColumnInfo[] getClosedPositionColumns() { return null; }
  public TableColumnInfo[] getTradeHistoryColumns() { return null; }
  public TableColumnInfo[] getInstrumentColumns() { return null; }
  public TableColumnInfo[] getTickColumns() { return null; }
  public TableColumnInfo[] getDefaultTickerColumns() { return null; }
  public TableColumnInfo[] getDefaultQuoteColumns() { return null; }
  public TableColumnInfo[] getCallColumns() { return null; }
  public TableColumnInfo[] getPutColumns() { return null; }
  public TableColumnInfo[] getDefaultCallColumns() { return null; }
  public TableColumnInfo[] getDefaultPutColumns() { return null; }

  /**
   * Lets descriptors be placed directly in lists and combo boxes, where they show the service
   * label, or nothing when the type is null.
   */
  @Override
  public String toString() { return getServiceName(); }
}
