/*
 * Loads every module once for the service, then broadcasts singles, groups and recents refreshes
 * on every run.
 */
package app.sync2;

import java.util.List;

public class InitTask implements Runnable {
  public final SyncService app;

  public InitTask(SyncService app) {
    this.app = app;
  }

  public void run() {
    // The loaded flag is set before loading, so a repeat run only re-broadcasts. Every module's
    // load finishes before any module's postLoad starts.
    if (!this.app.loaded) {
      this.app.loaded = true;
      List<Module> list = this.app.getModules();
      for (Module module : list) {
        module.load();
      }
      for (Module module : list) {
        module.postLoad();
      }
    }
    this.app.loadTracker.broadcastSinglesRefresh();
    this.app.loadTracker.broadcastGroupsRefresh();
    this.app.loadTracker.broadcastRecentsRefresh();
  }
}
