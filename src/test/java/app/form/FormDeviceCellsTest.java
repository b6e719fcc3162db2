/*
 * Tests the cells of a form's evidence page whose values come from other screens: barcode scanner,
 * location picker, place picker, signature dialog, gallery, camera with collector, and document
 * picker. Setup signs in a user, grants location, camera and storage permissions, enables the GPS
 * provider and opens the site-visit form at its fourth page. Each test taps a cell and takes the
 * intent the form started for a result. It builds the reply that the other screen would give and
 * passes it back through receiveResult, then idles or waits on the looper. The check is either the
 * text the cell shows, found through valueOf, or the value exported for the page, read through
 * valueIn.
 */
package app.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.contact.activity.PendingHolder;
import app.form.logic.Template;
import app.form.mapping.FormJsonParser;
import app.selector.form.item.ChatItem;
import app.serialization.JsonObject;
import app.sync2.SyncService;
import app.ui.util.ActivityLauncher;

import com.google.android.gms.location.places.internal.PlaceEntity;
import com.google.android.gms.maps.model.LatLng;

import com.lorvalix.R;
import com.lorvalix.view.base.location.LocationActivity;
import com.lorvalix.view.selector.form.SelectorForm;

import host.HostLocation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.LoopbackServer;
import server.ServerHarness;

/**
 * The cells of the form's "Evidence" page that take their value from another screen: the barcode
 * scanner (request 49374), the location picker (request 1067), the gallery (1064, the picture is
 * uploaded) and the document picker (1025, uploaded). The value comes back to the cell it was
 * asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class FormDeviceCellsTest {

    private LoopbackServer server;
    /**
     * Replaced by each openForm call; close destroys whichever form was built last.
     */
    private ActivityController<SelectorForm> controller;
    private SelectorForm form;

    @Before
    public void openEvidencePage() throws Exception {
        ActivityLauncher.clearCaches();
        // A signed-in user: the picked location is kept with the user's id.
        server = ServerHarness.start();
        ServerHarness.register(server, 44, 7700900044L);
        // The client is not kept; close signs out the sync service's client instead.
        ServerHarness.signIn();
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings.Secure.setLocationProviderEnabled(context.getContentResolver(), LocationManager.GPS_PROVIDER, true);
        // The place is the device's current location ("places"), picked on the location screen.
        openForm(new String(Files.readAllBytes(Paths.get("stubs/forms/site-visit.json")), StandardCharsets.UTF_8));
    }

    private void openForm(String json) throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // The form's JSON is parsed into a Template and wrapped in a chat item with every other
        // argument null.
        Template template = (Template) FormJsonParser.parseItem(new JsonObject(json));
        ChatItem item = new ChatItem(null, null, template, null, null);
        // The item is set as pending before its intent is built and the form started from it.
        PendingHolder.INSTANCE.setPending(item);
        Intent intent = item.createIntent();
        // The intent's target is replaced by the form activity.
        intent.setClass(context, SelectorForm.class);
        controller = Robolectric.buildActivity(SelectorForm.class, intent).setup();
        form = controller.get();
        // Three Next taps, from page 1 to page 4; the subtitle check confirms that the evidence
        // page was reached.
        for (int page = 1; page < 4; page++) {
            form.findViewById(R.id.btnNext).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Site visit > Evidence", ((TextView) form.findViewById(R.id.subtitle)).getText().toString());
    }

    @After
    public void close() throws Exception {
        controller.pause().stop().destroy();
        ServerHarness.signOut(SyncService.INSTANCE.syncChatClient);
        ServerHarness.stop(server);
    }

    private View valueOf(String label) {
        // Finds the label's row and takes its child at index 1, assuming the label sits first and
        // the value second; a missing label throws.
        return ((ViewGroup) FormPagesTest.findText(form.findViewById(R.id.viewPager), label).getParent()).getChildAt(1);
    }

    @Test
    public void scannedCodeFillsTheBarcodeCell() {
        valueOf("Code").findViewById(R.id.btnCamera).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(49374, scan.requestCode);
        // What the scanner screen returns (BarcodeCaptureActivity): the text and the cell's path.
        Intent result = new Intent().putExtra("SCAN_RESULT", "4006381333931")
                .putExtra("CellPath", scan.intent.getBundleExtra("CellPath"));
        shadowOf(form).receiveResult(scan.intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        assertTrue(FormPagesTest.findText(valueOf("Code"), "4006381333931") != null);
    }

    /** Picks 48.2082, 16.3738 on the location screen that the Place cell opens; gives the cell's request. */
    private ShadowActivity.IntentForResult pickPlace() {
        valueOf("Place").performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        ActivityController<LocationActivity> picker = Robolectric.buildActivity(LocationActivity.class, pick.intent).setup();
        // The Done button's parent holds the coordinate fields; its children at 1 and 2 are the
        // latitude and longitude edits.
        ViewGroup fields = (ViewGroup) picker.get().findViewById(R.id.btnDone).getParent();
        ((EditText) fields.getChildAt(1)).setText("48.2082");
        ((EditText) fields.getChildAt(2)).setText("16.3738");
        picker.get().findViewById(R.id.btnDone).performClick();
        // The result intent the picker set on Done is handed back to the form under the original
        // request.
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());
        picker.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        return pick;
    }

    @Test
    public void pickedLocationFillsThePlaceCell() {
        assertEquals(1067, pickPlace().requestCode);
        String shown = ((TextView) valueOf("Place").findViewById(R.id.locationText)).getText().toString();
        assertTrue(shown, shown.contains("48.2082"));
    }

    @Test
    public void goToLocationOpensDirectionsToThePickedPoint() {
        pickPlace();
        valueOf("Place").findViewById(R.id.locationText).performClick();
        ShadowLooper.idleMainLooper();
        // "View", "Edit", "Remove", "Go to location"
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        // The directions link carries the picked latitude and longitude as its destination.
        assertEquals("http://maps.google.com/maps?daddr=48.2082,16.3738", shadowOf(form).getNextStartedActivity().getDataString());
    }

    @Test
    @Config(shadows = HostLocation.HostGeocoder.class)
    public void placePickedForAnyLocationCellShowsItsAddress() throws Exception {
        // The same form, its place cell taking any location: the place picker gives the point.
        controller.pause().stop().destroy();
        // Only the places list changes; if the file's text differed, replace would do nothing and
        // the request-code check would fail.
        openForm(new String(Files.readAllBytes(Paths.get("stubs/forms/site-visit.json")), StandardCharsets.UTF_8)
                .replace("\"places\": [\"Current location\"]", "\"places\": [\"Any location\"]"));
        valueOf("Place").performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(1022, pick.requestCode);
        // The place picker's reply: a place with an id, a name and the coordinates.
        Intent picked = new Intent().putExtra("selected_place", new PlaceEntity("place-1", "Town Hall", new LatLng(48.2082, 16.3738)));
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        // The address is filled in asynchronously, so the wait pumps the looper until the text is
        // not empty.
        ServerHarness.await(() -> {
            ShadowLooper.idleMainLooper();
            return ((TextView) valueOf("Place").findViewById(R.id.locationText)).getText().length() > 0;
        });
        // The device's geocoder named the point; the web geocoder, out of reach, does not undo it.
        String shown = ((TextView) valueOf("Place").findViewById(R.id.locationText)).getText().toString();
        assertEquals("At 48.2082, 16.3738, Stand-in city", shown);
    }

    @Test
    public void strokesDrawnInTheDialogFillTheSignatureCell() {
        valueOf("Signature").performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View pad = dialog.findViewById(R.id.signatureView);
        // The pad is 400 by 200 pixels, the size the stroke points are divided by when they are
        // stored.
        pad.layout(0, 0, 400, 200);
        long now = android.os.SystemClock.uptimeMillis();
        // Down at (100, 50), move to (200, 100), up at (300, 150).
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 50, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 200, 100, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 300, 150, 0));
        dialog.findViewById(R.id.btnOk).performClick();
        ShadowLooper.idleMainLooper();
        // Each point divided by the pad's size: 100/400 and 50/200 give 0.25,0.25; 200/400 and
        // 100/200 give 0.5,0.5; 300/400 and 150/200 give 0.75,0.75.
        assertEquals("0.25,0.25 0.5,0.5 0.75,0.75", valueIn("Signature"));
    }

    private String valueIn(String label) {
        // Returns null when the evidence page's export has no value for the label, or when the
        // value is JSON null.
        com.google.gson.JsonElement value = form.bridge.selectorModel.exportValues().getObject("Evidence").json.get(label);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    @Test
    public void galleryPictureFillsThePhotoCell() throws Exception {
        valueOf("Photo").performClick();
        ShadowLooper.idleMainLooper();
        // The chooser's second item is the gallery (request 1064).
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(1064, pick.requestCode);
        // An 8 by 8 pixel JPEG, so the picked file is a real image.
        File photo = File.createTempFile("photo", ".jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // What the gallery returns (SelectorMediaGallery): its own intent with the picked files.
        Intent result = new Intent(pick.intent).putExtra("DocGallery.FileList", new String[] {photo.getPath()});
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, result);
        ServerHarness.await(() -> {
            ShadowLooper.idleMainLooper();
            return valueIn("Photo") != null;
        });
        // The cell shows the uploaded file's name.
        String shown = ((TextView) valueOf("Photo")).getText().toString();
        // The cell shows a name of word characters or hyphens ending in .jpg.
        assertTrue(shown, shown.matches("[\\w-]+\\.jpg"));
    }

    @Test
    public void cameraPhotoGoesThroughTheCollectorIntoThePhotoCell() throws Exception {
        // Shared storage's root holds the public folders, where the camera file's provider paths look.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(android.os.Environment
                .getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        valueOf("Photo").performClick();
        ShadowLooper.idleMainLooper();
        // The chooser's first item takes a photo with the phone's camera app (request 1070).
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult capture = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(1070, capture.requestCode);
        // The camera app writes its picture where the app asked and returns no data.
        try (java.io.OutputStream out = form.getContentResolver().openOutputStream(
                capture.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT))) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // An empty intent is returned, as the camera app returns no data.
        shadowOf(form).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        // After the capture, the form starts the collector screen for a result.
        ShadowActivity.IntentForResult collect = shadowOf(form).getNextStartedActivityForResult();
        ActivityController<com.lorvalix.view.selector.media.collector.SelectorMediaCollector> collector =
                Robolectric.buildActivity(com.lorvalix.view.selector.media.collector.SelectorMediaCollector.class, collect.intent).setup();
        collector.get().findViewById(R.id.magicDoneBtn).performClick();
        // The collector's own result code and intent are passed back to the form.
        shadowOf(form).receiveResult(collect.intent, shadowOf(collector.get()).getResultCode(), shadowOf(collector.get()).getResultIntent());
        ServerHarness.await(() -> {
            ShadowLooper.idleMainLooper();
            return valueIn("Photo") != null;
        });
        // The collector is destroyed only after the photo's value has appeared.
        collector.pause().stop().destroy();
    }

    @Test
    public void pickedDocumentFillsTheDocumentCell() throws Exception {
        valueOf("Document").performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(1025, pick.requestCode);
        File doc = File.createTempFile("report", ".pdf");
        // A small file that begins with a PDF header.
        Files.write(doc.toPath(), "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8));
        // What a document picker returns (ACTION_GET_CONTENT): the document's uri.
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        // The cell's value appears only after the file is uploaded, so the wait pumps the looper
        // until it is exported.
        ServerHarness.await(() -> {
            ShadowLooper.idleMainLooper();
            return valueIn("Document") != null;
        });
    }
}
