/*
 * Settings row for the media auto-download choice, shown as one of the four labels in
 * optionLabels. Tapping opens an indexed picker. A choice is stored under "PrefMediaDownload",
 * attachment and poll downloads are triggered, and the subtitle is recomputed before the list
 * refreshes.
 */
package app.updater.settings.items;

import app.ui.util.ActivityLauncher;
import app.sync2.SyncCentral;
import c.h.f.b.q0.picker.PickerDialog;

import com.lorvalix.R;
import com.lorvalix.view.updater.settings.SettingItemDetail;

public class MediaDownloadItem extends SettingItem {
  public SettingItemDetail host;
  /**
   * Index into optionLabels, 0 to 3; a value outside that range throws in the constructor.
   */
  public int selectedIndex;
  public static int[] optionLabels = {
    R.string.str_wifi,
    R.string.str_cellular,
    R.string.str_roaming,
    R.string.str_never
  };

  public MediaDownloadItem(SettingItemDetail host, long itemId, int selectedIndex) {
    super(30, itemId,
        host.getResources().getString(R.string.str_media_auto_download),
        host.getResources().getString(optionLabels[selectedIndex]));
    this.host = host;
    this.selectedIndex = selectedIndex;
  }

  @Override
  public void onClick() {
    ActivityLauncher.showIndexedChoice(host, R.string.str_media_auto_download, optionLabels,
        selectedIndex,
        new PickerDialog.OnSelectListener() {
          @Override
          public void onSelect(final int which) {
            selectedIndex = which;
            ActivityLauncher.getPrefStore().putInt2("PrefMediaDownload", which);
            SyncCentral.downloadAttachments();
            SyncCentral.downloadPolls();
            // For example, choosing index 1 sets the subtitle to the cellular label.
            subtitle = host.getResources().getString(optionLabels[selectedIndex]);
            host.adapter.refresh();
          }
        });
  }
}
