/*
 * Shows a pager of image files whose paths arrive in the launching intent, optionally tied to a
 * contact whose profile photo can be replaced. registerActions reads the "Images", "Titles" and
 * "ContactId" extras. createToolbar then picks the visible menu items from the screen-capture
 * setting and from whether that contact's photo is editable. onPageChanged writes the page title
 * and position into the status text. A new photo comes back as a 6709 result that starts an upload
 * task, and a matching refresh broadcast later swaps the shown file for the cached profile photo
 * through showPhotoFile.
 */
package com.lorvalix.view.browser.media.image;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import app.token.Token;
import app.util.TextUtils2;
import app.sync.model.FormattedText;
import app.sync.model.GroupItem;
import app.sync.model.SyncItem;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import chat.media.MediaGate;
import app.notify.contact.ChannelContact;
import app.notify.contact.ContactEntry;
import app.sync.task2.ProfilePhotoUploadTask;
import app.ui.util.ActivityLauncher;
import app.contact.activity.ActionToolbar;
import app.dialog.BaseMediaPagerActivity;
import app.dialog.MediaPagerAdapter;
import app.browser.media.section.image.ImageMenuListener;
import app.browser.media.section.image.ImagePagerAdapter;
import app.chat.forward.SingleUpdate;
import app.core.view.picker.result.FileResultHelper;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BrowserImagePager extends BaseMediaPagerActivity {
    /**
     * Contact whose photo is shown, parsed from the "ContactId" extra; whether it is null decides
     * between the set-photo and edit items and which upload target a 6709 result uses.
     */
    public Token contact;
    public CharSequence[] actionItems;
    /**
     * One File per "Images" path, in intent order, indexed by pager position in forward and
     * currentFile; left null when the extra is absent.
     */
    public List<File> files;
    /**
     * Fixed-size view over the "Titles" array, matched to pages by index.
     */
    public List<String> titles;

    @Override
    public void forward() {
        // Only the current page's file is shared, passed as a single file URI string.
        int position = pager.getCurrentItem();
        String file = files.get(position).toURI().toString();
        ActivityLauncher.openSelectorMain(this, -1, "ShareImages", new String[]{file}, true);
    }

    @Override
    public void registerActions(IntentFilter filter) {
        registerPageHandler(new SingleUpdate());

        // Images and titles are parsed before the base registerActions call; the contact and
        // action items are read after it.
        String[] imgFiles = getIntent().getStringArrayExtra("Images");
        if (imgFiles != null) {
            files = new ArrayList<>();
            for (String url : imgFiles) {
                File file = new File(url);
                files.add(file);
            }
        }

        String[] titleArray = getIntent().getStringArrayExtra("Titles");
        if (titleArray != null) {
            titles = Arrays.asList(titleArray);
        }

        super.registerActions(filter);

        filter.addAction("ProfilePhotoDownloadFailed");
        filter.addAction("ProfilePhotoUploadComplete");
        filter.addAction("RefreshGroup");

        magicStatus.setGravity(Gravity.CENTER);
        contact = ActivityLauncher.parseJidExtra(getIntent(), "ContactId");

        // Choices offered by the dialog that edit opens.
        actionItems = getResources().getStringArray(R.array.str_arr_select_image_items_with_photo);
    }

    @Override
    public void createToolbar(int currentPage) {
        super.createToolbar(currentPage);

        ActionToolbar toolbarController = getToolbar();
        toolbarController.applyStyle(ActionToolbar.ToolbarStyle.TRANSPARENT);

        String mediaName = getIntent().getStringExtra("Name");
        EmojiTextView title = (EmojiTextView) toolbarController.toolbar.findViewById(R.id.title);
        if (title != null) {
            if (mediaName != null && !mediaName.isEmpty()) {
                title.setVisibility(View.VISIBLE);
                title.setText(new FormattedText(mediaName));
            } else {
                title.setVisibility(View.GONE);
            }
        }

        // With screen capture blocked, share, forward and set-photo are hidden; set-photo is also
        // shown only when there is no contact.
        boolean isSecureMode = ActivityLauncher.getPrefStore().isBlockScreenCapture();
        getToolbar().setMenuItemVisible(R.id.menu_share, !isSecureMode);
        getToolbar().setMenuItemVisible(R.id.menu_forward, !isSecureMode);
        getToolbar().setMenuItemVisible(R.id.menu_set_photo, !isSecureMode && contact == null);

        // The group handler is fetched only for tokens that are neither type zero nor special, so
        // other tokens keep gci null and fail the membership test below.
        GroupItem gci = null;
        if (contact != null && !contact.isTypeZero() && !contact.isSpecial()) {
            gci = (GroupItem) SyncCentral.getChatHandler(contact);
        }
        // Editable when the contact is the single user, or when it is type one or a type two/three
        // group the current user belongs to and the visibility facade allows leaving it; a null
        // contact is never editable.
        boolean isEditable = contact != null && (contact.equals(ActivityLauncher.getSingleUserId()) || ((contact.isTypeOne() || (gci != null && contact.isTypeTwoOrThree() && ((ChannelContact) gci).isCurrentUserMember())) && SyncService.INSTANCE.visibilityFacade.channelVisibility.canLeave(contact)));
        getToolbar().setMenuItemVisible(R.id.menu_edit, isEditable);
    }

    @Override
    public void onPageChanged(int pagePosition) {
        MediaGate.setCurrent(null);
        pagerAdapter.refresh();

        // Status is written only while the titles list covers the page: title "Beach" on index 2
        // of 5 pages gives "Beach , 3 / 5", an empty title gives "3 / 5".
        if (titles != null && pagePosition < titles.size()) {
            StringBuilder img = new StringBuilder();
            String title = titles.get(pagePosition);
            if (!TextUtils2.isNullOrEmpty(title)) {
                img.append(title);
                img.append(" , ");
            }
            img.append(pagePosition + 1);
            img.append(" / ");
            img.append(pagerAdapter.getCount());

            magicStatus.setText(img.toString());
        }
    }

    @Override
    public MediaPagerAdapter createPagerAdapter() {
        return new ImagePagerAdapter(this);
    }

    @Override
    public File currentFile() {
        int position = pager.getCurrentItem();
        return files.get(position);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Progress is keyed by the contact's string plus "profile"; an entry left in the registry
        // shows the bar again on return.
        if (contact != null && SyncService.INSTANCE.progressRegistry.get(contact.toString() + "profile") != null)
            progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void edit() {
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setTitle(R.string.str_choose_an_action);
        build.setItems(actionItems, new ImageMenuListener(this));
        build.show();
    }

    @Override
    public void handleActivityResult(int request, Intent data) {
        // A 6709 result uploads for the contact when it is someone other than the single user,
        // otherwise with a null target, and returns so the base handler does not also see it.
        if (request == 6709) {
            File file = FileResultHelper.fromIntent(data);
            if (file != null)
                if (contact != null && !ActivityLauncher.getSingleUserId().equals(contact))
                    startBusyTask(new ProfilePhotoUploadTask(getActivityId(), file, contact));
                else startBusyTask(new ProfilePhotoUploadTask(getActivityId(), file, null));
            return;
        }
        super.handleActivityResult(request, data);
    }

    /**
     * Replaces every shown file with the one cached profile file; if the cache returns null or a
     * missing file, the current images stay.
     */
    public final void showPhotoFile(Token jid, String key) {
        File ff = SyncService.INSTANCE.attachmentCache.fetchProfileFile(jid, key);
        if (ff != null && ff.exists()) {
            files.clear();
            files.add(ff);
            pagerAdapter.refresh();
        }
    }

    @Override
    public void onBroadcast(Intent intent) {
        super.onBroadcast(intent);

        String action = intent.getAction();
        switch (action) {
            case "RefreshSingle":
            case "RefreshGroup": {
                Token jid = ActivityLauncher.pollIdFromString(intent.getStringExtra("ContactId"));
                // Broadcasts for other contacts are ignored.
                if ((Token.equalsNullSafe(jid, contact))) {
                    SyncItem ci = SyncCentral.getChatHandler(contact);
                    // With a handler the bar is hidden and its contact id and key select the file;
                    // with none, only the single user's own photo id is tried.
                    if (ci != null) {
                        progressBar.setVisibility(View.GONE);
                        showPhotoFile(((ContactEntry) ci).contactId, ci.getKey());
                    } else if (Token.equalsNullSafe(ActivityLauncher.getSingleUserId(), contact))
                        showPhotoFile(ActivityLauncher.getSingleUserId(), ActivityLauncher.getFavoriteCache().getPhotoId());
                }
                break;
            }

            case "ProfilePhotoDownloadFailed": {
                Token jid = ActivityLauncher.pollIdFromString(intent.getStringExtra("ContactId"));
                // A failed download for this contact only hides the progress bar.
                if (Token.equalsNullSafe(jid, contact))
                    progressBar.setVisibility(View.GONE);
                break;
            }

            // Upload completion is received but needs no action here.
            case "ProfilePhotoUploadComplete": {

                break;
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // No menu click is consumed here.
        return false;
    }
}
