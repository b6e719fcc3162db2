/*
 * Builds a small coordinate editor in code and returns the point the user confirms. onCreate
 * resolves a starting location into the shared field start: first the CSV line passed in, then the
 * location manager's current info. It prefills the two numeric fields only when start is valid.
 * The Done button calls finishWithLocation, which parses and range-checks both fields, then either
 * reuses start or builds a new SyncLocationInfo. The result goes back as a CSV line under the same
 * extra name.
 */
package com.lorvalix.view.base.location;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.location.LocationManager;
import app.sync2.SyncService;
import app.ui.AndroidUtils;

import com.lorvalix.R;
import com.weltatix.model.poll.SyncLocationInfo;

/**
 * Picks a location for a form cell: it starts at the location passed in "location_info" (or the
 * device's last known one) and returns the chosen coordinates as a location line under the same
 * extra.
 */
public class LocationActivity extends Activity {
    public EditText latitudeText;
    public EditText longitudeText;
    public SyncLocationInfo start;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.str_location);
        String line = getIntent().getStringExtra("location_info");
        // create is only reached when the extra is present. A missing extra, or a line that parses
        // to an invalid location, falls through to the device location below.
        start = line != null ? SyncLocationInfo.create(line) : null;
        if (start == null || !start.isValid()) {
            LocationManager manager = SyncService.INSTANCE.locationManager;
            // The location manager can be absent. Then start stays null, both fields open empty
            // and the user must type both values.
            start = manager != null ? manager.locationInfo : null;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The padding is 16 dp in pixels: on a screen of density 2.0 it comes to 32 px on each
        // side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView prompt = new TextView(this);
        prompt.setText(R.string.str_location_prompt);
        root.addView(prompt);
        // start is checked again because the device fallback can be null or invalid too. In either
        // case the field is left empty.
        latitudeText = newCoordinateField(start != null && start.isValid() ? start.latitude : null);
        longitudeText = newCoordinateField(start != null && start.isValid() ? start.longitude : null);
        root.addView(latitudeText);
        root.addView(longitudeText);
        Button done = new Button(this);
        done.setId(R.id.btnDone);
        done.setText(R.string.str_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithLocation();
            }
        });
        root.addView(done);
        setContentView(root);
    }

    public EditText newCoordinateField(Double value) {
        EditText field = new EditText(this);
        // The signed flag allows negative values such as -33.9, as southern latitudes and western
        // longitudes need.
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        if (value != null) {
            field.setText(String.valueOf(value));
        }
        return field;
    }

    /**
     * Returns the entered point; coordinates out of range or not numbers show the location error
     * and keep the screen open. The address parts of the start location are kept when the point
     * did not move.
     */
    public void finishWithLocation() {
        double latitude;
        double longitude;
        try {
            // Both fields must parse. An empty or non-numeric field throws, shows the error and
            // leaves the screen open with what was typed.
            latitude = Double.parseDouble(latitudeText.getText().toString().trim());
            longitude = Double.parseDouble(longitudeText.getText().toString().trim());
        } catch (NumberFormatException e) {
            AndroidUtils.showToast(R.string.str_location_error);
            return;
        }
        // The bounds are inclusive: 90 and -180 are accepted, while 90.5 or 181 are rejected with
        // the same error as a parse failure.
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
            AndroidUtils.showToast(R.string.str_location_error);
            return;
        }
        // start is reused only when it is valid and isLocationChanged reports no move for the
        // entered pair. Otherwise a new SyncLocationInfo is built from the two numbers.
        SyncLocationInfo picked = start != null && start.isValid() && !start.isLocationChanged(latitude, longitude)
                ? start : new SyncLocationInfo(latitude, longitude);
        Intent data = new Intent();
        data.putExtra("location_info", picked.toCsvLine());
        setResult(RESULT_OK, data);
        finish();
    }
}
