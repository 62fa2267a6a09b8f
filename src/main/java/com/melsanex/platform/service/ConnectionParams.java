package com.melsanex.platform.service;

/**
 * What a service needs to log in, in plain text: user and password, the server (a Rithmic
 * environment name), an optional market-data account, API key and secret, and the connection type
 * (e.g. the Rithmic routing "AGG", "NON_AGG" or "GATEWAY").
 */
public class ConnectionParams {
  private String username, password, server, dataUsername, dataPassword, dataServer, apiKey, apiSecret;
  private Object connectionType;

  public String getUsername() { return username; }
  public void setUsername(String v) { username = v; }
  public String getPassword() { return password; }
  public void setPassword(String v) { password = v; }
  public String getServer() { return server; }
  public void setServer(String v) { server = v; }
  public String getDataUsername() { return dataUsername; }
  public void setDataUsername(String v) { dataUsername = v; }
  public String getDataPassword() { return dataPassword; }
  public void setDataPassword(String v) { dataPassword = v; }
  public String getDataServer() { return dataServer; }
  public void setDataServer(String v) { dataServer = v; }
  public String getApiKey() { return apiKey; }
  public void setApiKey(String v) { apiKey = v; }
  public String getApiSecret() { return apiSecret; }
  public void setApiSecret(String v) { apiSecret = v; }
  public Object getConnectionType() { return connectionType; }
  public void setConnectionType(Object v) { connectionType = v; }
}
