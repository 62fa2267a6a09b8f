package undo;

import config.SettingsBase;
import model.UndoManager;

import org.json.JSONObject;

/**
 * One undoable change of settings: the settings as they were before (taken when the edit is made)
 * and after (taken at end). Undo loads the first, redo the second.
 */
public class SettingsEdit {
  private final SettingsBase settings;
  private final UndoManager manager;
  private final String before;
  private String after;

  public SettingsEdit(SettingsBase settings, UndoManager manager) {
    this(settings, manager, settings.toJSON());
  }

  /** An edit of a change already made, from the settings as they were before it. */
  public SettingsEdit(SettingsBase settings, UndoManager manager, JSONObject before) {
    this.settings = settings;
    this.manager = manager;
    this.before = before.toString();
  }

  /** Takes the settings as they are after the change. */
  public void end() {
    after = settings.toJSON().toString();
  }

  /** False when the change left the settings as they were. */
  public boolean isChange() {
    return after == null || !after.equals(before);
  }

  public void undo() {
    apply(before);
  }

  public void redo() {
    if (after != null) apply(after);
  }

  private void apply(String json) {
    manager.setApplying(true);
    try {
      settings.fromJSON(new JSONObject(json));
    } finally {
      manager.setApplying(false);
    }
  }
}
