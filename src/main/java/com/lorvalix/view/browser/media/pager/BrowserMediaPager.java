/*
 * Pages through the media messages of one chat, held in the shared MediaSectionStore singleton,
 * with toolbar actions to forward, delete, rotate, set as wallpaper or group icon, and open in a
 * gallery app. Each action turns the pager's current position into an index into the store's item
 * list and casts that entry to FileMessage. The chat id is read in registerActions. Setting a
 * group icon runs in two results: 1049 picks the group, then 6709 uploads the photo for it. finish
 * clears the store singleton when the grid flag is set.
 */
package com.lorvalix.view.browser.media.pager;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import contact.ProtocolConstants;
import app.token.Token;
import app.util.DateUtils2;
import app.ui.AndroidUtils;
import app.sync.model.SyncConstants;
import app.media.SerializableItem;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import chat.media.MediaGate;
import app.chat.store.FileMessage;
import app.sync.task2.ProfilePhotoUploadTask;
import app.wallpaper.WallpaperManager;
import app.ui.util.ActivityLauncher;
import app.contact.activity.ActionToolbar;
import app.dialog.BaseMediaPagerActivity;
import app.dialog.MediaPagerAdapter;
import app.browser.media.section.MediaSectionStore;
import app.browser.media.item.MediaBrowserPagerAdapter;
import app.browser.media.item.ThumbnailSaver;
import app.core.view.picker.result.FileResultHelper;

import com.lorvalix.R;
import com.lorvalix.view.selector.group.SelectorGroup;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class BrowserMediaPager extends BaseMediaPagerActivity implements ActionToolbar.ViewModuleAction, ActionToolbar.DeleteAction, ActionToolbar.WallpaperAction, ActionToolbar.GroupIconAction, ActionToolbar.ViewInGalleryAction, ActionToolbar.RotateLeftAction, ActionToolbar.RotateRightAction {
    /**
     * Chat whose media is paged, from the "ChatId" extra; used for forwarding, deletion, rotation
     * and reopening the grid.
     */
    public Token chat;
    /**
     * Group picked by the 1049 result and used as the 6709 upload target; stays null until a group
     * is picked.
     */
    public Token selectedContact;
    /**
     * Most recent rotation task posted to the sync service.
     */
    public Runnable rotateTask;

    public static MediaPagerAdapter getPresenter(BrowserMediaPager pager) {
        return pager.pagerAdapter;
    }

    @Override
    public void forward() {
        int position = pager.getCurrentItem();
        FileMessage noteItem = (FileMessage) MediaSectionStore.getInstance().getItems().get(position);
        // Forwarding passes the message's row id, not the file.
        ActivityLauncher.forwardMessages(this, chat, new long[]{noteItem.rowId});
    }

    @Override
    public void setWallpaper() {
        WallpaperManager wallpaperManager = SyncService.INSTANCE.wallpaperManager;
        File file = currentFile();
        // Nothing is applied when there is no current file.
        if (file != null) {
            wallpaperManager.apply(WallpaperManager.WallpaperType.Image, file.getAbsolutePath());
        }
    }

    @Override
    public void createToolbar(int currentPage) {
        super.createToolbar(currentPage);
        Toolbar toolbar = getToolbar().toolbar;
        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.TRANSPARENT);

        if (toolbar != null) {
            // Edit is always hidden here; delete, share and set-photo move to the overflow menu,
            // then share, forward and set-photo are hidden while screen capture is blocked.
            toolbar.getMenu().findItem(R.id.menu_edit).setVisible(false);
            toolbar.getMenu().findItem(R.id.menu_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            toolbar.getMenu().findItem(R.id.menu_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            toolbar.getMenu().findItem(R.id.menu_set_photo).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            boolean isSecureMode = ActivityLauncher.getPrefStore().isBlockScreenCapture();
            getToolbar().setMenuItemVisible(R.id.menu_share, !isSecureMode);
            getToolbar().setMenuItemVisible(R.id.menu_forward, !isSecureMode);
            getToolbar().setMenuItemVisible(R.id.menu_set_photo, !isSecureMode);
        }
    }

    @Override
    public void onPageChanged(int pagePosition) {
        MediaGate.setCurrent(null);
        pagerAdapter.refresh();

        SerializableItem item = ((MediaBrowserPagerAdapter) pagerAdapter).getItem(pagePosition);
        // Counter is 1-based, e.g. index 2 of 7 shows "3 / 7".
        titleText.setText(String.format("%d / %d", pagePosition + 1, pagerAdapter.getCount()));

        if (item != null) {
            FileMessage noteItem = (FileMessage) item;
            // File-type messages in a channel are labelled with the channel's name; every other
            // message with its sender's, followed by the localized time.
            if (ProtocolConstants.isChannelToken(noteItem.chatJid) && SyncConstants.isFileType(noteItem.type)) {
                magicStatus.setText(SyncCentral.getDisplayLabel(noteItem.chatJid) + ", " + DateUtils2.formatLocalized(noteItem.timestamp));
            } else {
                magicStatus.setText(SyncCentral.getDisplayLabel(noteItem.senderJid) + ", " + DateUtils2.formatLocalized(noteItem.timestamp));
            }
        }
    }

    @Override
    public void finish() {
        // With the grid flag set, the shared store instance is dropped on close.
        if (MediaSectionStore.getInstance().openGrid) {
            MediaSectionStore.instance = null;
        }

        super.finish();
    }

    @Override
    public MediaPagerAdapter createPagerAdapter() {
        return new MediaBrowserPagerAdapter(this);
    }

    @Override
    public File currentFile() {
        int position = pager.getCurrentItem();
        FileMessage item = (FileMessage) MediaSectionStore.getInstance().getItems().get(position);
        return item.file;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Delete, set-photo and share clicks are consumed with true; all others return false.
        switch (menuItem.getItemId()) {
            case R.id.menu_delete:
            case R.id.menu_set_photo:
            case R.id.menu_share:
                return true;
        }

        return false;
    }

    @Override
    public void viewInGallery() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(AndroidUtils.getFileUri(this, currentFile()), "image/*");
        startActivity(intent);
    }

    @Override
    public void rotateRight() {
        rotate(RotateDirection.RIGHT);
    }

    @Override
    public void rotateLeft() {
        rotate(RotateDirection.LEFT);
    }

    @Override
    public void deleteItem() {
        int position = pager.getCurrentItem();
        List<SerializableItem> items = MediaSectionStore.getInstance().getItems();

        // The message is removed from the store's list, deleted by row id, and the list is written
        // back before the adapter refreshes.
        FileMessage noteItem = (FileMessage) items.remove(position);
        SyncCentral.deleteMessages(chat, new long[]{noteItem.rowId});
        MediaSectionStore.getInstance().setItems(items);

        pagerAdapter.refresh();

        // The pager moves to the nearest remaining page: removing index 2 of 3 leaves 2 items and
        // shows index 1; removing the only item gives -1 and closes.
        int itemPos = Math.min(position, items.size() - 1);
        if (itemPos < 0)
            finish();
        else
            onPageChanged(itemPos);
    }

    @Override
    public void setGroupIcon() {
        Resources resources = getResources();
        Intent intentFwd = new Intent(this, SelectorGroup.class);
        intentFwd.putExtra("Title", resources.getString(R.string.str_select_group));
        // The 1049 result is handled in handleActivityResult.
        startActivityForResult(intentFwd, 1049);
    }

    @Override
    public void viewModule() {
        // With the grid flag set, the flag is cleared and the chat's grid is loaded and opened;
        // the pager always finishes.
        if (MediaSectionStore.getInstance().openGrid) {
            MediaSectionStore.getInstance().openGrid = false;
            MediaSectionStore.getInstance().loadAndOpen(getActivityId(), chat, null);
        }
        finish();
    }

    @Override
    public void registerActions(IntentFilter filter) {
        super.registerActions(filter);
        chat = ActivityLauncher.parseJidExtra(getIntent(), "ChatId");
    }

    @Override
    public void edit() {}

    public final void rotate(RotateDirection direction) {
        File file = currentFile();
        // LEFT rotates by -90 degrees, RIGHT by 90.
        int degree = direction == RotateDirection.LEFT ? -90 : 90;

        showProgress(R.string.str_working);
        // The saver holds only a weak reference to this activity, so the posted task does not keep
        // a closed pager alive.
        rotateTask = new ThumbnailSaver(file, degree, new WeakReference<>(this), chat);
        SyncService.postNormal("rotateFile", rotateTask);
    }

    @Override
    public void handleActivityResult(int request, Intent data) {
        // The base handler runs first for every request.
        super.handleActivityResult(request, data);
        // 1049: group chosen in SelectorGroup
        if (request == 1049) {
            // The chosen group is kept so that a later 6709 crop result uploads the photo as that
            // group's icon. The current image is then sent on for cropping.
            selectedContact = ActivityLauncher.pollIdFromString(data.getStringExtra("ContactId"));
            acceptProfileImage(currentFile(), null);
        } else if (request == 6709) {
            // Upload target is the group picked earlier, or null when none was picked.
            File file = FileResultHelper.fromIntent(data);
            if (file != null)
                startBusyTask(new ProfilePhotoUploadTask(getActivityId(), file, selectedContact));
        }
    }

    /**
     * Direction for rotate, mapped to -90 or 90 degrees.
     */
    public enum RotateDirection {
        LEFT, RIGHT
    }
}
