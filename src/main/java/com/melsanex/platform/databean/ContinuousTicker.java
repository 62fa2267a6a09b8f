/*
 * Presents a continuous instrument as a live ticker that follows whichever contract the instrument
 * reports as active. updateTickers attaches this object to that contract's LiveTicker as property,
 * tick, depth and dependent listener, detaches it from the previous contract, and copies the new
 * ticker's quotes and contract details across. A roll check scheduled for the contract's end of
 * day calls updateTickers again while anyone still listens, which moves the ticker once a new
 * active contract is reported. Ticks from the underlying ticker go into this ticker's history, and
 * depth books go out to its own depth listeners.
 */
package com.melsanex.platform.databean;

import com.melsanex.common.AsyncRunner;
import com.melsanex.common.Util;
import com.melsanex.platform.common.FeatureAccess;
import com.melsanex.platform.service.BaseService;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.DepthListener;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.TickType;

import java.util.List;
import java.util.concurrent.ScheduledFuture;

import event.Tick2;
import listener.GraphListener;

public class ContinuousTicker extends LiveTicker implements DepthListener, GraphListener
{
  /**
   * The LiveTicker of activeContract; both are set together in updateTickers, and ticker stays
   * null until the first switch succeeds.
   */
  private LiveTicker ticker;
  /**
   * Compared by reference with the instrument's current active contract to decide whether to
   * switch.
   */
  private MWInstrument activeContract;
  /** The pending roll check: one at a time, as each check schedules the next. */
  private ScheduledFuture<?> rollCheck;

  protected ContinuousTicker(MWInstrument instrument)
  {
    super(instrument);
  }

  @Override
  protected void destroyTicker()
  {
    // resetAll sits in finally, so it runs even when detaching throws, for example when ticker is
    // still null.
    if (hasListeners()) removeAllListeners();
    if (!ServiceHome.isBackFillCancelled()) Util.log.info("Destroying Ticker: "+getSymbol());

    synchronized (directory)
    {
      try
      {
        ServiceHome.refreshAll();
        ticker.removePropertyChangeListener(this);
        ticker.removeTickListener(this);
        ticker.removeDepthListener(this);
        ticker.removeDepedantTicker(this);
        // Detached: the next listener attaches it to the active contract again.
        activeContract = null;
        clearHistory();
      }
      catch (Exception e) { e.printStackTrace(); }
      finally { ServiceHome.resetAll(); }
    }
  }

  @Override
  protected void registerLevel1()
  {
    updateTickers();
  }

  @Override
  protected void registerLevel2()
  {
    // When ticker is still null nothing is added here; updateTickers adds the depth listener later
    // if depthListeners is non-empty by then.
    if (FeatureAccess.isFeatureAvailable() && ticker != null)
      ticker.addDepthListener(this);
  }

  public void instrumentUpdated()
  {
    // Quotes are cleared before updateTickers so that it seeds them afresh from the active
    // contract, and history is cleared after the switch.
    clear();
    updateTickers();
    clearHistory();
  }

  private void updateTickers()
  {
    MWInstrument inst = getInstrument();
    // Both early returns keep any existing attachment and leave any pending roll check in place.
    if (!inst.isCustomContinuous())
    {
      Util.log.severe("ContinuousTicker::updateTickers() not a continuous instrument! "+this);
      return;
    }
    MWInstrument curContr = inst.getActiveContract();
    if (curContr == null)
    {
      Util.log.severe("ContinuousTicker::updateTicker() active contract not found: "+inst.getKey());
      Util.printStackTrace();
      return;
    }
    // Same contract object, so the listeners stay as they are and only the roll check is
    // rescheduled.
    if (curContr == activeContract)
    {
      Util.log.info("ContinuousTicker::updateTickers() already using active contract: "+curContr);
      scheduleRollCheck(curContr);
      return; // nothing to do this is an active contract
    }

    ServiceHome.refreshAll();
    try
    {
      Util.log.info("ContinuousTicker::updateTicker() updating using active contract: "+curContr.getKey());

      // disconnect listeners from old active contract
      if (activeContract != null && activeContract != curContr)
      {
        Util.log.info("ContinuousTicker::updateTicker() disconnecting existing active contract: "+activeContract.getKey());
        LiveTicker oldTicker = LiveTicker.get(activeContract);
        oldTicker.removePropertyChangeListener(this);
        oldTicker.removeTickListener(this);
        oldTicker.removeDepthListener(this);
        oldTicker.removeDepedantTicker(this);
      }

      // connect listeners to new active contract
      LiveTicker newTicker = LiveTicker.get(curContr);
      newTicker.addPropertyChangeListener(this);
      newTicker.addTickListener(this);
      // Depth data is requested from the new contract only while this ticker has depth listeners.
      if (!depthListeners.isEmpty()) newTicker.addDepthListener(this);
      newTicker.addDependantTicker(this);
      activeContract = curContr;
      ticker = newTicker;
      // Prices are copied only when the new ticker reports them valid, and sizes and volumes only
      // when positive. Values the new contract has not reported are skipped, so this ticker keeps
      // what it held for them.
      if (newTicker.isValueValid(newTicker.getLastPrice()))
        update(TickType.LAST_PRICE, newTicker.getLastPrice());
      if (newTicker.getLastSizeAsFloat() > 0)
        update(TickType.LAST_SIZE, newTicker.getLastSizeAsFloat());
      if (newTicker.isValueValid(newTicker.getAskPrice()))
        update(TickType.ASK_PRICE, newTicker.getAskPrice());
      if (newTicker.getAskSizeAsFloat() > 0)
        update(TickType.ASK_SIZE, newTicker.getAskSizeAsFloat());
      if (newTicker.isValueValid(newTicker.getBidPrice()))
        update(TickType.BID_PRICE, newTicker.getBidPrice());
      if (newTicker.getBidSizeAsFloat() > 0)
        update(TickType.BID_SIZE, newTicker.getBidSizeAsFloat());
      if (newTicker.isValueValid(newTicker.getHigh()))
        update(TickType.HIGH, newTicker.getHigh());
      if (newTicker.isValueValid(newTicker.getHighPrevDay()))
        update(TickType.HIGH_PREV_DAY, newTicker.getHighPrevDay());
      if (newTicker.isValueValid(newTicker.getLow()))
        update(TickType.LOW, newTicker.getLow());
      if (newTicker.isValueValid(newTicker.getLowPrevDay()))
        update(TickType.LOW_PREV_DAY, newTicker.getLowPrevDay());
      if (newTicker.isValueValid(newTicker.getClose()))
        update(TickType.CLOSE, newTicker.getClose());
      if (newTicker.isValueValid(newTicker.getOpen()))
        update(TickType.OPEN, newTicker.getOpen());
      if (newTicker.isValueValid(newTicker.getSettlement()))
        update(TickType.SETTLE, newTicker.getSettlement());
      if (newTicker.getOpenInterest() > 0)
        update(TickType.OPEN_INTEREST, newTicker.getOpenInterest());
      if (newTicker.getDayVolume() > 0)
        update(TickType.VOLUME, newTicker.getDayVolume());
      if (newTicker.getAvgVolume() > 0)
        update(TickType.AVG_VOLUME, newTicker.getAvgVolume());
      if (newTicker.getYesterdayVolume() > 0)
        update(TickType.YESTERDAY_VOLUME, newTicker.getYesterdayVolume());
      if (newTicker.getLastTimestamp() > 0)
        update(TickType.LAST_TIMESTAMP, newTicker.getLastTimestamp());
      // Contract details go onto the continuous instrument so it describes the contract now in
      // use.
      inst.setExpiryDate(newTicker.getExpiryDate());
      inst.setPointValue(newTicker.getPointValue());
      inst.setContractValue(newTicker.getInstrument().getContractValue());
      inst.setCurrency(newTicker.getCurrency());
      inst.setExchange(newTicker.getExchange());
    }
    catch (Exception e) { e.printStackTrace(); }
    finally { ServiceHome.resetAll(); }

    // This runs even when the switch above threw, so the roll chain keeps going.
    scheduleRollCheck(curContr);
  }

  private synchronized void scheduleRollCheck(MWInstrument curContr)
  {
    // check for an active contract roll at the end of the trading day
    long next, now = ServiceHome.getServerTime();
    // The target is the contract's end of the current day, or the start of the next day if that
    // end has passed. E.g. now 1000 and end of day 900 give the next day's start, say 1500, for a
    // delay of 500.
    next = curContr.getEndOfDay(now, false);
    if (next <= now)
      next = curContr.getStartOfNextDay(now, false);
    // Only one check stays pending; cancel(false) drops a waiting check but does not interrupt one
    // that is running.
    if (rollCheck != null) rollCheck.cancel(false);
    rollCheck = AsyncRunner.schedule(() -> {
      // With no listeners left, updateTickers is not called, so no further check is scheduled and
      // the chain stops.
      if (hasListeners() || !tickListeners.isEmpty() || !depthListeners.isEmpty())
      {
        Util.log.info("CustomTicker::updateTickers() checking active contract: "+this);
        updateTickers();
      }
    }, next-now);
  }

  @Override
  public void addDepthListener(DepthListener listener)
  {
    // Emptiness is read before the add: the first depth listener triggers registration, and later
    // ones get the current book sent to them asynchronously.
    boolean booklisteners = depthListeners.isEmpty();
    depthListeners.add(listener);
    if (booklisteners)
      registerLevel2(); // first depth listener, register for depth data if the feature is available
    else // already registered, send the current book to the new listener
    {
      BaseService realtime = ServiceHome.getRealTimeService(activeContract);
      if (realtime != null)
      {
        final DepthBook existing = realtime.getDepthBook(activeContract);
        if (existing != null)
          AsyncRunner.execute(() -> notifyBookUpdate(existing));
      }
    }
  }

  @Override
  public void removeDepthListener(DepthListener listener)
  {
    // Listeners that were never added are ignored.
    if (!depthListeners.contains(listener)) return;
    depthListeners.remove(listener);
    if (depthListeners.isEmpty() && ticker != null) // last depth listener removed, release data from server
    {
      // The release waits 5000 ms and checks again, so a depth listener added in the meantime
      // keeps the subscription; it detaches from whatever ticker is current when it runs.
      AsyncRunner.schedule(() -> {
        if (!depthListeners.isEmpty()) return;
        try
        {
          if (!ServiceHome.isBackFillCancelled()) Util.log.info("ContinuousTicker::removeDepthListener() releasing depth data: "+getKey());
          ticker.removeDepthListener(this);
        } catch (Exception e) { e.printStackTrace(); }
      }, 5000);
    }
  }

  @Override
  public void bookUpdate(DepthBook book)
  {
    for (DepthListener listener : (List<DepthListener>) depthListeners.getList())
    {
      // Null entries in the listener list are skipped.
      if (listener == null) continue;
      listener.bookUpdate(book);
    }
  }

  @Override
  public DepthBook getDepthBook()
  {
    // The book comes from the real-time service of the active contract; null when no such service
    // is found.
    BaseService realtime = ServiceHome.getRealTimeService(activeContract);
    if (realtime == null) return null;
    return realtime.getDepthBook(activeContract);
  }

  @Override
  public void tick(Tick2 t)
  {
    // Ticks from the active contract's ticker are recorded into this ticker's own history.
    recordTick(t.getTick());
  }
}
