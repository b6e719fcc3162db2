package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.internal.PlaceEntity;

/**
 * Stand-in for Google Places' place picker (its picker screen lives in the Play services app).
 * getPlace reads the picked place from a picker's result intent, where it travels as the
 * "selected_place" extra; without one it answers null. IntentBuilder makes the intent that opens
 * the picker (no app on this host takes it unless a test or the runner answers it).
 */
public class PlacePicker {
    static final String EXTRA_PLACE = "selected_place";

    public static class IntentBuilder {
        public Intent build(Activity activity) {
            // The activity is ignored and no extras are set; the real builder checks Play services
            // and can throw.
            return new Intent("com.google.android.gms.location.places.ui.PICK_PLACE");
        }
    }

    public static Place getPlace(Context context, Intent intent) {
        if (intent == null) {
            return null;
        }
        intent.setExtrasClassLoader(PlaceEntity.class.getClassLoader());
        return intent.getParcelableExtra(EXTRA_PLACE);
    }
}
