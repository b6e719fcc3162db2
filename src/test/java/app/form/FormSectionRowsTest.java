/*
 * Tests the section menu of a form whose two sections, "Item 1" and "Item 2", hold the same field
 * and are shown in SelectorForm as a list of row headers. openForm starts the loopback server,
 * loads an enterprise file, registers and signs in, selects the enterprise, and then opens the
 * form through a ChatItem placed in PendingHolder. Headers are found by their title text in the
 * view pager, and menu items by id in the most recent popup window. layout gives the window a full
 * size, so the cells of an opened row exist as views before the tests reach for them.
 */
package app.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import app.contact.activity.PendingHolder;
import app.form.field.RecordValue;
import app.form.logic.Template;
import app.form.mapping.FormJsonParser;
import app.selector.form.item.ChatItem;
import app.serialization.JsonObject;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.selector.form.SelectorForm;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.LoopbackServer;
import server.ServerHarness;

/**
 * Section rows: consecutive sections of one form that differ only by number are rows of one page;
 * two of them show as a list of their headers (as stubs/forms/stock.json), where a member whose
 * enterprise shows the section menu copies a row, pastes it into another and clears that one
 * again, and moves to the next row and back.
 */
@RunWith(RobolectricTestRunner.class)
public class FormSectionRowsTest {

    private LoopbackServer server;
    private ActivityController<SelectorForm> controller;
    private SelectorForm form;

    @Before
    public void openForm() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        // Its member's settings show the section menu.
        server.loadEnterprises(new File("stubs/enterprise/acme.json"));
        ServerHarness.register(server, 43, 6641234567L);
        ServerHarness.signIn();
        ServerHarness.selectEnterprise(server);

        // The same field JSON goes into both sections, so they differ only by their number.
        String row = "{\"id\":\"what\",\"label\":\"What\",\"type\":\"paragraph\"}";
        Template template = (Template) FormJsonParser.parseItem(new JsonObject("{\"title\":\"Stock\",\"type\":\"mix\",\"sections\":["
                + "{\"name\":\"Item 1\",\"fields\":[" + row + "]},{\"name\":\"Item 2\",\"fields\":[" + row + "]}]}"));
        ChatItem item = new ChatItem(null, null, template, null, null);
        // The item is made pending before the activity is built from its intent, which is pointed
        // at SelectorForm.
        PendingHolder.INSTANCE.setPending(item);
        Intent intent = item.createIntent();
        intent.setClass(RuntimeEnvironment.getApplication(), SelectorForm.class);
        controller = Robolectric.buildActivity(SelectorForm.class, intent).setup();
        form = controller.get();
    }

    @After
    public void close() throws Exception {
        controller.pause().stop().destroy();
        ServerHarness.signOut(SyncService.INSTANCE.syncChatClient);
        ServerHarness.stop(server);
    }

    private View header(String title) {
        // The header is the grandparent of the view showing the title; it also holds the
        // topRightBtn that opens the section menu.
        return (View) FormPagesTest.findText(form.findViewById(R.id.viewPager), title).getParent().getParent();
    }

    private View menuItem(int id) {
        // This reads the popup opened by the latest topRightBtn click, so a menu must be open
        // before an item is looked up.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView().findViewById(id);
    }

    @Test
    public void aRowIsCopiedPastedIntoAnotherAndCleared() {
        // The main looper is advanced 200 ms so work delayed on it has run before the headers are
        // searched.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // Two rows show as a list of their headers; a tap on one opens its cells.
        header("Item 1").performClick();
        ShadowLooper.idleMainLooper();
        // The opened row is laid out before its first EditText is looked up.
        layout(form);
        FormAdvancedSearchTest.firstEdit(form.findViewById(R.id.viewPager)).setText("Bolts");
        header("Item 1").findViewById(R.id.topRightBtn).performClick();
        menuItem(R.id.btnCopy).performClick();
        ShadowLooper.idleMainLooper();

        header("Item 2").findViewById(R.id.topRightBtn).performClick();
        menuItem(R.id.btnPaste).performClick();
        ShadowLooper.idleMainLooper();
        // After the paste, the bridge holds both rows, and the second one's record contains the
        // copied text.
        List<RecordValue> rows = form.bridge.getSelectedRecords();
        assertEquals(2, rows.size());
        assertTrue(rows.get(1).serialize(), rows.get(1).serialize().contains("Bolts"));

        // The screen is laid out again after the paste before the second header's menu is used.
        layout(form);
        header("Item 2").findViewById(R.id.topRightBtn).performClick();
        menuItem(R.id.btnClearAll).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A form of few cells is sent with its OK button: both changed rows, the cleared one as none.
        form.findViewById(R.id.btnOk).performClick();
        ShadowLooper.idleMainLooper();
        // The result holds one entry per row; the cleared row's entry is null.
        String[] sent = shadowOf(form).getResultIntent().getStringArrayExtra("FieldValueMixList");
        assertEquals(2, sent.length);
        assertTrue(sent[0], sent[0].contains("Bolts"));
        assertNull(sent[1]);
    }

    @Test
    public void nextAndPreviousMoveBetweenRows() {
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        header("Item 1").performClick();
        ShadowLooper.idleMainLooper();
        layout(form);
        header("Item 1").findViewById(R.id.topRightBtn).performClick();
        // On the first row Previous is disabled. Next moves to the second row and enables it, and
        // Previous returns to the first row, where only Next stays enabled.
        assertFalse(menuItem(R.id.btnPrevious).isEnabled());
        menuItem(R.id.btnNext).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(menuItem(R.id.btnPrevious).isEnabled());
        menuItem(R.id.btnPrevious).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(menuItem(R.id.btnPrevious).isEnabled());
        assertTrue(menuItem(R.id.btnNext).isEnabled());
    }

    /** Lays the screen out as a tall window would, so a list shows the cells of every open row. */
    static void layout(Activity form) {
        View root = form.getWindow().getDecorView();
        // Exact 720 by 2560 measure specs, followed by a layout at the same size, give the tall
        // window without a real display.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2560, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 2560);
    }
}
