package com.google.firebase.iid;

/**
 * Stand-in for Firebase's instance id (firebase-iid, not runnable without Google Play services).
 * No push service registers this install, so no instance id token is issued: getToken() answers
 * null, as the real one does while registration has not completed.
 */
public class FirebaseInstanceId {
    static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }
}
