/*
 * A task that reschedules itself to keep the service's listen keys alive. Each run refreshes
 * listen keys once 5 minutes have passed since the last refresh and does a full refresh once 30
 * minutes have passed. Both refreshes are skipped while backfill is cancelled. Every run then
 * schedules the next one 5 minutes out and stores its future in owner.keepAliveFuture.
 */
package binance;

import com.melsanex.common.AsyncRunner;
import com.melsanex.common.Util;
import com.melsanex.platform.service.ServiceHome;

class KeepAliveTask implements Runnable {
  final BinanceService2 owner;
  private long lastKeepAlive;
  private long lastRefresh;

  KeepAliveTask(BinanceService2 service) {
    this.owner = service;
    // Both timestamps start at construction, so the first keep-alive comes at least 5 minutes, and
    // the first full refresh at least 30 minutes, after the task is created.
    this.lastKeepAlive = System.currentTimeMillis();
    this.lastRefresh = System.currentTimeMillis();
  }
  
  @Override
  public void run() {
    if (!ServiceHome.isBackFillCancelled()) {
      // Try sending a keep alive every 5 minutes
      if (System.currentTimeMillis() - lastKeepAlive >= 60000L * 5) { 
        owner.refreshListenKeys();
        lastKeepAlive = System.currentTimeMillis();
      } 
      // Every 30 minutes, do a full refresh
      if (System.currentTimeMillis() - lastRefresh >= 60000L * 30) { 
        owner.fullRefresh();
        lastRefresh = System.currentTimeMillis();
      }
    } 

    // Schedule the next run 5 minutes from now
    long nextRunTime = 60000 * 5;
    
    // Rescheduling happens even when the backfill check skipped the work, so the loop keeps
    // running; with runs about 5 minutes apart, the keep-alive check usually passes on each run.
    owner.keepAliveFuture = AsyncRunner.schedule(this, nextRunTime);        
  }
}
