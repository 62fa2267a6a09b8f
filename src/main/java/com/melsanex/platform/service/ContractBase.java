package com.melsanex.platform.service;

import com.melsanex.platform.common.Enums.FuturesCategory;
import com.melsanex.platform.common.Enums.ServiceType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The specification of a futures root: exchange, tick size, point value (tickValue: the value of
 * a one-point move of one contract), description, category, the months it lists and the rule
 * giving each contract's expiry. A source's own spelling of the root (withSource) makes contract
 * symbols in that source's form.
 */
public class ContractBase {
  /** The standard root, e.g. "ES". */
  public final String key;
  public String exchange;
  public final double minTick;
  public final double tickValue;
  public final String description;
  public double quoteFactor = 1;
  public final FuturesCategory category;
  public final ExpiryRule expiryRule;
  public final Month[] months;
  /** The source whose spelling this is (null for the standard one) and its root. */
  public final ServiceType sourceType;
  public final String sourceSymbol;

  public ContractBase(ServiceType sourceType, String key, String exchange, double minTick, double tickValue, String description,
      FuturesCategory category, ExpiryRule expiryRule, Month... months) {
    this(sourceType, null, key, exchange, minTick, tickValue, description, category, expiryRule, months);
  }

  private ContractBase(ServiceType sourceType, String sourceSymbol, String key, String exchange, double minTick, double tickValue,
      String description, FuturesCategory category, ExpiryRule expiryRule, Month... months) {
    this.sourceType = sourceType;
    this.sourceSymbol = sourceSymbol;
    this.key = key;
    this.exchange = exchange;
    this.minTick = minTick;
    this.tickValue = tickValue;
    this.description = description;
    this.category = category;
    this.expiryRule = expiryRule;
    this.months = months;
  }

  /** The same contracts spelled the way the source spells the root. */
  public ContractBase withSource(ServiceType type, String symbol) {
    return withSource(type, symbol, minTick, tickValue);
  }

  /** The same contracts for a source quoting another tick and point value. */
  public ContractBase withSource(ServiceType type, String symbol, double minTick, double tickValue) {
    ContractBase b = new ContractBase(type, symbol, key, exchange, minTick, tickValue, description, category, expiryRule, months);
    b.quoteFactor = quoteFactor;
    return b;
  }

  /** The root in symbols: the source's spelling, or the standard root. */
  public String getRoot() { return sourceSymbol == null || sourceSymbol.isEmpty() ? key : sourceSymbol; }

  /** The currency the contracts are quoted in. */
  public String getCurrency() { return "EUREX".equalsIgnoreCase(exchange) || "XEUR".equalsIgnoreCase(exchange) ? "EUR" : "USD"; }

  /**
   * The contracts of the year in month order, with symbols in the form of the given source: root,
   * month letter and year (two digits for sources that use two, one otherwise): "ESH5", "EPH25".
   */
  public List generateContracts(int year, ServiceType type) {
    List<ExpiringContract> l = new ArrayList<>();
    boolean twoDigit = type != null && type.is2DigitYear();
    for (Month m : months) {
      Date expiry = expiryRule.getExpiry(year, m.index());
      String yy = twoDigit ? String.format("%02d", year % 100) : String.valueOf(year % 10);
      ExpiringContract c = new ExpiringContract(this, getRoot() + m.getLetter() + yy, m, year, expiry);
      if (type != null) c.setSourceType(type);
      l.add(c);
    }
    return l;
  }

  @Override
  public String toString() { return key + " - " + description; }
}
