package server;

import static org.junit.Assert.*;

import app.binary.ByteReader;
import app.browser.channels.ChannelBrowser;
import app.poll.vote.PollState;
import app.sync.chat.SyncChatClient;
import app.sync.chat.SyncChatHandler;
import app.sync.request.*;
import app.sync2.SyncService;
import app.token.Token;
import contact.DataInput;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchFlowsTest {
    @Test
    public void flows() throws Exception {
        LoopbackServer server = ServerHarness.start();
        File t = File.createTempFile("tmpl", ".json");
        Files.write(t.toPath(), Files.readAllBytes(new File("/tmp/b-server/smoke/template.json").toPath()));
        server.loadTemplates(t);
        File c = File.createTempFile("cat", ".json");
        Files.write(c.toPath(), Files.readAllBytes(new File("/tmp/b-server/smoke/catalog.json").toPath()));
        server.loadCatalog(c);
        Token alice = ServerHarness.register(server, 44, 7700900009L);
        SyncChatClient client = ServerHarness.signIn();
        Token forms = null; Token post = null; Token template = null;
        for (ServerState.Chat ch : server.state.chats.values()) forms = ch.id;
        for (ServerState.Poll p : server.state.polls.values()) post = p.syncId;
        for (ServerState.Template tp : server.state.templates.values()) template = tp.id;

        ServerHarness.onService(() -> { new ChannelBrowserRpc(RpcManager.allocateId()).send(); return null; });
        ServerHarness.await(() -> !ChannelBrowser.getInstance().sections.isEmpty());
        System.out.println("SCRATCH browser: " + ChannelBrowser.getInstance().sections.get(0).title + " " + ChannelBrowser.getInstance().currentItems.get(0).name + " followers " + ChannelBrowser.getInstance().currentItems.get(0).followers);

        final Token formsId = forms;
        ServerHarness.onService(() -> { new SingleAddChannelsRequest(RpcManager.allocateId(), new Token[]{formsId}).send(); return null; });
        ServerHarness.await(() -> Long.valueOf(1L).equals(SyncChatHandler.queueOffsets.get(formsId)));
        System.out.println("SCRATCH drained forms channel");
        ServerHarness.await(() -> SyncService.INSTANCE.contacts.findContact(formsId) != null);
        System.out.println("SCRATCH forms contact " + SyncService.INSTANCE.contacts.findContact(formsId));

        final Token postId = post;
        ServerHarness.onService(() -> { new PollGetRequest(RpcManager.allocateId(), postId, null).send(); return null; });
        ServerHarness.await(() -> SyncService.INSTANCE.cacheManager.pollCache.getPoll(postId) != null);
        PollState poll = (PollState) SyncService.INSTANCE.cacheManager.pollCache.getPoll(postId);
        System.out.println("SCRATCH poll " + poll.getTitle() + " kind " + poll.getPollType() + " stats " + poll.getSnapshot());

        final Token tid = template;
        ServerHarness.onService(() -> { new EvraLioGetRequest(RpcManager.allocateId(), tid, null).send(); return null; });
        Thread.sleep(1000);
        ServerHarness.onService(() -> { new AttachmentMenuRequest(formsId, alice, 0L).send(); return null; });
        Thread.sleep(1000);

        ServerHarness.onService(() -> { new BrowseChannelRpc(RpcManager.allocateId(), formsId, "tea", null, new android.content.Intent()).send(); return null; });
        AtomicReference<CachedResult> r = new AtomicReference<>();
        ServerHarness.await(() -> { r.set(SyncService.INSTANCE.rpcManager.takeResponse("v1/browseChannel", String.valueOf(formsId))); return r.get() != null; });
        ByteReader a = (ByteReader) ((ByteReader) r.get().value).readBuffer();
        String src = a.readString(); ByteReader b = (ByteReader) a.readBuffer();
        System.out.println("SCRATCH browse " + src + " ok " + b.readBoolean() + " n " + b.readInt() + " " + b.readString());
        Thread.sleep(1500);
        for (String line : server.console) System.out.println("SCRATCH console: " + line);
        ServerHarness.signOut(client);
        server.stop();
    }
}
