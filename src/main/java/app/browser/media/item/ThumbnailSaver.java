/*
 * Decodes an image file, rotates it by the given degrees and writes it back over the same file as
 * PNG via a .tmp file that is renamed into place. UI work is posted to the main handler. The
 * pager's progress dialog is dismissed on every path, but only a successful write reloads the
 * contact's messages into MediaSectionStore and refreshes the presenter. The pager is held weakly,
 * so once it is gone the posted task does nothing.
 */
package app.browser.media.item;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import app.browser.media.section.MediaSectionStore;
import app.media.SerializableItem;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AndroidUtils;

import com.lorvalix.view.browser.media.pager.BrowserMediaPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

public final class ThumbnailSaver implements Runnable {
    public final File file;
    public final int rotation;
    /**
     * Each posted task reads this reference and checks it for null before touching the pager.
     */
    public final WeakReference<BrowserMediaPager> pagerRef;
    /**
     * Token whose messages are reloaded after a successful save.
     */
    public final Token source;

    public ThumbnailSaver(
        final File file,
        final int rotation,
        final WeakReference<BrowserMediaPager> pagerRef,
        final Token source
    ) {
        this.file = file;
        this.rotation = rotation;
        this.pagerRef = pagerRef;
        this.source = source;
    }

    @Override
    public void run() {
        final Bitmap master = AndroidUtils.decodeBitmapFile(this.file);
        // rotate dereferences its input, so a failed decode skips it and reaches the null branch
        // below.
        final Bitmap bitmap = master == null ? null : rotate(master, rotation);
        if (bitmap == null) {
            final Runnable task = new Runnable() {
                @Override
                public void run() {
                    final BrowserMediaPager pager = pagerRef.get();
                    if (pager != null) {
                        pager.dismissProgressDialog();
                    }
                }
            };
            AndroidUtils.mainHandler.post(task);
        } else {
            // The rotated image overwrites the source file
            FileOutputStream stream = null;
            // Writing to a sibling .tmp file and renaming it keeps a partly written PNG from
            // replacing the original.
            final File temp = new File(file.getPath() + ".tmp");
            boolean saved = false;
            try {
                stream = new FileOutputStream(temp);
                // Quality 100 is ignored for lossless PNG. A failed write leaves the source file
                // intact, and the item list below is then not refreshed.
                saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    // A failed close may leave data unflushed, so it also marks the save as
                    // failed.
                    try { stream.close(); } catch (IOException e) {e.printStackTrace(); saved = false;}
                }
            }
            // The rename is tried only when compress and close both succeeded; if the write or the
            // rename fails, the temp file is deleted.
            saved = saved && temp.renameTo(file);
            if (!saved) {
                temp.delete();
            }
            final boolean written = saved;
            // The message list is loaded here, before posting, so the main-thread task only swaps
            // it into the store.
            final List<SerializableItem> items = SyncService.INSTANCE.messages.getMessagesForContact(this.source);
            final Runnable task = new Runnable() {
                @Override
                public void run() {
                    final BrowserMediaPager pager = pagerRef.get();
                    if (pager != null) {
                        pager.dismissProgressDialog();
                        if (written) {
                            MediaSectionStore.getInstance().setItems(items);
                            BrowserMediaPager.getPresenter(pager).refresh();
                        }
                    }
                }
            };
            AndroidUtils.mainHandler.post(task);
        }
    }

    private Bitmap rotate(final Bitmap bitmap, final int degree) {
        final Matrix rotateMatrix = new Matrix();
        // With 90 degrees, a 400x300 bitmap comes out 300x400, since createBitmap applies the
        // matrix to the whole source.
        rotateMatrix.postRotate(degree);
        final Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotateMatrix, false);
        return result;
    }
}
