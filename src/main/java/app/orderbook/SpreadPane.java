package app.orderbook;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Labels;
import com.melsanex.platform.databean.Ticker;

import java.beans.PropertyChangeListener;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * The spread between the best ask and the best bid of a trade context's ticker, in ticks, e.g.
 * "Spread 1"; empty while either side is missing.
 */
public class SpreadPane extends HBox {
  private final TradeContext context;
  private final Label label = new Label();
  private Ticker ticker;
  private final PropertyChangeListener quote = evt -> UIUtil.runOnFxThread(this::update);
  private final ChangeListener tickerListener = (o, old, neu) -> follow((Ticker) neu);

  public SpreadPane(TradeContext context) {
    this.context = context;
    setAlignment(Pos.CENTER);
    setPadding(new Insets(0, 6, 0, 6));
    getStyleClass().add("spread-pane");
    label.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
    setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
    getChildren().add(label);
    if (context.getTickerProperty() != null) context.getTickerProperty().addListener(tickerListener);
    follow(context.getActiveTicker());
  }

  public String getText() {
    return label.getText();
  }

  private void follow(Ticker t) {
    if (ticker != null) {
      // Removing it by itself takes it off both names and lets the ticker release its quotes.
      ticker.removePropertyChangeListener(quote);
    }
    ticker = t;
    if (t != null) {
      t.addPropertyChangeListener("bidPrice", quote);
      t.addPropertyChangeListener("askPrice", quote);
    }
    UIUtil.runOnFxThread(this::update);
  }

  /** The spread in ticks, or -1 without a bid and an ask. */
  public int getSpreadTicks() {
    Ticker t = ticker;
    if (t == null || !t.isValueValid(t.getBidPrice()) || !t.isValueValid(t.getAskPrice()) || t.getMinTickFloat() <= 0) return -1;
    return t.priceToInt(t.getAskPrice()) - t.priceToInt(t.getBidPrice());
  }

  private void update() {
    int s = getSpreadTicks();
    label.setText(s < 0 ? "" : Labels.get("LBL_SPREAD") + " " + s);
  }

  public void destroy() {
    if (context.getTickerProperty() != null) context.getTickerProperty().removeListener(tickerListener);
    follow(null);
  }
}
