/*
 * Keeps a coarse device orientation from accelerometer readings, storing 0, 90, 180 or 270 degrees
 * in orientation, which the camera touch listener reads when it sets the photo rotation.
 */
package app.selector.camera;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class OrientationListener implements SensorEventListener {
    public int orientation;
    @Override
    public void onSensorChanged(SensorEvent event) {
        // An axis reading past 4.5 m/s², about half of gravity, picks that orientation, with y
        // checked before x; readings inside the thresholds keep the last value. For example, ay 3
        // and ax -6 give 270.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float ax = event.values[0];
            float ay = event.values[1];
            float az = event.values[2];

            if (ay > 0 && ay > 4.5f) {
                orientation = 0;
            } else if (ay < 0 && ay < -4.5f) {
                orientation = 180;
            } else if (ax < 0 && ax < -4.5f) {
                orientation = 270;
            } else if (ax > 0 && ax > 4.5f) {
                orientation = 90;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
