/*
 * A persistent ticker listener that, after each base ticker update, refreshes the service's depth
 * book for that ticker and fires its update, but only when the service returns a book.
 */
package com.melsanex.platform.service.rithmic;

import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.service.BaseService;
import com.melsanex.platform.service.BaseTickerListener;
import com.melsanex.platform.service.DepthBook;

class RithmicTickerUpdater extends BaseTickerListener {
  final RithmicService owner;

  RithmicTickerUpdater(RithmicService owner, LiveTicker ticker) {
    super(ticker);
    this.owner = owner;
  }

  @Override
  public boolean isPersistent() { return true; }

  @Override
  public void update(LiveTicker ticker, BaseService service) {
    super.update(ticker, service);
    DepthBook book = service.getDepthBook(ticker);
    // A null book skips the depth step, and the base update has already run by then.
    if(book != null) {
      book.refresh();
      book.fireUpdate();
    }
  }
}
