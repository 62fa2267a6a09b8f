/*
 * Stand-in for the extended org.json library the program was built with (that copy can't be had):
 * the JSON classes with only the members the program calls.
 */
package org.json;

public class JSONException extends RuntimeException {
  public JSONException(String message) {
    super(message);
  }

  public JSONException(String message, Throwable cause) {
    super(message, cause);
  }
}
