package model;

import undo.SettingsEdit;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The undo and redo history of an analysis. Edits added between beginBatch and endBatch are undone
 * together. A new edit clears what could be redone. The listener hears every change of canUndo
 * and canRedo.
 */
public class UndoManager {
  private static final int LIMIT = 100;
  private final Deque<List<SettingsEdit>> undo = new ArrayDeque<>(), redo = new ArrayDeque<>();
  private List<SettingsEdit> batch;
  private int depth;
  private boolean applying;
  private Runnable listener;

  public void setListener(Runnable listener) {
    this.listener = listener;
  }

  public void beginBatch() {
    if (depth++ == 0) batch = new ArrayList<>();
  }

  public void endBatch() {
    if (depth == 0 || --depth > 0) return;
    List<SettingsEdit> b = batch;
    batch = null;
    if (!b.isEmpty()) push(b);
  }

  public void addEdit(SettingsEdit edit) {
    if (applying || edit == null || !edit.isChange()) return;
    if (batch != null) batch.add(edit);
    else push(new ArrayList<>(List.of(edit)));
  }

  private void push(List<SettingsEdit> edits) {
    undo.push(edits);
    while (undo.size() > LIMIT) undo.removeLast();
    redo.clear();
    changed();
  }

  /** True while an edit is being undone or redone: changes made then are not new edits. */
  public boolean isApplying() {
    return applying;
  }

  public void setApplying(boolean applying) {
    this.applying = applying;
  }

  public boolean canUndo() {
    return !undo.isEmpty();
  }

  public boolean canRedo() {
    return !redo.isEmpty();
  }

  public void undo() {
    if (undo.isEmpty()) return;
    List<SettingsEdit> b = undo.pop();
    for (int i = b.size() - 1; i >= 0; i--) b.get(i).undo();
    redo.push(b);
    changed();
  }

  public void redo() {
    if (redo.isEmpty()) return;
    List<SettingsEdit> b = redo.pop();
    for (SettingsEdit e : b) e.redo();
    undo.push(b);
    changed();
  }

  public void clear() {
    undo.clear();
    redo.clear();
    changed();
  }

  private void changed() {
    if (listener != null) listener.run();
  }
}
