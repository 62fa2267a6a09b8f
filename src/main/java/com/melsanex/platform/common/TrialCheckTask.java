package com.melsanex.platform.common;

import com.melsanex.platform.databean.Workspace;

import java.io.File;

/**
 * The periodic save, scheduled by AppSettings.scheduleTrialCheck every auto-save interval while
 * auto-save is on: writes the settings (only when they changed) and the open windows, then
 * schedules the next save.
 */
public class TrialCheckTask implements Runnable {
  @Override
  public void run() {
    try {
      AppSettings.saveConfigFile();
      // With no window open there is nothing to keep, and the saved windows stay as they are.
      if (!CacheManager.getWindows().isEmpty())
        CacheManager.saveWorkspace(new File(Workspace.getWorkingDir(), "windows.json"));
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      AppSettings.scheduleTrialCheck();
    }
  }
}
