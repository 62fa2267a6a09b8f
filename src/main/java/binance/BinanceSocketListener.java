/*
 * Connects a WebSocket to an EventDispatcher by parsing each text frame into a JSONObject and
 * posting it to the stream. Connection failures and disconnects trigger a new connection only
 * while the service is logged in, not shut down and not stopping. A failed connect goes through
 * retryConnect, while a dropped connection resets the streams and then calls connect directly.
 */
package binance;

import com.melsanex.common.Util;
import com.melsanex.platform.service.EventDispatcher;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;

import org.json.JSONObject;

class BinanceSocketListener extends WebSocketAdapter {
  final BinanceService2 service;
  final EventDispatcher stream;
  
  BinanceSocketListener(BinanceService2 service, EventDispatcher s) {
    this.service = service;
    this.stream = s;
  }

  @Override
  public void onConnectError(WebSocket soc, WebSocketException exception) {
    System.err.println("BNService::onConnectError() " + exception);
    if (!service.isShutdown() && service.isLoggedIn() && !service.stopping) service.retryConnect();
  }

  @Override
  public void onTextMessage(WebSocket soc, String text) {
    try {
      // A frame that fails to parse or post is printed and dropped, so one bad frame does not end
      // the listener.
      stream.post(new JSONObject(text));
    }
    catch (Exception t) { t.printStackTrace(); }
  }

  @Override
  public void onDisconnected(WebSocket soc, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
    if (!service.isShutdown() && service.isLoggedIn() && !service.stopping) {
      Util.log.warning("BNService::onDisconnected() " + closedByServer);
      service.resetStreams();
      service.connect();
    }
  }
}
