package com.lorvalix.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.LoopbackServer;
import server.ServerHarness;
import server.ServerState;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {

    @Before
    public void freshInstall() {
        ActivityLauncher.clearCaches();
    }

    @Test
    public void aGroupInviteLinkShowsTheGroupAndJoinsIt() throws Exception {
        LoopbackServer server = ServerHarness.start();
        try {
            Token me = ServerHarness.register(server, 43, 6641234567L);
            ServerHarness.signIn();
            ServerState.Chat group;
            synchronized (server.state) {
                group = new ServerState.Chat(server.state.newId('1'));
                group.name = "Hikers";
                group.created = group.updateTime = server.state.now();
                group.inviteCode = "hikers123456";
                server.state.chats.put(group.id, group);
                server.state.inviteLinks.put(group.inviteCode, group.id);
            }

            Intent link = new Intent(RuntimeEnvironment.getApplication(), DeepLinkActivity.class)
                    .putExtra("DeepLinkToken", "hikers123456");
            DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class, link).setup().get();
            // A started screen reconnects the chat socket; the lookup starts 300 ms later.
            ShadowLooper.idleMainLooper();
            ServerHarness.onService(() -> null);
            ServerHarness.await(SyncService.INSTANCE.syncChatClient::isReady);
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            String join = activity.getString(R.string.str_join_group);
            ServerHarness.await(() -> join.equals(activity.positiveButton.getText().toString()));
            assertEquals("Hikers", ((TextView) activity.findViewById(R.id.topLeft)).getText().toString());

            activity.positiveButton.performClick();
            ServerHarness.await(activity::isFinishing);
            synchronized (server.state) {
                assertTrue(group.members.contains(me));
            }
        } finally {
            ServerHarness.stop(server);
        }
    }
}
