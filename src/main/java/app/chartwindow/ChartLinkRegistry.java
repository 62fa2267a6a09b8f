package app.chartwindow;

import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.databean.MWInstrument;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A window that follows a chart link: when an instrument is opened on its link, it shows that
 * instrument. Such windows register while they are open; the registry answers which links are in
 * use and which windows are on a link.
 */
public interface ChartLinkRegistry {
  ChartLink getChartLink();

  void setInstrument(MWInstrument instrument);

  static void register(ChartLinkRegistry window) {
    if (window != null && !Members.windows.contains(window)) Members.windows.add(window);
  }

  static void unregister(ChartLinkRegistry window) {
    Members.windows.remove(window);
  }

  /** The registered windows, in the order they registered. */
  static List<ChartLinkRegistry> getRegistered() {
    return new ArrayList<>(Members.windows);
  }

  /** The registered windows on link; none for a null link. */
  static List<ChartLinkRegistry> getRegistered(ChartLink link) {
    List<ChartLinkRegistry> v = new ArrayList<>();
    if (link == null) return v;
    for (ChartLinkRegistry w : Members.windows) {
      if (w.getChartLink() == link) v.add(w);
    }
    return v;
  }

  /** The links some registered window is on, each once, in the links' own order. */
  static List<ChartLink> getChartLinks() {
    TreeSet<ChartLink> links = new TreeSet<>();
    for (ChartLinkRegistry w : Members.windows) {
      if (w.getChartLink() != null) links.add(w.getChartLink());
    }
    return new ArrayList<>(links);
  }

  /** Holds the registry's state; an interface can't have fields of its own that change. */
  final class Members {
    private static final List<ChartLinkRegistry> windows = new CopyOnWriteArrayList<>();

    private Members() {}
  }
}
