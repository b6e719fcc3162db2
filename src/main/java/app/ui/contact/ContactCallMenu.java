/*
 * Built with an activity and a number; showCallOptions opens a dialog titled with the number,
 * whose two items dial or copy the trimmed number. The listener is only stored.
 */
package app.ui.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.ui.AndroidUtils;

import com.lorvalix.R;

/**
 * The actions offered for a phone number: call it (through the dialer) or copy it.
 */
public class ContactCallMenu {

    /**
     * Told about the contact's call actions; it declares no callbacks of its own.
     */
    public interface ContactCallListener {
    }

    public final Activity activity;
    public final String phoneNumber;
    public final ContactCallListener listener;

    public ContactCallMenu(Activity activity, String phoneNumber, ContactCallListener listener) {
        this.activity = activity;
        this.phoneNumber = phoneNumber;
        this.listener = listener;
    }

    /**
     * Shows Call and Copy for the number; an empty number offers nothing.
     */
    public void showCallOptions() {
        // A null, empty or whitespace-only number shows no dialog at all.
        if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
            return;
        }
        String[] items = {activity.getString(R.string.str_call), activity.getString(R.string.str_copy)};
        new AlertDialog.Builder(activity)
                .setTitle(phoneNumber)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Position 0 is Call, matching the order of the items array; any other
                        // position copies.
                        if (which == 0) {
                            // ACTION_DIAL opens the dialer with the number filled in and leaves
                            // placing the call to the user.
                            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber.trim())));
                        } else {
                            // The trimmed number is copied, the same value the dialer receives.
                            AndroidUtils.copyToClipboard(activity, phoneNumber.trim(), true);
                        }
                    }
                })
                .show();
    }
}
