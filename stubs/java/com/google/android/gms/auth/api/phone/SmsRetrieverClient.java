package com.google.android.gms.auth.api.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play services' SmsRetrieverClient. Starting the retriever succeeds; as with the
 * real one, if no SMS has been handed in within five minutes the app gets the SMS_RETRIEVED
 * broadcast with a TIMEOUT status.
 */
public class SmsRetrieverClient {
    static final long TIMEOUT_MS = 5 * 60 * 1000L;

    final Context context;

    SmsRetrieverClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> startSmsRetriever() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent timeout = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
                timeout.setPackage(context.getPackageName());
                timeout.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.TIMEOUT));
                context.sendBroadcast(timeout);
            }
        }, TIMEOUT_MS);
        return Tasks.forResult(null);
    }
}
