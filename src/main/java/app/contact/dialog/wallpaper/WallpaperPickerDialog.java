/*
 * Shows a four-item list dialog and acts on the chosen position. The gallery and colour choices
 * start pickers whose results return to the activity under their request codes. The default and
 * no-wallpaper choices are applied at once through the service's wallpaper manager, with no
 * details.
 */
package app.contact.dialog.wallpaper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lorvalix.R;
import com.lorvalix.view.chat.wallpaper.WallpaperSelectorGrid;

import app.contact.activity.ActionBarActivityBase;
import app.sync2.SyncService;
import app.ui.util.ActivityLauncher;
import app.wallpaper.WallpaperManager;

/**
 * Where the chat wallpaper comes from: a picture from the gallery (its result comes back to the
 * activity as 1034), a solid colour (1035), the default picture, or none.
 */
public class WallpaperPickerDialog implements DialogInterface.OnClickListener {
    public final ActionBarActivityBase activity;
    public final WallpaperManager.WallpaperPickerListener listener;

    public WallpaperPickerDialog(ActionBarActivityBase activity, WallpaperManager.WallpaperPickerListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public AlertDialog show() {
        // The array order fixes what each value of which means in onClick, so the two must change
        // together.
        String[] items = {
                activity.getString(R.string.str_gallery),
                activity.getString(R.string.str_solid_color),
                activity.getString(R.string.str_default_wallpaper),
                activity.getString(R.string.str_no_wallpaper)
        };
        // With setItems, the dialog closes itself after a tap, so no choice needs to dismiss it.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.str_wallpaper)
                .setItems(items, this)
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                ActivityLauncher.launchForRequest(activity, 1034, activity.getString(R.string.str_wallpaper));
                break;
            case 1:
                activity.startActivityForResult(new Intent(activity, WallpaperSelectorGrid.class), 1035);
                break;
            case 2:
                SyncService.INSTANCE.wallpaperManager.apply(WallpaperManager.WallpaperType.Default, null);
                break;
            // Any position other than 0 to 2, including the last item, clears the wallpaper.
            default:
                SyncService.INSTANCE.wallpaperManager.apply(WallpaperManager.WallpaperType.None, null);
                break;
        }
    }
}
