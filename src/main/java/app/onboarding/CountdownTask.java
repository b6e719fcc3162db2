/*
 * Ticks the resend countdown of PhoneVerificationFragment. Each run shows the time left until
 * timerEndMillis and reposts itself after 1000 ms while time remains and both timerHandler and
 * timerTask are still set, so stopTimer nulling them ends the chain. When time runs out it clears
 * those fields, re-enables the resend row and hides the timer.
 */
package app.onboarding;

import android.view.View;

import app.util.DateUtils2;

public class CountdownTask implements Runnable {
    public final PhoneVerificationFragment fragment;

    public CountdownTask(PhoneVerificationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.timerText.setText(DateUtils2.formatMinutesSeconds(fragment.timerEndMillis - System.currentTimeMillis()));

        if ((fragment.timerEndMillis - System.currentTimeMillis() > 0)) {
            if (fragment.timerHandler != null && fragment.timerTask != null) {
                // continue only if timerHandler is valid
                fragment.timerHandler.postDelayed(this, 1000);
            }
        } else {
            fragment.timerHandler = null;
            fragment.timerTask = null;
        }
        if (fragment.timerEndMillis - System.currentTimeMillis() < 0) {
            fragment.setGroupEnabled(fragment.counterLayout, true);
            fragment.timerText.setVisibility(View.GONE);
        }
    }
}
