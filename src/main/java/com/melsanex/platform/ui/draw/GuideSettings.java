package com.melsanex.platform.ui.draw;

import com.melsanex.platform.sdk.draw.Text;

import java.awt.Font;

/** The label of a guide line: plain text, no border, drawn where the line ends. */
public class GuideSettings extends Text {
  public GuideSettings(String text, Font font) {
    super(text, font);
    setShowBorder(false);
  }
}
