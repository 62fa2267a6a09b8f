/*
 * Stand-in for the extended org.json library the program was built with (that copy can't be had):
 * the reader of JSON text used by JSONObject and JSONArray.
 */
package org.json;

/**
 * Raw line breaks are kept inside a string here, whereas the public org.json reader rejects them
 * as an unterminated string.
 */
class JSONTokener {
  private final String s;
  private int pos;

  JSONTokener(String s) {
    this.s = s;
  }

  private char nextClean() {
    while (pos < s.length()) {
      char c = s.charAt(pos++);
      if (!Character.isWhitespace(c)) return c;
    }
    return 0;
  }

  private JSONException error(String msg) {
    return new JSONException(msg + " at " + pos);
  }

  Object nextValue() {
    char c = nextClean();
    switch (c) {
      case '{': return readObject();
      case '[': return readArray();
      case '"': case '\'': return readString(c);
      case 0: throw error("Unexpected end of text");
      default:
        int start = --pos;
        while (pos < s.length() && ",:]}/\\\"[{;=#".indexOf(s.charAt(pos)) < 0 && !Character.isWhitespace(s.charAt(pos))) pos++;
        return literal(s.substring(start, pos).trim());
    }
  }

  JSONObject readObject() {
    JSONObject o = new JSONObject();
    if (nextClean() == '}') return o;
    pos--;
    for (;;) {
      Object k = nextValue();
      if (nextClean() != ':') throw error("Expected ':'");
      o.put(String.valueOf(k), nextValue());
      char c = nextClean();
      if (c == '}') return o;
      // A trailing comma before '}' fails here with "Missing value", whereas the public org.json
      // reader accepts it and also takes ';' as a separator.
      if (c != ',') throw error("Expected ',' or '}'");
    }
  }

  JSONArray readArray() {
    JSONArray a = new JSONArray();
    if (nextClean() == ']') return a;
    pos--;
    for (;;) {
      a.put(nextValue());
      char c = nextClean();
      if (c == ']') return a;
      if (c != ',') throw error("Expected ',' or ']'");
    }
  }

  JSONObject expectObject() {
    if (nextClean() != '{') throw error("A JSONObject text must begin with '{'");
    return readObject();
  }

  JSONArray expectArray() {
    if (nextClean() != '[') throw error("A JSONArray text must begin with '['");
    return readArray();
  }

  private String readString(char quote) {
    StringBuilder sb = new StringBuilder();
    for (;;) {
      if (pos >= s.length()) throw error("Unterminated string");
      char c = s.charAt(pos++);
      if (c == quote) return sb.toString();
      if (c != '\\') { sb.append(c); continue; }
      // A backslash as the last character throws StringIndexOutOfBoundsException here, whereas the
      // public org.json reader throws a JSONException.
      c = s.charAt(pos++);
      switch (c) {
        case 'b': sb.append('\b'); break;
        case 't': sb.append('\t'); break;
        case 'n': sb.append('\n'); break;
        case 'f': sb.append('\f'); break;
        case 'r': sb.append('\r'); break;
        case 'u': sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16)); pos += 4; break;
        default: sb.append(c);
      }
    }
  }

  private Object literal(String v) {
    if (v.isEmpty()) throw error("Missing value");
    if (v.equals("true")) return Boolean.TRUE;
    if (v.equals("false")) return Boolean.FALSE;
    if (v.equals("null")) return JSONObject.NULL;
    char c = v.charAt(0);
    if ((c >= '0' && c <= '9') || c == '-') {
      try {
        if (v.indexOf('.') < 0 && v.indexOf('e') < 0 && v.indexOf('E') < 0) {
          long l = Long.parseLong(v);
          if (l == (int) l) return (int) l;
          return l;
        }
        return Double.valueOf(v);
      } catch (NumberFormatException ignore) {}
    }
    return v;
  }
}
