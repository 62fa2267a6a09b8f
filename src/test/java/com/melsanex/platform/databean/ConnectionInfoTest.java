/*
 * Round-trips a connection profile through its JSON form and checks that the text never holds the
 * plain password, while toCredentials gives it back deciphered with the user and server.
 */
package com.melsanex.platform.databean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.service.ConnectionParams;

import core.Crypto;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ConnectionInfoTest {
  @Test
  void profileRoundTripsThroughJsonWithItsPasswordEnciphered() {
    ConnectionInfo info = new ConnectionInfo(ServiceType.RITHMIC, "bob", "Rithmic Paper Trading", 0, "AGG");
    info.setPassword(Crypto.encrypt("s3cret"));
    // Printed and parsed again so the checks run on the serialized text.
    JSONObject json = new JSONObject(info.toJSON().toString());
    assertFalse(json.toString().contains("s3cret"));

    ConnectionInfo back = new ConnectionInfo(json);
    assertEquals(info, back);
    ConnectionParams p = back.toCredentials();
    assertEquals("bob", p.getUsername());
    assertEquals("s3cret", p.getPassword());
    assertEquals("Rithmic Paper Trading", p.getServer());
  }
}
