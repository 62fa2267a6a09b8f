package com.melsanex.common.ui;

import java.io.InputStream;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

/**
 * Loads the program's images from the class path. The pictures are not shipped: a missing image
 * is a transparent placeholder of the asked size (16 x 16 when no size is asked).
 */
public class ImageLoader {
  public static final int DEFAULT_SIZE = 16;

  public static Image load(String path) {
    Image img = fromClassPath(path, 0, 0);
    return img != null ? img : blank(DEFAULT_SIZE, DEFAULT_SIZE);
  }

  public static Image load(String path, int width, int height) {
    Image img = fromClassPath(path, width, height);
    return img != null ? img : blank(width, height);
  }

  /** A fully transparent image. */
  public static Image blank(int width, int height) {
    return new WritableImage(Math.max(1, width), Math.max(1, height));
  }

  private static Image fromClassPath(String path, int width, int height) {
    if (path == null) return null;
    String p = path.startsWith("/") ? path.substring(1) : path;
    try (InputStream in = ImageLoader.class.getClassLoader().getResourceAsStream(p)) {
      if (in == null) return null;
      Image img = width > 0 && height > 0 ? new Image(in, width, height, true, true) : new Image(in);
      return img.isError() ? null : img;
    }
    catch (Exception e) {
      return null;
    }
  }
}
