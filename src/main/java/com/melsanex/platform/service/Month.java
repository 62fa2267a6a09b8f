package com.melsanex.platform.service;

/**
 * Contract months with their futures month letters. index() is the zero-based Calendar month.
 */
public enum Month {
  JAN("F"), FEB("G"), MAR("H"), APR("J"), MAY("K"), JUNE("M"), JULY("N"), AUG("Q"), SEPT("U"), OCT("V"), NOV("X"), DEC("Z");

  private final String letter;

  Month(String letter) { this.letter = letter; }

  public String getLetter() { return letter; }
  public int index() { return ordinal(); }

  /** Every month. */
  public static Month[] all() { return values(); }

  /** The quarterly cycle: March, June, September and December. */
  public static Month[] quarter() { return new Month[] { MAR, JUNE, SEPT, DEC }; }

  /** The month of a letter ("H" gives MAR), or null. */
  public static Month forLetter(String letter) {
    for (Month m : values()) if (m.letter.equals(letter)) return m;
    return null;
  }
}
