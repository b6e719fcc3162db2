/*
 * Drives the voice-note cell of a form from a loaded template to a finished recording, on
 * Robolectric's main looper. It installs the platform and the service context when no earlier test
 * did, and grants the recording and storage permissions. A ChatItem is built from the form JSON
 * and made pending before SelectorForm starts from the item's intent. The test pages forward,
 * finds the cell next to its visible label with findText, and taps record twice with real waiting
 * in between. It checks the dialog's recorder after each tap.
 */
package app.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvalix.R;
import com.lorvalix.view.selector.form.SelectorForm;

import app.android.AndroidPlatform;
import app.contact.activity.PendingHolder;
import app.form.logic.Template;
import app.form.mapping.FormJsonParser;
import app.selector.form.item.ChatItem;
import app.serialization.JsonObject;
import app.sync.model.TableBridge;
import app.sync2.SyncService;
import app.ui.util.ActivityLauncher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The voice note cell of a form (stubs/forms/site-visit.json, page Evidence): a tap opens the
 * record dialog, which records from the microphone (Robolectric's media recorder) until the
 * record button is tapped again, then hands the recording to the cell and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecordDialogTest {

    @Test
    public void voiceNoteIsRecordedAndHandedToTheCell() throws Exception {
        ActivityLauncher.clearCaches();
        Context context = RuntimeEnvironment.getApplication();
        // The platform is installed only when none is set yet.
        if (ActivityLauncher.platform == null) {
            TableBridge.install(new AndroidPlatform(context));
        }
        if (SyncService.INSTANCE.context == null) {
            // The service is initialised only when it has no context yet.
            SyncService.init(context);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String json = new String(Files.readAllBytes(Paths.get("stubs/forms/site-visit.json")), StandardCharsets.UTF_8);
        // The file is parsed as a single template item and wrapped in a ChatItem; the other
        // constructor arguments stay null.
        ChatItem item = new ChatItem(null, null, (Template) FormJsonParser.parseItem(new JsonObject(json)), null, null);
        // The item is made pending before SelectorForm is built from its intent, so it is in place
        // when the screen starts.
        PendingHolder.INSTANCE.setPending(item);
        Intent intent = item.createIntent().setClass(context, SelectorForm.class);
        ActivityController<SelectorForm> controller = Robolectric.buildActivity(SelectorForm.class, intent).setup();
        try {
            SelectorForm form = controller.get();
            // Three taps on Next (pages 1 to 3), each followed by idling the looper so the page
            // change completes, reach the page holding the voice note.
            for (int page = 1; page < 4; page++) {
                form.findViewById(R.id.btnNext).performClick();
                ShadowLooper.idleMainLooper();
            }
            View pages = form.findViewById(R.id.viewPager);
            ((ViewGroup) findText(pages, "Voice note").getParent()).getChildAt(1).performClick();
            // The click on the label's sibling (child 1 of the label's parent) opens the dialog
            // once the looper has run.
            ShadowLooper.idleMainLooper();
            AudioRecordDialog dialog = (AudioRecordDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());

            dialog.recordButton.performClick();
            // Advancing the main looper by 500 ms lets delayed work from the first tap run before
            // recording is checked.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertTrue(dialog.recorder.recording);
            // A shadow exists for the timer's recorder, so the recorder object was created.
            assertNotNull(shadowOf(dialog.recorder.timer.recorder));
            // Under a second is refused as too short; the stop time is the wall clock.
            Thread.sleep(1100);
            // The second tap stops the recording, hands it to the cell and closes the dialog.
            dialog.recordButton.performClick();
            ShadowLooper.idleMainLooper();

            assertFalse(dialog.recorder.recording);
            assertFalse(dialog.isShowing());
        } finally {
            controller.pause().stop().destroy();
        }
    }

    private static View findText(View view, String text) {
        // Only shown TextViews match, so labels on pages out of view are skipped. contentEquals
        // compares the CharSequence without converting it.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The search is depth first in child order: the first match is returned, and null if none.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
