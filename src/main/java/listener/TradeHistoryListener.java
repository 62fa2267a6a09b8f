package listener;

import com.melsanex.platform.databean.Account;

import java.util.List;

/**
 * Told when the trade history changes.
 */
public interface TradeHistoryListener {
  /** The whole history was read again. */
  void onHistoryReloaded();
  /** These trades were added or changed. */
  void onTradesUpdated(List trades);
  /** The trades of the account were dropped. */
  void onAccountRemoved(Account account);
  /** The trades of the user were dropped. */
  void onUserRemoved(String userId);
  /** The history was emptied. */
  void onCleared();
}
