/*
 * Sends each kind of attachment the chat's attach panel offers and checks what reaches the server.
 * Each test registers its own accounts on a freshly started server, opens a chat with Bob, opens
 * the attach panel and taps one item. It then answers the intent the chat started with the result
 * a picker, camera or creator would give, and waits for the unicast queued for Bob. It asserts
 * that message's type and, where needed, its body or the files and polls the server holds. Setup
 * grants location and storage permissions; teardown closes the chats and stops the server.
 */
package com.lorvalix.view.chat;

import static com.lorvalix.view.chat.ChatScreens.awaitSentTo;
import static com.lorvalix.view.chat.ChatScreens.findText;
import static com.lorvalix.view.chat.ChatScreens.openChatWith;
import static com.lorvalix.view.chat.ChatScreens.tapAttachItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.binary.ByteReader;
import app.browser.viewholder.SelectableAdapter;
import app.chat.send.ImageItem;
import app.chat.store.ContactWithChannelMessage;
import app.library.tree.Item;
import app.library.tree.SourcedItem;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;

import com.google.android.gms.location.places.internal.PlaceEntity;
import com.google.android.gms.maps.model.LatLng;
import com.lorvalix.R;
import com.lorvalix.view.creator.poll.CreatorPoll;
import com.lorvalix.view.selector.contact.ContactSelector;
import com.lorvalix.view.selector.media.gallery.SelectorMediaGallery;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import server.LoopbackServer;
import server.QueuedMessages;
import server.ServerHarness;

/**
 * Attachments picked from the input bar's attach panel.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatAttachTest {

    private LoopbackServer server;

    @Before
    public void startServer() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        // Granted before any chat opens, so the panel's location and storage items find them
        // already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() throws Exception {
        ChatScreens.closeChats();
        ServerHarness.stop(server);
    }

    @Test
    public void pickedLocationIsSentAsALocationMessage() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900051L);
        ServerHarness.register(server, 44, 7700900052L);
        ChatActivity chat = openChatWith(bob);
        chat.findViewById(R.id.inputAttach).performClick();
        // Runs the main looper so the attach popup is shown before its items are searched.
        ShadowLooper.idleMainLooper();
        tapAttachItem(chat, R.string.str_location);

        Intent picker = shadowOf(chat).getNextStartedActivity();
        // The picked place carries coordinates 48.2 and 16.37, which must come back unchanged out
        // of the message body.
        Intent picked = new Intent().putExtra("selected_place", new PlaceEntity("place-1", "Town Hall", new LatLng(48.2, 16.37)));
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, picked);

        QueuedMessages.Unicast sent = awaitSentTo(server, bob);
        assertEquals(37, sent.messageType);
        // The body is read in order: one leading byte, then latitude and longitude as doubles,
        // compared with delta 0 because they are copied, not computed.
        ByteReader body = new ByteReader(ByteBuffer.wrap(sent.body));
        assertEquals(1, body.readByte());
        assertEquals(48.2, body.readDouble(), 0);
        assertEquals(16.37, body.readDouble(), 0);
    }

    @Test
    public void pickedDocumentIsUploadedAndSent() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900053L);
        ServerHarness.register(server, 44, 7700900054L);
        ChatActivity chat = openChatWith(bob);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "minutes.txt");
        // Written as UTF-8 text; the picker's answer is this file's file URI.
        Files.write(file.toPath(), "minutes of the meeting".getBytes(StandardCharsets.UTF_8));
        chat.findViewById(R.id.inputAttach).performClick();
        ShadowLooper.idleMainLooper();
        tapAttachItem(chat, R.string.str_document);

        Intent picker = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        QueuedMessages.Unicast sent = awaitSentTo(server, bob);
        assertEquals(43, sent.messageType);
        // Exactly one stored file shows the document was uploaded once before the message was
        // sent.
        assertEquals(1, server.state.files.size());
    }

    /**
     * Writes the given bytes into the app's cache directory under that name, replacing any earlier
     * file there.
     */
    private static File fileOf(String name, byte[] content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void pickedAudioIsUploadedAndSent() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900055L);
        ServerHarness.register(server, 44, 7700900056L);
        ChatActivity chat = openChatWith(bob);
        File file = fileOf("song.mp3", new byte[2048]);
        chat.findViewById(R.id.inputAttach).performClick();
        ShadowLooper.idleMainLooper();
        tapAttachItem(chat, R.string.str_audio);

        Intent picker = shadowOf(chat).getNextStartedActivity();
        // The audio picker is started with an audio MIME filter, and its answer is the file's file
        // URI.
        assertEquals("audio/*", picker.getType());
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        assertEquals(34, awaitSentTo(server, bob).messageType);
        // One stored file shows the audio was uploaded before the message was queued.
        assertEquals(1, server.state.files.size());
    }

    @Test
    public void audioPickedFromADocumentProviderIsSent() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900066L);
        ServerHarness.register(server, 44, 7700900067L);
        ChatActivity chat = openChatWith(bob);
        // A content uri whose provider gives only a name and a size, no title or artist.
        Uri picked = AndroidUtils.getFileUri(chat, fileOf("memo.mp3", new byte[2048]));
        chat.findViewById(R.id.inputAttach).performClick();
        ShadowLooper.idleMainLooper();
        tapAttachItem(chat, R.string.str_audio);
        Intent picker = shadowOf(chat).getNextStartedActivity();
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals(34, awaitSentTo(server, bob).messageType);
    }

    @Test
    public void recordedVideoIsUploadedAndSent() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900057L);
        ServerHarness.register(server, 44, 7700900058L);
        ChatActivity chat = openChatWith(bob);
        File file = fileOf("clip.mp4", new byte[4096]);
        // A one second clip as the media shadows know it: its thumbnail is the frame in its middle.
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "32");
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "24");
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // The middle of a 1000 ms clip is 500 ms, which is 500000 microseconds, the time unit the
        // frame is registered under.
        ShadowMediaMetadataRetriever.addFrame(file.getAbsolutePath(), 500000L, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        // Camera and microphone permissions are needed only by this test, so they are granted here
        // and not in setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        chat.findViewById(R.id.inputAttach).performClick();
        ShadowLooper.idleMainLooper();
        // A long press on the camera offers photo or video.
        View camera = findText(chat.getInputPanel().popup.getContentView(), chat.getString(R.string.str_camera));
        // Climbs from the label to the view that is a direct child of the RecyclerView, the row
        // that takes the long click.
        while (!(camera.getParent() instanceof RecyclerView)) {
            camera = (View) camera.getParent();
        }
        camera.performLongClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();

        Intent recorder = shadowOf(chat).getNextStartedActivity();
        // Recording starts a video capture intent, answered with the prepared clip's file URI.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.getAction());
        shadowOf(chat).receiveResult(recorder, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        assertEquals(35, awaitSentTo(server, bob).messageType);
    }

    @Test
    public void galleryPhotoIsUploadedAndSent() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900059L);
        ServerHarness.register(server, 44, 7700900060L);
        ChatActivity chat = openChatWith(bob);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_3.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 40 by 30 JPEG is written so the photo can be decoded when it is prepared for
            // sending.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        chat.findViewById(R.id.inputAttach).performClick();
        ShadowLooper.idleMainLooper();
        tapAttachItem(chat, R.string.str_gallery);

        Intent gallery = shadowOf(chat).getNextStartedActivity();
        assertEquals(SelectorMediaGallery.class.getName(), gallery.getComponent().getClassName());
        // The gallery's answer as GalleryPickTest has it come back.
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().putExtra("DocGallery.FileList", new String[]{photo.getAbsolutePath()}));

        assertEquals(36, awaitSentTo(server, bob).messageType);
        // Once sent, the picture's row no longer shows its transfer ring over the picture.
        View list = chat.findViewById(R.id.mainList);
        // The ring's view must exist and be GONE; polled because the upload finishes after the
        // message is queued.
        ServerHarness.await(() -> list.findViewById(R.id.itemProgressBarClickable) != null
                && list.findViewById(R.id.itemProgressBarClickable).getVisibility() == View.GONE);
    }

    /** Another app's files, shared without a MIME type, as some file managers share them. */
    public static class UntypedFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens, read-only, the cache file named by the URI's last path segment; the rest of
            // the URI is not checked.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Giving no type is the case under test: the sender must work out the kind of file itself.
         */
        @Override public String getType(Uri uri) { return null; }
        /**
         * No cursor either, so no name or size column is offered.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void photoSharedThroughAContentUriIsSent() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900066L);
        ServerHarness.register(server, 44, 7700900067L);
        openChatWith(bob);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_5.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Another app shares it through a content URI whose provider names no type.
        Robolectric.buildContentProvider(UntypedFiles.class).create("files.untyped");
        Uri shared = Uri.parse("content://files.untyped/IMG_5.jpg");
        // Sent through the service directly, as a share from another app would be, without the
        // attach panel.
        ServerHarness.onService(() -> new ImageItem(shared, null).sendTo(bob));

        assertEquals(36, awaitSentTo(server, bob).messageType);
    }

    @Test
    public void pickedContactIsSentAsAContactCard() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900061L);
        Token carol = ServerHarness.register(server, 44, 7700900062L);
        ServerHarness.register(server, 44, 7700900063L);
        // Carol's token is handed to the chat helper too; the card sent to Bob must name her.
        ChatActivity chat = openChatWith(bob, carol);
        chat.findViewById(R.id.inputAttach).performClick();
        ShadowLooper.idleMainLooper();
        tapAttachItem(chat, R.string.str_contact);

        ContactSelector selector = ChatScreens.keep(Robolectric.buildActivity(ContactSelector.class, shadowOf(chat).getNextStartedActivity()).setup()).get();
        SelectableAdapter list = selector.presenter;
        // Measured 360 wide and laid out so the list's view holders exist to be clicked.
        list.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), 0);
        list.recyclerView.layout(0, 0, 360, 4000);
        for (int i = 0; i < list.getItemCount(); i++) {
            Item item = list.getSelectableItem(i);
            // Only the row whose item's source is Carol is clicked; every other row stays
            // unticked.
            if (item instanceof SourcedItem && carol.equals(((SourcedItem) item).getSource())) {
                list.recyclerView.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles 300 ms of main looper time so the delayed steps after confirming can run.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

        QueuedMessages.Unicast sent = awaitSentTo(server, bob);
        // The body, read as UTF-8, must contain Carol's token as text.
        assertTrue(new String(sent.body, StandardCharsets.UTF_8).contains(carol.toString()));
        // A person's card is labelled as a contact (a channel's as a channel).
        assertTrue(new ContactWithChannelMessage(sent.body).getUrl().startsWith(chat.getString(R.string.str_contact)));
        // Once the card is sent, the selector must be finishing.
        assertTrue(selector.isFinishing());
    }

    @Test
    public void createdPollIsSentToTheChat() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900064L);
        ServerHarness.register(server, 44, 7700900065L);
        ChatActivity chat = openChatWith(bob);
        chat.findViewById(R.id.inputAttach).performClick();
        ShadowLooper.idleMainLooper();
        tapAttachItem(chat, R.string.str_post);

        Intent creator = shadowOf(chat).getNextStartedActivity();
        assertEquals(CreatorPoll.class.getName(), creator.getComponent().getClassName());
        // The creator's answer as CreatorPollTest has it come back.
        shadowOf(chat).receiveResult(creator, Activity.RESULT_OK, new Intent().putExtra("RequestCode", 1039)
                .putExtra("ResultLine", "{\"title\":\"Lunch?\",\"type\":\"pickOne\",\"options\":[\"Soup\",\"Salad\"]}"));

        assertEquals(40, awaitSentTo(server, bob).messageType);
        assertEquals(1, server.state.polls.size());
    }
}
