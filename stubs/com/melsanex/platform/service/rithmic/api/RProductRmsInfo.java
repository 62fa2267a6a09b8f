// Stand-in for the broker API (the real one is a native library talking to the broker's servers):
// part of an in-process simulated exchange, see REngine.
package com.melsanex.platform.service.rithmic.api;

/** Risk settings of a product (not sent by the simulated exchange). */
public class RProductRmsInfo {
}
