package com.melsanex.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/**
 * Runs work off the calling thread: at once on a shared pool, or after a delay on a scheduler. The
 * threads are daemons, so they never keep the program alive. A task that throws is logged; the
 * exception does not reach the caller.
 */
public class AsyncRunner {
  private static final ExecutorService pool = Executors.newCachedThreadPool(factory("async"));
  private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, factory("scheduled"));

  private static ThreadFactory factory(String prefix) {
    AtomicInteger count = new AtomicInteger();
    return r -> {
      Thread t = new Thread(r, prefix + "-" + count.incrementAndGet());
      t.setDaemon(true);
      return t;
    };
  }

  private static Runnable guarded(Runnable r) {
    return () -> {
      try {
        r.run();
      }
      catch (Throwable e) {
        Util.log.log(Level.WARNING, "AsyncRunner: task failed", e);
      }
    };
  }

  public static void execute(Runnable r) {
    pool.execute(guarded(r));
  }

  /** Runs the work after the given delay in milliseconds. */
  public static void execute(Runnable r, long delayMs) {
    schedule(r, delayMs);
  }

  public static void runAsync(Runnable r) {
    execute(r);
  }

  /** Runs the work once after the given delay in milliseconds; the future cancels it. */
  public static ScheduledFuture<?> schedule(Runnable r, long delayMs) {
    return scheduler.schedule(guarded(r), Math.max(0, delayMs), TimeUnit.MILLISECONDS);
  }
}
