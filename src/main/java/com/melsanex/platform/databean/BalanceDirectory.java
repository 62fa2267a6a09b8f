package com.melsanex.platform.databean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The balances of every account, by account id and asset. A service hands in an account's whole
 * list of balances each time they change; an asset left out of the list is no longer held.
 */
public class BalanceDirectory {
  private static final Map<String, Map<String, Balance>> byAccount = new LinkedHashMap<>();

  static String key(String accountId, String asset) { return accountId + ":" + asset; }

  public static synchronized Balance get(String accountId, String asset) {
    Map<String, Balance> m = byAccount.get(accountId);
    return m == null ? null : m.get(asset);
  }

  /** The account's balances in the order they were handed in; empty for an unknown account. */
  public static synchronized List<Balance> getBalances(String accountId) {
    Map<String, Balance> m = byAccount.get(accountId);
    return m == null ? new ArrayList<>() : new ArrayList<>(m.values());
  }

  /** The account's balances become the given list of Balance. */
  public static synchronized void update(List balances, String accountId) {
    Map<String, Balance> m = new LinkedHashMap<>();
    for (Object o : balances) {
      Balance b = (Balance)o;
      m.put(b.getAsset(), b);
    }
    byAccount.put(accountId, m);
  }
}
