/*
 * Drives two users against the loopback server. Alice is signed in as the app on this device. Bob
 * gets a separate SyncChatClient whose open message carries his account and device, and he sends
 * Alice texts. helloFromBob sends one message and waits for its notification. The tests then check
 * the notification's text and tap target, that it is not raised again for a dismissed message,
 * that it is held back while Bob's chat is open in front, and that the notification settings page
 * changes it. bobSays connects Bob on its first call only, and later calls just send, here with
 * message id 8 after the first id 7.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.endpoint.Endpoints;
import app.notify.badge.DbBadgeCentral;
import app.sync.chat.SyncChatClient;
import app.sync.chat.SyncChatHandler;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.updater.settings.items.SettingItem;
import app.updater.settings.items.ToggleItem;
import contact.ContactId;

import com.lorvalix.R;
import com.lorvalix.view.chat.ChatActivity;
import com.lorvalix.view.updater.settings.SettingItemDetail;
import com.weltatix.dto.msg.DtoMsgOpen;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import server.LoopbackServer;
import server.ServerHarness;

@RunWith(RobolectricTestRunner.class)
public class IncomingMessageNotificationTest {

    private LoopbackServer server;
    private SyncChatClient aliceClient;
    /**
     * Created by the first bobSays call. It stays null when a test never sends, so signOut skips
     * it.
     */
    private SyncChatClient bobClient;
    private Token bob;
    private Token alice;

    /** Alice is signed in on this device; Bob has an account. */
    @Before
    public void freshInstall() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        bob = ServerHarness.register(server, 44, 7700900101L);
        alice = ServerHarness.register(server, 44, 7700900102L);
        aliceClient = ServerHarness.signIn();
    }

    @After
    public void signOut() throws Exception {
        if (bobClient != null) {
            ServerHarness.signOut(bobClient);
        }
        ServerHarness.signOut(aliceClient);
        ServerHarness.stop(server);
    }

    @Test
    public void aMessageFromAnotherUserRaisesANotificationThatOpensTheChat() throws Exception {
        Notification notification = helloFromBob();
        // The notification text includes the message body, and its content intent targets
        // ChatActivity.
        assertTrue(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("hello"));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), tap.getComponent().getClassName());

        // The chat counts one unread message until the tap opens it and it is read.
        DbBadgeCentral badges = SyncService.INSTANCE.dbBadgeCentral;
        // Counts are read after fireReloadIfPending, as every badge check here does. Before the
        // chat opens, Bob's chat counts 1 unread message.
        badges.fireReloadIfPending();
        assertEquals(1, badges.countFor(null, bob));
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, tap).setup();
        // Each check refreshes and reloads the badges until opening the chat has brought Bob's
        // count to 0.
        ServerHarness.await(() -> {
            badges.refresh();
            badges.fireReloadIfPending();
            return badges.countFor(null, bob) == 0;
        });
        chat.pause().stop().destroy();
    }

    /** Swiped away, the notification is raised again for a newer message only, not the dismissed one. */
    @Test
    public void aDismissedNotificationLeavesItsMessagesOut() throws Exception {
        Notification hello = helloFromBob();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is cancelled and its delete intent fired, as a swipe would do. The
        // looper is then idled so the app handles the dismissal before Bob writes again.
        manager.cancel(1);
        hello.deleteIntent.send();
        ShadowLooper.idleMainLooper();
        // A second message, with id 8, must bring back a notification whose text is only "again".
        bobSays(8L, "again");
        ServerHarness.await(() -> {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            return !shadowOf(manager).getAllNotifications().isEmpty();
        });
        assertEquals("again", String.valueOf(shadowOf(manager).getAllNotifications().get(0).extras
                .getCharSequence(Notification.EXTRA_TEXT)));
    }

    /** With Bob's chat open in front, his message is read there and raises no notification. */
    @Test
    public void aMessageToTheChatOpenInFrontRaisesNoNotification() throws Exception {
        // Bob's chat is opened from the first notification's own tap intent.
        Intent tap = shadowOf(helloFromBob().contentIntent).getSavedIntent();
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, tap).setup();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Opened, the chat reads "hello" and its notification goes.
        ServerHarness.await(() -> {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            return shadowOf(manager).getAllNotifications().isEmpty();
        });
        // The item count before the second message, so the wait can see that message arrive in the
        // open chat.
        int shown = chat.get().stackView.getTopChatFragment().chatAdapter.getItemCount();
        bobSays(8L, "are you there");
        DbBadgeCentral badges = SyncService.INSTANCE.dbBadgeCentral;
        ServerHarness.await(() -> {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            badges.refresh();
            badges.fireReloadIfPending();
            return chat.get().stackView.getTopChatFragment().chatAdapter.getItemCount() > shown
                    && badges.countFor(null, bob) == 0;
        });
        // Two empty round trips on the service thread, around a one-second looper idle, give any
        // delayed notification work time to run before the check that none was raised.
        ServerHarness.onService(() -> null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ServerHarness.onService(() -> null);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        chat.pause().stop().destroy();
    }

    /** The notification page's rows for messages: light turned off, vibrate kept. */
    @Test
    public void theNotificationSettingsReachTheMessageNotification() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The settings page is opened by its title extra. The loop clicks the ToggleItem keyed
        // PrefNotificationLedSingle once.
        SettingItemDetail page = Robolectric.buildActivity(SettingItemDetail.class,
                new Intent().putExtra("Title", app.getString(R.string.str_notification_settings))).setup().get();
        for (int i = 0; i < page.adapter.getItemCount(); i++) {
            SettingItem item = (SettingItem) page.adapter.getSelectableItem(i);
            if (item instanceof ToggleItem && "PrefNotificationLedSingle".equals(((ToggleItem) item).prefKey)) {
                item.onClick();
            }
        }
        Notification shown = helloFromBob();
        // The lights flag must be clear on the next notification, while its channel still
        // vibrates.
        assertEquals(0, shown.flags & Notification.FLAG_SHOW_LIGHTS);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(manager.getNotificationChannel(shown.getChannelId()).shouldVibrate());
    }

    /** Alice gets "hello" from Bob, one of her contacts; the notification it raises. */
    private Notification helloFromBob() throws Exception {
        bobSays(7L, "hello");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The summary is drawn 300 ms after the message is stored.
        ServerHarness.await(() -> {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            return !shadowOf(manager).getAllNotifications().isEmpty();
        });
        // Returns the first notification shown. Each test calls this while no notification is
        // shown yet.
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /** Bob, one of Alice's contacts (connected at his first message), sends her a text. */
    private void bobSays(long messageId, String text) throws Exception {
        // After the first call Bob is already connected and is Alice's contact, so only the send
        // runs, with the same arguments as the first send below.
        if (bobClient != null) {
            ServerHarness.onService(() -> {
                bobClient.sendMessage(alice, messageId, (byte) 32, (byte) 0, text.getBytes(StandardCharsets.UTF_8), null,
                        null, null, null);
                return null;
            });
            return;
        }
        ContactId bobDevice = ServerHarness.deviceOf(server, bob);
        // Bob's handler starts from the usual open message and sets singleId and deviceId to
        // Bob's, so this second client speaks as Bob.
        bobClient = new SyncChatClient(new SyncChatHandler() {
            @Override
            public DtoMsgOpen buildOpenMessage() {
                DtoMsgOpen open = super.buildOpenMessage();
                open.singleId = bob;
                open.deviceId = bobDevice;
                return open;
            }
        });
        ServerHarness.onService(() -> {
            // Connects on the service thread to the chat endpoint with Bob's device value, then
            // waits until the client is ready.
            bobClient.connect(Endpoints.getChatEndpoint().endpoint, bobDevice.value);
            return null;
        });
        ServerHarness.await(bobClient::isReady);

        // Bob is one of Alice's contacts: her device holds his contact data.
        ServerHarness.onService(() -> {
            // The send waits until Alice's device has Bob's contact, so the message comes from
            // someone already known there.
            SyncChatHandler.subscribe(bob);
            return null;
        });
        ServerHarness.await(() -> SyncService.INSTANCE.contacts.findContact(bob) != null);

        ServerHarness.onService(() -> {
            bobClient.sendMessage(alice, messageId, (byte) 32, (byte) 0, text.getBytes(StandardCharsets.UTF_8), null,
                    null, null, null);
            return null;
        });
    }
}
