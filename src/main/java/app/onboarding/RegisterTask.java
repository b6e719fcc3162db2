/*
 * Runs on the "registerOnServer" thread that PhoneVerificationFragment.onResult starts. It
 * registers the device for the number with type 0 and passes the response status and message to
 * handleRegisterResult, which turns them into RegisterActivity events.
 */
package app.onboarding;

import android.content.Context;

import app.http.HttpResult;
import app.ui.util.ActivityLauncher;

public final class RegisterTask implements Runnable {
    public final int countryCode;
    public final long nationalNumber;
    public final Context context;

    public RegisterTask(int countryCode, long nationalNumber, Context context) {
        this.countryCode = countryCode;
        this.nationalNumber = nationalNumber;
        this.context = context;
    }

    @Override
    public void run() {
        final byte type = 0x00;
        HttpResult result = ActivityLauncher.registerDevice(countryCode, nationalNumber, type);
        PhoneVerificationFragment.handleRegisterResult(context, result.status, result.message, countryCode, nationalNumber);
    }
}
