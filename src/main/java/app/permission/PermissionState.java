/*
 * Snapshot of which of five runtime permissions the app currently holds, recorded by short name
 * and compared by those names alone.
 */
package app.permission;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import app.sync2.SyncService;
import app.util.SortedStringSet;
import app.util.Utils;

import com.lorvalix.R;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class PermissionState implements Serializable
{
    /**
     * Maps each Android permission to the short name stored in the set; insertion order sets the
     * check order.
     */
    public static final Map<String, String> permissionNames = new LinkedHashMap<>();
    /**
     * Maps each short name to its display string resource.
     */
    public static final Map<String, Integer> permissionStringIds = new LinkedHashMap<>();
    /**
     * A sorted set, so two snapshots compare equal regardless of the order in which permissions
     * were added.
     */
    public final SortedStringSet pendingPermissions = new SortedStringSet();

    static
    {
        permissionNames.put(Manifest.permission.CAMERA, "camera");
        permissionNames.put(Manifest.permission.READ_CONTACTS, "readContacts");
        permissionNames.put(Manifest.permission.ACCESS_FINE_LOCATION, "location");
        permissionNames.put(Manifest.permission.RECORD_AUDIO, "recordAudio");
        permissionNames.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, "writeStorage");

        permissionStringIds.put("camera", R.string.str_camera);
        permissionStringIds.put("readContacts", R.string.str_contacts);
        permissionStringIds.put("location", R.string.str_location);
        permissionStringIds.put("recordAudio", R.string.str_record_audio);
        permissionStringIds.put("writeStorage", R.string.str_storage);
    }

    public PermissionState()
    {
        // Only permissions that are currently granted are added; denied ones leave no entry. This
        // needs SyncService.INSTANCE to hold a context.
        for(Map.Entry<String, String> entry : permissionNames.entrySet())
        {
            String permissionName = entry.getKey();
            int permissionState = ContextCompat.checkSelfPermission(SyncService.INSTANCE.context, permissionName);
            if(permissionState == PackageManager.PERMISSION_GRANTED)
                pendingPermissions.add(entry.getValue());
        }
    }

    @Override
    public boolean equals(Object other)
    {
        // Compares only the recorded names, so two snapshots taken with the same grants are equal.
        PermissionState that = (PermissionState) other;
        return Utils.equalsSafe(this.pendingPermissions, that.pendingPermissions);
    }
}
