/*
 * Gives the server tests one place to start a local server, register and sign in users, run code
 * on the app's service thread and wait for results. start clears the state the app keeps in
 * statics between tests and then opens the server; stop closes it and clears the app's caches, so
 * each test begins signed out. Calls into the sync classes go through onService, which blocks
 * until the service thread has run them. await polls a condition and idles the main looper so that
 * callbacks posted there run. A test calls start, register, signIn, then onService and await, and
 * ends with signOut and stop.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.android.AndroidPlatform;
import app.chat.cursor.CursorCentral;
import app.endpoint.HostPort;
import app.endpoint.Endpoints;
import app.http.HttpResult;
import app.http.ResponseStatus;
import app.main.cache.PendingItems;
import app.onboarding.VerifyCodeTask;
import app.sync.chat.SyncChatClient;
import app.sync.chat.SyncChatHandler;
import app.sync.model.TableBridge;
import app.sync2.SyncService;
import app.sync2.TaskExecutor;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.ContactId;

import com.lorvalix.view.login.RegisterActivity;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the server stand-in for a test, on the port the app's endpoint setting names, and drives
 * the app's service the way the app does: on its service thread, with the main looper idled while
 * waiting.
 */
public final class ServerHarness {

    /** The server a test started and has not stopped: a failing @After may skip its stop. */
    private static LoopbackServer running;

    /**
     * Holds only static helpers.
     */
    private ServerHarness() {
    }

    /**
     * The endpoint setting is read once when Endpoints loads; TestApp sets it before the first
     * test's app starts, on three free ports for the whole run.
     */
    public static LoopbackServer start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The platform and the service are static, so the first test sets them up and later tests
        // reuse them.
        if (ActivityLauncher.platform == null) {
            TableBridge.install(new AndroidPlatform(context));
        }
        if (SyncService.INSTANCE.context == null) {
            SyncService.init(context);
        }
        // Each test's Application runs SyncService.init, which makes new modules, but the loaded
        // flag a former test's login set survives in the static service: without this the
        // modules would never load (their stores stay null) and no roster or contact is kept.
        SyncService.INSTANCE.loaded = false;
        // The queue offsets and the chats' cursors are kept in static maps too: a former test's
        // offset or rows of the fixed channel "Forms" would stand for this server's post.
        SyncChatHandler.queueOffsets.clear();
        CursorCentral.cache.clear();
        // A fresh start of the app has no connection, queued task, open request or hand-off: a
        // former test's client retries on these ports under its old session and would take over
        // this test's socket (its open requests then end as lost), a former test's upload that
        // waits for its stopped server (the app keeps it for the next connection) would hold a
        // queue thread and stand in the way of a wait for the queue, and contacts handed to a
        // picker that test never opened would be taken by this test's picker.
        onService(() -> {
            SyncService.INSTANCE.syncChatClient.disconnect();
            SyncService.INSTANCE.downloadQueue.reset();
            SyncService.INSTANCE.rpcManager.clear();
            return null;
        });
        PendingItems.getInstance().drainItems();
        // The phone book last read is kept in the static service too: a former test's numbers
        // would show as invite rows in this test's contact pickers.
        SyncService.INSTANCE.phoneContacts.clearCache();
        assertNotNull("the endpoint setting was read before it was set", Endpoints.hostOverride);
        // A server left running by a test whose stop was skipped is stopped first, so its port is
        // free for the new one.
        if (running != null) {
            stop(running);
        }
        running = new LoopbackServer(Endpoints.basePort).start();
        return running;
    }

    /**
     * Stops the server and forgets the registration the test made: the app keeps its preference
     * stores in statics, which would carry the signed-in user into the next test.
     */
    public static void stop(LoopbackServer server) throws Exception {
        // Cleared first, so a later start does not stop this server again.
        running = null;
        server.stop();
        ActivityLauncher.clearCaches();
    }

    public static int freePorts() throws IOException {
        // Asks the system for any free port, closes it, and keeps it only if the two ports above
        // it can be bound too; for example 40000 is kept when 40001 and 40002 are free. Ports from
        // 65000 up are skipped so port + 2 stays in range, and after 20 failed tries an
        // IOException is thrown.
        for (int attempt = 0; attempt < 20; attempt++) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            if (port < 65000 && isFree(port + 1) && isFree(port + 2)) {
                return port;
            }
        }
        throw new IOException("no three free ports in a row");
    }

    private static boolean isFree(int port) {
        // A successful bind shows the port is free; leaving the block closes the socket again.
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Verifies a phone number as the app does: the SMS code is asked for, read from the server's
     * console (where the server prints it in place of the SMS) and checked.
     */
    public static void verify(LoopbackServer server, int countryCode, long nationalNumber) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RegisterActivity.sendSmsCode(context, countryCode, nationalNumber);
        // Polls until the server holds a code for this number, then runs the check on the calling
        // thread with that code.
        await(() -> server.codeSentTo(countryCode, nationalNumber) != null);
        new VerifyCodeTask(countryCode, nationalNumber, server.codeSentTo(countryCode, nationalNumber), context).run();
    }

    /**
     * Verifies the number and registers this device for it; the app's own ids are then this
     * user's.
     */
    public static Token register(LoopbackServer server, int countryCode, long nationalNumber) throws Exception {
        verify(server, countryCode, nationalNumber);
        HttpResult result = ActivityLauncher.registerDevice(countryCode, nationalNumber, (byte) 0);
        // On failure the assertion shows the server's message.
        assertEquals(result.message, ResponseStatus.SUCCESS, result.status);
        return ActivityLauncher.getSingleUserId();
    }

    /**
     * Signs the app's own user in on the chat socket, as the app does after registering.
     */
    public static SyncChatClient signIn() throws Exception {
        // The media folders on the shared storage, as registration makes them once storage access
        // is granted.
        SyncService.INSTANCE.attachmentCache.initDirectories();
        SyncService.INSTANCE.login();
        SyncChatClient client = SyncService.INSTANCE.syncChatClient;
        HostPort chat = Endpoints.getChatEndpoint().endpoint;
        onService(() -> {
            // The session key the app's own connect presents: a screen that starts then finds the
            // socket open and keeps it, where another key would make it reconnect under the
            // screen's first calls.
            client.connect(chat, ActivityLauncher.getPrefStore().getEncryptionKey());
            return null;
        });
        // Waits until the server has accepted the session before the client is handed out.
        await(client::isReady);
        return client;
    }

    public static void signOut(SyncChatClient client) throws Exception {
        onService(() -> {
            client.disconnect();
            return null;
        });
    }

    public static ContactId deviceOf(LoopbackServer server, Token user) {
        synchronized (server.state) {
            return server.state.findAccount(user).deviceId;
        }
    }

    /**
     * Runs on the service thread, where the sync classes expect to be called, and waits for it.
     */
    public static <T> T onService(Callable<T> task) throws Exception {
        // The latch and the two references carry the result or the exception back from the service
        // thread. Any Exception, checked or not, is rethrown here. An Error thrown by the task is
        // not caught; the finally block still releases the latch, and null is returned. If the
        // task has not finished within 30 seconds, the test fails.
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        TaskExecutor.execute("ServerHarness", () -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                failure.set(e);
            } finally {
                done.countDown();
            }
        }, TaskExecutor.Priority.HIGH);
        if (!done.await(30, TimeUnit.SECONDS)) {
            fail("the service thread did not run the task");
        }
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /**
     * The intent the info screen of a chat opens with, as BrowserLauncher makes it: the chat's id
     * and its media strip, read on the service thread.
     */
    public static Intent infoIntent(Token id) throws Exception {
        Intent intent = new Intent();
        ActivityLauncher.putEncodedUserExtra(intent, "ContactId", id);
        // The media strip is copied into a new list on the service thread, so the intent holds the
        // messages as they were at that moment.
        intent.putExtra("MediaStrip", onService(() -> new ArrayList<>(SyncService.INSTANCE.messages.getMessagesForContact(id))));
        return intent;
    }

    /**
     * No task is queued and no request waits for its answer (checked where the answer removes its
     * request). Checked twice: an answer handled just before the first check queues its follow-up
     * task after that check.
     */
    public static boolean syncsOver() {
        return queueIdle() && queueIdle();
    }

    private static boolean queueIdle() {
        CompletableFuture<Boolean> over = new CompletableFuture<>();
        // Runs the check on the service thread, holding the request manager's lock while both
        // collections are read.
        SyncService.postNormal("ServerHarness", () -> {
            synchronized (SyncService.INSTANCE.rpcManager) {
                over.complete(SyncService.INSTANCE.downloadQueue.taskExecutor.pendingTasks.isEmpty()
                        && SyncService.INSTANCE.rpcManager.pendingRpcs.isEmpty());
            }
        });
        try {
            // A timeout or any other failure to get the answer becomes an AssertionError.
            return over.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the app's work; a slow, loaded machine gets the same generous time. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before any idling and after each pass; each pass runs what is
        // due on the main looper and sleeps 20 ms, and past the 60-second deadline the test fails.
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Waits for the server's (first) enterprise to reach the app, then selects it as the drawer does. */
    public static Token selectEnterprise(LoopbackServer server) throws InterruptedException {
        // The first key of the server's enterprise map is the enterprise used.
        Token enterprise = server.state.enterprises.keySet().iterator().next();
        // Both the facet and its info must have arrived before the enterprise is selected.
        await(() -> SyncService.INSTANCE.enterpriseCentral.getFacetFor(enterprise) != null
                && SyncService.INSTANCE.enterpriseCentral.getFacetFor(enterprise).enterpriseInfo != null);
        ActivityLauncher.getPrefStore().setActiveEnterprise(enterprise);
        SyncService.INSTANCE.enterpriseCentral.updateChat(enterprise);
        return enterprise;
    }

    /** The first view, depth first, that is a text view showing exactly the given text. */
    public static View findText(View view, String text) {
        // contentEquals compares the characters only, so styled text still matches the plain
        // string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Views that are not groups skip the loop; children are searched in order, so the first
        // match depth first wins, and null means none was found.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
