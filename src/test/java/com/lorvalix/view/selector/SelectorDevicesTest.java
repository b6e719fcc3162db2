/*
 * Covers screens that wrap device features, each built straight from an intent and judged by the
 * result it sets. The camera test registers a back camera, triggers a capture by touch and feeds a
 * JPEG into onPictureTaken. The scanner and phone-number tests pass a CellPath bundle and expect
 * it echoed back unchanged. The multi-choice test filters a dialog list and checks that picks keep
 * their original indexes. The wallpaper test reads a stored colour through new WallpaperManager
 * instances. Caches are cleared before every test so no stored state carries over.
 */
package com.lorvalix.view.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.Button;

import app.category.barcode.BarcodeCaptureActivity;
import app.model.ref.Version;
import app.ui.util.ActivityLauncher;
import app.wallpaper.WallpaperManager;

import c.h.f.b.q0.picker.PickerDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.lorvalix.R;
import com.lorvalix.view.base.comps.barcode.BarcodeScanActivity;
import com.lorvalix.view.selector.camera.SelectorCamera;
import com.lorvalix.view.selector.country.SelectorCountry;
import com.lorvalix.view.selector.phone.SelectorPhoneNumber;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

/** The pickers that stand on the device: camera, barcode scanner, phone number, choice dialogs, wallpaper. */
@RunWith(RobolectricTestRunner.class)
public class SelectorDevicesTest {

    @Before
    public void freshInstall() {
        ActivityLauncher.clearCaches();
    }

    /**
     * Any bundle will do: the screens hand it back unchanged, so reading "cell" back as 7 proves
     * the round trip.
     */
    static Bundle cellPath() {
        Bundle path = new Bundle();
        path.putInt("cell", 7);
        return path;
    }

    @Test
    public void cameraTapTakesAJpegAndTheFabReturnsIt() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera 0 is registered as back-facing before the activity is built, so its info is there
        // when setup runs.
        ShadowCamera.addCameraInfo(0, back);
        SelectorCamera camera = Robolectric.buildActivity(SelectorCamera.class,
                new Intent().putExtra("RequestCode", 1031)).setup().get();
        long now = SystemClock.uptimeMillis();
        // A down followed 100 ms later by an up at the same point is a short tap, which this test
        // expects to take a picture.
        camera.startVideoButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        camera.startVideoButton.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 5, 5, 0));
        // Robolectric's camera hands the picture callback no image: the JPEG comes in as the camera would give it.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8x8 bitmap compressed at quality 90 gives a small but well-formed JPEG byte array.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        camera.onPictureTaken(jpeg.toByteArray(), camera.camera);
        camera.fab.performClick();

        Intent result = shadowOf(camera).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertTrue(result.getStringExtra("outputPath").endsWith(".jpeg"));
        assertEquals(36, result.getByteExtra("requestCode", (byte) 0));
    }

    @Test
    public void barcodeScanGoesBackWithTheCellPath() {
        Intent intent = new Intent().putExtra("CellPath", cellPath());
        BarcodeScanActivity scanner = Robolectric.buildActivity(BarcodeScanActivity.class, intent).setup().get();
        // Hands the capture a decoded EAN-13 result as a finished scan would. The result's text is
        // the digit string that the assertion below expects back.
        scanner.capture.returnResult(new BarcodeResult(new Result("4006381333931", null, null, BarcodeFormat.EAN_13), null));

        Intent result = shadowOf(scanner).getResultIntent();
        // The result is parsed with IntentIntegrator, the same helper a caller of the scanner
        // would use. This checks the intent's layout as well as the text.
        assertEquals("4006381333931", IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE,
                shadowOf(scanner).getResultCode(), result).getContents());
        assertEquals(7, result.getBundleExtra("CellPath").getInt("cell"));
    }

    @Test
    public void phoneNumberEditReturnsTheNewNumberAndRemoveReturnsNone() {
        Intent intent = new Intent().putExtra("Title", "Phone").putExtra("CellPath", cellPath())
                .putExtra("phoneNumbers", new String[]{new Version(43, 6641234567L).encode()});
        SelectorPhoneNumber screen = Robolectric.buildActivity(SelectorPhoneNumber.class, intent).setup().get();
        // Non-digits are stripped before comparing because the field may show the number with
        // formatting characters.
        assertEquals("6641234567", screen.phoneSelector.getPhoneField().getText().toString().replaceAll("\\D", ""));
        screen.phoneSelector.setPhoneText("6649876543");
        screen.findViewById(R.id.btnOk).performClick();
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(new Version(43, 6649876543L).encode(), result.getStringArrayExtra("phoneNumbers")[0]);
        assertEquals(7, result.getBundleExtra("CellPath").getInt("cell"));

        // A new screen from the same intent tests remove on its own, apart from the edit above.
        screen = Robolectric.buildActivity(SelectorPhoneNumber.class, intent).setup().get();
        screen.findViewById(R.id.btnRemove).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Remove still reports RESULT_OK, and the caller can tell it apart from an edit by the
        // missing phoneNumbers array.
        assertEquals(null, shadowOf(screen).getResultIntent().getStringArrayExtra("phoneNumbers"));
    }

    @Test
    public void multiChoiceKeepsOriginalIndexesThroughTheSearchFilter() {
        SelectorCountry host = Robolectric.buildActivity(SelectorCountry.class).setup().get();
        AtomicReference<String> picked = new AtomicReference<>();
        // Six entries with index 1 (Green) preselected. Filtering by "red" keeps Red and Dark red,
        // at original indexes 0 and 3.
        String[] sizes = {"Red", "Green", "Blue", "Dark red", "White", "Black"};
        PickerDialog dialog = ActivityLauncher.showMultiChoiceDialog(host, "Colour", "Colours", sizes, new int[]{1}, true, null,
                selection -> picked.set(selection.joinValues(false)));
        dialog.adapter.getFilter().filter("red");
        ShadowLooper.idleMainLooper();
        RecyclerView list = dialog.findViewById(R.id.mainList);
        // measure(0, 0) gives unspecified specs, and layout at 400x800 then binds both filtered
        // rows.
        list.measure(0, 0);
        list.layout(0, 0, 400, 800);
        assertEquals(2, list.getAdapter().getItemCount());
        // Filtered position 1 is Dark red, original index 3.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Two of six are selected: Green is hidden by the filter but stays picked and still
        // counts.
        assertEquals("Colours (2 / 6)", dialog.subtitle.getText().toString());
        ((Button) dialog.findViewById(R.id.btnOk)).performClick();
        // The joined values are indexes into the full array, not filtered positions: 1 for Green
        // and 3 for Dark red.
        assertEquals("1,3", picked.get());
    }

    @Test
    public void wallpaperColourIsStoredAndReadBackAndResetClearsIt() {
        // A separate new instance reads the colour back, so the colour must come from stored state
        // and not from the object that applied it.
        new WallpaperManager().apply(WallpaperManager.WallpaperType.SolidColor, "#FFCDD2");
        WallpaperManager later = new WallpaperManager();
        // The six-digit colour reads back with alpha FF added: 0xFFFFCDD2.
        assertEquals(0xFFFFCDD2, ((android.graphics.drawable.ColorDrawable) later.drawable).getColor());
        later.reset();
        // After reset, yet another new instance finds nothing stored and has no drawable.
        assertEquals(null, new WallpaperManager().drawable);
    }
}
