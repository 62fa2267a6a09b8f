package com.melsanex.platform.service;

import com.melsanex.common.AsyncRunner;

import java.util.ArrayDeque;

/**
 * Keeps requests to a server under its rate limit: at most maxRequests in any period of periodMs
 * milliseconds. Work handed to execute runs on a background thread in the order given, as soon as
 * the limit allows.
 */
public class RequestThrottle {
  private final long periodMs;
  private final int maxRequests;
  /** Start times of the latest requests, oldest first; never more than maxRequests. */
  private final ArrayDeque<Long> sent = new ArrayDeque<>();
  private final ArrayDeque<Runnable> waiting = new ArrayDeque<>();
  private boolean draining;

  public RequestThrottle(long periodMs, int maxRequests) {
    this.periodMs = periodMs;
    this.maxRequests = Math.max(1, maxRequests);
  }

  /** Runs the work once the limit allows it, after any work handed in before it. */
  public void execute(Runnable r) {
    synchronized (this) {
      waiting.add(r);
      if (draining) return;
      draining = true;
    }
    AsyncRunner.execute(this::drain);
  }

  private void drain() {
    while (true) {
      Runnable next;
      long wait;
      synchronized (this) {
        long now = System.currentTimeMillis();
        while (!sent.isEmpty() && now - sent.peekFirst() >= periodMs) sent.pollFirst();
        if (waiting.isEmpty()) { draining = false; return; }
        wait = sent.size() < maxRequests ? 0 : sent.peekFirst() + periodMs - now;
        if (wait <= 0) {
          next = waiting.poll();
          sent.add(now);
        }
        else next = null;
      }
      if (next != null) {
        try { next.run(); }
        catch (RuntimeException e) { e.printStackTrace(); }
      }
      else {
        try { Thread.sleep(wait); }
        catch (InterruptedException e) {
          synchronized (this) { draining = false; }
          return;
        }
      }
    }
  }
}
