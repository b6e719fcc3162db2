/*
 * Drives SelectorCamera under Robolectric with one shadow back camera and mounted external
 * storage. The photo test hands a JPEG straight to the picture callback. The video test times a
 * held record button. The back test checks that recording stops and the preview returns. Each
 * screen is launched with request code 1031 and read back through its result intent: the photo
 * carries a byte request code of 36 and the video 35. Platform and SyncService set-up runs only
 * when the static state is still empty, so it holds across tests in one JVM.
 */
package com.lorvalix.view.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import app.android.AndroidPlatform;
import app.selector.camera.CameraTouchListener;
import app.storage.MediaFileStore;
import app.sync.model.TableBridge;
import app.sync2.SyncService;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.selector.camera.SelectorCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraCaptureTest {

    @Before
    public void phoneWithACamera() {
        // Starts each test without caches left by an earlier test.
        ActivityLauncher.clearCaches();
        Context context = RuntimeEnvironment.getApplication();
        if (ActivityLauncher.platform == null) {
            TableBridge.install(new AndroidPlatform(context));
        }
        // SyncService.init runs only while its context is unset, so a second test reuses the
        // instance already set up.
        if (SyncService.INSTANCE.context == null) {
            SyncService.init(context);
        }
        // Storage is mounted before the attachment cache sets up its directories.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SyncService.INSTANCE.attachmentCache = new MediaFileStore();
        SyncService.INSTANCE.attachmentCache.initDirectories();
        // Registers a single back-facing camera as id 0, so the activity has a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    @Test
    public void aTakenPhotoComesBackAsAJpegForTheChat() {
        ActivityController<SelectorCamera> controller = Robolectric.buildActivity(SelectorCamera.class,
                new Intent().putExtra("RequestCode", 1031)).setup();
        SelectorCamera screen = controller.get();
        // Nothing is taken yet: done returns nothing.
        screen.findViewById(R.id.fab).performClick();
        // With no capture yet, done cancels instead of returning an empty result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        // The sensor's JPEG, as the camera hands it to the picture callback.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 64x48 bitmap compressed at quality 90 gives real JPEG bytes of known length.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Calls the picture callback directly with the screen's own camera, as the shadow camera
        // never takes a picture by itself.
        screen.onPictureTaken(jpeg.toByteArray(), screen.camera);
        screen.findViewById(R.id.fab).performClick();

        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(36, result.getByteExtra("requestCode", (byte) 0));
        File photo = new File(result.getStringExtra("outputPath"));
        // The saved file has the same length as the bytes handed over, so the JPEG is written as
        // received under a .jpeg name.
        assertTrue(photo.getName().endsWith(".jpeg") && photo.length() == jpeg.size());
        controller.pause().stop().destroy();
    }

    @Test
    public void aHeldButtonRecordsAVideoThatComesBackAsAnMp4() {
        ActivityController<SelectorCamera> controller = Robolectric.buildActivity(SelectorCamera.class,
                new Intent().putExtra("RequestCode", 1031)).setup();
        SelectorCamera screen = controller.get();
        // Held for a second the button starts recording; let go after two more it stops.
        View button = screen.findViewById(R.id.start_video_button);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Advances the main looper's clock by one second, so the delayed start of recording fires.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(screen.recorder.recording);
        // The press is timed by the wall clock: it began three seconds ago.
        CameraTouchListener press = ReflectionHelpers.getField(ReflectionHelpers.getField(button, "mListenerInfo"), "mOnTouchListener");
        // Moving downTime back 3000 ms makes the release count as three seconds after the press,
        // though the wall clock has barely moved.
        press.downTime -= 3000;
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        screen.findViewById(R.id.fab).performClick();

        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(35, result.getByteExtra("requestCode", (byte) 0));
        assertTrue(result.getStringExtra("outputPath").endsWith(".mp4"));
        controller.pause().stop().destroy();
    }

    @Test
    public void backWhileRecordingStopsTheRecordingAndShowsThePreviewAgain() {
        ActivityController<SelectorCamera> controller = Robolectric.buildActivity(SelectorCamera.class,
                new Intent().putExtra("RequestCode", 1031)).setup();
        SelectorCamera screen = controller.get();
        // As the held record button starts it.
        SelectorCamera.startRecordingFor(screen);
        screen.onBackPressed();
        assertFalse(screen.recorder.recording);
        // Back must both end the recording and bring the preview back.
        assertTrue(screen.previewing);
        controller.pause().stop().destroy();
    }
}
