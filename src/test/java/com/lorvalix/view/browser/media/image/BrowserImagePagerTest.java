/*
 * A Robolectric test of BrowserImagePager opened on the signed-in user's own photo, with only one
 * account on a fresh LoopbackServer. A crop result uploads the photo until the server holds a
 * photo id; then the edit menu's dialog removes it, the pager finishes and the id clears. Server
 * state is read under its lock through photoId().
 */
package com.lorvalix.view.browser.media.image;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import app.sync.chat.SyncChatClient;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;

import java.io.File;
import java.io.FileOutputStream;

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

/** The user's own profile photo, opened full screen from the profile row: set it, then remove it. */
@RunWith(RobolectricTestRunner.class)
public class BrowserImagePagerTest {

    private LoopbackServer server;
    private SyncChatClient client;

    @Before
    public void signIn() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        ServerHarness.register(server, 43, 6645000002L);
        client = ServerHarness.signIn();
    }

    @After
    public void stopServer() throws Exception {
        ServerHarness.signOut(client);
        ServerHarness.stop(server);
    }

    @Test
    public void ownPhotoIsSetFromTheCropAndRemovedFromTheEditMenu() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The pager is opened on the user's own id, which is what makes the edit menu act on the
        // profile photo.
        Token self = ActivityLauncher.getSingleUserId();
        Intent intent = new Intent();
        // The pager shows the paths given in "Images", here a single 40 by 40 PNG.
        intent.putExtra("Images", new String[]{photo.getAbsolutePath()});
        ActivityLauncher.putEncodedUserExtra(intent, "ContactId", self);
        ActivityController<BrowserImagePager> controller = Robolectric.buildActivity(BrowserImagePager.class, intent).setup();
        BrowserImagePager pager = controller.get();

        // The cropper hands back the cropped file (request 6709).
        Intent cropped = new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        // The crop result is passed straight to onActivityResult with RESULT_OK, and the same file
        // serves as the cropped output.
        pager.onActivityResult(6709, Activity.RESULT_OK, cropped);
        ServerHarness.await(() -> photoId(self) != null);
        // The screen's busy dialog closes once the upload task is done; until then it takes no other task.
        ServerHarness.await(() -> pager.pendingTaskClass == null);

        pager.getToolbar().toolbar.getMenu().performIdentifierAction(R.id.menu_edit, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The third item, at index 2, is the one the test expects to remove the photo.
        org.robolectric.Shadows.shadowOf(dialog).clickOnItem(2);
        // Idling runs the work the click posts, so that isFinishing is true when checked.
        ShadowLooper.idleMainLooper();
        assertTrue(pager.isFinishing());
        // Removing the photo clears it on the server as well.
        ServerHarness.await(() -> photoId(self) == null);
        controller.pause().stop().destroy();
    }

    private String photoId(Token id) {
        synchronized (server.state) {
            // findAccount is read under the state lock, since the server thread writes photoId.
            return server.state.findAccount(id).photoId;
        }
    }
}
