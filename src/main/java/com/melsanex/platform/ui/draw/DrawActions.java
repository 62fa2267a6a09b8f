package com.melsanex.platform.ui.draw;

import com.melsanex.platform.ui.draw.component.DrawComponent;

/** Changes of a drawing made as one undoable edit, after which the drawing takes its settings. */
public class DrawActions {
  public static void perform(DrawComponent c, Runnable change) {
    if (c == null || change == null) return;
    c.startEdit();
    change.run();
    c.onSettingsChanged();
    c.setModified(true);
    c.endEdit();
  }
}
