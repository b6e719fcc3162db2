/*
 * Reads a verification code from an SMS delivered by the Play services SMS Retriever broadcast. A
 * successful status passes the code to loadTracker; a timeout is only logged.
 */
package com.lorvalix.service.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.sync2.SyncService;
import app.ui.AppLogger;
import app.util.TextUtils2;

import com.google.android.gms.common.api.Status;

public class PhoneVerifyCodeReceiver
extends BroadcastReceiver
{
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Any other broadcast action is ignored.
        if (! "com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction())) {
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        Status status = (Status) bundle.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS");
        if (status == null) {
            return;
        }

        switch(status.getStatusCode()) {
            // Success
            case 0: {
                // Get SMS message contents
                String message = (String) bundle.get("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
                // Splits the message on spaces. Both keywords must appear as whole words, compared
                // in lower case, anywhere in the text.
                String[] terms = TextUtils2.tokenize(message, " ");
                if (terms.length < 1) {
                    break;
                }
                boolean foundAppName = false;
                boolean foundCode = false;
                for (String term : terms) {
                    String termLowerCase = term.toLowerCase();
                    if (termLowerCase.equals("msgbridge")) {
                        foundAppName = true;
                    } else if (termLowerCase.equals("code")) {
                        foundCode = true;
                    }
                }
                if (foundAppName && foundCode) {
                    // The code is always the second word, wherever the keywords fall. Since
                    // "msgbridge" and "code" are different words, finding both means there are at
                    // least two words, so index 1 exists. For "MsgBridge 123456 is your code", the
                    // code is "123456".
                    String code = terms[1];
                    if (! code.isEmpty()) {
                        SyncService.INSTANCE.loadTracker.broadcastVerificationSmsCode(code);
                    }
                }
                break;
            }
            // Timeout
            case 15: {
                // A timeout only reports an error; no code is broadcast.
                String message = "Waiting for SMS timed out (5 minutes)";
                AppLogger.logErrorWithMessage("Flush Crashlytics", message);
                break;
            }
        }

    }
}
