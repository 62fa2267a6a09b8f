package com.melsanex.platform.service;

/**
 * Told when a service (re)connects, so views of its data can reload.
 */
public interface RealTimeListener {
  void connectionChanged(BaseService service);
}
