package sim.binance;

/**
 * Part of the stand-in for the exchange's servers: an error answered as the exchange does, HTTP
 * status plus {"code":..,"msg":..}.
 */
final class ApiError extends Exception {
  private static final long serialVersionUID = 1L;

  final int http;
  final int code;

  ApiError(int code, String msg) {
    this(400, code, msg);
  }

  ApiError(int http, int code, String msg) {
    super(msg);
    this.http = http;
    this.code = code;
  }
}
