/*
 * Drives the text-input screen through the same launch path the app uses. A bare host activity
 * calls ActivityLauncher.launchNameEditor, and the test captures the intent that call started and
 * builds SelectorText from it. One test types a name, toggles the emoji panel, then checks that
 * done() returns RESULT_OK with the typed text under "Text". The other checks that back finishes
 * the screen.
 */
package com.lorvalix.view.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.selector.text.SelectorText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The name editor (Create channel, profile): typing keeps the emoji panel shut, so the name can be
 * confirmed; only the emoji button opens the panel.
 */
@RunWith(RobolectricTestRunner.class)
public class NameEditorTest {

    @Test
    public void typingLeavesThePanelShutAndTheNameIsConfirmed() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityLauncher.launchNameEditor(host, "");
        Intent intent = shadowOf(host).getNextStartedActivity();
        SelectorText screen = Robolectric.buildActivity(SelectorText.class, intent).setup().get();

        screen.inputFragment.editText.setText("Visits");
        // Idling the main looper runs whatever work setText posted, so the panel check sees the
        // state after typing has settled rather than before.
        ShadowLooper.idleMainLooper();
        assertFalse(screen.keyboard.isPanelOpen());
        screen.findViewById(R.id.emojiPicker).performClick();
        assertTrue(screen.keyboard.isPanelOpen());
        // A second click on the same button shuts the panel again, so the button toggles rather
        // than only opening.
        screen.findViewById(R.id.emojiPicker).performClick();
        assertFalse(screen.keyboard.isPanelOpen());

        screen.done();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Visits", shadowOf(screen).getResultIntent().getStringExtra("Text"));
    }

    @Test
    public void backLeavesTheEditor() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityLauncher.launchNameEditor(host, "");
        SelectorText screen = Robolectric.buildActivity(SelectorText.class, shadowOf(host).getNextStartedActivity()).setup().get();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
