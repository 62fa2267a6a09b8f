package com.melsanex.platform.service;

/**
 * A queue entry of order-by-order depth, known by its time and sequence (its place in the queue):
 * two entries with the same time and sequence are the same order.
 */
public class DboEntry extends LevelOrder implements Comparable<DboEntry> {
  private final long date, sequenceId;

  public DboEntry(long date, long sequenceId, int size) {
    super(date + ":" + sequenceId, size);
    this.date = date;
    this.sequenceId = sequenceId;
  }

  public long getDate() { return date; }
  public long getSequenceId() { return sequenceId; }

  @Override
  public int compareTo(DboEntry o) {
    int c = Long.compare(date, o.date);
    return c != 0 ? c : Long.compare(sequenceId, o.sequenceId);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DboEntry && ((DboEntry)o).date == date && ((DboEntry)o).sequenceId == sequenceId;
  }

  @Override
  public int hashCode() { return Long.hashCode(date) * 31 + Long.hashCode(sequenceId); }
}
