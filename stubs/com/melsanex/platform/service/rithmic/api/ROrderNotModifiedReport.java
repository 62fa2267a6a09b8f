// Stand-in for the broker API (the real one is a native library talking to the broker's servers):
// part of an in-process simulated exchange, see REngine.
package com.melsanex.platform.service.rithmic.api;

/** A change of the order was refused (text says why). */
public class ROrderNotModifiedReport extends ROrderReport {
}
