package com.melsanex.platform.service;

import com.melsanex.common.Util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

/**
 * Hands events from a socket's reader thread to a named thread of their own, one at a time in the
 * order they were posted, each with the time it was posted. Events posted before start wait for
 * it; stop drops the waiting ones and ends the thread, and a later start begins afresh.
 */
public abstract class EventDispatcher {
  private final String name;
  private final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();
  private Thread thread;

  public EventDispatcher(String name) {
    this.name = name;
  }

  /** Queues one event; it is handled on the dispatcher's thread. */
  public void post(Object ev) {
    if (ev != null) queue.add(new Object[] {ev, System.currentTimeMillis()});
  }

  /** Handles one event; eventTime is when it was posted. */
  protected abstract void processEvent(Object ev, long eventTime);

  public synchronized void start() {
    if (thread != null && thread.isAlive()) return;
    Thread t = new Thread(() -> {
      while (!Thread.currentThread().isInterrupted()) {
        Object[] item;
        try {
          item = queue.take();
        }
        catch (InterruptedException e) {
          break;
        }
        try {
          processEvent(item[0], (Long)item[1]);
        }
        catch (Throwable e) {
          Util.log.log(Level.WARNING, name + ": event failed: " + item[0], e);
        }
      }
    }, name);
    t.setDaemon(true);
    thread = t;
    t.start();
  }

  public synchronized void stop() {
    if (thread != null) thread.interrupt();
    thread = null;
    queue.clear();
  }
}
