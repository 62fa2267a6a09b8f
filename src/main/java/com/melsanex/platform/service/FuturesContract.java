package com.melsanex.platform.service;

import java.util.Arrays;
import java.util.List;

/**
 * A group of contracts offered together under one name (an exchange or a category).
 */
public class FuturesContract {
  private final String name;
  private final List<String> symbols;

  public FuturesContract(String name, String... symbols) {
    this.name = name;
    this.symbols = Arrays.asList(symbols);
  }

  public String getName() { return name; }
  public List<String> getSymbols() { return symbols; }

  @Override
  public String toString() { return name; }
}
