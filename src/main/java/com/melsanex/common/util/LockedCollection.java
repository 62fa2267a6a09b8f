package com.melsanex.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list shared between threads. Every change holds the lock; {@link #getList()} hands out a copy,
 * so callers may walk it while others change the collection.
 */
public class LockedCollection<T> {
  private final List<T> items = new ArrayList<>();

  public synchronized void add(T item) {
    if (item != null && !items.contains(item)) items.add(item);
  }

  public synchronized boolean remove(T item) {
    return items.remove(item);
  }

  public synchronized void removeAll(Collection<? extends T> c) {
    if (c != null) items.removeAll(c);
  }

  /** Replaces the contents with the given items. */
  public synchronized void setAll(Collection<? extends T> c) {
    items.clear();
    if (c != null) for (T t : c) add(t);
  }

  public synchronized void clear() {
    items.clear();
  }

  public synchronized boolean isEmpty() {
    return items.isEmpty();
  }

  public synchronized boolean contains(T item) {
    return items.contains(item);
  }

  public synchronized int size() {
    return items.size();
  }

  public synchronized List<T> getList() {
    return new ArrayList<>(items);
  }
}
