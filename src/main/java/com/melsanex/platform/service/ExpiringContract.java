/*
 * Holds one dated futures contract made from a ContractBase: it keeps its own symbol, month, year
 * and expiry, and reads exchange, description, category, tick, point value, currency and quote
 * factor from the base. The symbol and source symbol start equal but can be changed apart. The
 * source type starts as the base's and can be replaced; toInstrument builds with whichever is set.
 */
package com.melsanex.platform.service;

import com.melsanex.platform.common.Enums.FuturesCategory;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.MWInstrument;

import java.util.Date;

/**
 * One dated contract of a futures root (e.g. ESH5, expiring 2025-03-21), as generated from its
 * ContractBase; buildInstrument() makes the instrument of it.
 */
public class ExpiringContract {
  private final ContractBase base;
  private final Month month;
  private final int year;
  private final Date expiry;
  private String symbol, sourceSymbol;
  private ServiceType sourceType;
  private boolean supplementary;

  public ExpiringContract(ContractBase base, String symbol, Month month, int year, Date expiry) {
    this.base = base;
    this.symbol = symbol;
    this.sourceSymbol = symbol;
    this.month = month;
    this.year = year;
    this.expiry = expiry;
    // Contracts of a source's spelling start tagged with that source; generateContracts replaces
    // this whenever it is given a non-null type.
    this.sourceType = base.sourceType;
  }

  public ContractBase getBase() { return base; }
  public String getSymbol() { return symbol; }
  public void setSymbol(String s) { symbol = s; }
  public String getSourceSymbol() { return sourceSymbol; }
  public void setSourceSymbol(String s) { sourceSymbol = s; }
  public String getLetter() { return month.getLetter(); }
  public Month getMonth() { return month; }
  public int getYear() { return year; }
  public Date getExpiry() { return expiry; }
  public String getExchange() { return base.exchange; }
  public String getDescription() { return base.description; }
  public FuturesCategory getCategory() { return base.category; }
  public ServiceType getSourceType() { return sourceType; }
  public void setSourceType(ServiceType t) { sourceType = t; }
  /** A contract outside the root's regular cycle. */
  public boolean isSupplementary() { return supplementary; }
  public void setSupplementary(boolean b) { supplementary = b; }

  /** The instrument of the contract for the source. */
  public MWInstrument buildInstrument(ServiceType type) {
    // The currency comes from the base's exchange, so an EUREX or XEUR contract gets EUR and any
    // other gets USD.
    MWInstrument i = new MWInstrument(symbol, InstrumentType.FUTURE, base.exchange, base.getCurrency(), type);
    i.setUnderlying(base.getRoot());
    i.setExpiryDate(expiry);
    i.setMinTick(base.minTick);
    i.setPointValue(base.tickValue);
    // The year always takes two digits here, even when the symbol uses one: MAR 2025 gives the
    // suffix " H25".
    i.setDescription(base.description + " " + getLetter() + String.format("%02d", year % 100));
    // With the default quote factor of 1 no magnifier is set.
    if (base.quoteFactor > 1) i.setPriceMagnifier(base.quoteFactor);
    return i;
  }

  /** The instrument of the contract for its source (set with setSourceType). */
  public MWInstrument toInstrument() { return buildInstrument(sourceType); }

  @Override
  public String toString() { return symbol + " " + expiry; }
}
