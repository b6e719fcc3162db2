/*
 * Callbacks a registration host implements; PhoneVerificationFragment requires its host to
 * implement this and calls onVerifyCodeRequested, onSendCode, onRegisterResult and
 * onRegistrationStarted.
 */
package app.onboarding;

import android.content.Context;

public interface RegistrationListener {
    void onRegistrationStarted();

    void onSendCode(int countryCode, long nationalNumber);

    void onRegisterResult(Context context, int countryCode, long nationalNumber);

    void onSendCodeRequest(int countryCode, long nationalNumber);

    void onResendCode(int countryCode, long nationalNumber);

    void onCallVerify(int countryCode, long nationalNumber);

    void onVerifyCodeRequested();
}
