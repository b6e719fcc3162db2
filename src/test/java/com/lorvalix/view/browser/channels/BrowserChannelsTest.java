package com.lorvalix.view.browser.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.browser.channels.ChannelBrowser;
import app.sync.chat.SyncChatClient;
import app.sync.request.GroupCreateRpc;
import app.sync.request.RpcManager;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.LoopbackServer;
import server.ServerHarness;

@RunWith(RobolectricTestRunner.class)
public class BrowserChannelsTest {

    private LoopbackServer server;
    private SyncChatClient client;

    @Before
    public void signIn() throws Exception {
        ActivityLauncher.clearCaches();
        ChannelBrowser.instance = null;
        server = ServerHarness.start();
        ServerHarness.register(server, 33, 612340001L);
        client = ServerHarness.signIn();
    }

    @After
    public void stopServer() throws Exception {
        ServerHarness.signOut(client);
        ServerHarness.stop(server);
    }

    @Test
    public void channelBrowserAnswerIsShownBySection() throws Exception {
        ServerHarness.onService(() -> {
            new GroupCreateRpc(RpcManager.allocateId(), "Alpine News", null, null, null, true, null, new Token[0], false).send();
            return null;
        });
        ServerHarness.await(() -> {
            synchronized (server.state) {
                return !server.state.chats.isEmpty();
            }
        });

        ServerHarness.onService(() -> {
            ActivityLauncher.executeForId(RpcManager.allocateId());
            return null;
        });
        ServerHarness.await(() -> !ChannelBrowser.getInstance().currentItems.isEmpty());

        BrowserChannels activity = Robolectric.buildActivity(BrowserChannels.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.findViewById(R.id.emptyView).getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(texts(list).contains("Channels"));
        assertTrue(texts(list).contains("Alpine News"));
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(texts(group.getChildAt(i)));
            }
        }
        return out.toString();
    }
}
