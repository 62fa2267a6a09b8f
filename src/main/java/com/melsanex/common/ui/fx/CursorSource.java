package com.melsanex.common.ui.fx;

import javafx.scene.Cursor;

/** Something that names the mouse cursor to show, such as a figure under the pointer. */
public interface CursorSource {
  Cursor getCursor();
}
