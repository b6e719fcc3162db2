/*
 * Provides shared helpers for the chat tests: they open chat screens for the signed-in app user,
 * connect a second chat client under another user's ids, wait for queued messages and find rows by
 * their text. Two static lists, OPEN and CLIENTS, record every screen and extra client created
 * through keep and connect. closeChats must run after each test to destroy those screens, newest
 * first, and to sign out every client, including the app's own. Every wait goes through
 * ServerHarness.await, so each helper returns only once its condition holds.
 */
package com.lorvalix.view.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.endpoint.Endpoints;
import app.sync.chat.SyncChatClient;
import app.sync.chat.SyncChatHandler;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.weltatix.dto.msg.DtoMsgOpen;

import contact.ContactId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.LoopbackServer;
import server.QueuedMessages;
import server.ServerHarness;
import server.ServerState;

/**
 * Chat screens between two users on the server stand-in: the app's user (Alice) and a second
 * client (Bob) that speaks the chat protocol through the app's own SyncChatClient.
 */
final class ChatScreens {

    /**
     * Both lists are shared by every test in the run, and only closeChats empties them.
     */
    private static final List<ActivityController<?>> OPEN = new ArrayList<>();
    private static final List<SyncChatClient> CLIENTS = new ArrayList<>();

    private ChatScreens() {
    }

    /**
     * Signs the app's user in, adds the contacts as the contact selector does and opens the chat with
     * the first.
     */
    static ChatActivity openChatWith(Token contact, Token... others) throws Exception {
        ServerHarness.signIn();
        // contacts copies the others and puts contact last, so openChatWith(a, b, c) gives [b, c,
        // a]. The chat that opens is still a's.
        Token[] contacts = Arrays.copyOf(others, others.length + 1);
        contacts[others.length] = contact;
        ServerHarness.onService(() -> {
            ActivityLauncher.runTaskWithRecipients(1L, (byte) 63, contacts, null);
            return null;
        });
        // Each contact must be known to SyncService before the chat opens; otherwise the screen
        // could open on an unknown contact.
        for (Token id : contacts) {
            ServerHarness.await(() -> SyncService.INSTANCE.contacts.findContact(id) != null);
        }
        return openChat(contact);
    }

    static ChatActivity openChat(Token chatId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        // The chat id travels encoded in the "ChatId" extra, which is the form ChatActivity reads.
        ActivityLauncher.putEncodedUserExtra(intent, "ChatId", chatId);
        // setup() brings the screen through create to resume, and keep registers it for teardown.
        return keep(Robolectric.buildActivity(ChatActivity.class, intent).setup()).get();
    }

    /** Taps the item of the attach panel (open) that is labelled so. */
    static void tapAttachItem(ChatActivity chat, int label) {
        // label is a string resource id. The popup must already be open and show that text;
        // otherwise findText returns null and the walk fails.
        View item = findText(chat.getInputPanel().popup.getContentView(), chat.getString(label));
        // The walk climbs from the text to the direct child of the RecyclerView, which is the
        // clickable item.
        while (!(item.getParent() instanceof RecyclerView)) {
            item = (View) item.getParent();
        }
        item.performClick();
    }

    /** A screen the test opened, closed with its chats. */
    static <T extends Activity> ActivityController<T> keep(ActivityController<T> screen) {
        // The same controller is returned, so a call can be wrapped as keep(...).get().
        OPEN.add(screen);
        return screen;
    }

    /**
     * Closes the screens a test opened and signs its clients out: an open screen stays registered
     * for the app's broadcasts, and the app's client (one for the whole run) would retry its
     * stopped server, both outliving the test.
     */
    static void closeChats() throws Exception {
        // Screens are destroyed in reverse, so an editor opened over the chat goes before the
        // chat.
        for (int i = OPEN.size() - 1; i >= 0; i--) {
            OPEN.get(i).pause().stop().destroy();
        }
        OPEN.clear();
        for (SyncChatClient client : CLIENTS) {
            ServerHarness.signOut(client);
        }
        CLIENTS.clear();
        // The app's own client is signed out last, after the clients that connect added.
        ServerHarness.signOut(SyncService.INSTANCE.syncChatClient);
    }

    /**
     * A second user's client on the chat socket, under its own ids.
     */
    static SyncChatClient connect(Token user, ContactId device, SyncChatHandler handler) throws Exception {
        SyncChatClient client = new SyncChatClient(handler);
        // The client is listed before it connects, so closeChats still signs it out even if the
        // readiness wait throws.
        CLIENTS.add(client);
        ServerHarness.onService(() -> {
            // The device id is passed with the connect call, and the handler's open message then
            // names the user.
            client.connect(Endpoints.getChatEndpoint().endpoint, device.value);
            return null;
        });
        ServerHarness.await(client::isReady);
        return client;
    }

    /**
     * The handler makes a client open its session as a given user and device rather than as the
     * app's. ChatSendTest subclasses it to capture receipts.
     */
    static class UserHandler extends SyncChatHandler {
        final Token user;
        final ContactId device;

        UserHandler(Token user, ContactId device) {
            this.user = user;
            this.device = device;
        }

        @Override
        public DtoMsgOpen buildOpenMessage() {
            // The method starts from the default open message and replaces only singleId and
            // deviceId.
            DtoMsgOpen open = super.buildOpenMessage();
            open.singleId = user;
            open.deviceId = device;
            return open;
        }
    }

    /**
     * The first chat message queued for the user (receipts share the queue).
     */
    static QueuedMessages.Unicast awaitSentTo(LoopbackServer server, Token user) throws Exception {
        // The AtomicReference carries the match out of the wait lambda.
        AtomicReference<QueuedMessages.Unicast> sent = new AtomicReference<>();
        ServerHarness.await(() -> {
            synchronized (server.state) {
                for (ServerState.Queued queued : server.state.findAccount(user).queue.items) {
                    // Entries that are not Unicast, such as receipts, are skipped, and the first
                    // Unicast in queue order wins. A second message to the same user is never
                    // returned while the first is still queued.
                    if (queued.message instanceof QueuedMessages.Unicast) {
                        sent.set((QueuedMessages.Unicast) queued.message);
                        return true;
                    }
                }
                return false;
            }
        });
        return sent.get();
    }

    /**
     * The text view whose text starts with the given text (a row's text ends in a hidden padding
     * that keeps room for its time).
     */
    static View findText(View view, String text) {
        // The search is depth-first in child order and returns the first match, or null. Because
        // it uses a prefix match, "Salad" would also match a row reading "Salad bar".
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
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

    /**
     * Whether the row that shows the text has the state icon of the given placeholder after its
     * time (each state's placeholder has a colour of its own).
     */
    static boolean showsState(View list, String text, int stateDrawable) {
        View row = findText(list, text);
        // The walk climbs until it reaches an ancestor that holds itemDate, which is the row. It
        // gives null if the text is missing or no ancestor has one.
        while (row != null && row.findViewById(R.id.itemDate) == null) {
            row = (View) row.getParent();
        }
        // Index 2 of getCompoundDrawables() is the drawable to the right of the time.
        Drawable icon = row == null ? null : ((TextView) row.findViewById(R.id.itemDate)).getCompoundDrawables()[2];
        // getCurrent() unwraps state or level drawables. Both sides are cast to GradientDrawable,
        // so each state placeholder must be a shape with a colour, and only the default colours
        // are compared.
        return icon != null && ((GradientDrawable) icon.getCurrent()).getColor().getDefaultColor()
                == ((GradientDrawable) list.getContext().getDrawable(stateDrawable)).getColor().getDefaultColor();
    }
}
