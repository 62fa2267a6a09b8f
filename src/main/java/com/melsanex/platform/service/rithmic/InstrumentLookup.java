package com.melsanex.platform.service.rithmic;

import com.melsanex.platform.databean.MWInstrument;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to an instrument list request (options of an underlying, or the contracts of an
 * underlying): the underlyings, the contract months (yyyyMM), the contract symbols and the
 * instruments made from the records.
 */
class InstrumentLookup {
  String[] underlying = new String[0];
  String[] expirations = new String[0];
  String[] contracts = new String[0];
  List<MWInstrument> instruments = new ArrayList<>();
}
