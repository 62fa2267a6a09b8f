package com.melsanex.common;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Small helpers shared by the whole program: null-safe string tests and conversions, number
 * rounding and formatting, lists, dates and time zones, files, and the program's logger.
 */
public class Util {
  /** The program's logger. */
  public static final Logger log = Logger.getLogger("com.melsanex");

  public static final TimeZone EST = TimeZone.getTimeZone("America/New_York");
  public static final TimeZone GMT = TimeZone.getTimeZone("GMT");
  public static final TimeZone UTC = TimeZone.getTimeZone("UTC");
  public static final TimeZone LONDON = TimeZone.getTimeZone("Europe/London");
  /** A calendar in New York time. It is shared: the date helpers here copy it before use. */
  public static final Calendar ESTCal = Calendar.getInstance(EST);

  private static final Pattern EMAIL = Pattern.compile("^[\\w.%+'-]+@[\\w.-]+\\.[A-Za-z]{2,}$");

  // ---- tests

  public static boolean isEmpty(String s) {
    return s == null || s.trim().isEmpty();
  }

  public static boolean isEmpty(Collection<?> c) {
    return c == null || c.isEmpty();
  }

  public static boolean isEmpty(Map<?, ?> m) {
    return m == null || m.isEmpty();
  }

  public static boolean isEmpty(Object[] a) {
    return a == null || a.length == 0;
  }

  /** A number is empty when it is null or zero (an unset id). */
  public static boolean isEmpty(Number n) {
    return n == null || n.doubleValue() == 0;
  }

  public static boolean isEmpty(Object o) {
    if (o == null) return true;
    if (o instanceof String) return isEmpty((String) o);
    if (o instanceof Collection) return ((Collection<?>) o).isEmpty();
    if (o instanceof Map) return ((Map<?, ?>) o).isEmpty();
    if (o instanceof Object[]) return ((Object[]) o).length == 0;
    if (o instanceof Number) return isEmpty((Number) o);
    return false;
  }

  /** Null-safe equality: two nulls are equal; arrays compare by content. */
  public static boolean compare(Object a, Object b) {
    if (a == b) return true;
    if (a == null || b == null) return false;
    if (a.getClass().isArray() && b.getClass().isArray()) return Arrays.deepEquals(new Object[] {a}, new Object[] {b});
    return a.equals(b);
  }

  public static boolean compare(String a, String b) {
    return Objects.equals(a, b);
  }

  public static boolean compareIgnoreCase(String a, String b) {
    if (a == null || b == null) return a == b;
    return a.equalsIgnoreCase(b);
  }

  /** True when the value equals one of the given values. */
  @SafeVarargs
  public static <T> boolean in(T value, T... values) {
    if (values == null) return false;
    for (T v : values) if (compare(value, v)) return true;
    return false;
  }

  /** True when the text holds the part, ignoring case. A null on either side gives false. */
  public static boolean contains(String s, String part) {
    if (s == null || part == null) return false;
    return s.toLowerCase().contains(part.toLowerCase());
  }

  public static int indexOfIgnoreCase(String s, String part) {
    if (s == null || part == null) return -1;
    return s.toLowerCase().indexOf(part.toLowerCase());
  }

  public static boolean isAllDigits(String s) {
    if (s == null || s.isEmpty()) return false;
    for (int i = 0; i < s.length(); i++) if (!Character.isDigit(s.charAt(i))) return false;
    return true;
  }

  public static boolean isValidEmail(String s) {
    return s != null && EMAIL.matcher(s.trim()).matches();
  }

  public static boolean isWindows() {
    return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
  }

  public static boolean isMacOSX() {
    return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
  }

  // ---- strings

  /** The value's text; null gives "". */
  public static String toString(Object o) {
    return o == null ? "" : o.toString();
  }

  public static String trim(String s) {
    return s == null ? null : s.trim();
  }

  /** Replaces every occurrence of the literal text; a null text stays null. */
  public static String replace(String s, String find, String with) {
    if (s == null || find == null || find.isEmpty()) return s;
    return s.replace(find, with == null ? "" : with);
  }

  /** Removes every leading occurrence of the prefix. */
  public static String stripLeading(String s, String prefix) {
    if (s == null || prefix == null || prefix.isEmpty()) return s;
    while (s.startsWith(prefix)) s = s.substring(prefix.length());
    return s;
  }

  public static String stripLeading(String s, char c) {
    return stripLeading(s, String.valueOf(c));
  }

  /** Removes every trailing occurrence of the suffix. */
  public static String stripTrailing(String s, String suffix) {
    if (s == null || suffix == null || suffix.isEmpty()) return s;
    while (s.endsWith(suffix)) s = s.substring(0, s.length() - suffix.length());
    return s;
  }

  /** Splits the text at the delimiter into trimmed tokens, keeping empty ones. */
  public static List<String> tokenize(String s, char delim) {
    return tokenize(s, delim, false);
  }

  /** Splits the text at the delimiter into trimmed tokens; empty tokens are dropped when asked. */
  public static List<String> tokenize(String s, char delim, boolean skipEmpty) {
    List<String> list = new ArrayList<>();
    if (s == null) return list;
    int start = 0;
    for (int i = 0; i <= s.length(); i++) {
      if (i == s.length() || s.charAt(i) == delim) {
        String tok = s.substring(start, i).trim();
        if (!(skipEmpty && tok.isEmpty())) list.add(tok);
        start = i + 1;
      }
    }
    return list;
  }

  /** A CSV field as written: surrounding quotes are removed and doubled quotes undone. */
  public static String decodeCsv(String s) {
    if (s == null) return null;
    s = s.trim();
    if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1).replace("\"\"", "\"");
    return s;
  }

  public static String newGUID() {
    return UUID.randomUUID().toString();
  }

  /** The exception's message, or its class name when it has none. */
  public static String getMessage(Throwable e) {
    if (e == null) return "";
    String msg = e.getMessage();
    if (isEmpty(msg) && e.getCause() != null && e.getCause() != e && !isEmpty(e.getCause().getMessage())) msg = e.getCause().getMessage();
    return isEmpty(msg) ? e.getClass().getSimpleName() : msg;
  }

  /** Prints the current thread's stack to the error stream. */
  public static void printStackTrace() {
    new Exception("Stack trace").printStackTrace();
  }

  // ---- conversions: unreadable text gives 0 or false (or the given default)

  public static boolean toBoolean(String s) {
    return s != null && (s.trim().equalsIgnoreCase("true") || s.trim().equals("1") || s.trim().equalsIgnoreCase("yes"));
  }

  public static boolean toBoolean(Object o) {
    if (o instanceof Boolean) return (Boolean) o;
    if (o instanceof Number) return ((Number) o).intValue() != 0;
    return o != null && toBoolean(o.toString());
  }

  public static boolean toBoolean(String s, boolean def) {
    return isEmpty(s) ? def : toBoolean(s);
  }

  public static Boolean toBoolean(String s, Boolean def) {
    return isEmpty(s) ? def : Boolean.valueOf(toBoolean(s));
  }

  public static int toInt(String s) {
    if (isEmpty(s)) return 0;
    try {
      return Integer.parseInt(s.trim());
    }
    catch (NumberFormatException e) {
      try {
        return (int) Double.parseDouble(s.trim());
      }
      catch (NumberFormatException e2) {
        return 0;
      }
    }
  }

  public static int toInt(Object o) {
    if (o instanceof Number) return ((Number) o).intValue();
    return o == null ? 0 : toInt(o.toString());
  }

  public static long toLong(String s) {
    if (isEmpty(s)) return 0;
    try {
      return Long.parseLong(s.trim());
    }
    catch (NumberFormatException e) {
      try {
        return (long) Double.parseDouble(s.trim());
      }
      catch (NumberFormatException e2) {
        return 0;
      }
    }
  }

  public static float toFloat(String s) {
    if (isEmpty(s)) return 0;
    try {
      return Float.parseFloat(s.trim());
    }
    catch (NumberFormatException e) {
      return 0;
    }
  }

  public static double toDouble(String s) {
    if (isEmpty(s)) return 0;
    try {
      return Double.parseDouble(s.trim());
    }
    catch (NumberFormatException e) {
      return 0;
    }
  }

  public static double toDouble(Object o) {
    if (o instanceof Number) return ((Number) o).doubleValue();
    return o == null ? 0 : toDouble(o.toString());
  }

  /**
   * A color as written in settings: "#RRGGBB", "#RRGGBBAA", or "r,g,b" / "r,g,b,a" numbers. Null
   * or unreadable text gives null.
   */
  public static Color readColor(String s) {
    if (isEmpty(s)) return null;
    s = s.trim();
    try {
      if (s.startsWith("#")) {
        String h = s.substring(1);
        int r = Integer.parseInt(h.substring(0, 2), 16), g = Integer.parseInt(h.substring(2, 4), 16), b = Integer.parseInt(h.substring(4, 6), 16);
        int a = h.length() >= 8 ? Integer.parseInt(h.substring(6, 8), 16) : 255;
        return new Color(r, g, b, a);
      }
      if (s.indexOf(',') > 0) {
        List<String> l = tokenize(s, ',');
        int a = l.size() > 3 ? toInt(l.get(3)) : 255;
        return new Color(toInt(l.get(0)), toInt(l.get(1)), toInt(l.get(2)), a);
      }
      return new Color(Integer.parseInt(s));
    }
    catch (RuntimeException e) {
      return null;
    }
  }

  /**
   * A color element: its "r", "g", "b" (and "a") attributes, or else a "value"/"rgb" attribute or
   * its text, read as {@link #readColor(String)}. A null element gives null.
   */
  public static Color readColor(Element el) {
    if (el == null) return null;
    if (el.hasAttribute("r") && el.hasAttribute("g") && el.hasAttribute("b")) {
      int a = el.hasAttribute("a") ? toInt(el.getAttribute("a")) : 255;
      return new Color(toInt(el.getAttribute("r")), toInt(el.getAttribute("g")), toInt(el.getAttribute("b")), a);
    }
    if (el.hasAttribute("value")) return readColor(el.getAttribute("value"));
    if (el.hasAttribute("rgb")) return readColor(el.getAttribute("rgb"));
    return readColor(el.getTextContent());
  }

  /** A dash pattern written as comma separated lengths, e.g. "5,3". Empty text gives null (solid). */
  public static float[] readDash(String s) {
    if (isEmpty(s)) return null;
    List<String> l = tokenize(s, ',', true);
    float[] dash = new float[l.size()];
    for (int i = 0; i < dash.length; i++) dash[i] = toFloat(l.get(i));
    return dash.length == 0 ? null : dash;
  }

  // ---- numbers

  public static int max(int a, int b) { return Math.max(a, b); }
  public static long max(long a, long b) { return Math.max(a, b); }
  public static float max(float a, float b) { return Math.max(a, b); }
  public static double max(double a, double b) { return Math.max(a, b); }
  public static int min(int a, int b) { return Math.min(a, b); }
  public static long min(long a, long b) { return Math.min(a, b); }
  public static float min(float a, float b) { return Math.min(a, b); }
  public static double min(double a, double b) { return Math.min(a, b); }

  public static long minLong(long a, long b) { return Math.min(a, b); }

  /** The value rounded to the nearest multiple of the increment (a tick size). */
  public static double round(double value, double increment) {
    if (increment <= 0) return value;
    return BigDecimal.valueOf(Math.round(value / increment)).multiply(BigDecimal.valueOf(increment)).doubleValue();
  }

  public static double roundDouble(double value, int decimals) {
    if (Double.isNaN(value) || Double.isInfinite(value)) return value;
    return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
  }

  public static float roundFloat(float value, int decimals) {
    if (Float.isNaN(value) || Float.isInfinite(value)) return value;
    return new BigDecimal(Float.toString(value)).setScale(decimals, RoundingMode.HALF_UP).floatValue();
  }

  /** The value in plain notation with as many decimals as it needs, e.g. 0.00001 or 25. */
  public static String formatFloat(float value) {
    if (Float.isNaN(value) || Float.isInfinite(value)) return String.valueOf(value);
    return new BigDecimal(Float.toString(value)).stripTrailingZeros().toPlainString();
  }

  /** The value with exactly the given number of decimals. */
  public static String formatFloat(float value, int decimals) {
    return fixed(decimals).format(value);
  }

  /** The value with two decimals. */
  public static String formatDouble(double value) {
    return formatDouble(value, 2);
  }

  public static String formatDouble(double value, int decimals) {
    return fixed(decimals).format(value);
  }

  /** The value with at most the given number of decimals; trailing zeros are left out. */
  public static String formatDoubleShort(double value, int maxDecimals) {
    return upTo(maxDecimals).format(value);
  }

  public static String formatFloatShort(float value, int maxDecimals) {
    if (Float.isNaN(value) || Float.isInfinite(value)) return String.valueOf(value);
    return upTo(maxDecimals).format(new BigDecimal(Float.toString(value)));
  }

  private static DecimalFormat fixed(int decimals) {
    DecimalFormat f = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
    f.setMinimumFractionDigits(Math.max(0, decimals));
    f.setMaximumFractionDigits(Math.max(0, decimals));
    f.setRoundingMode(RoundingMode.HALF_UP);
    return f;
  }

  private static DecimalFormat upTo(int decimals) {
    DecimalFormat f = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
    f.setMaximumFractionDigits(Math.max(0, decimals));
    f.setRoundingMode(RoundingMode.HALF_UP);
    return f;
  }

  // ---- collections

  /** A new modifiable list of the given items. */
  @SafeVarargs
  public static <T> List<T> list(T... items) {
    List<T> l = new ArrayList<>();
    if (items != null) Collections.addAll(l, items);
    return l;
  }

  /** Adds the items to the list. */
  @SafeVarargs
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static <T> void add(List list, T... items) {
    if (list != null && items != null) Collections.addAll(list, items);
  }

  /** The last item, or null for an empty list. */
  public static <T> T last(List<T> list) {
    return isEmpty(list) ? null : list.get(list.size() - 1);
  }

  /** A new list with the items in reverse order. */
  public static <T> List<T> reverse(List<T> list) {
    List<T> l = list == null ? new ArrayList<>() : new ArrayList<>(list);
    Collections.reverse(l);
    return l;
  }

  /** A copy of the part of the list between the indexes, which are clipped to its size. */
  public static <T> List<T> subList(List<T> list, int from, int to) {
    if (list == null) return new ArrayList<>();
    int end = Math.min(to, list.size());
    int start = Math.max(0, Math.min(from, end));
    return new ArrayList<>(list.subList(start, end));
  }

  /** Sorts the list in place by the items' natural order. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void sort(List list) {
    if (list != null) Collections.sort(list);
  }

  /** The first of the values that is not null. */
  @SafeVarargs
  public static <T> T notNull(T... values) {
    if (values != null) for (T v : values) if (v != null) return v;
    return null;
  }

  // ---- dates and times (milliseconds since the epoch)

  public static int getYear(long time) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(time);
    return c.get(Calendar.YEAR);
  }

  public static int getYear(Date date) {
    return getYear(date.getTime());
  }

  /** The year of the date in the calendar's time zone. */
  public static int getYear(Calendar cal, Date date) {
    return getYear(cal, date.getTime());
  }

  public static int getYear(Calendar cal, long time) {
    Calendar c = Calendar.getInstance(cal.getTimeZone());
    c.setTimeInMillis(time);
    return c.get(Calendar.YEAR);
  }

  /** The month of the date, 0 for January. */
  public static int getMonth(Date date) {
    Calendar c = Calendar.getInstance();
    c.setTime(date);
    return c.get(Calendar.MONTH);
  }

  /** The month of the date in the calendar's time zone, 0 for January. */
  public static int getMonth(Calendar cal, Date date) {
    Calendar c = Calendar.getInstance(cal.getTimeZone());
    c.setTime(date);
    return c.get(Calendar.MONTH);
  }

  /** Midnight starting the given day (month 1 for January) in the calendar's time zone. */
  public static long toDate(Calendar cal, int month, int day, int year) {
    Calendar c = Calendar.getInstance(cal.getTimeZone());
    c.clear();
    c.set(year, month - 1, day, 0, 0, 0);
    return c.getTimeInMillis();
  }

  public static long roundSecond(long time) { return time - Math.floorMod(time, 1000L); }
  public static long roundMinute(long time) { return time - Math.floorMod(time, 60000L); }
  public static long roundHour(long time) { return time - Math.floorMod(time, 3600000L); }

  /** The time moved up to the next whole hour, unless it is on one. */
  public static long roundHourUp(long time) {
    long down = roundHour(time);
    return down == time ? time : down + 3600000L;
  }

  public static String format(Long time, String pattern) {
    return time == null ? "" : new SimpleDateFormat(pattern).format(new Date(time));
  }

  public static String formatDate(long time, String pattern) {
    return new SimpleDateFormat(pattern).format(new Date(time));
  }

  public static String formatDate(Date date, String pattern) {
    return date == null ? "" : new SimpleDateFormat(pattern).format(date);
  }

  public static String formatMMDDYYYYHHMMSS(long time) {
    return formatDate(time, "MM/dd/yyyy HH:mm:ss");
  }

  public static String formatMMMDDHHSS(long time) {
    return formatDate(time, "MMM dd HH:mm:ss");
  }

  // ---- files and threads

  public static File getHomeDirectory() {
    return new File(System.getProperty("user.home"));
  }

  /** The file's text (UTF-8), or null when it cannot be read. */
  public static String readFile(File f) {
    if (f == null || !f.isFile()) return null;
    try {
      return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      log.warning("Util::readFile() " + f + ": " + getMessage(e));
      return null;
    }
  }

  /** Writes the text (UTF-8), making the folder when needed. Returns false when it could not. */
  public static boolean writeFile(File f, String text) {
    if (f == null) return false;
    try {
      File dir = f.getAbsoluteFile().getParentFile();
      if (dir != null) dir.mkdirs();
      Files.write(f.toPath(), (text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
      return true;
    }
    catch (IOException e) {
      log.warning("Util::writeFile() " + f + ": " + getMessage(e));
      return false;
    }
  }

  /** Writes the JSON object, indented. */
  public static boolean writeFile(File f, JSONObject json) {
    return writeFile(f, json == null ? "" : json.toString(2));
  }

  /** Writes the text only when it differs from what the file holds, so an unchanged file is left alone. */
  public static boolean compareAndWrite(File f, String text) {
    if (f != null && f.isFile() && Objects.equals(readFile(f), text)) return false;
    return writeFile(f, text);
  }

  public static boolean compareAndWrite(File f, JSONObject json) {
    return compareAndWrite(f, json == null ? "" : json.toString(2));
  }

  /** Starts the work on a new daemon thread with the given name. */
  public static Thread runOnThread(String name, Runnable r) {
    Thread t = new Thread(r, name);
    t.setDaemon(true);
    t.start();
    return t;
  }
}
