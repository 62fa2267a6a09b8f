/*
 * Builds, as static constants, a TableColumnInfo for each table column: a property name, a label,
 * a width and an alignment, with an optional kind, value function and signed setting added by
 * chained calls. Most columns have no value function of their own; those that do compute the cell
 * from the row, often through instrument(), which finds the instrument behind several kinds of
 * row, or from the open positions in PositionDirectory and the balances in BalanceDirectory. The
 * nested classes group columns by kind of row and end in arrays such as ALL, RITHMIC or BINANCE
 * that list a set of columns in a fixed order.
 */
package com.melsanex.platform.databean;

import java.util.List;
import java.util.function.Function;

import javafx.geometry.Pos;

/**
 * The columns the program's tables can show, by kind of row: instruments, quotes, positions,
 * orders, accounts, balances, trades, ticks, the order book and the option chain. The arrays are
 * the column sets the services offer.
 */
public class Columns {
  /**
   * Short names for the three alignments that the columns below pass to col.
   */
  private static final Pos L = Pos.CENTER_LEFT, R = Pos.CENTER_RIGHT, C = Pos.CENTER;

  /**
   * Every column in this class is built here; the other helpers and the constants chain kind,
   * value or signed onto what it returns.
   */
  private static TableColumnInfo col(String property, String label, double width, Pos align) {
    return new TableColumnInfo(property, label, width, align);
  }

  /**
   * Price columns are 80 wide and number columns below are 95 wide; both are right-aligned.
   */
  private static TableColumnInfo price(String property, String label) {
    return col(property, label, 80, R).kind(TableColumnInfo.PRICE);
  }

  private static TableColumnInfo number(String property, String label) {
    return col(property, label, 95, R).kind(TableColumnInfo.NUMBER);
  }

  /**
   * The value function calls f only when the row is a Ticker and gives null for any other row. The
   * databean Ticker is written out in full because the nested Columns.Ticker class hides the
   * simple name here, as do the nested Position, Account, Balance and TradeHistory classes for
   * their databean types.
   */
  private static TableColumnInfo quote(String property, String label, char kind, Function<com.melsanex.platform.databean.Ticker, Object> f) {
    return col(property, label, 80, R).kind(kind).value(row -> row instanceof com.melsanex.platform.databean.Ticker ? f.apply((com.melsanex.platform.databean.Ticker)row) : null);
  }

  /**
   * Wraps f so it receives the row's instrument; a row with no instrument gives null without
   * calling f.
   */
  private static TableColumnInfo ofInstrument(String property, String label, double width, Function<MWInstrument, Object> f) {
    return col(property, label, width, L).value(row -> {
      MWInstrument i = instrument(row);
      return i == null ? null : f.apply(i);
    });
  }

  /** The instrument a row is about, or null. */
  static MWInstrument instrument(Object row) {
    // Checks the row kinds in turn and asks the first match for its instrument; a row of any other
    // kind, or null, gives null.
    if (row instanceof MWInstrument) return (MWInstrument)row;
    if (row instanceof com.melsanex.platform.databean.Ticker) return ((com.melsanex.platform.databean.Ticker)row).getInstrument();
    if (row instanceof com.melsanex.platform.databean.Position) return ((com.melsanex.platform.databean.Position)row).getInstrument();
    if (row instanceof MWOrder) return ((MWOrder)row).getInstrument();
    if (row instanceof com.melsanex.platform.databean.TradeHistory) return ((com.melsanex.platform.databean.TradeHistory)row).getMWInstrument();
    if (row instanceof com.melsanex.platform.databean.cell.OrderBookRow) return ((com.melsanex.platform.databean.cell.OrderBookRow)row).getInstrument();
    return null;
  }

  /**
   * A zero whole gives NaN instead of an infinite division result; percent(5, 200) is 2.5.
   */
  private static double percent(double part, double whole) {
    return whole == 0 ? Double.NaN : part / whole * 100;
  }

  /**
   * Applies op only when the Ticker reports both values valid, else NaN; SPREAD with ask 101.5 and
   * bid 101.25 gives 0.25.
   */
  private static double valid(com.melsanex.platform.databean.Ticker t, float a, float b, java.util.function.DoubleBinaryOperator op) {
    return t.isValueValid(a) && t.isValueValid(b) ? op.applyAsDouble(a, b) : Double.NaN;
  }

  /** Net open quantity of the instrument over every account. */
  private static float openQuantity(MWInstrument inst) {
    // Quantities are added as they are, so a long 3 and a short -1 give 2.
    float q = 0;
    for (Object p : PositionDirectory.getOpen(inst, null)) q += ((com.melsanex.platform.databean.Position)p).getQuantity();
    return q;
  }

  /**
   * Averages the entry prices weighted by the absolute quantity of each open position: 2 at 100
   * and -1 at 103 give (200 + 103) / 3 = 101. With no open quantity the result is 0, not NaN.
   */
  private static float openAvgPrice(MWInstrument inst) {
    double sum = 0, qty = 0;
    for (Object o : PositionDirectory.getOpen(inst, null)) {
      com.melsanex.platform.databean.Position p = (com.melsanex.platform.databean.Position)o;
      sum += p.getAvgPrice() * Math.abs(p.getQuantity());
      qty += Math.abs(p.getQuantity());
    }
    return qty == 0 ? 0 : (float)(sum / qty);
  }

  public static class Instrument {
    /**
     * SYMBOL computes its value from any row that has an instrument, which lets the position,
     * closed position and order sets below reuse it.
     */
    public static final TableColumnInfo SYMBOL = col("symbolDisplay", "COL_SYMBOL", 90, L).value(row -> {
      MWInstrument i = instrument(row);
      return i == null ? null : i.getSymbolDisplay();
    });
    /**
     * Shows the active contract's symbol, falling back to the instrument's own symbol when it has
     * no active contract.
     */
    public static final TableColumnInfo ACTIVE_CONTRACT = ofInstrument("activeContract", "COL_ACTIVE_CONTRACT", 90, i -> i.getActiveContract() == null ? i.getSymbol() : i.getActiveContract().getSymbol());
    public static final TableColumnInfo EXCHANGE = ofInstrument("exchange", "COL_EXCHANGE", 70, MWInstrument::getExchange);
    public static final TableColumnInfo CURRENCY = ofInstrument("currency", "COL_CURRENCY", 60, MWInstrument::getCurrency);
    public static final TableColumnInfo TYPE = ofInstrument("type", "COL_TYPE", 70, MWInstrument::getType);
    public static final TableColumnInfo TITLE = ofInstrument("title", "COL_TITLE", 140, MWInstrument::getTitle);
    public static final TableColumnInfo DESCRIPTION = ofInstrument("description", "COL_DESCRIPTION", 160, MWInstrument::getDescription);
    /**
     * SEARCH_DESC shows the same description under the same label as DESCRIPTION, only wider.
     */
    public static final TableColumnInfo SEARCH_DESC = ofInstrument("searchDesc", "COL_DESCRIPTION", 220, MWInstrument::getDescription);
    public static final TableColumnInfo NOTES = ofInstrument("notes", "COL_NOTES", 120, i -> i.getSymbolData());
    public static final TableColumnInfo EXPIRY_DATE = ofInstrument("expiryDate", "COL_EXPIRY_DATE", 90, MWInstrument::getExpiryDate);
    public static final TableColumnInfo UNDERLYING = ofInstrument("underlying", "COL_UNDERLYING", 80, MWInstrument::getUnderlying);
    /**
     * ALL lists each Instrument column in the order declared.
     */
    public static final TableColumnInfo[] ALL = {SYMBOL, ACTIVE_CONTRACT, EXCHANGE, CURRENCY, TYPE, TITLE, DESCRIPTION, SEARCH_DESC, NOTES, EXPIRY_DATE, UNDERLYING};
  }

  public static class Ticker {
    public static final TableColumnInfo LAST_PRICE = price("lastPrice", "COL_LAST");
    public static final TableColumnInfo LAST_SIZE = number("lastSize", "COL_LAST_SIZE");
    public static final TableColumnInfo BID_PRICE = price("bidPrice", "COL_BID");
    public static final TableColumnInfo ASK_PRICE = price("askPrice", "COL_ASK");
    public static final TableColumnInfo BID_SIZE = number("bidSize", "COL_BID_SIZE");
    public static final TableColumnInfo ASK_SIZE = number("askSize", "COL_ASK_SIZE");
    /**
     * Rounds both sizes to whole numbers: bid 3.6 and ask 2.2 show as "4 x 2".
     */
    public static final TableColumnInfo BID_ASK_SIZE = quote("bidAskSize", "COL_BID_ASK_SIZE", TableColumnInfo.TEXT,
        t -> Math.round(t.getBidSizeAsFloat()) + " x " + Math.round(t.getAskSizeAsFloat()));
    public static final TableColumnInfo MIDPOINT = quote("midpoint", "COL_MIDPOINT", TableColumnInfo.PRICE, t -> t.getMidOrLast());
    public static final TableColumnInfo SPREAD = quote("spread", "COL_SPREAD", TableColumnInfo.PRICE, t -> valid(t, t.getAskPrice(), t.getBidPrice(), (a, b) -> a - b));
    public static final TableColumnInfo LAST_TIMESTAMP = col("lastTimestamp", "COL_TIME", 70, R);
    public static final TableColumnInfo OPEN = price("open", "COL_OPEN");
    public static final TableColumnInfo HIGH = price("high", "COL_HIGH");
    public static final TableColumnInfo LOW = price("low", "COL_LOW");
    public static final TableColumnInfo CLOSE = price("close", "COL_CLOSE");
    public static final TableColumnInfo SETTLE = price("settle", "COL_SETTLE");
    public static final TableColumnInfo VOLUME = number("dayVolume", "COL_VOLUME");
    public static final TableColumnInfo OPEN_INTEREST = number("openInterest", "COL_OPEN_INTEREST");
    /**
     * CHANGE takes the Ticker's change as given; it is the base of the percent and inverse columns
     * that follow.
     */
    public static final TableColumnInfo CHANGE = quote("change", "COL_CHANGE", TableColumnInfo.PRICE, t -> t.getChange()).signed();
    /**
     * Change as a percent of the previous price, found as last minus change: last 102 with change
     * 2 gives 2 / 100 * 100 = 2. A zero change gives 0 without the division.
     */
    public static final TableColumnInfo CHANGE_PER = quote("changePer", "COL_CHANGE_PER", TableColumnInfo.PERCENT,
        t -> t.getChange() == 0 ? 0 : percent(t.getChange(), t.getLastPrice() - t.getChange())).signed();
    /**
     * The inverse columns are the same figures with the sign flipped.
     */
    public static final TableColumnInfo INV_CHANGE = quote("invChange", "COL_INV_CHANGE", TableColumnInfo.PRICE, t -> -t.getChange()).signed();
    public static final TableColumnInfo INV_CHANGE_PER = quote("invChangePer", "COL_INV_CHANGE_PER", TableColumnInfo.PERCENT,
        t -> t.getChange() == 0 ? 0 : -percent(t.getChange(), t.getLastPrice() - t.getChange())).signed();
    /**
     * Distance of last from the high as a percent of the high: last 98 and high 100 give -2; an
     * invalid value on either side gives NaN. The low and open columns below work the same way.
     */
    public static final TableColumnInfo PERCENT_OFF_HIGH = quote("percentOffHigh", "COL_PERCENT_OFF_HIGH", TableColumnInfo.PERCENT,
        t -> valid(t, t.getLastPrice(), t.getHigh(), (l, h) -> percent(l - h, h))).signed();
    public static final TableColumnInfo PERCENT_OFF_LOW = quote("percentOffLow", "COL_PERCENT_OFF_LOW", TableColumnInfo.PERCENT,
        t -> valid(t, t.getLastPrice(), t.getLow(), (l, lo) -> percent(l - lo, lo))).signed();
    public static final TableColumnInfo PERCENT_OFF_OPEN = quote("percentOffOpen", "COL_PERCENT_OFF_OPEN", TableColumnInfo.PERCENT,
        t -> valid(t, t.getLastPrice(), t.getOpen(), (l, o) -> percent(l - o, o))).signed();
    public static final TableColumnInfo DAY_RANGE = quote("dayRange", "COL_DAY_RANGE", TableColumnInfo.PRICE, t -> valid(t, t.getHigh(), t.getLow(), (h, l) -> h - l));
    /**
     * Day range as a percent of the low: high 105 and low 100 give 5. Unlike the columns above it
     * has no signed setting.
     */
    public static final TableColumnInfo DAY_RANGE_PERCENT = quote("dayRangePer", "COL_DAY_RANGE_PER", TableColumnInfo.PERCENT,
        t -> valid(t, t.getHigh(), t.getLow(), (h, l) -> percent(h - l, l)));
    /**
     * The position columns of the quote table combine the open positions of every account for the
     * row's instrument.
     */
    public static final TableColumnInfo POSITION = quote("position", "COL_POSITION", TableColumnInfo.NUMBER, t -> openQuantity(t.getInstrument())).signed();
    public static final TableColumnInfo AVG_PRICE = quote("avgPrice", "COL_AVG_PRICE", TableColumnInfo.PRICE, t -> openAvgPrice(t.getInstrument()));
    public static final TableColumnInfo UNREALIZED_PNL = quote("unrealizedPnl", "COL_UNREALIZED_PNL", TableColumnInfo.NUMBER,
        t -> PositionDirectory.getPL(t.getInstrument(), null)).signed();
    /**
     * Distance of last from the average entry in points, times the sign of the net quantity,
     * rounded to one decimal: long at 1.1000 with last 1.1025 and point size 0.0001 gives 25.0,
     * and short gives -25.0. No position, a zero average or an invalid last gives 0.
     */
    public static final TableColumnInfo PIPS = quote("pips", "COL_PIPS", TableColumnInfo.NUMBER, t -> {
      float q = openQuantity(t.getInstrument()), avg = openAvgPrice(t.getInstrument());
      if (q == 0 || avg == 0 || !t.isValueValid(t.getLastPrice())) return 0;
      return Math.round(Math.signum(q) * (t.getLastPrice() - avg) / t.getPointSize() * 10) / 10.0;
    }).signed();
    public static final TableColumnInfo[] ALL = {LAST_PRICE, LAST_SIZE, BID_PRICE, ASK_PRICE, BID_SIZE, ASK_SIZE, BID_ASK_SIZE, MIDPOINT, SPREAD,
        LAST_TIMESTAMP, OPEN, HIGH, LOW, CLOSE, SETTLE, VOLUME, OPEN_INTEREST, CHANGE, CHANGE_PER, INV_CHANGE, INV_CHANGE_PER,
        PERCENT_OFF_HIGH, PERCENT_OFF_LOW, PERCENT_OFF_OPEN, DAY_RANGE, DAY_RANGE_PERCENT, POSITION, AVG_PRICE, UNREALIZED_PNL, PIPS};
  }

  public static class Position {
    public static final TableColumnInfo ACCOUNT = col("accountID", "COL_ACCOUNT", 90, L);
    public static final TableColumnInfo QUANTITY = number("quantity", "COL_QUANTITY").signed();
    public static final TableColumnInfo AVG_PRICE = price("avgPrice", "COL_AVG_PRICE");
    public static final TableColumnInfo UNREALIZED_PNL = number("pnl", "COL_UNREALIZED_PNL").signed();
    /**
     * The RITHMIC sets start with the shared Instrument.SYMBOL column, whose value works on
     * Position rows through instrument().
     */
    public static final TableColumnInfo[] RITHMIC = {Instrument.SYMBOL, ACCOUNT, QUANTITY, AVG_PRICE, UNREALIZED_PNL};
  }

  public static class ClosedPosition {
    public static final TableColumnInfo CLOSED_QUANTITY = number("closedQuantity", "COL_QUANTITY");
    public static final TableColumnInfo REALIZED_PNL = number("pnl", "COL_REALIZED_PNL").signed();
    /**
     * Closed positions reuse the account and average price columns of Position, with their own
     * quantity and realized P&L.
     */
    public static final TableColumnInfo[] RITHMIC = {Instrument.SYMBOL, Position.ACCOUNT, CLOSED_QUANTITY, Position.AVG_PRICE, REALIZED_PNL};
  }

  public static class Order {
    public static final TableColumnInfo ORDER_ID = col("orderId", "COL_ORDER_ID", 90, L);
    public static final TableColumnInfo ACTION = col("action", "COL_ACTION", 50, C);
    public static final TableColumnInfo TYPE = col("type", "COL_ORDER_TYPE", 60, C);
    public static final TableColumnInfo QUANTITY = number("quantity", "COL_QUANTITY");
    public static final TableColumnInfo FILLED = number("filled", "COL_FILLED");
    public static final TableColumnInfo PRICE = col("triggerPrice", "COL_PRICE", 80, R).kind(TableColumnInfo.PRICE);
    public static final TableColumnInfo AVG_FILL_PRICE = col("avgFillPrice", "COL_AVG_FILL_PRICE", 80, R).kind(TableColumnInfo.PRICE);
    public static final TableColumnInfo STATUS = col("status", "COL_STATUS", 80, C);
    public static final TableColumnInfo ACCOUNT = col("accountID", "COL_ACCOUNT", 90, L);
    public static final TableColumnInfo[] RITHMIC = {ORDER_ID, Instrument.SYMBOL, ACTION, TYPE, QUANTITY, FILLED, PRICE, AVG_FILL_PRICE, STATUS, ACCOUNT};
  }

  public static class Account {
    /**
     * Shows getDisplayName, which is the account name when one is used and set, else the id.
     */
    public static final TableColumnInfo ACCOUNT_ID = col("displayName", "COL_ACCOUNT", 110, L);
    public static final TableColumnInfo CURRENCY = col("baseCurrency", "COL_CURRENCY", 75, C);
    /** The cash balance, or for an account holding assets (crypto) its holding of the base currency. */
    public static final TableColumnInfo BALANCE = number("balance", "COL_BALANCE").value(row -> {
      // Prefers the BalanceDirectory entry for the account's base currency, adding available and
      // held, and falls back to the account's own balance when none is recorded: available 1.5 and
      // held 0.5 give 2.0. getBaseCurrency gives "USD" when no currency is set.
      com.melsanex.platform.databean.Account a = (com.melsanex.platform.databean.Account)row;
      com.melsanex.platform.databean.Balance b = BalanceDirectory.get(a.getAccountID(), a.getBaseCurrency());
      return b == null ? (Object)a.getBalance() : (Object)(double)(b.getAvailable() + b.getHeld());
    });
    public static final TableColumnInfo OPEN_PNL = number("open", "COL_OPEN_PNL").signed();
    public static final TableColumnInfo CLOSED_PNL = number("closed", "COL_CLOSED_PNL").signed();
    public static final TableColumnInfo NET_LIQUIDATION = col("netLiquidationValue", "COL_NET_LIQUIDATION", 120, R).kind(TableColumnInfo.NUMBER);
    public static final TableColumnInfo BUYING_POWER = col("buyingPower", "COL_BUYING_POWER", 110, R).kind(TableColumnInfo.NUMBER);
    /** The account's open positions, as "symbol quantity" each. */
    public static final TableColumnInfo POSITIONS = col("positions", "COL_POSITIONS", 160, L).value(row -> {
      StringBuilder sb = new StringBuilder();
      // Goes through all positions, keeping the open ones of this account; each shows its symbol,
      // a + before a positive quantity and the rounded quantity, as in "ABC +2, XYZ -1".
      for (Object o : PositionDirectory.getAll()) {
        com.melsanex.platform.databean.Position p = (com.melsanex.platform.databean.Position)o;
        if (!p.isOpen() || !com.melsanex.common.Util.compare(p.getAccountID(), ((com.melsanex.platform.databean.Account)row).getAccountID())) continue;
        if (sb.length() > 0) sb.append(", ");
        sb.append(p.getInstrument().getSymbolDisplay()).append(' ').append(p.getQuantity() > 0 ? "+" : "").append(Math.round(p.getQuantity()));
      }
      // An account holding assets (crypto) lists what it holds of each.
      for (com.melsanex.platform.databean.Balance b : BalanceDirectory.getBalances(((com.melsanex.platform.databean.Account)row).getAccountID())) {
        // A separator goes before each item except the first, across both loops.
        if (sb.length() > 0) sb.append(", ");
        sb.append(b.getAsset()).append(' ').append(com.melsanex.platform.common.AllowedOptionRegistry.formatQuantity(b.getAvailable() + b.getHeld(), null));
      }
      return sb.toString();
    });
    public static final TableColumnInfo[] RITHMIC = {ACCOUNT_ID, CURRENCY, BALANCE, OPEN_PNL, CLOSED_PNL, NET_LIQUIDATION, BUYING_POWER, POSITIONS};
  }

  public static class Balance {
    public static final TableColumnInfo ACCOUNT = col("accountID", "COL_ACCOUNT", 90, L);
    public static final TableColumnInfo ASSET = col("asset", "COL_ASSET", 70, L);
    public static final TableColumnInfo AVAILABLE = number("available", "COL_AVAILABLE");
    public static final TableColumnInfo HELD = number("held", "COL_HELD");
    public static final TableColumnInfo[] BINANCE = {ACCOUNT, ASSET, AVAILABLE, HELD};
  }

  public static class TradeHistory {
    public static final TableColumnInfo EXEC_TIME = col("execTime", "COL_TIME", 160, L);
    public static final TableColumnInfo SYMBOL = col("symbolDisplay", "COL_SYMBOL", 90, L);
    public static final TableColumnInfo ACTION = col("action", "COL_ACTION", 75, C);
    public static final TableColumnInfo QUANTITY = col("quantity", "COL_QUANTITY", 60, R);
    public static final TableColumnInfo PRICE = col("price", "COL_PRICE", 80, R);
    public static final TableColumnInfo ENTRY = col("entry", "COL_ENTRY", 85, C);
    public static final TableColumnInfo PNL = col("pnl", "COL_PNL", 80, R).signed();
    public static final TableColumnInfo COMMISSION = col("commission", "COL_COMMISSION", 100, R);
    public static final TableColumnInfo ACCOUNT = col("accountName", "COL_ACCOUNT", 90, L);
    public static final TableColumnInfo ORDER_ID = col("orderId", "COL_ORDER_ID", 90, L);
    public static final TableColumnInfo[] RITHMIC = {EXEC_TIME, SYMBOL, ACTION, QUANTITY, PRICE, ENTRY, PNL, COMMISSION, ACCOUNT, ORDER_ID};
    /**
     * BINANCE is the same array object as RITHMIC, not a copy.
     */
    public static final TableColumnInfo[] BINANCE = RITHMIC;
  }

  public static class Tick {
    public static final TableColumnInfo TIME = col("time", "COL_TIME", 90, L)
        .value(row -> com.melsanex.common.Util.formatDate(((com.melsanex.platform.sdk.common.Tick)row).getTime(), "HH:mm:ss"));
    public static final TableColumnInfo PRICE = col("price", "COL_PRICE", 80, R).kind(TableColumnInfo.NUMBER);
    /**
     * SIZE reads the volumeAsFloat property of the row.
     */
    public static final TableColumnInfo SIZE = col("volumeAsFloat", "COL_SIZE", 70, R).kind(TableColumnInfo.NUMBER);
    public static final TableColumnInfo[] BINANCE = {TIME, PRICE, SIZE};
  }

  public static class OrderBook {
    public static final TableColumnInfo MM_NAME = col("mmName", "COL_MM", 60, C);
    public static final TableColumnInfo PRICE = col("price", "COL_PRICE", 70, C).kind(TableColumnInfo.PRICE);
    public static final TableColumnInfo SIZE = number("size", "COL_SIZE").kind(TableColumnInfo.QUANTITY);
    public static final TableColumnInfo SUM = number("sum", "COL_SUM").kind(TableColumnInfo.QUANTITY);
    public static final TableColumnInfo VALUE = number("value", "COL_VALUE");
    /**
     * Each ask array is its bid array reversed, so price ends the bid sets and starts the ask
     * sets; the MM variants put the market maker name next to size.
     */
    public static final TableColumnInfo[] ALL_BID = {VALUE, SUM, SIZE, PRICE};
    public static final TableColumnInfo[] ALL_ASK = {PRICE, SIZE, SUM, VALUE};
    public static final TableColumnInfo[] ALL_BID_MM = {VALUE, SUM, MM_NAME, SIZE, PRICE};
    public static final TableColumnInfo[] ALL_ASK_MM = {PRICE, SIZE, MM_NAME, SUM, VALUE};
  }

  public static class CallPut {
    /**
     * Prefixes the side and capitalizes the property's first letter: side "call" and "bidPrice"
     * give "callBidPrice".
     */
    private static TableColumnInfo side(String side, String property, String label, boolean price) {
      String p = side + Character.toUpperCase(property.charAt(0)) + property.substring(1);
      return price ? price(p, label) : number(p, label);
    }
    /**
     * Both sides get the same eight columns in the same order; change is the only signed one.
     */
    private static TableColumnInfo[] of(String side) {
      return new TableColumnInfo[] {side(side, "bidPrice", "COL_BID", true), side(side, "askPrice", "COL_ASK", true), side(side, "lastPrice", "COL_LAST", true),
          side(side, "change", "COL_CHANGE", true).signed(), side(side, "bidSize", "COL_BID_SIZE", false), side(side, "askSize", "COL_ASK_SIZE", false),
          side(side, "volume", "COL_VOLUME", false), side(side, "openInterest", "COL_OPEN_INTEREST", false)};
    }
    public static final TableColumnInfo[] ALL_CALL_COLS = of("call");
    public static final TableColumnInfo[] ALL_PUT_COLS = of("put");
    /**
     * The RITHMIC sets are the same array objects as the ALL sets, not copies.
     */
    public static final TableColumnInfo[] RITHMIC_CALL_COLS = ALL_CALL_COLS;
    public static final TableColumnInfo[] RITHMIC_PUT_COLS = ALL_PUT_COLS;
    /**
     * The default sets are the first four columns of each side, which are bid, ask, last and
     * change; of always builds eight, so subList(0, 4) is in range.
     */
    public static final TableColumnInfo[] RITHMIC_DEFAULT_CALL_COLS = List.of(ALL_CALL_COLS).subList(0, 4).toArray(new TableColumnInfo[0]);
    public static final TableColumnInfo[] RITHMIC_DEFAULT_PUT_COLS = List.of(ALL_PUT_COLS).subList(0, 4).toArray(new TableColumnInfo[0]);
  }
}
