/*
 * Keeps the user on the registration screens in first-registration mode and closes once a refresh
 * broadcast for the signed-in user shows the number now stored in the profile matches the number
 * being registered. It shows a toast and finishes only when both the country code and the national
 * number match the values pending in the poll store.
 */
package com.lorvalix.view.login;

import android.content.Intent;
import android.content.IntentFilter;

import app.ui.util.ActivityLauncher;
import app.ui.util.SelfPrefs;
import app.ui.AndroidUtils;
import app.token.Token;

import com.lorvalix.R;

public class ChangePhoneNumberActivity extends RegisterActivity {

    @Override
    public void registerActions(IntentFilter filter) {
        filter.addAction("RefreshSingle");
    }

    @Override
    public void onBroadcast(Intent event) {
        String eventName = event.getAction();
        if (eventName.equals("RefreshSingle")) {
            if (Token.equalsNullSafe(ActivityLauncher.pollIdFromString(event.getStringExtra("ContactId")),
                    ActivityLauncher.getSingleUserId())) {
                SelfPrefs info = ActivityLauncher.getFavoriteCache();
                // Either mismatch returns early, so a refresh for this user before the change has
                // reached the profile leaves the screen open.
                if (info.getCountryCode() != ActivityLauncher.getPollStore().getRegisterCountryCode()) {
                    return;
                } else if (info.getNationalNumber() != ActivityLauncher.getPollStore().getLongOrZero("RegisterNationalNumber")) {
                    return;
                }
                AndroidUtils.showToastResource(R.string.str_your_phone_number_changed);
                finish();
            }
        }
    }

    @Override
    public boolean isFirstRegistration() {
        // Returning true keeps the base action bar, lets back work on every step, and makes
        // restoreState show the phone steps even when a session is ready.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Left empty, so the hideKeyboard call in registerExtraActions does nothing here.
     */
    @Override
    public void hideKeyboard() {
    }
}
