// Stand-in for the broker API (the real one is a native library talking to the broker's servers):
// part of an in-process simulated exchange, see REngine.
package com.melsanex.platform.service.rithmic.api;

/** A start-of-day position record (not sent by the simulated exchange). */
public class RSodReport {
}
