package com.melsanex.platform.databean;

import com.melsanex.common.Util;
import com.melsanex.common.util.LockedCollection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's watch lists, kept in watchlists.json of the workspace (read on first use). Adding,
 * changing or removing a list writes the file and tells the listeners; the program's end writes
 * it again with the rest of the workspace.
 */
public class WatchListDirectory {
  private static final List<WatchList> lists = new ArrayList<>();
  private static final LockedCollection<UpdateListener> listeners = new LockedCollection<>();
  private static boolean loaded;

  private static File file() {
    return new File(Workspace.findDir("watchlists"), "watchlists.json");
  }

  private static synchronized void load() {
    if (loaded) return;
    loaded = true;
    File f = file();
    if (!f.isFile()) return;
    try {
      for (JSONObject m : new JSONArray(Util.readFile(f)).asObjList()) lists.add(WatchList.fromJSON(m));
    }
    catch (Exception e) {
      e.printStackTrace();
      // Kept aside, as the next save writes the file anew from the lists read.
      f.renameTo(new File(f.getPath() + ".unreadable"));
    }
  }

  /** Writes the lists (read first, so lists not read yet are kept). */
  public static synchronized void save() {
    load();
    JSONArray a = new JSONArray();
    for (WatchList l : lists) a.put(l.toJSON());
    Util.writeFile(file(), a.toString(2));
  }

  public static synchronized List<WatchList> getAll() {
    load();
    return new ArrayList<>(lists);
  }

  /** The list of that name, or null. */
  public static synchronized WatchList find(String name) {
    for (WatchList l : getAll()) if (Util.compare(l.getName(), name)) return l;
    return null;
  }

  public static void add(WatchList list) {
    synchronized (WatchListDirectory.class) {
      load();
      if (!lists.contains(list)) lists.add(list);
    }
    update(list);
  }

  /** Saves the lists after list changed and tells the listeners. */
  public static void update(WatchList list) {
    save();
    for (UpdateListener l : listeners.getList()) l.updated();
  }

  public static void remove(WatchList list) {
    synchronized (WatchListDirectory.class) { lists.remove(list); }
    update(list);
  }

  public static void addListener(UpdateListener l) { listeners.add(l); }
  public static void removeListener(UpdateListener l) { listeners.remove(l); }
}
