/*
 * Drives the poll creator screen. A session prepared through PollSessionFactory supplies the
 * request code and chat title. The tests then move between the title editor (PollCreatorFragment)
 * and the option editor (PollOptionEditFragment), which the activity exposes as pollFragment.
 * After each edit, the option editor's done() and a main-looper idle must run before pollFragment
 * is the title editor again. Results are read from the activity's result intent, whose ResultLine
 * extra holds the poll as JSON text checked by substring. No server is used; only the launcher
 * caches are cleared first, and any screen built is destroyed afterwards.
 */
package com.lorvalix.view.creator.poll;

import static server.ServerHarness.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.creator.poll.OptionListHolder;
import app.creator.poll.PollCreatorFragment;
import app.creator.poll.PollOptionEditFragment;
import app.creator.poll.PollSession;
import app.ui.util.ActivityLauncher;
import app.ui.view.creator.poll.PollSessionFactory;

import com.lorvalix.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreatorPollTest {

    /**
     * Set by openCreator; teardown destroys it when a test opened one.
     */
    private ActivityController<CreatorPoll> screen;

    @Before
    public void freshInstall() {
        ActivityLauncher.clearCaches();
    }

    @After
    public void close() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void pickOnePollWithEditedOptionsGoesBackToTheChat() {
        CreatorPoll creator = openWithOptions("Soup", "Salad");
        // The first fragment in the manager is taken as the title editor; assertSame checks that
        // it is the active one again.
        PollCreatorFragment editor = (PollCreatorFragment) creator.getSupportFragmentManager().getFragments().get(0);

        // Back on the editor, which shows the options just typed.
        assertSame(editor, creator.pollFragment);
        ViewGroup shown = creator.findViewById(R.id.wrapperOptionLine);
        // Child 1 of the option line wrapper holds the second option typed.
        assertEquals("Salad", ((EditText) shown.getChildAt(1).findViewById(R.id.textOption)).getText().toString());
        // Its read-only list offers no Delete, which only the option editor handles.
        assertEquals(View.GONE, creator.findViewById(R.id.btnDelete).getVisibility());

        // send() finishes the activity with RESULT_OK and puts the poll in the result intent.
        editor.send();
        assertTrue(creator.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(creator).getResultCode());
        Intent result = shadowOf(creator).getResultIntent();
        // The request code comes back unchanged from the session set up in openCreator.
        assertEquals(1039, result.getIntExtra("RequestCode", 0));
        // This poll type byte belongs to the pick-one poll; the number range test expects a
        // different value.
        assertEquals(74, result.getByteExtra("PollType", (byte) 0));
        // The JSON line is matched by substring, so option order matters but other fields do not.
        // The line is also the failure message.
        assertTrue(result.getStringExtra("ResultLine"),
                result.getStringExtra("ResultLine").contains("\"options\":[\"Soup\",\"Salad\"]"));
    }

    @Test
    public void optionLineTappedInTheEditorMovesUp() {
        CreatorPoll creator = openWithOptions("Soup", "Salad");
        // Tapping the dummy view over the option line opens the option editor.
        creator.findViewById(R.id.wrapperOptionLine).findViewById(R.id.dummyView).performClick();
        ShadowLooper.idleMainLooper();
        PollOptionEditFragment optionEditor = (PollOptionEditFragment) creator.pollFragment;
        ViewGroup lines = ((OptionListHolder) optionEditor.optionController).optionLines;
        // Focusing the second line makes it the line that Move up acts on.
        lines.getChildAt(1).findViewById(R.id.textOption).requestFocus();
        optionEditor.rootView.findViewById(R.id.btnMoveUp).performClick();
        // done() followed by an idle makes pollFragment the title editor again, which the cast
        // below relies on.
        optionEditor.done();
        ShadowLooper.idleMainLooper();

        ((PollCreatorFragment) creator.pollFragment).send();
        String line = shadowOf(creator).getResultIntent().getStringExtra("ResultLine");
        // The two options have swapped places: Salad now comes first.
        assertTrue(line, line.contains("\"options\":[\"Salad\",\"Soup\"]"));
    }

    @Test
    public void guideUnderTheTitleLeadsToTheActions() {
        CreatorPoll creator = openCreator(null);
        assertEquals("To add actions, choose Attach, then Action, from the menu",
                ((TextView) creator.findViewById(R.id.actionGuideLabel)).getText().toString());

        PollCreatorFragment editor = (PollCreatorFragment) creator.pollFragment;
        // Attach is clicked first, then its submenu is searched for the entry titled Action.
        editor.toolbar.onMenuItemClick(editor.toolbar.findMenuItem(R.id.menu_attachment));
        android.view.SubMenu attach = editor.toolbar.findMenuItem(R.id.menu_attachment).getSubMenu();
        for (int i = 0; i < attach.size(); i++) {
            // contentEquals compares against the CharSequence that getTitle returns, which need
            // not be a String.
            if ("Action".contentEquals(attach.getItem(i).getTitle())) {
                editor.onMenuItemClick(attach.getItem(i));
            }
        }
        // Choosing Action must make the poll type buttons visible, btnSingleSelect among them.
        assertTrue(creator.findViewById(R.id.btnSingleSelect).isShown());
    }

    @Test
    public void backAfterEditingOptionsAsksBeforeDiscarding() {
        CreatorPoll creator = openWithOptions("Yes", "No");

        // Back with unsaved option edits must not finish the activity; it must show a dialog
        // instead.
        creator.onBackPressed();

        assertFalse(creator.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void yesNoMaybeTemplateGivesThreeOptions() {
        CreatorPoll creator = openCreator(null);
        ((EditText) creator.findViewById(R.id.textDetailsEdit)).setText("Lunch?");
        creator.findViewById(R.id.btnSingleSelect).performClick();
        // The template is found by its visible text, in which the options are joined by bars.
        findText(creator.getWindow().getDecorView(), "Yes|No|Maybe").performClick();
        ShadowLooper.idleMainLooper();

        ((PollCreatorFragment) creator.pollFragment).send();
        // The template's three options must go out in the order shown.
        assertTrue(shadowOf(creator).getResultIntent().getStringExtra("ResultLine"),
                shadowOf(creator).getResultIntent().getStringExtra("ResultLine").contains("\"options\":[\"Yes\",\"No\",\"Maybe\"]"));
    }

    @Test
    public void numberRangeWithItsSettingsIsSentFromTheSettingsScreen() {
        CreatorPoll creator = openCreator(null);
        ((EditText) creator.findViewById(R.id.textDetailsEdit)).setText("Guests?");
        // btnInput switches to the number range editor, whose two fields are checked next.
        creator.findViewById(R.id.btnInput).performClick();
        // The range fields say which bound each takes.
        assertEquals("From", ((EditText) creator.findViewById(R.id.textMin)).getHint().toString());
        assertEquals("To", ((EditText) creator.findViewById(R.id.textMax)).getHint().toString());
        ((EditText) creator.findViewById(R.id.textMin)).setText("1");
        ((EditText) creator.findViewById(R.id.textMax)).setText("12");
        ((PollOptionEditFragment) creator.pollFragment).done();
        // The idle lets the editor switch back before pollFragment is cast to PollCreatorFragment.
        ShadowLooper.idleMainLooper();

        // Attach, then its Settings entry, as the toolbar offers them.
        PollCreatorFragment editor = (PollCreatorFragment) creator.pollFragment;
        editor.toolbar.onMenuItemClick(editor.toolbar.findMenuItem(R.id.menu_attachment));
        android.view.SubMenu attach = editor.toolbar.findMenuItem(R.id.menu_attachment).getSubMenu();
        // The last Attach entry is taken as Settings, so that entry must stay at the end of the
        // submenu.
        editor.onMenuItemClick(attach.getItem(attach.size() - 1));
        // The settings screen is started for a result; its intent is used both to build the screen
        // and to route its result back.
        Intent open = shadowOf(creator).getNextStartedActivityForResult().intent;
        ActivityController<CpSettingsActivity> settingsScreen = Robolectric.buildActivity(CpSettingsActivity.class, open).setup();
        CpSettingsActivity settings = settingsScreen.get();
        // The checks below expect privateVotes and the afterTime value in the line after these two
        // taps.
        settings.findViewById(R.id.containerPrivateVotes).performClick();
        settings.findViewById(R.id.containerBlockForward).performClick();
        settings.send();
        // Robolectric does not return the settings result by itself, so it is delivered to the
        // creator by hand.
        shadowOf(creator).receiveResult(open, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        settingsScreen.pause().stop().destroy();
        editor.send();

        assertTrue(creator.isFinishing());
        String line = shadowOf(creator).getResultIntent().getStringExtra("ResultLine");
        // The line is the failure message, so a wrong poll type shows the JSON that was produced.
        assertEquals(line, 76, shadowOf(creator).getResultIntent().getByteExtra("PollType", (byte) 0));
        // The chat reads the line back into the poll it sends (FormJsonParser).
        assertTrue(line, line.contains("\"inputMin\":\"1\"") && line.contains("\"inputMax\":\"12\""));
        // afterTime must appear as this exact string after the settings taps above.
        assertTrue(line, line.contains("\"afterTime\":\"300000\"") && line.contains("privateVotes"));
    }

    @Test
    public void aToValueThatIsNoWholeNumberIsRefused() {
        CreatorPoll creator = openCreator(null);
        ((EditText) creator.findViewById(R.id.textDetailsEdit)).setText("Guests?");
        creator.findViewById(R.id.btnInput).performClick();
        // Only the upper bound is typed, and it is no whole number.
        ((EditText) creator.findViewById(R.id.textMax)).setText("12.5");
        ((PollOptionEditFragment) creator.pollFragment).done();
        // A refused bound must leave the option editor in place and show a toast, instead of
        // returning to the title editor.
        ShadowLooper.idleMainLooper();

        assertTrue(creator.pollFragment instanceof PollOptionEditFragment);
        assertEquals("Invalid max value", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theEditorTurnedWithThePhoneShowsOneTitleAndOneOptionList() {
        openCreator(null);
        // recreate() runs the destroy-and-create cycle of a rotation; the restored fragments must
        // not add a second title or a second option list.
        screen.recreate();
        ShadowLooper.idleMainLooper();

        CreatorPoll creator = screen.get();
        // A single child in each frame shows that neither view was added twice.
        assertEquals(1, ((ViewGroup) creator.findViewById(R.id.frameDetails)).getChildCount());
        assertEquals(1, ((ViewGroup) creator.findViewById(R.id.frameOptionLines)).getChildCount());
    }

    /**
     * The creator as the chat's attach panel opens it, with a pick-one poll whose two options
     * were typed in the option editor and saved.
     */
    private CreatorPoll openWithOptions(String first, String second) {
        // A chat title is passed here, while the other tests pass null.
        CreatorPoll creator = openCreator("Hikers");
        ((EditText) creator.findViewById(R.id.textDetailsEdit)).setText("Lunch?");
        creator.findViewById(R.id.btnSingleSelect).performClick();
        // Opens the option editor; both of its lines are filled before done().
        creator.findViewById(R.id.wrapperOptionLine).findViewById(R.id.dummyView).performClick();
        PollOptionEditFragment optionEditor = (PollOptionEditFragment) creator.pollFragment;
        ViewGroup lines = ((OptionListHolder) optionEditor.optionController).optionLines;
        ((EditText) lines.getChildAt(0).findViewById(R.id.textOption)).setText(first);
        ((EditText) lines.getChildAt(1).findViewById(R.id.textOption)).setText(second);
        // done() saves both options, and after the idle the title editor is back in pollFragment.
        optionEditor.done();
        ShadowLooper.idleMainLooper();
        return creator;
    }

    /**
     * The creator as the chat's attach panel opens it for the chat titled chatTitle.
     */
    private CreatorPoll openCreator(String chatTitle) {
        // The activity is built without an intent, so the request code and chat title reach it
        // only through this prepared session.
        PollSession session = new PollSession();
        session.requestCode = 1039;
        session.chatTitle = chatTitle;
        PollSessionFactory.instance.prepare(session);
        // screen is assigned so that teardown and the rotation test can reach the controller.
        return (screen = Robolectric.buildActivity(CreatorPoll.class).setup()).get();
    }
}
