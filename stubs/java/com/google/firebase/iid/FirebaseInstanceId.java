package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

/**
 * Stand-in for Firebase's instance id (firebase-iid, not runnable without Google Play services).
 * The install's token is kept in the app's own storage, as the library keeps it: getToken() answers
 * null until issueToken runs. That does the library's part at the app's start (the host runner
 * calls it as the app first starts, as the library's start-up does): it makes the install's token
 * and tells the app's instance id service (the INSTANCE_ID_EVENT intent), whose onTokenRefresh runs.
 */
public class FirebaseInstanceId {
    static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    static final String STORE = "com.google.android.gms.appid";

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Reading the store starts no token fetch, whereas the library's getToken begins making one in
     * the background when none is held.
     */
    public String getToken() {
        Application app = ActivityThread.currentApplication();
        return app == null ? null : app.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString("token", null);
    }

    /** Issues the install's token if it has none, and tells the app's instance id service. */
    public static void issueToken(Context context) {
        SharedPreferences store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        if (store.getString("token", null) != null) {
            return;
        }
        // The token is made on the device from random bytes, so no Firebase server knows it and no
        // message can reach the app through it, unlike a token the library issues.
        byte[] id = new byte[24];
        new SecureRandom().nextBytes(id);
        store.edit().putString("token", Base64.encodeToString(id, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)).commit();
        context.startService(new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(context.getPackageName()));
    }
}
