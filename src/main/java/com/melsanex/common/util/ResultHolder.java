package com.melsanex.common.util;

/** Carries a result out of a lambda or from another thread; empty until set. */
public class ResultHolder<T> {
  private volatile T value;

  public ResultHolder() {}

  public ResultHolder(T value) { this.value = value; }

  public void set(T value) { this.value = value; }

  public T get() { return value; }

  public boolean isSet() { return value != null; }
}
