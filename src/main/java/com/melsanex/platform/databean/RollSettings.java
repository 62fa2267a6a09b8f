/*
 * Holds the options that decide when a contract series rolls, plus how prices are back-adjusted,
 * and turns them into a text key. Each setter stores its value through the inherited set(name,
 * value), and onChange copies changed values into typed fields that the getters read. getKey joins
 * only the fields that matter for the chosen roll method. The static of() factories build an
 * instance and apply setters in a fixed order.
 */
package com.melsanex.platform.databean;

import com.melsanex.common.Enums.DayOfWeek;
import com.melsanex.platform.common.Enums.BackAdjustMethod;
import com.melsanex.platform.common.Enums.RollMethod;
import com.melsanex.platform.common.Enums.RollWeekOfMonth;

import org.json.JSONObject;

public class RollSettings extends Settings {
  public RollSettings() {}

  /**
   * Field initializers run before this body, so any value fromJSON does not supply keeps its
   * declared default.
   */
  public RollSettings(JSONObject obj) {
    fromJSON(obj);
  }

  public RollMethod getRollMethod() {
    return rollMethod;
  }

  /**
   * Like every setter here, this does not write the field directly; the cached field changes only
   * when onChange receives "rollMethod".
   */
  public void setRollMethod(RollMethod rollMethod) {
    set("rollMethod", rollMethod);
  }

  public BackAdjustMethod getAdjustMethod() {
    return adjustMethod;
  }

  public void setAdjustMethod(BackAdjustMethod m) {
    set("adjustMethod", m);
  }

  public int getDays() {
    return days;
  }

  public void setDays(int days) {
    set("days", days);
  }

  public boolean isBusinessDays() {
    return businessDays;
  }

  public void setBusinessDays(boolean businessDays) {
    set("businessDays", businessDays);
  }

  public int getDOM() {
    return dom;
  }

  public void setDOM(int dom) {
    set("dom", dom);
  }

  public DayOfWeek getDOW() {
    return dow;
  }

  public void setDOW(DayOfWeek dow) {
    set("dow", dow);
  }

  public RollWeekOfMonth getWOM() {
    return wom;
  }

  public void setWOM(RollWeekOfMonth wom) {
    set("wom", wom);
  }

  @Override
  public String getKey() {
    // A null roll method is keyed as NONE.
    RollMethod m = getRollMethod();
    m = m == null ? RollMethod.NONE : m;
    switch (m) {
      case NONE:
      case VOLUME:
        return m.name();
      case BEFORE_BD_SOM:
      case BEFORE_EOM:
      case BEFORE_LAST_BD:
      case BEFORE_SOM:
      case AFTER_SOM:
      case EXP_DATE:
        // For example, EXP_DATE with 3 days and business days gives "EXP_DATE:3:true".
        return m.name() + ":" + getDays() + ":" + isBusinessDays();
      case BEFORE_DOW:
      case DOW_BEFORE_SOM:
        // These methods also need a week of month and a weekday, for example
        // "BEFORE_DOW:0:true:THIRD:FRI" with the defaults.
        return m.name() + ":" + getDays() + ":" + isBusinessDays() + ":" + getWOM().name() + ":" + getDOW().name();
      case BEFORE_DOM:
      case DOM_BEFORE_SOM:
        // For example, BEFORE_DOM with 2 days, business days on and day 15 gives
        // "BEFORE_DOM:2:true:15".
        return m.name() + ":" + getDays() + ":" + isBusinessDays() + ":" + getDOM();
    }
    // Reached only for a roll method constant not named in any case above.
    return "";
  }

  @Override
  protected void onChange(String nvp, Object oldValue, Object newValue) {
    // The base handling runs first, then the matching typed field is refreshed; unknown names
    // leave the fields untouched.
    super.onChange(nvp, oldValue, newValue);
    switch (nvp) {
      case "rollMethod":
        this.rollMethod = get(nvp);
        break;
      case "days":
        // The integer fields read with 0 as the default argument.
        this.days = get(nvp, 0);
        break;
      case "businessDays":
        this.businessDays = is(nvp);
        break;
      case "dom":
        this.dom = get(nvp, 0);
        break;
      case "wom":
        this.wom = get(nvp);
        break;
      case "dow":
        this.dow = get(nvp);
        break;
      case "adjustMethod":
        this.adjustMethod = get(nvp);
        break;
    }
  }

  @Override
  protected Settings.Definition getDefinition() {
    return def;
  }

  /**
   * Defaults: volume roll, 0 business days, third Friday, no back adjustment.
   */
  private RollMethod rollMethod = RollMethod.VOLUME;
  private int days = 0, dom = 0;
  private boolean businessDays = true;
  private RollWeekOfMonth wom = RollWeekOfMonth.THIRD;
  private DayOfWeek dow = DayOfWeek.FRI;
  private BackAdjustMethod adjustMethod = BackAdjustMethod.NONE;

  /**
   * One definition object is shared by all instances.
   */
  private static Settings.Definition def = new RollSettingsDefinition();

  public static RollSettings of(RollMethod rollMethod) {
    RollSettings rs = new RollSettings();
    rs.setRollMethod(rollMethod);
    return rs;
  }

  public static RollSettings of(RollMethod rollMethod, int days, boolean businessDays) {
    RollSettings rs = new RollSettings();
    rs.setRollMethod(rollMethod);
    rs.setDays(days);
    rs.setBusinessDays(businessDays);
    return rs;
  }

  public static RollSettings of(RollMethod rollMethod, int dom, int days, boolean businessDays) {
    RollSettings rs = new RollSettings();
    rs.setRollMethod(rollMethod);
    rs.setDOM(dom);
    rs.setDays(days);
    rs.setBusinessDays(businessDays);
    return rs;
  }

  public static RollSettings of(RollMethod rollMethod, RollWeekOfMonth wom, DayOfWeek dow, int days, boolean businessDays) {
    RollSettings rs = new RollSettings();
    rs.setRollMethod(rollMethod);
    rs.setWOM(wom);
    rs.setDOW(dow);
    rs.setDays(days);
    rs.setBusinessDays(businessDays);
    return rs;
  }
}
