/*
 * Holds the settings for one service connection (service type, servers, port, client id,
 * connection type and credentials) and moves them between JSON, name-value pairs and the
 * connection parameters a service takes. Instances come from JSON through fromJSON or from a type
 * and address, then get filled through setters. getNVPs writes the fields back out under the keys
 * fromJSON reads. toCredentials passes both passwords, the API key and the API secret through
 * Crypto.decrypt while copying, so those fields hold the form decrypt accepts. equals and getId
 * identify a connection by its address and keys and leave out both passwords.
 */
package com.melsanex.platform.databean;

import com.melsanex.common.Util;
import com.melsanex.common.util.JsonBuilder;
import com.melsanex.common.util.JsonParsable;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.service.BaseService2;
import com.melsanex.platform.service.ConnectionParams;
import com.melsanex.platform.service.ServiceHome;
import core.Crypto;

import java.util.List;

import org.json.JSONObject;

public class ConnectionInfo implements JsonBuilder, JsonParsable
{
  private Enums.ServiceType type;
  private String server;
  private String dataServer;
  /**
   * After fromJSON this is an Integer when the JSON value is all digits and a String otherwise;
   * the constructors store whatever object they are given.
   */
  private Object connectionType;
  private String apiKey, apiSecret;
  private String username;
  private String password;
  private String dataUsername;
  private String dataPassword;
  /**
   * 0 when unset; fromJSON also reads a missing port as 0.
   */
  private int port = 0;

  private int clientId = 0;

  public ConnectionInfo(JSONObject json)
  {
    fromJSON(json);
  }

  public ConnectionInfo(Enums.ServiceType type)
  {
    // Empty username and server, port and client id 0, and no connection type.
    this(type, "", "", 0, 0, null);
  }

  public ConnectionInfo(Enums.ServiceType type, String username, String server, int port, Object connectionType)
  {
    this(type, username, server, port, 0, connectionType);
  }

  public ConnectionInfo(Enums.ServiceType type, String username, String server, int port, int clientId, Object connectionType)
  {
    this.type = type;
    this.username = username;
    this.server = server;
    this.port = port;
    this.connectionType = connectionType;
    this.clientId = clientId;
  }

  public String getId()
  {
    // The data username and data server join the id only when a data username is set. For a type
    // printing as T, user "u", server "s", port 7, no keys, no connection type and client id 0,
    // the id is "T:null:null: u:s:7:null:0".
    if (!Util.isEmpty(dataUsername))
      return type+":"+apiKey+":"+apiSecret+": "+username+":"+server+":"+dataUsername+":"+dataServer+":"+port+":"+connectionType+":"+clientId;
    return type+":"+apiKey+":"+apiSecret+": "+username+":"+server+":"+port+":"+connectionType+":"+clientId;
  }

  public Enums.ServiceType getType() { return type; }
  public void setType(Enums.ServiceType type) { this.type = type;  }

  public String getServer() { return server; }
  public void setServer(String server) { this.server = server; }

  public String getApiKey() { return apiKey; }
  public void setApiKey(String v) { apiKey = v; }

  public String getApiSecret() { return apiSecret; }
  public void setApiSecret(String v) { apiSecret = v; }

  public String getUsername() { return username; }
  public void setUsername(String username) { this.username = username; }

  public String getPassword() { return password; }
  public void setPassword(String password) { this.password = password; }

  public String getDataUsername() { return dataUsername; }
  public void setDataUsername(String dataUsername) { this.dataUsername = dataUsername;   }

  public String getDataPassword() { return dataPassword; }
  public void setDataPassword(String dataPassword) { this.dataPassword = dataPassword;  }

  public String getDataServer() { return dataServer; }
  public void setDataServer(String v) { dataServer = v; }

  public Object getConnectionType() { return connectionType; }
  public void setConnectionType(Object v) { connectionType = v; }

  public int getPort() { return port; }
  public void setPort(int v) { port = v; }

  public int getClientId() { return clientId; }
  public void setClientId(int clientId) { this.clientId = clientId; }

  public BaseService2 getDescriptor()
  {
    return ServiceHome.getServiceDefinition(type);
  }

  public ConnectionParams toCredentials()
  {
    ConnectionParams crd = new ConnectionParams();
    crd.setUsername(username);
    // Each secret is decrypted on the way out, while usernames, servers and connection type are
    // copied as stored; port and client id are not carried into the parameters.
    crd.setPassword(Crypto.decrypt(password));
    crd.setServer(server);
    crd.setDataUsername(dataUsername);
    crd.setDataPassword(Crypto.decrypt(dataPassword));
    crd.setDataServer(dataServer);
    crd.setApiKey(Crypto.decrypt(apiKey));
    crd.setApiSecret(Crypto.decrypt(apiSecret));
    crd.setConnectionType(connectionType);
    return crd;
  }

  @Override
  public List getNVPs()
  {
    // Secrets are written as stored, not decrypted, under the same keys that fromJSON reads.
    return Util.list(
        nvp("type", type),
        strNvp("apiKey", apiKey),
        strNvp("apiSecret", apiSecret),
        strNvp("username", username),
        strNvp("password", getPassword()),
        strNvp("dataUsername", dataUsername),
        strNvp("dataPassword", getDataPassword()),
        strNvp("dataServer", dataServer),
        strNvp("server", server),
        intNvp("port", port, 0),
        intNvp("clientId", clientId, 0),
        nvp("connectionType", connectionType)
    );
  }

  @Override
  public void fromJSON(JSONObject json)
  {
    try
    {
      // Any failure reading the type is swallowed, so type keeps its previous value, which is null
      // when called from the JSON constructor.
      type = Enums.ServiceType.read(json.str("type"));
    } catch (Exception ignore) {}
    apiKey = json.str("apiKey");
    apiSecret = json.str("apiSecret");
    username = json.str("username");
    password = json.str("password");
    server = json.str("server");
    dataUsername = json.str("dataUsername");
    dataPassword = json.str("dataPassword");
    dataServer = json.str("dataServer");
    // A missing port or client id reads as 0.
    port = json.getInt("port", 0);
    clientId = json.getInt("clientId", 0);
    // When the key is absent, connectionType keeps its previous value. A value such as "2" becomes
    // the Integer 2, and anything else stays a String.
    if (json.has("connectionType"))
    {
      String connType = json.str("connectionType");
      if (Util.isAllDigits(connType))
        connectionType = Util.toInt(connType);
      else
        connectionType = connType;
    }
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == null) return false;
    if (obj == this) return true;
    try
    {
      // A non-ConnectionInfo argument makes the cast throw, and the catch turns that into false.
      ConnectionInfo ci = (ConnectionInfo) obj;
      // Strings go through strcmp, so null and empty count as equal; the two passwords are not
      // compared.
      return (type == ci.type
          && strcmp(server, ci.server)
          && strcmp(username, ci.username)
          && strcmp(dataUsername, ci.dataUsername)
          && strcmp(dataServer, ci.dataServer)
          && strcmp(apiKey, ci.apiKey)
          && strcmp(apiSecret, ci.apiSecret)
          && Util.compare(connectionType, ci.connectionType)
          && port == ci.port
          && clientId == ci.clientId
      );
    }
    catch (Exception e) { return false; }
  }

  @Override
  public int hashCode()
  {
    // Only fields that equals() compares exactly, so equal objects share a hash code.
    int h = type == null ? 0 : type.hashCode();
    h = 31 * h + port;
    h = 31 * h + clientId;
    return h;
  }

  private boolean strcmp(String s1, String s2)
  {
    // Two values that are each null or empty match; otherwise Util.compare decides.
    if (Util.isEmpty(s1) && Util.isEmpty(s2)) return true;
    return Util.compare(s1, s2);
  }

  @Override
  public ConnectionInfo clone()
  {
    // The copy is shallow, so both objects share the same strings and connection-type object; any
    // exception from super.clone yields null.
    try { return (ConnectionInfo) super.clone(); }
    catch (Exception e) { return null; }
  }
}
