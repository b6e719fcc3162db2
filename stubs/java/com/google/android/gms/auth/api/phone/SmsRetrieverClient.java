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
 * real one, the first SMS handed in while it waits (deliver, which the host runner calls for an SMS
 * to the phone's number) reaches the app as the SMS_RETRIEVED broadcast with a SUCCESS status and
 * the message, and if none has come within five minutes the app gets the broadcast with a TIMEOUT
 * status.
 */
public class SmsRetrieverClient {
    static final long TIMEOUT_MS = 5 * 60 * 1000L;

    /** The timeout of the retriever that waits for an SMS, or null when none waits. */
    static volatile Runnable waiting;

    final Context context;

    SmsRetrieverClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> startSmsRetriever() {
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                waiting = null;
                retrieved(context, new Status(CommonStatusCodes.TIMEOUT), null);
            }
        };
        stopWaiting();
        waiting = timeout;
        new Handler(Looper.getMainLooper()).postDelayed(timeout, TIMEOUT_MS);
        // The task is already complete when returned; the real client's task completes later, once
        // Play services has started listening.
        return Tasks.forResult(null);
    }

    /** Whether a retriever the app started waits for its SMS. */
    public static boolean isWaiting() {
        return waiting != null;
    }

    /**
     * An SMS arrives: a waiting retriever stops and hands it to the app. Answers false when no
     * retriever waits (the SMS is then only in the phone's inbox).
     */
    public static boolean deliver(Context context, String message) {
        // deliver and isWaiting have no counterpart in the Play services client.
        if (!stopWaiting()) {
            return false;
        }
        retrieved(context.getApplicationContext(), new Status(CommonStatusCodes.SUCCESS), message);
        return true;
    }

    static boolean stopWaiting() {
        Runnable timeout = waiting;
        waiting = null;
        if (timeout != null) {
            new Handler(Looper.getMainLooper()).removeCallbacks(timeout);
        }
        return timeout != null;
    }

    static void retrieved(Context context, Status status, String message) {
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(SmsRetriever.EXTRA_STATUS, status);
        if (message != null) {
            intent.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        }
        context.sendBroadcast(intent);
    }
}
