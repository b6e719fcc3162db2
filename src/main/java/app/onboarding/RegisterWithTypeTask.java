/*
 * Registers the device for the number with a type chosen by the caller, unlike RegisterTask's
 * fixed 0. It hands the response status and message to
 * ResolveDeviceConflictFragment.showLoginError; run makes the network call directly, so the caller
 * decides its thread.
 */
package app.onboarding;

import android.content.Context;

import app.http.HttpResult;
import app.ui.util.ActivityLauncher;

public final class RegisterWithTypeTask implements Runnable {
    public final byte type;
    public final int countryCode;
    public final long nationalNumber;
    public final Context context;

    public RegisterWithTypeTask(int countryCode, long nationalNumber, byte type, Context context) {
        this.countryCode = countryCode;
        this.nationalNumber = nationalNumber;
        this.type = type;
        this.context = context;
    }

    @Override
    public void run() {
        HttpResult result = ActivityLauncher.registerDevice(countryCode, nationalNumber, type);
        ResolveDeviceConflictFragment.showLoginError(context, result.status, result.message, countryCode, nationalNumber);
    }
}
