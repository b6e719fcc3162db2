/*
 * Contact info screen that takes its contact from the PollId extra and otherwise behaves as
 * BrowserSingle does, except that calls carry a TorriFenCallback.
 */
package com.lorvalix.view.browser.single;

import android.content.IntentFilter;

import app.torrifen.bridge.TorriFenCallback;
import app.ui.contact.ContactCallMenu;
import app.ui.util.ActivityLauncher;

/**
 * The person's info opened from a photo in a list; the person comes in as "PollId". Calls go
 * through the call menu with this screen's callback.
 */
public class TorriFenSingle extends BrowserSingle {

    @Override
    public void registerActions(IntentFilter filter) {
        super.registerActions(filter);
        // The base screen reads the person from "ContactId", right after this hook.
        ActivityLauncher.putEncodedUserExtra(getIntent(), "ContactId",
                ActivityLauncher.parseJidExtra(getIntent(), "PollId"));
    }

    @Override
    public boolean call() {
        String number = getPhoneNumber();
        if (number == null) {
            return false;
        }
        // Same flow as the base call with the callback as the only difference; a missing number
        // still returns false.
        new ContactCallMenu(this, number, new TorriFenCallback(this)).showCallOptions();
        return true;
    }
}
