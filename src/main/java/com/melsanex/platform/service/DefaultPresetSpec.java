package com.melsanex.platform.service;

import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.TIF;

/**
 * The order defaults a service suggests for one of its symbols (BaseService2.getDefaultPresets):
 * time in force, starting quantity and quantity step, a whole-number amount and a flag, in the
 * order the descriptors give them.
 */
public class DefaultPresetSpec {
  private final InstrumentType type;
  private final String symbol;
  private final TIF tif;
  private final float quantity, quantityInc;
  private final int amount;
  private final boolean flag;

  public DefaultPresetSpec(InstrumentType type, String symbol, TIF tif, float quantity, float quantityInc, int amount, boolean flag) {
    this.type = type;
    this.symbol = symbol;
    this.tif = tif;
    this.quantity = quantity;
    this.quantityInc = quantityInc;
    this.amount = amount;
    this.flag = flag;
  }

  public InstrumentType getType() { return type; }
  public String getSymbol() { return symbol; }
  public TIF getTif() { return tif; }
  public float getQuantity() { return quantity; }
  public float getQuantityInc() { return quantityInc; }
  public int getAmount() { return amount; }
  public boolean isFlag() { return flag; }
}
