/*
 * Opens a header's photo on a throttled click. When a thumbnail for the contact and data source
 * key exists on disk, it opens the image pager with the full profile file if that exists, and with
 * the thumbnail otherwise. With no thumbnail, it falls back to the photo menu, but only outside
 * BrowserSingle hosts that allow editing and have no sub-head text. The owner's contact and
 * dataSource must be set before a click.
 */
package app.browser.viewholder;

import android.view.View;

import com.lorvalix.view.browser.single.BrowserSingle;

import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.BaseContactActivity;
import app.contact.activity.ThrottledClickListener;
import app.sync2.SyncService;
import app.ui.util.ActivityLauncher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FileOpenClickListener extends ThrottledClickListener {
    public final HeaderViewHolder owner;
    public final String text;

    public FileOpenClickListener(HeaderViewHolder owner, String text) {
        this.owner = owner;
        this.text = text;
    }

    @Override
    public void onClicked(View v) {
        // The false flag is passed through to the cache as given. A null or missing file sends the
        // click to the menu branch.
        File thumbnail = SyncService.INSTANCE.attachmentCache.thumbnailFileOrFetch(owner.contact, owner.dataSource.getKey(), false);
        if (thumbnail != null && thumbnail.exists()) {
            File file = null;
            file = SyncService.INSTANCE.attachmentCache.fetchProfileFile(owner.contact, owner.dataSource.getKey());
            // The list always holds exactly one file. The full file is still passed as the
            // separate argument even when it is null or absent.
            ActivityLauncher.launchImagePager(owner.host.hostActivity, new ArrayList<File>(Collections.singletonList(file != null && file.exists() ? file : thumbnail)), file, text, null, owner.contact);
        } else {
            ActionBarActivityBase activity = owner.host.hostActivity;
            // The cast assumes the host is a BaseContactActivity.
            BaseContactActivity contactActivity = (BaseContactActivity) activity;
            if (!(activity instanceof BrowserSingle)) {
                if (contactActivity.canEdit() && contactActivity.getSubHeadText() == null)
                    HeaderViewHolder.showMenu(owner);
            }
        }
    }

}
