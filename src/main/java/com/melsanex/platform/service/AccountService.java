/*
 * Gathers the accounts of every connected service into one new list, in the order of the services
 * and their accounts.
 */
package com.melsanex.platform.service;

import com.melsanex.platform.databean.Account;

import java.util.ArrayList;
import java.util.List;

/**
 * The trading accounts of the services logged in.
 */
public class AccountService {
  public static List<Account> getAccounts() {
    List<Account> v = new ArrayList<>();
    for (BaseService s : ServiceHome.getConnectedServices()) {
      for (Object a : s.getAccounts()) v.add((Account) a);
    }
    return v;
  }
}
