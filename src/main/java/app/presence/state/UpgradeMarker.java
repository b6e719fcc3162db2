/*
 * Stores a fixed marker string under PrefVersionUpgrade and later reports whether the stored value
 * matches it exactly; isUpgraded returns false for a missing or different value.
 */
package app.presence.state;

import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.ui.util.PreferenceStore;
import app.util.Utils;

public class UpgradeMarker
{
  public boolean upgraded;

  public void markUpgraded()
  {
    PreferenceStore preferenceStore = ActivityLauncher.getPrefStore();

    AndroidUtils.getBuildInfo();
    preferenceStore.putStringCommit("PrefVersionUpgrade", "release, 526, 2019.11.13");
  }

  public boolean isUpgraded()
  {
    String versionText = ActivityLauncher.getPrefStore().getString2("PrefVersionUpgrade");

    if ((versionText != null))
    {
      AndroidUtils.getBuildInfo();

      if (Utils.equalsSafe(versionText, "release, 526, 2019.11.13"))
        return true;
    }

    return false;
  }
}
