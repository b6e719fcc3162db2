/*
 * Turns the capture button into a tap-or-hold control, where a press under one second takes a
 * photo and a longer hold starts video. ACTION_DOWN schedules a FocusRunnable on the camera that
 * starts recording after one second. ACTION_UP cancels that runnable, then either sets the
 * rotation and takes a picture or stops a running recording. The camera's handler and
 * delayedRunnable fields are shared with FocusRunnable, which clears them once it runs.
 */
package app.selector.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import app.ui.AndroidUtils;

import com.lorvalix.view.selector.camera.SelectorCamera;

import java.util.concurrent.TimeUnit;

public class CameraTouchListener implements View.OnTouchListener {
    public final SelectorCamera camera;
    public long downTime;

    public CameraTouchListener(SelectorCamera camera) {
        this.camera = camera;
        this.downTime = 0;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            AndroidUtils.animateSelection(true, camera.startVideoButton);
            // Recorded so that the release can tell a tap from a hold.
            downTime = System.currentTimeMillis();
            // While the activity is finishing no recording is scheduled.
            if (!camera.isFinishing()) {
                camera.handler = new Handler();
                camera.delayedRunnable = new FocusRunnable(camera);
                camera.handler.postDelayed(camera.delayedRunnable,1000);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            AndroidUtils.animateSelection(false, camera.startVideoButton);
            // Cancelling here means a release before the one-second delay never starts recording.
            SelectorCamera.clearDelayedRunnable(camera);
            if((System.currentTimeMillis()-downTime)< TimeUnit.SECONDS.toMillis(1)){
                camera.setFlashMode(true);
                // The accelerometer-based device orientation is turned into the camera's display
                // rotation.
                final int rotation = CameraHelper.getDisplayOrientation(camera.orientationListener.orientation);
                Camera.Parameters parameters = camera.camera.getParameters();
                if (CameraHelper.currentFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    // Leaves info filled for the first front-facing camera found.
                    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                        Camera.getCameraInfo(i, info);
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            break;
                        }
                    }
                    // Rounds the rotation to the nearest right angle: 100 gives 145 / 90 * 90 =
                    // 90, and 40 gives 0.
                    int deg = (rotation+45)/90*90;
                    parameters.setRotation((info.orientation - deg + 360) % 360);
                } else {
                    parameters.setRotation(rotation);
                }
                camera.camera.setParameters(parameters);
                camera.camera.takePicture(camera,null, camera);
                camera.updateControls(false);
            } else if (camera.recorder.recording) {
                long now = System.currentTimeMillis();
                camera.stopRecording();
                if((now-downTime)< TimeUnit.SECONDS.toMillis(2)){
                    camera.restartPreview();
                }
            }
        } else {
            // Any other action, such as a move, is left unconsumed.
            return false;
        }
        return true;
    }
}
