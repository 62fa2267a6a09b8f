package studies;

import com.melsanex.platform.databean.StudyInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The studies and strategies the program knows, by id. Studies register here when they are
 * loaded; the recent-study lists of the settings keep ids and find them here again.
 */
public class StudyInfoRegistry {
  private static final Map<String, StudyInfo> studies = new LinkedHashMap<>();

  public static synchronized void register(StudyInfo si) {
    if (si != null) studies.put(si.getId(), si);
  }

  /** The study of the id; an id without a namespace also matches "namespace;id". Else null. */
  public static synchronized StudyInfo find(String id) {
    if (id == null) return null;
    StudyInfo si = studies.get(id);
    if (si != null || id.contains(";")) return si;
    for (StudyInfo s : studies.values()) if (s.getId().endsWith(";" + id)) return s;
    return null;
  }

  public static synchronized List<StudyInfo> getAll() {
    return new ArrayList<>(studies.values());
  }
}
