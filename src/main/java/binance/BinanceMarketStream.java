/*
 * Turns JSON messages from a market-data socket into ticks and depth-book updates for the owning
 * service. processEvent casts each posted event to a JSONObject and passes it to handleEvent.
 * handleEvent unwraps the inner "data" object, works out the event type and finds the symbol's
 * LiveTicker in the shared BinanceService2.liveTickers map. It then either builds a
 * BaseTickerListener for service.dispatchTick or applies ask and bid levels to the service's
 * DepthBook and calls fireDepthUpdate.
 */
package binance;

import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.service.BaseTickerListener;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.EventDispatcher;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class BinanceMarketStream extends EventDispatcher {
  final BinanceService2 service;

  BinanceMarketStream(BinanceService2 service, String streamName) {
    super(streamName);
    this.service = service;
  }
  
  @Override
  protected void processEvent(Object ev, long eventTime) {
    // The cast assumes every posted event is a JSONObject, which is what BinanceSocketListener
    // posts for each text frame.
    handleEvent((JSONObject)ev, eventTime);
  }

  protected void handleEvent(JSONObject data, long eventTime) {
    if (data == null) return;
    if (!data.has("data")) return;
    JSONObject json = data.obj("data");
    String et = json.str("e");
    if (et == null) {
      // A message with no "e" type but an "a" field is handled as a book-ticker update; any other
      // typeless message is logged and dropped.
      if (json.has("a"))
        et = "bookTicker";
      else {
        System.err.println("unrecognized event: " + json);
        return;  
      }  
    } 
    
    String symbol = json.str("s");
    if (symbol == null) {
      System.err.println("symbol missing: " + json);
      return;
    }
    // The symbol is upper-cased before lookup, and symbols with no live ticker are dropped
    // silently.
    LiveTicker q = (LiveTicker) BinanceService2.liveTickers.get(symbol.toUpperCase());
    if (q == null) return;
    
    BaseTickerListener tick = null;
    // Event types other than the three cases fall out of the switch with nothing dispatched.
    switch(et) {
      case "trade":
        tick = new BaseTickerListener(q);
        tick.tradePrice = json.getFloat("p");
        tick.tradeTime = json.getLong("T");
        tick.trade = true;
        tick.tradeSize = json.getFloat("q");
        tick.askTick = !json.is("m");
        service.dispatchTick(tick);
        return;

      case "bookTicker":
        tick = new BaseTickerListener(q);
        tick.askPrice = json.getFloat("a"); // ask price
        tick.askSize = json.getFloat("A"); // ask volume
        tick.bidPrice = json.getFloat("b"); // bid price
        tick.bidSize = json.getFloat("B"); // bid volume
        service.dispatchTick(tick);
        return;
        
      case "depthUpdate":
        DepthBook book = service.getDepthBook(q);
        // With no book for this ticker, the whole depth message is ignored and no depth update is
        // fired.
        if (book == null) return;

        if (json.has("a")) {
          // Each level is a [price, size] array; asks are applied before bids, and one
          // fireDepthUpdate follows the whole message.
          for (JSONArray arr : (List<JSONArray>) json.getJSONArray("a").asArrayList()) {
            book.updateAsk(arr.getFloat(0), arr.getFloat(1)); 
          }
        }

        if (json.has("b")) {
          for (JSONArray arr : (List<JSONArray>) json.getJSONArray("b").asArrayList()) {
            book.updateBid(arr.getFloat(0), arr.getFloat(1));
          }
        }
 
        service.fireDepthUpdate(q);
        return;
    }  
    
  }
}
