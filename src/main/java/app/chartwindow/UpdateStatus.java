package app.chartwindow;

/**
 * Whether a newer version of the program is known, for the update mark of the windows' status
 * bars. This build looks for none, so none is known.
 */
public class UpdateStatus {
  public static boolean isUpdateAvailable() {
    return false;
  }
}
