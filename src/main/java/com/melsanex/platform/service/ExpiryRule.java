package com.melsanex.platform.service;

import java.util.Date;

/**
 * Gives the expiry date of a futures contract from its year and zero-based contract month.
 */
@FunctionalInterface
public interface ExpiryRule {
  Date getExpiry(int year, int month);
}
