/*
 * Robolectric tests drive the SelectorForm screen through its views: a test opens the screen on a
 * parsed template, clicks or swipes, drains the main looper so posted work runs, then checks the
 * shown text, the model's exported values or the string array sent back under "FieldValueMixList".
 * Most tests use the site-visit stub opened in openForm and destroyed in close. The others open a
 * small inline template through open or openThreeRows and destroy that controller themselves.
 * findText and pick find views by their shown text and tap rows in the latest dialog, so several
 * tests depend on label text and on a row holding its label first and its value view second.
 */
package app.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.android.AndroidPlatform;
import app.contact.activity.PendingHolder;
import app.form.logic.Template;
import app.form.mapping.FormJsonParser;
import app.selector.form.item.ChatItem;
import app.selector.form.item.DashboardSource;
import app.serialization.JsonObject;
import app.sync.model.TableBridge;
import app.sync2.SyncService;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.selector.form.SelectorForm;
import com.lorvalix.view.selector.phone.SelectorPhoneNumber;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The form screen on the template of stubs/forms/site-visit.json, opened for a new post as
 * ActivityLauncher.openForm opens it: pages, the required-value check and the discard question.
 */
@RunWith(RobolectricTestRunner.class)
public class FormPagesTest {

    /**
     * Controller of the screen opened in openForm; close tears it down after each test, so a test
     * that replaces it leaves the replacement for close.
     */
    private ActivityController<SelectorForm> controller;
    /**
     * The activity of controller, read by the helpers and tests.
     */
    private SelectorForm form;

    @Before
    public void openForm() throws Exception {
        // ActivityLauncher's caches are cleared first so values stored by an earlier test do not
        // reach this one.
        ActivityLauncher.clearCaches();
        Context context = RuntimeEnvironment.getApplication();
        // The platform and the sync service are static, so they are installed only when no earlier
        // test in the same JVM has set them.
        if (ActivityLauncher.platform == null) {
            TableBridge.install(new AndroidPlatform(context));
        }
        if (SyncService.INSTANCE.context == null) {
            SyncService.init(context);
        }
        // The path is relative to the working directory, so the test run must start where
        // stubs/forms can be found.
        String json = new String(Files.readAllBytes(Paths.get("stubs/forms/site-visit.json")), StandardCharsets.UTF_8);
        controller = open(json);
        form = controller.get();
    }

    /** A screen left resumed keeps the service bound to the foreground (App) into the next test. */
    @After
    public void close() {
        // Pause, stop and destroy follow the lifecycle down in order; the tests that open their
        // own screens end their controllers the same way.
        controller.pause().stop().destroy();
    }

    /**
     * Text of the page counter as "current / total", for example "1 / 6" on the first of six
     * pages.
     */
    private String pageCounter() {
        return ((TextView) form.findViewById(R.id.pageCounter)).getText().toString();
    }

    /**
     * Subtitle as "form title > page name", for example "Site visit > Choices".
     */
    private String subtitle() {
        return ((TextView) form.findViewById(R.id.subtitle)).getText().toString();
    }

    @Test
    public void pagesTurnWithNextPreviousAndThePagePicker() {
        // The site-visit template has six pages, and on the first page there is no previous page,
        // so its button is disabled.
        assertEquals("1 / 6", pageCounter());
        assertFalse(form.findViewById(R.id.btnPrevious).isEnabled());
        form.findViewById(R.id.btnNext).performClick();
        // The page change runs on the main looper, so the counter is read only after the looper is
        // idle.
        ShadowLooper.idleMainLooper();
        assertEquals("2 / 6", pageCounter());
        assertEquals("Site visit > Choices", subtitle());
        form.findViewById(R.id.btnPrevious).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1 / 6", pageCounter());

        // Tapping the counter opens a page picker whose rows read "number. page name", so "5.
        // Links" jumps straight to the fifth page.
        form.findViewById(R.id.pageCounter).performClick();
        ShadowLooper.idleMainLooper();
        pick("5. Links");
        assertEquals("5 / 6", pageCounter());
        assertEquals("Site visit > Links", subtitle());
    }

    @Test
    public void threeRowsShowAsATableWhoseRowNumberOpensTheRowMenu() throws Exception {
        // Three sections of one field each show as rows of a table, with the section list hidden.
        ActivityController<SelectorForm> tableScreen = openThreeRows("");
        SelectorForm table = tableScreen.get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, table.findViewById(R.id.tableRowListScroll).getVisibility());
        assertEquals(View.GONE, table.findViewById(R.id.sectionList).getVisibility());

        View root = table.getWindow().getDecorView();
        // The decor view is measured and laid out at 720 by 1280 so the row views have real sizes
        // before the long press.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        // A long press on a row's number opens the row menu on that row.
        findText(table.findViewById(R.id.tableRowList), " 2").performLongClick();
        ShadowLooper.idleMainLooper();
        // Row 2 of 3 has a row on each side, so the menu's previous and next buttons are both
        // enabled.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(menu.findViewById(R.id.btnPrevious).isEnabled());
        assertTrue(menu.findViewById(R.id.btnNext).isEnabled());
        assertNotNull(menu.findViewById(R.id.btnCopy));
        // Back closes the row menu, which would otherwise take the next screen's back.
        table.onBackPressed();
        // This screen is separate from form, so it is destroyed here; close handles only
        // controller.
        tableScreen.pause().stop().destroy();
    }

    @Test
    public void threeRowsOfferTheViewTypeToggle() throws Exception {
        ActivityController<SelectorForm> tableScreen = openThreeRows("");
        // One second of looper time lets delayed posts run before the toggle's visibility is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, tableScreen.get().findViewById(R.id.btnViewType).getVisibility());
        tableScreen.pause().stop().destroy();
    }

    /** Opens the form screen on the template for a new post. */
    static ActivityController<SelectorForm> open(String template) throws Exception {
        // The template is parsed and wrapped in a ChatItem for a new post, then set pending before
        // the activity is built, so it is in place when setup creates the screen.
        ChatItem item = new ChatItem(null, null, (Template) FormJsonParser.parseItem(new JsonObject(template)), null, null);
        PendingHolder.INSTANCE.setPending(item);
        Intent intent = item.createIntent();
        // setClass points the item's intent at SelectorForm in the test application before
        // Robolectric builds it; setup runs the screen up to resumed and visible.
        intent.setClass(RuntimeEnvironment.getApplication(), SelectorForm.class);
        return Robolectric.buildActivity(SelectorForm.class, intent).setup();
    }

    @Test
    public void smallFormShowsTheCellAfterASectionBreakAndSendsItsValue() throws Exception {
        // One section of three cells; "crew" is of type "mapping" and takes its options from the
        // "sizes" entry of optionStore, which holds the one line "Size=Small,Medium,Large".
        ActivityController<SelectorForm> popup = open("{\"title\":\"Shift handover\",\"type\":\"mix\","
                + "\"optionStore\":{\"sizes\":[\"Size=Small,Medium,Large\"]},\"sections\":[{\"name\":\"Handover\",\"fields\":["
                + "{\"id\":\"who\",\"label\":\"Who\",\"type\":\"paragraph\"},{\"id\":\"shift\",\"label\":\"Shift\",\"type\":\"12\"},"
                + "{\"id\":\"crew\",\"label\":\"Crew size\",\"type\":\"mapping\",\"optionId\":\"sizes\"}]}]}");
        SelectorForm small = popup.get();
        ShadowLooper.idleMainLooper();
        // The popup wraps its cells and buttons: Crew size shows in the window without scrolling.
        View crew = findText(small.getWindow().getDecorView(), "Crew size");
        assertTrue(crew.getGlobalVisibleRect(new android.graphics.Rect()));
        ((ViewGroup) crew.getParent()).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        android.app.Dialog sizes = ShadowDialog.getLatestDialog();
        ((ViewGroup) findText(sizes.getWindow().getDecorView(), "Size").getParent()).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        pick("Medium");
        sizes.findViewById(R.id.btnOk).performClick();
        small.findViewById(R.id.btnOk).performClick();
        ShadowLooper.idleMainLooper();
        // Only one section, so element 0 carries all its values, with the mapping's "Size=Medium"
        // quoted last.
        String sent = shadowOf(small).getResultIntent().getStringArrayExtra("FieldValueMixList")[0];
        popup.pause().stop().destroy();
        assertTrue(sent, sent.endsWith(",\"Size=Medium\""));
    }

    @Test
    public void categoryAfterADeeperBranchIsPickedUnderItsOwnParent() throws Exception {
        // Leading spaces set the depth of each option, so " York" comes after the deeper "  Depot"
        // and "   Bay 4" but still sits one level under "North", giving the path "North / York".
        ActivityController<SelectorForm> popup = open("{\"title\":\"Depot\",\"type\":\"mix\","
                + "\"optionStore\":{\"areas\":[\"North\",\" Leeds\",\"  Depot\",\"   Bay 4\",\" York\"]},\"sections\":[{\"name\":\"Where\",\"fields\":["
                + "{\"id\":\"area\",\"label\":\"Area\",\"type\":\"tree\",\"optionId\":\"areas\"}]}]}");
        // The area cell's value view, kept to read its shown path after the picks.
        View area = ((ViewGroup) findText(popup.get().getWindow().getDecorView(), "Area").getParent()).getChildAt(1);
        area.performClick();
        ShadowLooper.idleMainLooper();
        pick("North");
        pick("York");
        String shown = ((TextView) area.findViewById(R.id.textView)).getText().toString().trim();
        popup.pause().stop().destroy();
        assertEquals("North / York", shown);
    }

    @Test
    public void twoColumnTableShowsItsRowsWhoseCellsTakeValuesThatAreSent() throws Exception {
        // A numeric "Count" cell is added to each row's "What" cell, giving the table two columns.
        ActivityController<SelectorForm> tableScreen = openThreeRows(",{\"id\":\"count\",\"label\":\"Count\",\"type\":\"num\"}");
        SelectorForm table = tableScreen.get();
        ShadowLooper.idleMainLooper();
        // A form of few cells opens as a dialog that its page sizes, so the rows below the header show.
        ViewGroup row = (ViewGroup) findText(table.findViewById(R.id.tableRowList), " 2").getParent();
        long now = android.os.SystemClock.uptimeMillis();
        // The tap is delivered as a raw down and up pair at the same instant and point.
        row.getChildAt(1).dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.getChildAt(1).dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper();
        Dialog editor = ShadowDialog.getLatestDialog();
        ((TextView) editor.findViewById(R.id.emojiEditText)).setText("Bolts");
        editor.findViewById(R.id.btnOk).performClick();
        table.findViewById(R.id.btnOk).performClick();
        ShadowLooper.idleMainLooper();
        // Only the edited row appears in the sent array, as the next assertion checks.
        String[] sent = shadowOf(table).getResultIntent().getStringArrayExtra("FieldValueMixList");
        // The changed row is sent.
        assertEquals(1, sent.length);
        assertTrue(sent[0], sent[0].contains("Bolts"));
        tableScreen.pause().stop().destroy();
    }

    /** The form of three section rows "Item 1" to "Item 3", each a "What" field and the given ones. */
    private static ActivityController<SelectorForm> openThreeRows(String moreFields) throws Exception {
        // moreFields is appended inside the same field array after the "What" object, so it must
        // start with a comma, as ",{...}" does in the two-column test.
        String row = "{\"id\":\"what\",\"label\":\"What\",\"type\":\"paragraph\"}" + moreFields;
        return open("{\"title\":\"Stock\",\"type\":\"mix\",\"sections\":["
                + "{\"name\":\"Item 1\",\"fields\":[" + row + "]},{\"name\":\"Item 2\",\"fields\":[" + row + "]},"
                + "{\"name\":\"Item 3\",\"fields\":[" + row + "]}]}");
    }

    @Test
    public void swipedToWhenItsDateTimeAndZoneCellsTakeThePickedValues() {
        // Two swipes turn from page 1 to page 3, "When".
        for (int page = 1; page < 3; page++) {
            swipeLeft(form.findViewById(R.id.viewPager));
        }
        assertEquals("Site visit > When", subtitle());
        View pages = form.findViewById(R.id.viewPager);
        // Day and At each open a picker whose positive button accepts its shown value, so neither
        // cell stays null.
        for (String label : new String[] {"Day", "At"}) {
            ((ViewGroup) findText(pages, label).getParent()).getChildAt(1).performClick();
            ShadowLooper.idleMainLooper();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        ((ViewGroup) findText(pages, "Zone").getParent()).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog zone = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.Spinner zones = zone.findViewById(R.id.timezone);
        // The zone spinner is searched for "Europe/Berlin"; when the id is not in its list, the
        // selection is left unchanged.
        for (int i = 0; i < zones.getCount(); i++) {
            if ("Europe/Berlin".equals(zones.getItemAtPosition(i))) {
                zones.setSelection(i);
            }
        }
        ShadowLooper.idleMainLooper();
        zone.findViewById(R.id.btnOk).performClick();
        ShadowLooper.idleMainLooper();
        // exportValues is keyed by section name, then by cell label within it.
        com.google.gson.JsonObject when = form.bridge.selectorModel.exportValues().getObject("When").json;
        assertFalse(when.toString(), when.get("Day").isJsonNull() || when.get("At").isJsonNull());
        // The stored zone only needs to begin with the picked id.
        assertTrue(when.toString(), when.get("Zone").getAsString().startsWith("Europe/Berlin"));
    }

    /** A finger drawn from right to left across the pager, as the user turns to the next page. */
    static void swipeLeft(View pager) {
        // The finger goes from 4/5 to 1/5 of the width at half height in ten moves, each after 16
        // ms of looper time; on a 720-wide pager it goes from x 576 to 144, 43 pixels for the
        // first step.
        long down = android.os.SystemClock.uptimeMillis();
        int y = pager.getHeight() / 2, from = pager.getWidth() * 4 / 5, to = pager.getWidth() / 5;
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, from, y, 0));
        for (int step = 1; step <= 10; step++) {
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            pager.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                    android.view.MotionEvent.ACTION_MOVE, from + (to - from) * step / 10, y, 0));
        }
        // The finger lifts at the end point, then one second of looper time lets the page settle
        // before the caller reads it.
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, to, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void choiceSwitchAndQuantityCellsGiveTheirValues() {
        // Page 2 holds the choice cells.
        form.findViewById(R.id.btnNext).performClick();
        ShadowLooper.idleMainLooper();
        View pages = form.findViewById(R.id.viewPager);
        // a row holds the cell's label, then its value view
        ((ViewGroup) findText(pages, "Colour").getParent()).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        pick("Green");
        ((ViewGroup) ((ViewGroup) findText(pages, "Member").getParent()).getChildAt(1)).getChildAt(0).performClick();
        // Two taps on "+" raise the quantity to 2.
        View more = findText(pages, "+");
        more.performClick();
        more.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Green", ((TextView) ((ViewGroup) findText(pages, "Colour").getParent()).getChildAt(1)).getText().toString());

        form.findViewById(R.id.btnPrevious).performClick();
        // Sending is refused without the name on page 1, as sendWithoutTheRequiredNameIsRefused
        // shows, so the name is filled before the send.
        FormScreenTest.findEdit(form.getWindow().getDecorView(), "Enter value").setText("Ann Lee");
        form.findViewById(R.id.menu_main_action).performClick();
        ShadowLooper.idleMainLooper();
        // The sent array holds one string per page with values in cell order, so index 1 is page
        // 2, "Choices".
        String[] pagesSent = shadowOf(form).getResultIntent().getStringArrayExtra("FieldValueMixList");
        // Choices: the colour's index, the switch on, two boxes
        String choices = pagesSent[1];
        // Colour's index 1 leads, the switch's "true,..." follows, and the quantity 2 is second to
        // last.
        assertTrue(choices, choices.startsWith("1,null,\"true,"));
        assertTrue(choices, choices.endsWith(",null,null,2,null"));
    }

    @Test
    public void optionListRatingAndLightCellsGiveTheirValues() {
        form.findViewById(R.id.btnNext).performClick();
        ShadowLooper.idleMainLooper();
        View pages = form.findViewById(R.id.viewPager);
        ((ViewGroup) findText(pages, "Extras").getParent()).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        // Two options of the list are picked and its dialog confirmed, so both indexes are sent as
        // one value.
        pick("Parking");
        pick("Ramp");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        ShadowLooper.idleMainLooper();
        ((ViewGroup) findText(pages, "Stars").getParent()).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        android.app.Dialog stars = ShadowDialog.getLatestDialog();
        ((android.widget.RatingBar) stars.findViewById(R.id.ratingBar)).setRating(3);
        stars.findViewById(R.id.btnOk).performClick();
        ((ViewGroup) findText(pages, "Light").getParent()).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        pick("Go");

        form.findViewById(R.id.btnPrevious).performClick();
        FormScreenTest.findEdit(form.getWindow().getDecorView(), "Enter value").setText("Ann Lee");
        form.findViewById(R.id.menu_main_action).performClick();
        ShadowLooper.idleMainLooper();
        // Choices: the extras' indexes, three stars, the light's index ("Go")
        String choices = shadowOf(form).getResultIntent().getStringArrayExtra("FieldValueMixList")[1];
        // Colour stays unset here, so the values start with null, then the extras' indexes "0,2"
        // quoted together.
        assertTrue(choices, choices.startsWith("null,\"0,2\","));
        assertTrue(choices, choices.endsWith(",3,1,null,null"));
    }

    @Test
    public void formulaCellOffersTheValuesOfTheCellItNames() {
        // The name typed on page 1 is the value the Totals page's Contact cell later offers.
        FormScreenTest.findEdit(form.getWindow().getDecorView(), "Enter value").setText("Ann Lee");
        // Five next taps go from page 1 to page 6, "Totals".
        for (int page = 1; page < 6; page++) {
            form.findViewById(R.id.btnNext).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Site visit > Totals", subtitle());
        View pages = form.findViewById(R.id.viewPager);
        // The Contact cell's value view is a TextView that opens a list of the values of the cell
        // it names.
        TextView contact = (TextView) ((ViewGroup) findText(pages, "Contact").getParent()).getChildAt(1);
        contact.performClick();
        ShadowLooper.idleMainLooper();
        pick("Ann Lee");
        assertEquals("Ann Lee", contact.getText().toString());
    }

    @Test
    public void sendWithoutTheRequiredNameIsRefused() {
        // Nothing was entered, so the send is refused: the screen stays open and the toast names
        // the section and cell as "Section/Label".
        form.findViewById(R.id.menu_main_action).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(form.isFinishing());
        assertEquals("Customer/Name: a value is required", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAfterAChangeAsksBeforeDiscarding() {
        // Typing counts as a change, so back asks first and the screen finishes only after the
        // positive button.
        FormScreenTest.findEdit(form.getWindow().getDecorView(), "Enter value").setText("Ann Lee");
        form.onBackPressed();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(question);
        assertFalse(form.isFinishing());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(form.isFinishing());
    }

    @Test
    public void backAfterADashboardFilterIsSentClosesWithoutAsking() throws Exception {
        // The screen from openForm is closed and controller replaced, so close destroys the
        // dashboard screen instead.
        controller.pause().stop().destroy();
        String json = new String(Files.readAllBytes(Paths.get("stubs/forms/site-visit.json")), StandardCharsets.UTF_8);
        // The same template opened as a DashboardSource with "Votes" in place of a chat post.
        DashboardSource item = new DashboardSource(FormJsonParser.parseItem(new JsonObject(json)), "Votes");
        PendingHolder.INSTANCE.setPending(item);
        Intent intent = item.createIntent();
        intent.setClass(RuntimeEnvironment.getApplication(), SelectorForm.class);
        controller = Robolectric.buildActivity(SelectorForm.class, intent).setup();
        form = controller.get();
        FormScreenTest.findEdit(form.getWindow().getDecorView(), "Enter value").setText("Ann Lee");
        // The filter goes to the dashboard and the form stays open behind it.
        form.findViewById(R.id.menu_main_action).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(form.isFinishing());
        // Back closes it (once the keyboard is down) without the discard question.
        form.onBackPressed();
        // One second of looper time lets the delayed close run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(form.isFinishing());
    }

    @Test
    public void enteredNumberFillsThePhoneCell() {
        // The phone cell's shown number is the textView inside its value view.
        TextView phone = (TextView) ((ViewGroup) findText(form.findViewById(R.id.viewPager), "Phone").getParent())
                .getChildAt(1).findViewById(R.id.textView);
        phone.performClick();
        ShadowLooper.idleMainLooper();
        // "From contacts", "Enter number", "My number"
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // Several activities may have been started for a result, so the queue is read until the
        // one with request code 1053.
        ShadowActivity.IntentForResult ask = shadowOf(form).getNextStartedActivityForResult();
        while (ask.requestCode != 1053) {
            ask = shadowOf(form).getNextStartedActivityForResult();
        }
        // The number editor is built from the intent the form sent, and its result intent is
        // handed back to the form as RESULT_OK.
        ActivityController<SelectorPhoneNumber> editor = Robolectric.buildActivity(SelectorPhoneNumber.class, ask.intent).setup();
        editor.get().phoneSelector.countryCodeField.setText("+43");
        editor.get().phoneSelector.setPhoneText("6641112222");
        editor.get().findViewById(R.id.btnOk).performClick();
        shadowOf(form).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(editor.get()).getResultIntent());
        editor.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        // The number is shown as country code and national number joined by a space.
        assertEquals("+43 6641112222", phone.getText().toString());
    }

    @Test
    public void markupTypedInAnHtmlCellIsKeptAfterThePageTurnsBack() throws Exception {
        // Two pages, so next and previous take the html cell out of view and back.
        ActivityController<SelectorForm> notes = open("{\"title\":\"Notes\",\"type\":\"mix\",\"sections\":["
                + "{\"name\":\"Note\",\"fields\":[{\"id\":\"text\",\"label\":\"Text\",\"type\":\"html\"}]},"
                + "{\"name\":\"More\",\"fields\":[{\"id\":\"other\",\"label\":\"Other\",\"type\":\"paragraph\"}]}]}");
        SelectorForm screen = notes.get();
        FormScreenTest.findEdit(screen.getWindow().getDecorView(), "Enter value").setText("<b>Hi</b>");
        screen.findViewById(R.id.btnNext).performClick();
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.btnPrevious).performClick();
        ShadowLooper.idleMainLooper();
        // The model's value is read after the page returns, so the check covers what was kept
        // across the turn.
        String text = screen.bridge.selectorModel.exportValues().getObject("Note").json.get("Text").getAsString();
        notes.pause().stop().destroy();
        assertEquals("<b>Hi</b>", text);
    }

    /** Taps the row of the latest dialog's list that shows the text. */
    static void pick(String text) {
        // The text view itself is often not the clickable view, so pick climbs to the first
        // clickable ancestor and clicks that.
        View row = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The shown text view with the given text (a chat row pads its text with spaces and more). */
    static View findText(View view, String text) {
        // Depth-first search in child order that returns the first shown TextView whose text
        // equals the target or starts with it and a space. "Colour" matches "Colour *" but not
        // "Colours". It returns null when nothing matches.
        String shown = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        if (shown != null && view.isShown() && (shown.equals(text) || shown.startsWith(text + " "))) {
            return view;
        }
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
