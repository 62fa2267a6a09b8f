package com.melsanex.platform.databean;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The folder the program keeps its files in (settings, connections, exit strategies, windows),
 * and the folder it runs from. The working folder is set when the workspace opens; until then it
 * is the "workspace" system property, or .melsanex in the user's home.
 */
public class Workspace {
  private static File workingDir;

  public static synchronized File getWorkingDir() {
    if (workingDir == null) {
      String s = System.getProperty("workspace");
      workingDir = s == null || s.isEmpty() ? new File(System.getProperty("user.home"), ".melsanex") : new File(s);
    }
    return workingDir;
  }

  public static synchronized void setWorkingDir(File dir) { workingDir = dir; }

  /** The folder the program runs from (holding its templates and images). */
  public static File getInstallDir() {
    String s = System.getProperty("install.dir");
    return new File(s == null || s.isEmpty() ? System.getProperty("user.dir") : s);
  }

  /** The folder files of the kind are written to (made if missing); every kind lives in the working folder. */
  public static File findDir(String kind) {
    File dir = getWorkingDir();
    dir.mkdirs();
    return dir;
  }

  /** The saved file of the name ("config" finds config.json), or null when there is none. */
  public static File findFile(String name) {
    File dir = getWorkingDir();
    File f = new File(dir, name + ".json");
    if (f.exists()) return f;
    f = new File(dir, name);
    return f.isFile() ? f : null;
  }

  /** The default text of the name shipped with the program (resource /workspace/name.json), or null. */
  public static String get(String name) {
    try (InputStream in = Workspace.class.getResourceAsStream("/workspace/" + name + ".json")) {
      return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    catch (Exception e) { return null; }
  }
}
