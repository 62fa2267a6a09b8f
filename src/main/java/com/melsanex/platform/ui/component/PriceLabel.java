package com.melsanex.platform.ui.component;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.databean.cell.UIUpdater;

import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

/**
 * One line of text a TickerRow draws on its canvas: centred, or right-aligned inset from the right
 * edge, on its baseline. draw() clears the space it last took (bounds) before drawing, so it
 * can be drawn again alone; posted to UIUpdater it draws on the application thread.
 */
public class PriceLabel implements UIUpdater.Task {
  private final TickerRow row;
  private final Pos align;
  private final double inset;
  private String text = "";
  private Font font;
  private double lineHeight, ascent;
  private Color color;
  private double baseline;
  /** Where the text was last drawn; null before the first draw. */
  Rectangle bounds;

  public PriceLabel(TickerRow row) {
    this(row, Pos.CENTER);
  }

  public PriceLabel(TickerRow row, Pos align) {
    this(row, align, 0);
  }

  /** inset: the space kept free at the right edge. */
  public PriceLabel(TickerRow row, Pos align, int inset) {
    this.row = row;
    this.align = align;
    this.inset = inset;
    setFont(Font.getDefault());
  }

  public String getText() { return text; }
  public void setText(String text) { this.text = text == null ? "" : text; }

  /** Sets the text and, when it changed, draws it again. */
  public void updateText(String text) {
    if (getText().equals(text == null ? "" : text)) return;
    setText(text);
    UIUpdater.post(this);
  }

  public void setFont(Font font) {
    this.font = font;
    Text t = new Text("Xg");
    t.setFont(font);
    lineHeight = Math.ceil(t.getLayoutBounds().getHeight());
    ascent = t.getBaselineOffset();
  }
  public Color getColor() { return color; }
  public void setColor(Color color) { this.color = color; }
  public double getBaseline() { return baseline; }
  public void setBaseline(double baseline) { this.baseline = baseline; }

  public double getLineHeight() { return lineHeight; }

  @Override
  public void run() {
    draw();
  }

  public void draw() {
    GraphicsContext gc = row.graphics();
    if (bounds != null) gc.clearRect(bounds.getX() - 1, bounds.getY(), bounds.getWidth() + 2, bounds.getHeight());
    double w = UIUtil.textWidth(text, font);
    double x = align.getHpos() == HPos.RIGHT ? row.getWidth() - inset - w : (row.getWidth() - inset - w) / 2;
    bounds = new Rectangle(x, baseline - ascent, w, lineHeight);
    gc.setFont(font);
    gc.setFill(color != null ? color : UIUtil.darkMode ? Color.WHITE : Color.BLACK);
    gc.setFontSmoothingType(FontSmoothingType.LCD);
    gc.setTextAlign(TextAlignment.LEFT);
    gc.setTextBaseline(VPos.BASELINE);
    gc.fillText(text, x, baseline);
  }
}
