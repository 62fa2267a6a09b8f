package com.melsanex.platform.service;

import com.melsanex.platform.common.AllowedOptionRegistry;
import com.melsanex.platform.common.Enums.RollMethod;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.RollSettings;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * When a dated futures contract rolls to the next one, as its RollSettings say. Days count trading
 * days when the settings say business days, calendar days otherwise. Dates are worked out in New
 * York time, like the expiry rules.
 */
public class RollInfo {
  private static final TimeZone TZ = TimeZone.getTimeZone("America/New_York");

  public final MWInstrument contract;
  /** The moment the roll happens (start of the roll day). */
  public final long rollTime;

  public RollInfo(MWInstrument contract, long rollTime) {
    this.contract = contract;
    this.rollTime = rollTime;
  }

  /**
   * The roll of the contract, or null when it has no expiry or rolls by volume (which needs the
   * traded volume of both contracts) or not at all.
   */
  public static RollInfo of(MWInstrument contract, RollSettings rs) {
    if (contract == null || contract.getExpiryDate() == null) return null;
    RollMethod m = rs == null || rs.getRollMethod() == null ? RollMethod.NONE : rs.getRollMethod();
    Calendar expiry = cal(contract.getExpiryTime());
    // The contract (delivery) month, from the month letter; the year follows the expiry's, one
    // later when the letter's month is well before the expiry month (CL January expires in December).
    Month cm = Month.forLetter(contract.getLetter());
    int cMonth = cm == null ? expiry.get(Calendar.MONTH) : cm.index();
    int cYear = expiry.get(Calendar.YEAR) + (cMonth < expiry.get(Calendar.MONTH) - 6 ? 1 : 0);
    int days = rs == null ? 0 : rs.getDays();
    boolean bd = rs == null || rs.isBusinessDays();
    Calendar c;
    switch (m) {
      case EXP_DATE:
        c = back(expiry, days, bd);
        break;
      case BEFORE_SOM:
        c = back(date(cYear, cMonth, 1), days, bd);
        break;
      case BEFORE_BD_SOM:
        c = date(cYear, cMonth, 1);
        while (nonTrading(c)) c.add(Calendar.DATE, 1);
        c = back(c, days, bd);
        break;
      case AFTER_SOM:
        c = forward(date(cYear, cMonth, 1), days, bd);
        break;
      case BEFORE_EOM: {
        // The end of the expiry month: the first of the following month.
        Calendar end = date(expiry.get(Calendar.YEAR), expiry.get(Calendar.MONTH) + 1, 1);
        c = back(end, days, bd);
        break;
      }
      case BEFORE_LAST_BD: {
        Calendar last = date(cYear, cMonth, 1);
        do last.add(Calendar.DATE, -1); while (nonTrading(last));
        c = back(last, days, bd);
        break;
      }
      case BEFORE_DOW:
        c = back(weekday(expiry.get(Calendar.YEAR), expiry.get(Calendar.MONTH), rs), days, bd);
        break;
      case DOW_BEFORE_SOM:
        c = back(weekday(cYear, cMonth - 1, rs), days, bd);
        break;
      case BEFORE_DOM:
        c = back(date(expiry.get(Calendar.YEAR), expiry.get(Calendar.MONTH), rs.getDOM()), days, bd);
        break;
      case DOM_BEFORE_SOM:
        c = back(date(cYear, cMonth - 1, rs.getDOM()), days, bd);
        break;
      default:
        return null;
    }
    return new RollInfo(contract, c.getTimeInMillis());
  }

  private static Calendar cal(long t) {
    Calendar c = Calendar.getInstance(TZ);
    c.setTimeInMillis(t);
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c;
  }

  private static Calendar date(int y, int m, int d) {
    Calendar c = Calendar.getInstance(TZ);
    c.clear();
    c.set(y, m, d);
    return c;
  }

  /** The wom-th (or last) dow of the month; week and day default to the third Friday. */
  private static Calendar weekday(int y, int m, RollSettings rs) {
    String dow = rs.getDOW() == null ? "FRI" : rs.getDOW().name();
    String wom = rs.getWOM() == null ? "THIRD" : rs.getWOM().name();
    int nth = 1 + java.util.Arrays.asList("FIRST", "SECOND", "THIRD", "FOURTH").indexOf(wom);
    Calendar c = date(y, m, 1);
    c.set(Calendar.DAY_OF_WEEK, 1 + "SUNMONTUEWEDTHUFRISAT".indexOf(dow.substring(0, 3)) / 3);
    c.set(Calendar.DAY_OF_WEEK_IN_MONTH, nth == 0 ? -1 : nth);
    c.getTimeInMillis();
    return c;
  }

  private static boolean nonTrading(Calendar c) {
    return AllowedOptionRegistry.isNonTradingDay(c.getTimeInMillis(), TZ);
  }

  private static Calendar back(Calendar from, int days, boolean businessDays) {
    Calendar c = (Calendar)from.clone();
    for (int n = 0; n < days; ) {
      c.add(Calendar.DATE, -1);
      if (!businessDays || !nonTrading(c)) n++;
    }
    return c;
  }

  private static Calendar forward(Calendar from, int days, boolean businessDays) {
    Calendar c = (Calendar)from.clone();
    for (int n = 0; n < days; ) {
      c.add(Calendar.DATE, 1);
      if (!businessDays || !nonTrading(c)) n++;
    }
    return c;
  }

  @Override
  public String toString() {
    return "RollInfo[" + (contract == null ? null : contract.getSymbol()) + " " + new Date(rollTime) + "]";
  }
}
