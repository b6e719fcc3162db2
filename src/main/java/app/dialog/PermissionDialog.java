/*
 * Explains to the user why a permission is needed before the app asks for it. A factory method
 * sets activity and requestCode, and both must be set before the dialog is shown, because onCreate
 * uses them. onCreate looks up the permissions for the request code and decides from stored
 * per-permission flags whether the permission counts as permanently denied. It then picks a
 * message, icon and label by request code, and when the permission is denied it appends the names
 * of the denied permissions. "Continue" then opens the app settings or starts the system
 * permission request, and "Not now" only closes the dialog.
 */
package app.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v4.app.ActivityCompat;
import app.sync2.SyncService;
import app.util.StringUtils;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.ui.util.DevicePrefs;

import com.lorvalix.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PermissionDialog extends Dialog implements android.view.View.OnClickListener {

    /**
     * Filled in onCreate from the request code and read again when Continue starts the system
     * request.
     */
    public String[] permissions;
    public int requestCode;

    public TextView messageView;
    public ImageView hintImage;
    public ImageView photo;
    public TextView label;
    public Activity activity;
    /**
     * Set in onCreate when any permission has a stored true flag. It changes the Continue label,
     * extends the message and sends Continue to the app settings.
     */
    public boolean permanentlyDenied = false;

    /**
     * Leaves activity unset, so callers use create or createWithTag, which also supply the request
     * code.
     */
    public PermissionDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Configures the dialog exactly as create does, with the same theme, activity, request code
     * and cancel rules.
     */
    public static PermissionDialog createWithTag(Activity activity, int requestCode, PermissionDialog.PermissionDialogTag tag) {

        PermissionDialog permissionDialog = new PermissionDialog(activity, R.style.Base_Theme_AppCompat_Light_Dialog);
        permissionDialog.activity = activity;
        permissionDialog.requestCode = requestCode;
        permissionDialog.setCancelable(true);
        // The back key can cancel the dialog, but a touch outside it cannot.
        permissionDialog.setCanceledOnTouchOutside(false);
        return permissionDialog;
    }

    public static PermissionDialog create(Activity activity, int requestCode) {

        PermissionDialog permissionDialog = new PermissionDialog(activity, R.style.Base_Theme_AppCompat_Light_Dialog);
        permissionDialog.activity = activity;
        permissionDialog.requestCode = requestCode;
        permissionDialog.setCancelable(true);
        permissionDialog.setCanceledOnTouchOutside(false);
        return permissionDialog;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txtPermDialNotNow:

                // Only closes the dialog; no permission request is made.
                this.dismiss();

                break;

            case R.id.txtPermDialCont:

                // The dialog is dismissed before the settings screen opens or the system
                // permission prompt appears.
                this.dismiss();

                if (permanentlyDenied) {
                    AndroidUtils.openAppSettings(activity);
                }
                else {
                    ActivityCompat.requestPermissions(activity, permissions, this.requestCode);
                }
                break;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this step
        // must stay above the layout call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The window takes 75% of the screen width and 45% of its height. For example, a 1080x1920
        // display gives 810x864.
        int dialogWidth = (int) (((double) getContext().getResources().getDisplayMetrics().widthPixels) * 0.75D);
        int dialogHeight = (int) (((double) getContext().getResources().getDisplayMetrics().heightPixels) * 0.45D);

        this.setContentView(R.layout.dialog_permission_message);


        if (this.getWindow() != null) {
            this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            this.getWindow().setLayout(dialogWidth, dialogHeight);
        }

        this.messageView = (TextView) this.findViewById(R.id.txtDialogPermissionText);
        this.hintImage = (ImageView) this.findViewById(R.id.imgDialogHintImage);

        // The label text uses the same color set here, so the icon and label match.
        this.hintImage.setColorFilter(getContext().getResources().getColor(R.color.syncapp_text_inverse_1));

        TextView contView = (TextView) this.findViewById(R.id.txtPermDialCont);
        TextView notNowView = (TextView) this.findViewById(R.id.txtPermDialNotNow);

        notNowView.setOnClickListener(this);
        contView.setOnClickListener(this);

        this.photo = (ImageView) this.findViewById(R.id.photo);
        this.label = (TextView) this.findViewById(R.id.label);

        this.permissions = ActivityLauncher.permissionsFor(requestCode);

        // When Android says a rationale should be shown, the stored flag for that permission is
        // cleared. Otherwise a stored true flag marks the request as permanently denied, and the
        // loop stops at the first such permission.
        for (String permission: this.permissions) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this.activity, permission)) {
                DevicePrefs prefs = ActivityLauncher.getPollStore();
                prefs.remove2(prefs.syncKey(permission));
            } else {
                DevicePrefs prefs = ActivityLauncher.getPollStore();
                if (prefs.getBoolean2(prefs.syncKey(permission))) {
                    this.permanentlyDenied = true;
                    break;
                }
            }
        }

        if (this.permanentlyDenied) {
            // The Continue button then reads as a settings action, because its click will open the
            // app settings.
            contView.setText(R.string.str_settings);
        }

        // These defaults hold for any case that does not override them, and an empty label hides
        // the label view.
        String labelText = "";
        int img = R.drawable.ic_label_contact;
        int msgTxt = R.string.str_permission_msg_default;

        // The request code picks the message, icon and label. Some cases set only part of these:
        // some keep the default icon and label, some keep the default message, and some show no
        // label.
        switch (requestCode) {
            case 1027:
                msgTxt = R.string.str_permission_msg_contact;
                img = R.drawable.ic_label_contact;

                labelText = StringUtils.getString(getContext(), R.string.str_contact);

                break;
            case 1001:
            case 1003:
            case 1070:
            case 1076:
                msgTxt = R.string.str_permission_msg_camera;
                img = R.drawable.ic_label_camera;

                labelText = StringUtils.getString(getContext(), R.string.str_camera);

                break;
            case 1004:
            case 1032:
                msgTxt = R.string.str_permission_msg_video;
                img = R.drawable.ic_label_video;

                labelText = StringUtils.getString(getContext(), R.string.str_video);

                break;
            case 1025:
                msgTxt = R.string.str_permission_msg_doc_files_share;
                img = R.drawable.ic_label_document;

                labelText = StringUtils.getString(getContext(), R.string.str_document);

                break;
            case 1022:
            case 1038:
                msgTxt = R.string.str_permission_msg_location;
                img = R.drawable.ic_label_location;

                labelText = StringUtils.getString(getContext(), R.string.str_location);

                break;
            case 1002:
            case 1034:
            case 1048:
                msgTxt = R.string.str_permission_msg_profile;
                break;
            case 1023:
                msgTxt = R.string.str_permission_msg_access_media;
                labelText = StringUtils.getString(getContext(), R.string.str_audio);
                img = R.drawable.ic_label_audio;
                break;
            case 1005:
            case 1026:
                msgTxt = R.string.str_permission_msg_access_media;
                img = R.drawable.ic_label_gallery;

                labelText = StringUtils.getString(getContext(), R.string.str_gallery);
                break;
            case 1028:
            case 1072:
                msgTxt = R.string.str_permission_msg_access_media;
                img = R.drawable.ic_folder;
                break;
            case 1069:
            case 1079:
                img = R.drawable.ic_label_phone;

                labelText = StringUtils.getString(getContext(), R.string.str_phone);
                break;
            case 1024:
                msgTxt = R.string.str_permission_msg_record_voice;
                img = R.drawable.ic_label_record;

                labelText = StringUtils.getString(getContext(), R.string.str_record);
                break;
            default:

                msgTxt = R.string.str_permission_msg_default;
                img = R.drawable.ic_folder;
                break;
        }

        String msg = StringUtils.getString(getContext(), msgTxt);

        // Appends a banned-permissions sentence that lists the distinct permission names, joined
        // by a space and the localized "and" word.
        if (this.permanentlyDenied) {
            StringBuilder finalMsg = StringUtils.newBuilder(msg);

            String permStr = "";
            String[] perm = this.permissions;

            // With no permissions, permStr stays empty, so the message is unchanged.
            if (perm != null && perm.length != 0) {

                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(SyncService.INSTANCE.context.getResources().getString(R.string.str_permission_banned_msg));
                
                // A HashSet removes duplicate names, including the empty string for unlisted
                // permissions, but gives no fixed order. For example, CAMERA and RECORD_AUDIO
                // yield the camera and microphone texts in either order, joined by "and".
                Set<String> permissionMessages = new HashSet<>();
                for (String perm2 : perm) {
                    
                    switch (perm2) {
                        case Manifest.permission.CALL_PHONE :

                            permStr = StringUtils.getString(SyncService.INSTANCE.context, R.string.str_permission_call_on, StringUtils.newBuilder(" "));
                            
                            break;
                        case Manifest.permission.READ_SMS :
                            permStr = StringUtils.getString(SyncService.INSTANCE.context, R.string.str_permission_sms_on, StringUtils.newBuilder(" "));

                            break;
                        case Manifest.permission.ACCESS_FINE_LOCATION :
                            permStr = StringUtils.getString(SyncService.INSTANCE.context, R.string.str_permission_location_on, StringUtils.newBuilder(" "));

                            break;
                        case Manifest.permission.CAMERA :
                            permStr = StringUtils.getString(SyncService.INSTANCE.context, R.string.str_permission_camera_on, StringUtils.newBuilder(" "));

                            break;
                        case Manifest.permission.READ_CONTACTS :
                            permStr = StringUtils.getString(SyncService.INSTANCE.context, R.string.str_permission_contact_on, StringUtils.newBuilder(" "));

                            break;
                        case Manifest.permission.RECORD_AUDIO :
                            permStr = StringUtils.getString(SyncService.INSTANCE.context, R.string.str_permission_microphone_on, StringUtils.newBuilder(" "));

                            break;
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE :
                            permStr = StringUtils.getString(SyncService.INSTANCE.context, R.string.str_permission_storage_on, StringUtils.newBuilder(" "));

                            break;
                        default:
                            permStr = "";
                            break;
                    }
                    
                    // Permissions without a case add an empty name, which can still produce a
                    // stray " and " joiner.
                    permissionMessages.add(permStr);
                }

                // join the distinct permission names with " and "
                Iterator<String> iterator = permissionMessages.iterator();
                while (iterator.hasNext()) {
                    stringBuilder.append(iterator.next());
                    if (iterator.hasNext()) {
                        stringBuilder.append(" ");
                        stringBuilder.append(SyncService.INSTANCE.context.getResources().getString(R.string.str_and_lwr));
                    }
                }

                permStr = stringBuilder.toString();
            }

            finalMsg = finalMsg.append(permStr);

            msg = finalMsg.toString();
        }

        this.messageView.setText(msg);
        // The same icon is shown in both image views.
        this.hintImage.setImageResource(img);
        this.photo.setImageResource(img);

        // Cases with no label text hide the label view entirely.
        if (labelText.isEmpty()) {
            label.setVisibility(View.GONE);
        } else {
            label.setText(labelText);
            label.setTextColor(getContext().getResources().getColor(R.color.syncapp_text_inverse_1));
        }
    }

    /**
     * Marker type with no members, used only as the parameter type of createWithTag.
     */
    public interface PermissionDialogTag { }
}
