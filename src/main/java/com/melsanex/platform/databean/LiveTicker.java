package com.melsanex.platform.databean;

import com.melsanex.common.Util;
import com.melsanex.common.util.LockedCollection;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.service.BaseService;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.DepthListener;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.TickType;

import event.Tick2;
import event.TickerCanvas;
import listener.GraphListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The live quote of an instrument, one per instrument (get()). The first listener (property, tick
 * or depth) subscribes it with the service giving the instrument's live data; the last one leaving
 * releases it. It keeps the ticks received, passes them to its tick listeners and the depth book
 * to its depth listeners. As a property listener of another ticker it takes over that ticker's
 * values (a continuous contract follows its active contract this way).
 */
public class LiveTicker extends InstrumentImpl implements PropertyChangeListener {
  /** The tickers by instrument key; also the lock for attaching and detaching. */
  protected static final Map<String, LiveTicker> directory = new HashMap<>();
  private static final int MAX_HISTORY = 200000;

  protected final LockedCollection tickListeners = new LockedCollection();
  protected final LockedCollection depthListeners = new LockedCollection();
  private final LockedCollection dependants = new LockedCollection();
  private final List<Tick> history = new ArrayList<>();
  private final Map<Float, Float> volumeProfile = new TreeMap<>();
  private volatile boolean profileCalcInProgress;
  private boolean registered;

  protected LiveTicker(MWInstrument instrument) {
    super(instrument);
  }

  /** The ticker of the instrument, made on first use (a ContinuousTicker for a continuous contract). */
  public static LiveTicker get(MWInstrument inst) {
    if (inst == null) return null;
    synchronized (directory) {
      LiveTicker t = directory.get(inst.getKey());
      if (t == null) {
        t = inst.isCustomContinuous() ? new ContinuousTicker(inst) : new LiveTicker(inst);
        directory.put(inst.getKey(), t);
      }
      return t;
    }
  }

  /** Every ticker made so far. */
  public static List getAllLoaded() {
    synchronized (directory) { return new ArrayList<>(directory.values()); }
  }

  // ---- subscription

  /** Asks the instrument's service for quotes. */
  protected void registerLevel1() {
    BaseService s = ServiceHome.getRealTimeService(instrument);
    if (s != null) s.requestQuotes(this);
  }

  /** Asks the instrument's service for depth. */
  protected void registerLevel2() {
    BaseService s = ServiceHome.getRealTimeService(instrument);
    if (s != null) s.requestDepth(this);
  }

  /** Releases the quotes and depth once nothing listens any more. */
  protected void destroyTicker() {
    BaseService s = ServiceHome.getRealTimeService(instrument);
    if (s != null) s.releaseQuotes(this);
  }

  private void listenerAdded() {
    synchronized (this) {
      if (registered) return;
      registered = true;
      registerLevel1();
    }
  }

  private void listenerRemoved() {
    synchronized (this) {
      if (!registered || hasListeners() || !tickListeners.isEmpty() || !depthListeners.isEmpty() || !dependants.isEmpty()) return;
      registered = false;
      destroyTicker();
    }
  }

  @Override
  public void addPropertyChangeListener(PropertyChangeListener l) {
    super.addPropertyChangeListener(l);
    listenerAdded();
  }

  @Override
  public void addPropertyChangeListener(String prop, PropertyChangeListener l) {
    super.addPropertyChangeListener(prop, l);
    listenerAdded();
  }

  @Override
  public void removePropertyChangeListener(PropertyChangeListener l) {
    super.removePropertyChangeListener(l);
    listenerRemoved();
  }

  @Override
  public void removePropertyChangeListener(String prop, PropertyChangeListener l) {
    super.removePropertyChangeListener(prop, l);
    listenerRemoved();
  }

  public void addTickListener(GraphListener l) {
    tickListeners.add(l);
    listenerAdded();
  }

  public void removeTickListener(GraphListener l) {
    tickListeners.remove(l);
    listenerRemoved();
  }

  public synchronized void addDepthListener(DepthListener l) {
    boolean first = depthListeners.isEmpty();
    depthListeners.add(l);
    listenerAdded();
    if (first) registerLevel2();
  }

  public synchronized void removeDepthListener(DepthListener l) {
    if (!depthListeners.remove(l)) return;
    if (depthListeners.isEmpty()) {
      BaseService s = ServiceHome.getRealTimeService(instrument);
      if (s != null) s.releaseDepth(this);
    }
    listenerRemoved();
  }

  public boolean hasDepthListener(DepthListener l) { return depthListeners.contains(l); }

  /** A ticker that takes its values from this one keeps it subscribed. */
  public void addDependantTicker(LiveTicker t) {
    dependants.add(t);
    listenerAdded();
  }

  public void removeDepedantTicker(LiveTicker t) {
    dependants.remove(t);
    listenerRemoved();
  }

  // ---- data

  /** Takes over a value of the ticker this one follows. */
  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    TickType type = TickType.forProperty(evt.getPropertyName());
    if (type != null && evt.getNewValue() instanceof Number) update(type, ((Number)evt.getNewValue()).doubleValue());
  }

  /** Keeps a received tick and passes it to the tick listeners. */
  public void recordTick(Tick t) {
    if (t == null) return;
    synchronized (history) {
      history.add(t);
      // The oldest ticks go once the history holds MAX_HISTORY.
      if (history.size() > MAX_HISTORY) history.subList(0, history.size() - MAX_HISTORY).clear();
    }
    Tick2 t2 = t instanceof Tick2 ? (Tick2)t : copy(t);
    for (Object l : tickListeners.getList()) {
      try { ((GraphListener)l).tick(t2); }
      catch (Exception e) { e.printStackTrace(); }
    }
  }

  private static Tick2 copy(Tick t) {
    TickerCanvas c = new TickerCanvas(t.getPrice(), t.getVolumeAsFloat(), t.getTime());
    c.setAskTick(t.isAskTick());
    return c;
  }

  /** The ticks kept since the last clearHistory(). */
  public List<Tick> getHistory() {
    synchronized (history) { return new ArrayList<>(history); }
  }

  public void clearHistory() {
    synchronized (history) { history.clear(); }
    synchronized (volumeProfile) { volumeProfile.clear(); }
  }

  /** Builds the traded volume at each price from the kept ticks. */
  public void calcVolumeProfile() {
    profileCalcInProgress = true;
    try {
      Map<Float, Float> m = new TreeMap<>();
      for (Tick t : getHistory()) m.merge(round(t.getPrice()), t.getVolumeAsFloat(), Float::sum);
      synchronized (volumeProfile) {
        volumeProfile.clear();
        volumeProfile.putAll(m);
      }
    }
    finally { profileCalcInProgress = false; }
  }

  public boolean isProfileCalcInProgress() { return profileCalcInProgress; }

  /** Traded volume at the price, from the last calcVolumeProfile(). */
  public float getVolumeAtPrice(float price) {
    synchronized (volumeProfile) {
      Float v = volumeProfile.get(round(price));
      return v == null ? 0 : v;
    }
  }

  /** The depth book the service keeps for this ticker, or null. */
  public DepthBook getDepthBook() {
    BaseService s = ServiceHome.getRealTimeService(instrument);
    return s == null ? null : s.getDepthBook(this);
  }

  /** Passes a changed depth book to the depth listeners. */
  public void notifyBookUpdate(DepthBook book) {
    for (Object l : depthListeners.getList()) {
      if (l == null) continue;
      try { ((DepthListener)l).bookUpdate(book); }
      catch (Exception e) { Util.log.warning("LiveTicker::notifyBookUpdate() " + e); }
    }
  }
}
