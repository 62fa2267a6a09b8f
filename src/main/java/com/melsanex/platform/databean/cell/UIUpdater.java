package com.melsanex.platform.databean.cell;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;

/**
 * Runs drawing work on the application thread in batches: tasks posted from any thread run
 * together at the next pass, high-priority ones first, and a task posted again before it has run
 * runs once.
 */
public class UIUpdater {
  @FunctionalInterface
  public interface Task {
    void run();
  }

  private static final Set<Task> high = new LinkedHashSet<>(), normal = new LinkedHashSet<>();
  private static boolean scheduled;

  public static void post(Task t) {
    add(normal, t);
  }

  /** Runs t before the ordinary tasks; a copy of t still waiting is moved to the end of the high queue. */
  public static void postAndReplaceHighPriority(Task t) {
    synchronized (UIUpdater.class) { high.remove(t); }
    add(high, t);
  }

  private static void add(Set<Task> queue, Task t) {
    if (t == null) return;
    synchronized (UIUpdater.class) {
      queue.add(t);
      if (scheduled) return;
      scheduled = true;
    }
    Platform.runLater(UIUpdater::runAll);
  }

  private static void runAll() {
    List<Task> v;
    synchronized (UIUpdater.class) {
      v = new ArrayList<>(high);
      v.addAll(normal);
      high.clear();
      normal.clear();
      scheduled = false;
    }
    for (Task t : v) {
      try { t.run(); }
      catch (Exception e) { e.printStackTrace(); }
    }
  }
}
