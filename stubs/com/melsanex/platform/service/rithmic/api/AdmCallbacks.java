// Stand-in for the broker API (the real one is a native library talking to the broker's servers):
// part of an in-process simulated exchange, see REngine.
package com.melsanex.platform.service.rithmic.api;

/** Callbacks of the session administration: connection alerts. */
public interface AdmCallbacks {
  /** Connection alerts: type 4 login complete, 5 login failed (message, codeStr); connectionId 1 market data, 2 trading. */
  void onAlert(RAlertInfo alert);
}
