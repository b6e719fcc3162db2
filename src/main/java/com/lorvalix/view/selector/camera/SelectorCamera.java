/*
 * A full-screen camera activity records video into a new file and can write a captured JPEG, and
 * then hands the file path back to its caller. openCamera builds a PreviewView around the opened
 * Camera and puts it in the preview frame. startRecording and stopRecording move camera control to
 * and from ChatMediaRecorder, and onPictureTaken writes the photo data. updateControls switches
 * the buttons between live-preview, recording and review states, and the previewing flag records
 * which state is active. The floating button returns the output path with RESULT_OK, while back,
 * pause or a failed open release the camera and finish.
 */
package com.lorvalix.view.selector.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.support.v7.app.AppCompatActivity;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.FileUtils;
import app.util.Utils;
import chat.media.ChatMediaRecorder;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.selector.camera.CameraHelper;
import app.selector.camera.CameraTouchListener;
import app.selector.camera.OrientationListener;
import app.selector.camera.PreviewView;

import com.lorvalix.R;
import com.lorvalix.view.base.comps.ScrollAwareFABBehavior;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class SelectorCamera extends AppCompatActivity implements View.OnClickListener, Camera.PictureCallback, ChatMediaRecorder.TimeListener, ChatMediaRecorder.InfoListener, Camera.ShutterCallback {

    public ImageView backButton;

    public ImageView switchCameraButton;
    public TextView instructionsText;
    public TextView timerText;
    public LinearLayout timerLayout;
    public VideoTimerProgressBar progressBar;
    public FrameLayout previewLayout;
    public PreviewView cameraPreview;
    public Camera camera;
    /**
     * True while the live preview is shown; false while recording or while a captured file waits
     * to be sent, which decides what back does.
     */
    public boolean previewing = true;
    /**
     * The recorder is created with the activity, and onCreate registers this activity as its time
     * and info listener.
     */
    public ChatMediaRecorder recorder = new ChatMediaRecorder();
    public ImageView startVideoButton;
    public FloatingActionButton fab;
    /**
     * captured video or picture
     */
    public File outputFile;

    /**
     * supported video sizes
     */
    public List<Camera.Size> videoSizes;
    public ImageView flashButton;
    public Sensor accelerometer;
    public SensorManager sensorManager = null;
    /**
     * Registered on the accelerometer in onCreate and unregistered in onPause; its orientation
     * sets the video rotation and the photo EXIF value.
     */
    public OrientationListener orientationListener = new OrientationListener();
    public Handler handler;
    /**
     * A pending callback posted on handler; back and clearDelayedRunnable remove it and null both
     * fields.
     */
    public Runnable delayedRunnable;

    /**
     * Static entry point that runs startRecording on the given activity.
     */
    public static void startRecordingFor(SelectorCamera instance) {
        instance.startRecording();
    }

    /**
     * Does the same cancel-and-clear as the start of onBackPressed, and skips it when no handler
     * is set.
     */
    public static void clearDelayedRunnable(SelectorCamera instance) {
        if (instance.handler != null) {
            instance.handler.removeCallbacks(instance.delayedRunnable);
            instance.handler = null;
            instance.delayedRunnable = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Cancel any pending delayed callback first so it cannot fire after the screen changes
        // state.
        if (handler != null) {
            handler.removeCallbacks(delayedRunnable);
            handler = null;
            delayedRunnable = null;
        }

        // Outside preview, back stops any recording, discards the file and returns to live
        // preview; only from live preview does it close the screen.
        if (!previewing) {
            if (recorder.recording) {
                stopRecording();
            }
            restartPreview();
        } else {
            releaseCameraAndFinish();
        }
    }

    /**
     * Recording must stop before the camera is released, because the recorder is still using it;
     * the camera reference is nulled so it is not released twice.
     */
    public final void releaseCameraAndFinish() {
        if (recorder.recording) {
            stopRecording();
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }

        finish();
    }

    /**
     * Called from review or recording state. It deletes the discarded capture so an abandoned file
     * is not returned later, then resumes preview controls.
     */
    public final void restartPreview() {
        // remove the old output file, and restart camera preview
        if (outputFile != null && outputFile.exists()) {
            FileUtils.deleteFile(outputFile);
            outputFile = null;
        }
        camera.startPreview();
        updateControls(true);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.camera_switch_button: {

                // The button stays disabled during the switch so repeated taps cannot reopen the
                // camera while a previous open is still in progress.
                v.setEnabled(false);
                try {
                    // Toggles between the two facings that CameraHelper.currentFacing tracks;
                    // openCamera updates that field for these two values.
                    if (CameraHelper.currentFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
                    } else {
                        openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
                    }
                    updateControls(true);
                } finally {
                    AndroidUtils.disableViewTemporarily(v);
                }

            }
            break;

            case R.id.back_button: {
                onBackPressed();
            }
            break;

            case R.id.flash_on_off_button: {
                // toggling
                if (flashButton.getTag() == null || Utils.equalsSafe(flashButton.getTag(), R.drawable.ic_flash_off_white)) {
                    flashButton.setTag(R.drawable.ic_flash_on_white);
                    flashButton.setImageResource(R.drawable.ic_flash_on_white);

                } else {
                    flashButton.setTag(R.drawable.ic_flash_off_white);
                    flashButton.setImageResource(R.drawable.ic_flash_off_white);
                }
            }
            break;

            case R.id.fab: {
                // Does nothing until a capture exists. The request code (36 for a .jpeg path, 35
                // otherwise) matches the byte that getStorageFile was given when the file was
                // created.
                if (outputFile != null) {
                    String outputFileName = outputFile.getAbsolutePath();
                    int requestCode;
                    if (outputFileName.endsWith(".jpeg")) {
                        requestCode = 36;
                    } else {
                        requestCode = 35;
                    }

                    Intent intent = new Intent();
                    intent.putExtra("outputPath", outputFileName);
                    // The request code is sent as a byte extra, so the caller must read it with a
                    // byte getter.
                    intent.putExtra("requestCode", (byte) requestCode);
                    this.setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
            break;
        }

    }

    /**
     * Shows the switch button only when asked and when the device reports a front camera; any
     * failure leaves visibility unchanged.
     */
    public final void setSwitchCameraVisible(boolean visible) {
        try {
            PackageManager pkgMgr = getPackageManager();
            // if device has a front camera?
            boolean hasCamera = pkgMgr.hasSystemFeature("android.hardware.camera.front");
            if (visible && hasCamera) {
                switchCameraButton.setVisibility(View.VISIBLE);
            } else {
                switchCameraButton.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The scroll-aware behavior is attached only while the button is shown and detached when it is
     * hidden; requestLayout applies the changed layout params.
     */
    public void setFabShown(boolean shown) {
        if (fab != null) {
            if (shown) {
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
                layoutParams.setBehavior(new ScrollAwareFABBehavior(fab.getContext(), null));
                fab.show();
                fab.requestLayout();
            } else {
                fab.hide();
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
                layoutParams.setBehavior(null);
                fab.requestLayout();
            }
        }
    }

    /**
     * Same pattern as the switch button, gated on the flash system feature.
     */
    public final void setFlashButtonVisible(boolean visible) {
        try {
            PackageManager pkgMgr = getPackageManager();
            // if device has a flash?
            boolean hasFlash = pkgMgr.hasSystemFeature("android.hardware.camera.flash");
            if (visible && hasFlash) {
                flashButton.setVisibility(View.VISIBLE);
            } else {
                flashButton.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Torch is set only when turning on, the icon tag says on, and the back camera is active.
     * Otherwise the parameters are written back unchanged. Turning off always sets FLASH_MODE_OFF.
     */
    public void setFlashMode(boolean on) {

        try {
            if (camera != null) {
                PackageManager pkgMgr = getPackageManager();
                // if device has a flash?
                boolean hasFlash = pkgMgr.hasSystemFeature("android.hardware.camera.flash");
                if (hasFlash) {
                    Camera.Parameters param = camera.getParameters();
                    if (on) {
                        if (Utils.equalsSafe(flashButton.getTag(), R.drawable.ic_flash_on_white)) {
                            if (CameraHelper.currentFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                                param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            }
                        }
                        camera.setParameters(param);
                    } else {
                        param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(param);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the camera to the recorder for a new .mp4 file and switches the controls to recording
     * mode.
     */
    public final void startRecording() {
        // Create the media file
        outputFile = CameraHelper.getStorageFile((byte) 35, ".mp4");
        // Starts from the display orientation for the sensor's current device orientation; only
        // the front camera gets the extra correction below.
        int ori = CameraHelper.getDisplayOrientation(orientationListener.orientation);
        if (CameraHelper.currentFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Leaves info holding the first front camera's data; if there is none, it keeps the
            // last camera read.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    break;
                }
            }
            // Rounds to the nearest multiple of 90 with integer division and then offsets by the
            // sensor mounting. For example, ori 100 becomes 145/90*90 = 90, and with
            // info.orientation 270 the result is (270-90+360)%360 = 180.
            ori = ((ori + 45) / 90 * 90);
            ori = (info.orientation - ori + 360) % 360;

        }
        try {
            // The camera must be unlocked for MediaRecorder to use it; stopRecording locks it
            // again.
            camera.unlock();
        } catch (Exception ignored) {
        }

        recorder.startVideo(outputFile, camera, cameraPreview, ori, videoSizes);
        updateControls(false);
    }

    @Override
    public void onShutter() {
        // do nothing
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera2) {

        // The decoded bitmap is used only to check that the data is a readable image; the raw
        // bytes are what gets saved.
        Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);

        if (b != null) {
            // Creates a new .jpeg file with code 36, which the send button later maps back to
            // request code 36.
            outputFile = CameraHelper.getStorageFile((byte) 36, ".jpeg");
            try {
                // set the orientation in EXIF
                ExifInterface exif = new ExifInterface(outputFile.getPath());
                // Stores the orientation listener's value as the EXIF orientation tag; failures
                // are logged and the bytes are still written below.
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientationListener.orientation);
                exif.saveAttributes();
            } catch (IOException e) {
                e.printStackTrace();
                AppLogger.logErrorWithMessage("Flush Crashlytics", "SelectorCamera.onPictureTaken 1", new Object[]{e});
            } catch (Exception e) {
                AppLogger.logErrorWithMessage("Flush Crashlytics", "SelectorCamera.onPictureTaken 2", new Object[]{e});
            }
            try {
                // After the data is written, preview stops and the controls switch to review mode,
                // so the send button appears for this file.
                FileOutputStream fos = new FileOutputStream(outputFile);
                fos.write(data);
                fos.flush();
                fos.close();

                // turn off flash mode
                setFlashMode(false);
                camera2.stopPreview();
                updateControls(false);
            } catch (FileNotFoundException e) {
                AppLogger.logErrorWithMessage("Flush Crashlytics", "SelectorCamera.onPictureTaken 3", new Object[]{e});
            } catch (IOException e) {
                AppLogger.logErrorWithMessage("Flush Crashlytics", "SelectorCamera.onPictureTaken 4", new Object[]{e});
            } catch (Exception e) {
                AppLogger.logErrorWithMessage("Flush Crashlytics", "SelectorCamera.onPictureTaken 5", new Object[]{e});

            }
        }

    }

    /**
     * Reverses startRecording: the recorder stops, the camera is locked back to this activity, and
     * the frozen preview stays as the review state; errors are only printed.
     */
    public void stopRecording() {

        try {
            recorder.stop();
            camera.lock();
            camera.stopPreview();
            updateControls(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * open the camera with facing
     */
    public final boolean openCamera(int facing) {
        // Removes the old preview only when the facing changes. The first call from onCreate
        // passes the current facing, so the still-unset previewLayout is never touched.
        if (facing != CameraHelper.currentFacing) {
            previewLayout.removeView(cameraPreview);
        }
        try {
            if (camera != null) {
                camera.release();
                camera = null;
            }
            // A facing other than front or back opens the default camera with Camera.open and
            // leaves currentFacing as it was.
            if (facing != Camera.CameraInfo.CAMERA_FACING_BACK) {

                if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    CameraHelper.currentFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    camera = CameraHelper.openCamera(CameraHelper.currentFacing);
                } else {
                    camera = Camera.open();
                }
            } else {
                CameraHelper.currentFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                camera = CameraHelper.openCamera(CameraHelper.currentFacing);
            }
        } catch (Exception e) {
            AppLogger.logError(e, "Failed to open Camera");
            camera = null;
        }

        // A failed open shows a toast and closes the activity, and the false return makes onCreate
        // skip all view setup.
        if (camera == null) {
            Toast.makeText(this, R.string.str_failed_to_open_camera, Toast.LENGTH_LONG).show();
            releaseCameraAndFinish();
            return false;
        }

        // Read before the preview is built so the recorder has the supported sizes for this
        // camera.
        videoSizes = camera.getParameters().getSupportedVideoSizes();

        cameraPreview = new PreviewView(this, camera, PreviewView.PreviewMode.NoBlank);
        // Looked up on each call because this runs before onCreate's other view lookups.
        previewLayout = findViewById(R.id.camera_preview);
        previewLayout.addView(cameraPreview);

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Window window = getWindow();
        // Fullscreen is requested before super.onCreate and setContentView: window flags below API
        // 16, and a system UI flag from 16 to 20.
        if (Build.VERSION.SDK_INT < 16) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 21) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.selector_camera_new);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(orientationListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);

        // open the camera
        if (openCamera(CameraHelper.currentFacing)) {

            startVideoButton = findViewById(R.id.start_video_button);
            switchCameraButton = findViewById(R.id.camera_switch_button);

            instructionsText = findViewById(R.id.camera_instructions);

            timerLayout = findViewById(R.id.timer_layout);
            timerText = findViewById(R.id.camera_video_timer);
            progressBar = findViewById(R.id.videoProgressBar);

            backButton = (ImageView) findViewById(R.id.back_button);
            flashButton = (ImageView) findViewById(R.id.flash_on_off_button);

            fab = (FloatingActionButton) findViewById(R.id.fab);
            Intent intent = getIntent();
            // The caller's IsFromPollCreator extra only changes the send button icon.
            boolean isFromPollCreator = intent.getBooleanExtra("IsFromPollCreator", false);
            if (isFromPollCreator) {
                fab.setImageResource(R.drawable.ic_ab_done);
            } else {
                fab.setImageResource(R.drawable.ic_label_send);
            }

            Context context = getApplicationContext();
            Resources res = getResources();
            // With an on-screen navigation bar, the instructions and the send button are raised by
            // one default button size so the bar does not cover them.
            if (AndroidUtils.hasNavigationBar(context)) {

                float translation = getResources().getDimension(R.dimen.default_button_size);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) instructionsText.getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, (int) (layoutParams.bottomMargin + translation));
                instructionsText.requestLayout();

                CoordinatorLayout.LayoutParams fabLayoutParams = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
                fabLayoutParams.setMargins(fabLayoutParams.leftMargin, fabLayoutParams.topMargin, fabLayoutParams.rightMargin, (int) (fabLayoutParams.bottomMargin + translation));
                fab.requestLayout();
            }

            // update UI
            updateControls(true);

            // set recorder to this activity
            recorder.timeListener = this;
            recorder.infoListener = this;

            fab.setOnClickListener(this);
            // Video capture is driven by touch events through CameraTouchListener and not by a
            // click.
            startVideoButton.setOnTouchListener(new CameraTouchListener(this));
            flashButton.setOnClickListener(this);
            switchCameraButton.setOnClickListener(this);
            backButton.setOnClickListener(this);

        }
    }

    /**
     * Leaving the screen unregisters the orientation listener, releases the camera and finishes
     * the activity, so it does not resume with a stale camera.
     */
    @Override
    public void onPause() {
        super.onPause();
        sensorManager.unregisterListener(orientationListener, accelerometer);
        releaseCameraAndFinish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onTimeUpdate(final String time) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (outputFile != null) {
                    int maxProgress = 100;
                    long maxSize = 18874368;
                    long fileSize = outputFile.length();
                    int progress = (int) ((fileSize * maxProgress) / maxSize);
                    progressBar.setProgress(progress);
                    timerText.setText(time);
                }
            }
        };

        AndroidUtils.mainHandler.post(runnable);

    }

    @Override
    public void onInfo2(int what) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            Toast.makeText(this, R.string.str_max_file_size_reached_recording_stopped,
                    Toast.LENGTH_LONG).show();
            stopRecording();
        }
    }

    /**
     * true gives the live-preview controls; false gives recording controls while the recorder is
     * recording, and review controls with the send button otherwise.
     */
    public final void updateControls(boolean inPrivate) {
        // if not recording
        if (inPrivate) {
            setSwitchCameraVisible(true);
            setFlashButtonVisible(true);
            startVideoButton.setVisibility(View.VISIBLE);
            instructionsText.setVisibility(View.VISIBLE);
            timerLayout.setVisibility(View.INVISIBLE);
            backButton.setVisibility(View.VISIBLE);
            // previewing is set together with the controls so that back and the camera state stay
            // in step.
            previewing = true;
            setFabShown(false);
        } else {
            // in case it's recording mode, hide top right button
            previewing = false;
            setSwitchCameraVisible(false);
            setFlashButtonVisible(false);
            instructionsText.setVisibility(View.INVISIBLE);
            if (recorder.recording) {
                startVideoButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.INVISIBLE);
                timerLayout.setVisibility(View.VISIBLE);
                setFabShown(false);
            } else {
                setFabShown(true);
                startVideoButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.VISIBLE);
                timerLayout.setVisibility(View.INVISIBLE);

            }
        }
    }
}
