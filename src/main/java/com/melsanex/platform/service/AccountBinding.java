package com.melsanex.platform.service;

import com.melsanex.platform.databean.ConnectionInfo;

/**
 * A saved connection profile with the service made for it; accounts belong to the service.
 */
public class AccountBinding {
  private final ConnectionInfo info;
  private final BaseService service;

  public AccountBinding(ConnectionInfo info, BaseService service) {
    this.info = info;
    this.service = service;
  }

  public ConnectionInfo getConnectionInfo() { return info; }
  public BaseService getService() { return service; }

  @Override
  public String toString() { return service.getName(); }
}
