/*
 * Starts a loopback HTTP server for each test and points a form template's validate, refresh, text
 * and filter hooks at paths on it. It then opens the form screen on that template and checks that
 * each hook is called and that its answer lands in the form. The handler records every request's
 * path and body in asked. It answers with a SUCCESS payload carrying a Mail value, or with the
 * refusal text when a test sets one. openForm builds the server before the template because the
 * hook URLs need the server's port, and close destroys the activity before stopping the server.
 */
package app.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import app.android.AndroidPlatform;
import app.contact.activity.PendingHolder;
import app.form.logic.Template;
import app.form.mapping.FormJsonParser;
import app.selector.form.item.ChatItem;
import app.serialization.JsonObject;
import app.sync.model.TableBridge;
import app.sync2.SyncService;
import app.ui.util.ActivityLauncher;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.lorvalix.R;
import com.lorvalix.view.selector.form.SelectorForm;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.ServerHarness;

/**
 * The web hooks a template names (formWebValidate, formWebRefresh, a webText cell's text hook and a
 * webFilter cell's filter) go to the URL it gives, here a loopback HTTP server of the test's own, and
 * what it answers is written into the form.
 */
@RunWith(RobolectricTestRunner.class)
public class FormWebHooksTest {

    private HttpServer web;
    /**
     * Written on the server's handler thread and read on the test thread, hence the copy-on-write
     * list. Each entry is the request path, a space, then the request body.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    /** What the hooks answer instead of their values, when set. */
    private volatile String refusal;
    private ActivityController<SelectorForm> controller;
    private SelectorForm form;

    @Before
    public void openForm() throws Exception {
        ActivityLauncher.clearCaches();
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // hook URLs are built. A backlog of 0 takes the system default.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Every hook answers with the same values: the Customer section's Mail field set to
            // the mail text that the tests wait for.
            String values = "{\"Customer\":{\"Mail\":\"desk@example.org\"}}";
            // A filter answers text for the form under "webText" (WebFormItem).
            if (exchange.getRequestURI().getPath().equals("/filter")) values = "{\"webText\":" + values + "}";
            // With refusal unset, /filter yields payload {webText:{Customer:{...}}} and every
            // other path yields payload {Customer:{...}}, both under signal SUCCESS.
            byte[] answer = (refusal != null ? refusal : "{\"signal\":\"SUCCESS\",\"payload\":" + values + "}").getBytes(StandardCharsets.UTF_8);
            // The content length is the byte count of the UTF-8 answer, not its character count.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        web.start();
        Context context = RuntimeEnvironment.getApplication();
        // Platform and sync service live in static state, so each is installed only when it is
        // still missing.
        if (ActivityLauncher.platform == null) {
            TableBridge.install(new AndroidPlatform(context));
        }
        if (SyncService.INSTANCE.context == null) {
            SyncService.init(context);
        }
        String url = "http://127.0.0.1:" + web.getAddress().getPort();
        com.google.gson.JsonObject json = JsonParser.parseString(new String(
                Files.readAllBytes(Paths.get("stubs/forms/site-visit.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        json.addProperty("formWebValidate", url + "/validate");
        json.addProperty("formWebRefresh", url + "/refresh");
        // The last page gets a text hook cell and a filter cell.
        com.google.gson.JsonObject store = json.getAsJsonObject("optionStore");
        store.add("hookText", JsonParser.parseString("[\"" + url + "/text\"]"));
        store.add("hookFilter", JsonParser.parseString("[\"" + url + "/filter\"]"));
        // Section index 5 is the sixth page of the stub. tapOnLastPage reaches it with five Next
        // taps.
        JsonArray totals = json.getAsJsonArray("sections").get(5).getAsJsonObject().getAsJsonArray("fields");
        totals.add(JsonParser.parseString("{\"id\":\"lookup\",\"label\":\"Lookup\",\"type\":\"webText\",\"optionId\":\"hookText\"}"));
        totals.add(JsonParser.parseString("{\"id\":\"filter\",\"label\":\"Filter\",\"type\":\"webFilter\",\"optionId\":\"hookFilter\"}"));
        // The edited Gson tree is turned back into text and parsed by the app's own JsonObject and
        // FormJsonParser, as a template from anywhere else would be.
        Template template = (Template) FormJsonParser.parseItem(new JsonObject(json.toString()));
        ChatItem item = new ChatItem(null, null, template, null, null);
        // The item is set pending first, and the form activity is then built from the item's own
        // intent, redirected to SelectorForm.
        PendingHolder.INSTANCE.setPending(item);
        Intent intent = item.createIntent();
        intent.setClass(context, SelectorForm.class);
        controller = Robolectric.buildActivity(SelectorForm.class, intent).setup();
        form = controller.get();
        // Every test starts with the first empty "Enter value" field filled with a name. The
        // validate and text hooks must then carry that name in their request bodies.
        FormScreenTest.findEdit(form.getWindow().getDecorView(), "Enter value").setText("Ann Lee");
    }

    @After
    public void close() {
        try {
            // The try keeps the server stopping even if activity teardown throws. stop(0) does not
            // wait for open exchanges.
            controller.pause().stop().destroy();
        } finally {
            web.stop(0);
        }
    }

    @Test
    public void sendAsksTheValidateHookAndSendsWhatItAnswers() throws Exception {
        form.findViewById(R.id.menu_main_action).performClick();
        // The test waits for the form's result intent. The first request must have gone to
        // /validate with the typed name, and the sent values must merge that name with the Mail
        // value from the hook's answer.
        ServerHarness.await(() -> shadowOf(form).getResultIntent() != null);
        assertTrue(asked.get(0), asked.get(0).startsWith("/validate ") && asked.get(0).contains("Ann Lee"));
        String customer = shadowOf(form).getResultIntent().getStringArrayExtra("FieldValueMixList")[0];
        assertTrue(customer, customer.contains("Ann Lee") && customer.contains("desk@example.org"));
    }

    @Test
    public void refreshWritesTheRefreshHooksAnswerIntoTheForm() throws Exception {
        Toolbar toolbar = form.findViewById(R.id.toolbar);
        // Refresh is fired through the toolbar menu. The wait needs both the Mail field to exist
        // and its text to equal the hook's answer. Exactly one request is expected, so a refresh
        // must call no other hook.
        toolbar.getMenu().performIdentifierAction(R.id.menu_refresh, 0);
        ServerHarness.await(() -> FormScreenTest.findEdit(form.getWindow().getDecorView(), "Mail") != null
                && "desk@example.org".equals(FormScreenTest.findEdit(form.getWindow().getDecorView(), "Mail").getText().toString()));
        assertTrue(asked.get(0), asked.get(0).startsWith("/refresh "));
        assertEquals(1, asked.size());
    }

    @Test
    public void textHookCellWritesItsAnswerIntoTheForm() throws Exception {
        tapOnLastPage("Lookup");
        // The text hook's answer is checked in the model's exported values, not on screen.
        ServerHarness.await(() -> form.bridge.selectorModel.exportValues().toString().contains("desk@example.org"));
        assertTrue(asked.get(0), asked.get(0).startsWith("/text ") && asked.get(0).contains("Ann Lee"));
    }

    @Test
    public void filterCellWritesTheFiltersTextIntoTheForm() throws Exception {
        tapOnLastPage("Filter");
        // The filter answers under webText, and the same Mail value must still end up in the
        // exported values.
        ServerHarness.await(() -> form.bridge.selectorModel.exportValues().toString().contains("desk@example.org"));
        assertTrue(asked.get(0), asked.get(0).startsWith("/filter "));
    }

    @Test
    public void refusalWithAnEmptyMessageShowsAToast() throws Exception {
        // An INVALID_VALUE refusal whose value argument is an empty string.
        refusal = "{\"signal\":\"INVALID_VALUE\",\"argMap\":{\"value\":\"\"}}";
        tapOnLastPage("Lookup");
        // The looper is idled on each check, and the "working" toast shown while the hook runs is
        // skipped. The toast that follows must have empty text.
        ServerHarness.await(() -> {
            ShadowLooper.idleMainLooper();
            return ShadowToast.getLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(form.getString(R.string.str_working));
        });
        assertEquals("", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Five Next taps move from the first page to the sixth, where openForm added the hook cells,
     * and the main looper is idled after each tap. The tapped view is the second child of the
     * label's parent row.
     */
    private void tapOnLastPage(String label) {
        for (int page = 1; page < 6; page++) {
            form.findViewById(R.id.btnNext).performClick();
            ShadowLooper.idleMainLooper();
        }
        ((ViewGroup) FormPagesTest.findText(form.findViewById(R.id.viewPager), label).getParent()).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
    }
}
