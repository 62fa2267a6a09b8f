package bean;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Method;

/**
 * Base of the data beans: named properties read through their getters, change notification, and
 * text for tables.
 */
public class DataBean {
  private transient PropertyChangeSupport changes;
  protected boolean destroyed = false;

  private synchronized PropertyChangeSupport changes() {
    if (changes == null) changes = new PropertyChangeSupport(this);
    return changes;
  }

  public void addPropertyChangeListener(PropertyChangeListener l) { changes().addPropertyChangeListener(l); }
  public void addPropertyChangeListener(String prop, PropertyChangeListener l) { changes().addPropertyChangeListener(prop, l); }
  public void removePropertyChangeListener(PropertyChangeListener l) {
    changes().removePropertyChangeListener(l);
    // A listener added for named properties is removed from those as well.
    for (PropertyChangeListener pl : changes().getPropertyChangeListeners()) {
      if (pl instanceof PropertyChangeListenerProxy && ((PropertyChangeListenerProxy)pl).getListener() == l)
        changes().removePropertyChangeListener(((PropertyChangeListenerProxy)pl).getPropertyName(), l);
    }
  }
  public void removePropertyChangeListener(String prop, PropertyChangeListener l) { changes().removePropertyChangeListener(prop, l); }
  public boolean hasListeners() { return changes != null && changes.getPropertyChangeListeners().length > 0; }

  protected void removeAllListeners() {
    if (changes == null) return;
    for (PropertyChangeListener l : changes.getPropertyChangeListeners()) changes.removePropertyChangeListener(l);
  }

  protected void firePropertyChange(String prop, Object oldValue, Object newValue) {
    if (changes != null) changes.firePropertyChange(prop, oldValue, newValue);
  }

  /** The bean's identity in directories and tables. */
  public String getKey() { return String.valueOf(System.identityHashCode(this)); }

  public boolean isDestroyed() { return destroyed; }

  public void destroy() { destroyed = true; }

  /**
   * The value of a property, read through its getter ("getX" or "isX"); null when there is none.
   */
  public Object getProperty(String prop) {
    if (prop == null || prop.isEmpty()) return null;
    String name = Character.toUpperCase(prop.charAt(0)) + prop.substring(1);
    for (String prefix : new String[] {"get", "is"}) {
      try {
        Method m = getClass().getMethod(prefix + name);
        return m.invoke(this);
      }
      catch (NoSuchMethodException e) { continue; }
      catch (Exception e) { return null; }
    }
    return null;
  }

  public String formatPrice(float value) { return Float.toString(value); }

  /** The property as table text. */
  public String format(String prop) {
    Object v = getProperty(prop);
    return v == null ? "" : v.toString();
  }
}
