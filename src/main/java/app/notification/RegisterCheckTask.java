package app.notification;

import app.sync.model.SyncConstants;
import app.ui.util.ActivityLauncher;
import app.ui.util.PreferenceStore;
import app.token.Token;

public final class RegisterCheckTask implements Runnable {

  public final Token jid;

  public RegisterCheckTask(Token id) {
    jid = id;
  }

  @Override
  public void run() {
    // Check whether the device registered recently
    final PreferenceStore prefStore = ActivityLauncher.getPrefStore();
    final long lastRegistered =
            prefStore.getLongOrZero("PrefDeviceRegisterTime");
    // Announces the contact unless registered within SHORT_TIMEOUT or the roster count is at most one; a
    // never-registered device, time zero, always announces.
    if (lastRegistered != 0 && (System.currentTimeMillis() < lastRegistered +
            SyncConstants.SHORT_TIMEOUT || prefStore.getLongOrZero(
                    "PrefSingleRosterCount") <= 1)) {
      // Registered recently or roster count at most one: skip
    } else {
      (new ChatNotification(jid, null)).show();
    }
  }
}
