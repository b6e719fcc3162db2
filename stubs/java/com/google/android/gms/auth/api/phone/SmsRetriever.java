package com.google.android.gms.auth.api.phone;

import android.content.Context;

/**
 * Stand-in for Play services' SMS retriever (play-services-auth-api-phone, which needs the Play
 * services app). No SMS is read on this host: an SMS arrives only when a test or the host runner
 * sends the SMS_RETRIEVED_ACTION broadcast with EXTRA_STATUS and EXTRA_SMS_MESSAGE, as Play
 * services would.
 */
public final class SmsRetriever {
    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";
    public static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";

    public static SmsRetrieverClient getClient(Context context) {
        return new SmsRetrieverClient(context);
    }
}
