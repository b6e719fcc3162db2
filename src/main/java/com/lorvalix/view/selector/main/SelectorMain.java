/*
 * An Android activity that lets the user pick recipients (recent chats, single chats, channels and
 * contacts) and then forwards messages, shares files or text to them, or returns the picked
 * contacts, depending on the "Action" intent extra. registerActions reads the intent extras, may
 * start ShareDataTask to copy shared files into the media cache, builds the SelectorAdapter around
 * the shared selectionManager and wires the floating action button. refreshLists rebuilds the four
 * loaders into one data source, and addSelectedChip and removeSelectedChip mirror the selection as
 * chips in a horizontal strip. sendAndFinish is the common exit: it waits for file copying when
 * needed, then posts a delayed sync task for the action or opens the poll creator through
 * sendSharedMedia, and finishes with RESULT_OK. sharedPaths is filled by the background task and
 * read by the sending and cleanup code.
 */
package com.lorvalix.view.selector.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.sync.model.SyncItem;
import app.library.tree.FilterNode;
import app.library.tree.Item;
import app.library.tree.ItemContainer;
import app.library.tree.ItemGroup;
import app.library.tree.ItemSet;
import app.library.tree.SearchableItem;
import app.media.ComparablePlayable;
import app.ui.util.ActivityLauncher;
import app.sync2.ChatUpdateTask;
import app.sync2.DeleteFilesTask;
import app.sync2.FileUriTask;
import app.sync2.FileSyncTask;
import app.sync2.MessageReceiveTask;
import app.sync2.SendMessagesTask;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.sync2.UriOpenTask;
import app.sync2.UriSyncTask;
import app.image.loader.BitmapLoader;
import app.image.loader.ImageLoader;
import app.task.send.PhoneDirQueryTask;
import app.chat.store.ChatMessage;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.contact.activity.ThrottledClickListener;
import app.contact.activity.ActionToolbar;
import app.ui.selector.BaseActivity;
import app.chat.send.AttachmentMessage;
import app.chat.send.DocumentItem;
import app.chat.send.ImageItem;
import app.chat.send.TextItem;
import app.chat.send.VideoItem;
import app.ui.arrow.ArrowHelper;
import app.creator.poll.PollBuilder;
import app.creator.poll.PollSession;
import app.main.tabs.ItemSelectionListener;
import app.main.tabs.channels.ChannelQuery;
import app.chat.loader.ChatListLoader;
import app.main.cache.ChatLoader;
import app.main.recent.RecentListLoader;
import app.selector.adapter.SelectorAdapter;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import contact.ProtocolConstants;
import app.poll.vote.PollState;
import app.form.logic.Field2;
import app.form.logic.Marker;
import app.token.Token;
import app.util.ArrayUtils;
import app.util.ColorPalette;
import app.util.Utils;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SelectorMain extends BaseActivity implements ItemSelectionListener, ActionToolbar.SearchListener, ActionToolbar.DoneAction, ActionToolbar.SendAction, ArrowHelper.Listener {
    /**
     * Starts from the "ExcludePoll" extra, can only be raised to true by checkExcludePoll, and is
     * passed to RecentListLoader on every refresh.
     */
    public boolean excludePoll = false;
    public boolean stubMainActivity;

    public LinearLayout selectedContainer;
    public LinearLayout selectedChips;

    public HorizontalScrollView scrollView;

    public RecentListLoader recentLoader;
    public ChatListLoader singleList;
    public ChannelQuery channelList;
    public ChatLoader contactsList;

    public SelectorAdapter tabsPager;
    public ItemSet selectionManager = new ItemSet();

    public FloatingActionButton fab;
    public RelativeLayout sharePostContainer;

    public boolean isForward;
    public boolean isForwardChannel;

    //share modules
    public boolean isShareIntent;
    /**
     * Set to true only in ShareDataTask.onPostExecute; until then sendAndFinish will not send file
     * shares and waits for the copy instead.
     */
    public boolean sharePrepared = false;
    /**
     * Starts empty; ShareDataTask appends one absolute cache path per file it manages to copy, so
     * it can end up shorter than the "Params" extra when items fail.
     */
    public String[] sharedPaths = new String[0];
    public ShareDataTask shareTask;
    public CheckBox shareAsPostCheck;
    /**
     * Decides whether the share-as-post checkbox row is shown when the first chip opens the
     * selection strip.
     */
    public boolean isShareMode = false;

    public String action;
    public Token chat;
    public long[] selectionIds;

    /**
     * Only ever sets the flag to true; any other case leaves the current value. Examples: two
     * files under ShareImages give true, one file under ShareVideo gives true, one file under
     * ShareMultipleTypeFiles falls through, and ShareTexts gives true whatever the path count.
     */
    public final void updateShareMode() {
        if (sharedPaths.length > 1 && Utils.equalsSafe(action, "ShareImages")) {
            isShareMode = true;
        } else if (sharedPaths.length == 1 && !Utils.equalsSafe(action, "ShareMultipleTypeFiles")) {
            isShareMode = true;
        } else if (Utils.equalsSafe(action, "ShareTexts")) {
            isShareMode = true;
        }
    }

    @Override
    public void createToolbar(int level) {
        super.createToolbar(level);

        ActionToolbar toolbarController = getToolbar();
        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);

        // Forwarding and plain multi-selection show the send menu item, while share actions and
        // the two contact-picking actions show the done item instead.
        if (!isShareIntent && !Utils.equalsSafe(action, "SelectContact") && !Utils.equalsSafe(action, "ACTION_SELECT_CONTACT_POST_SEARCH")) {
            toolbarController.setMenuItemVisible(R.id.menu_send, true);
            toolbarController.setMenuItemVisible(R.id.menu_done, false);
            if (isForward){
                toolbarController.setTitle(getResources().getString(R.string.str_forward_to));
            }else{
                toolbarController.setTitle(getResources().getString(R.string.str_select_contacts));
            }

        } else {
            int titleId;

            if (isShareIntent) {
                titleId = R.string.str_share_with;
            } else if (!Utils.equalsSafe(action, "SelectContact")) {
                titleId = R.string.str_select_contact;
            } else {
                titleId = R.string.str_select_contacts;
            }

            toolbarController.setTitle(getResources().getString(titleId));
            toolbarController.setMenuItemVisible(R.id.menu_send, false);
            toolbarController.setMenuItemVisible(R.id.menu_done, true);
        }

    }

    /**
     * Both branches clear the scroll flags of the toolbar container, so the app bar stays pinned
     * whether or not the button is shown.
     */
    public final void setFabVisible(boolean visible) {
        final AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) findViewById(R.id.toolbarContainer).getLayoutParams();
        if (visible) {
            fab.show();
            fab.setColorFilter(getResources().getColor(R.color.bkg_primary));
            params.setScrollFlags(0);
        } else {
            fab.hide();
            params.setScrollFlags(0);
        }
    }

    @Override
    public void onHide() {
        // The button comes back only while the search field is open; onShow hides it
        // unconditionally.
        if (getToolbar().isSearchVisible()) fab.show();
    }

    @Override
    public void onShow() {
        fab.hide();
    }

    @Override
    public void registerActions(IntentFilter filter) {

        // Queues a phone directory query on every start; the same task is queued again when
        // permission request 1027 comes back with an empty set.
        SyncService.INSTANCE.downloadQueue.enqueue(new PhoneDirQueryTask(false));

        //get chat id and selected chat Ids
        chat = ActivityLauncher.parseJidExtra(getIntent(), "ChatId");
        excludePoll = getIntent().getBooleanExtra("ExcludePoll", false);
        Token[] selectedChats = ActivityLauncher.getPollIdsExtra(getIntent(), "SelectedChats");
        action = getIntent().getStringExtra("Action");
        selectionIds = getIntent().getLongArrayExtra("Selection");

        // Six share actions are recognised; all of them except ShareTexts carry file URIs in the
        // "Params" extra.
        isShareIntent = Utils.equalsSafe(action, "ShareImages") || Utils.equalsSafe(action, "ShareTexts") || Utils.equalsSafe(action, "ShareVideo")
                || Utils.equalsSafe(action, "ShareAudio") || Utils.equalsSafe(action, "ShareDocument") || Utils.equalsSafe(action, "ShareMultipleTypeFiles");

        if (isShareIntent && !Utils.equalsSafe(action, "ShareTexts")) {
            final String[] params = getIntent().getStringArrayExtra("Params");
            shareTask = new ShareDataTask(params);

            //get permission
            if (ActivityLauncher.checkPermissions(1028)) {
                shareTask.execute();
            }

        } else if (isShareIntent) {
            // Text shares need no copying, so the share mode is decided immediately; file shares
            // decide it in onPostExecute once sharedPaths is filled.
            updateShareMode();
        }

        isForwardChannel = Utils.equalsSafe(action, "ForwardChannel");

        // Share actions also count as forwarding; the flag picks the "forward to" title in
        // createToolbar's non-share branch.
        isForward = Utils.equalsSafe(action, "ForwardMessages") || isShareIntent || isForwardChannel;
        stubMainActivity = getIntent().getBooleanExtra("StubMainActivity", false);
        getIntent().putExtra("Title", getResources().getString(R.string.str_select_contacts));

        // These refresh actions are registered on the filter, but onBroadcast ignores every
        // intent, so the lists are rebuilt on resume instead.
        filter.addAction("RefreshSingles");
        filter.addAction("RefreshGroups");
        filter.addAction("RefreshRecents");
        filter.addAction("RefreshPoll");
        filter.addAction("RefreshPollList");
        filter.addAction("RefreshSingle");
        filter.addAction("RefreshOnline");
        filter.addAction("RefreshGroup");
        filter.addAction("RefreshMessage");
        filter.addAction("RefreshMessages");

        final Set<Token> selectedChatSet;
        // A missing "SelectedChats" extra passes null to the adapter rather than an empty set.
        if (selectedChats != null) {
            selectedChatSet = new HashSet<Token>(selectedChats.length);
            Collections.addAll(selectedChatSet, selectedChats);
        } else {
            selectedChatSet = null;
        }

        tabsPager = new SelectorAdapter(this, R.layout.base_wizard_tabs_pager, selectionManager, selectedChatSet);
        setContentView(tabsPager.inflateView());

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the permission is not yet granted, the press is dropped here and
                // onPermissionsHandled calls sendAndFinish once request 1028 resolves with an
                // empty set.
                if (!ActivityLauncher.ensureGranted(SelectorMain.this, 1028)) return;
                sendAndFinish();
            }
        });
        // action is dereferenced directly here, so this path expects the "Action" extra to be
        // present.
        if (isShareIntent || action.equals("SelectContact") || action.equals("ACTION_SELECT_CONTACT_POST_SEARCH")) {
            fab.setImageResource(R.drawable.ic_ab_done);
            fab.setColorFilter(null);
        } else {
            fab.setImageResource(R.drawable.ic_ab_send);
            fab.setColorFilter(null);
        }

        // Besides deciding the poll exclusion, this performs the first list build, since
        // checkExcludePoll ends with refreshLists.
        checkExcludePoll();

        scrollView = (HorizontalScrollView) findViewById(R.id.selectorHorizontalScrollView);
        selectedContainer = (LinearLayout) findViewById(R.id.scrollViewContainer);
        selectedChips = (LinearLayout) findViewById(R.id.selectorSingleContainer);

        shareAsPostCheck = (CheckBox) findViewById(R.id.checkShareAsPost);
        sharePostContainer = (RelativeLayout) findViewById(R.id.share_as_post_container);
    }

    @Override
    public void onPause() {
        super.onPause();
        //hide keyboard
        AndroidUtils.hideKeyboard(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lists are rebuilt on every resume, so data changed in another screen is picked up.
        refreshLists();
    }

    @Override
    public void onPermissionsHandled(int requestCode, Set<String> permissions) {
        super.onPermissionsHandled(requestCode, permissions);
        // Follow-up work runs only when the handled permission set comes back empty; 1027
        // re-queues the directory query and 1028 retries the send.
        if (permissions.isEmpty()) {
            switch (requestCode) {
                case 1027:
                    SyncService.INSTANCE.downloadQueue.enqueue(new PhoneDirQueryTask(false));
                    break;
                case 1028:
                    sendAndFinish();
                    break;
            }
        }
    }

    /**
     * With a message selection, polls are excluded if any cached selected message has group 40,
     * and messages missing from the cache are skipped; for example ids {5, 9} where 9 has group 40
     * set the flag and end the loop. Without a selection, the chat's own type decides it.
     */
    public void checkExcludePoll() {
        //if we have a known selection, we need to scan it for polls
        if (selectionIds != null && selectionIds.length != 0) {
            for (long mid : selectionIds) {
                ComparablePlayable m = SyncService.INSTANCE.messages.getCachedMessage(chat, mid);
                if (m != null && ((ChatMessage) m).group == 40) {
                    excludePoll = true;
                    break;
                }
            }
        } else {
            boolean isGroup = (chat != null) && chat.isTypeTwoOrThree() && SyncCentral.isPollSubscribed(chat);
            boolean isChannel = ((chat != null) && (chat.isTypeFourOrFive()));

            // ORed with the current value, so a true from the intent extra is never cleared here.
            excludePoll = excludePoll || isGroup || isChannel;
        }

        refreshLists();
    }

    public final void sendAndFinish() {
        final Intent resultIntent = getIntent();
        // With nothing selected every branch is skipped and the activity simply finishes with
        // RESULT_OK and the unchanged intent.
        if (selectionManager.size() > 0) {
            // If the files are not copied yet, the task is started when still PENDING and a
            // progress dialog is attached; onPostExecute sees that dialog showing, dismisses it
            // and calls this method again with sharePrepared true.
            if (isShareIntent && !sharePrepared && !Utils.equalsSafe(action, "ShareTexts")) {
                if (shareTask.getStatus() == AsyncTask.Status.PENDING) shareTask.execute();
                shareTask.progress = ActivityLauncher.createProgressDialog(SelectorMain.this, getString(R.string.str_working));
                shareTask.progress.show();
                return;
            }

            final Token[] recipients = selectionManager.toSources();

            if (Utils.equalsSafe(action, "SelectContact")) {
                for (Token r : recipients) {
                    // A type-four-or-five token is only accepted as the sole recipient; for
                    // example one channel plus one contact shows the error toast and keeps the
                    // screen open.
                    if (r.isTypeFourOrFive() && recipients.length > 1) {
                        AndroidUtils.makeCenteredToast(getString(R.string.str_event_select_contact_error_msg));
                        return;
                    }
                }
                // The picked recipients are encoded into the result intent under "ContactIdList".
                ActivityLauncher.putEncodedUsersExtra(resultIntent, "ContactIdList", recipients);

            } else {
                // Except when sharing as a post, the chat of the first recipient is opened.
                if (!shareAsPostCheck.isChecked())
                    ActivityLauncher.openChat(SelectorMain.this, recipients[0], true, false);
            }

            if (Utils.equalsSafe(action, "ForwardChannel")) {
                final Token[] sourceChat = new Token[]{chat};
                // Work is posted to SyncService with a 300 ms delay, so it continues after
                // finish() closes this activity.
                SyncService.postDelayed("SyncCentral.sendSyncItem", new ChatUpdateTask(recipients, sourceChat), 300);
            } else if (Utils.equalsSafe(action, "ForwardMessages")) {
                final Token sourceChat = chat;
                final long[] messages = selectionIds;
                SyncService.postDelayed("SyncCentral.forwardMessages", new MessageReceiveTask(recipients, sourceChat, messages), 300);
            } else if (Utils.equalsSafe(action, "ShareImages")) {
                if (!shareAsPostCheck.isChecked()) {
                    final String[] uris = sharedPaths;
                    SyncService.postDelayed("SelectorMain.sendImages", new UriSyncTask(uris, recipients), 300);
                } else {
                    sendSharedMedia((byte) 36, sharedPaths, recipients);
                }
            } else if (Utils.equalsSafe(action, "ShareVideo")) {
                if (!shareAsPostCheck.isChecked()) {
                    final String[] uris = sharedPaths;
                    SyncService.postDelayed("SelectorMain.sendVideo", new FileSyncTask(uris, recipients), 300);
                } else {
                    sendSharedMedia((byte) 35, sharedPaths, recipients);
                }
            } else if (Utils.equalsSafe(action, "ShareAudio")) {
                if (!shareAsPostCheck.isChecked()) {
                    final String[] uris = sharedPaths;
                    SyncService.postDelayed("SelectorMain.sendAudio", new UriOpenTask(uris, recipients), 300);
                } else {
                    sendSharedMedia((byte) 34, sharedPaths, recipients);
                }
            } else if (Utils.equalsSafe(action, "ShareDocument")) {
                if (!shareAsPostCheck.isChecked()) {
                    final String[] uris = sharedPaths;
                    SyncService.postDelayed("SelectorMain.sendDocument", new FileUriTask(uris, recipients), 300);
                } else {
                    sendSharedMedia((byte) 43, sharedPaths, recipients);
                }
            } else if (Utils.equalsSafe(action, "ShareMultipleTypeFiles")) {

                // Each file is classified by the MIME type of its path and gets its own task;
                // text/plain is sent as a document and files with a null or unmatched type are
                // skipped.
                for (String filePath : sharedPaths) {
                    File file = new File(filePath);
                    Uri uri = Uri.fromFile(file);
                    String mime = AndroidUtils.getMimeType(uri);

                    if (mime != null) {
                        if (mime.startsWith("image/")) {
                            final String[] uris = new String[]{filePath};
                            SyncService.postDelayed("SelectorMain.sendImages", new UriSyncTask(uris, recipients), 300);

                        } else if (mime.startsWith("video/")) {
                            final String[] uris = new String[]{filePath};
                            SyncService.postDelayed("SelectorMain.sendVideo", new FileSyncTask(uris, recipients), 300);

                        } else if (mime.startsWith("application/") || mime.startsWith("text/plain")) {
                            final String[] uris = new String[]{filePath};
                            SyncService.postDelayed("SelectorMain.sendDocument", new FileUriTask(uris, recipients), 300);

                        } else if (mime.startsWith("audio/")) {
                            final String[] uris = new String[]{filePath};
                            SyncService.postDelayed("SelectorMain.sendAudio", new UriOpenTask(uris, recipients), 300);
                        }
                    }
                }

            } else if (Utils.equalsSafe(action, "ShareTexts")) {
                // Text shares read "Params" again here because their content was never copied into
                // sharedPaths.
                final String[] params = getIntent().getStringArrayExtra("Params");
                if (!shareAsPostCheck.isChecked()) {
                    SyncService.postDelayed("SelectorMain.sendText", new SendMessagesTask(params, recipients), 300);
                } else {
                    sendSharedMedia((byte) 32, params, recipients);
                }
            }
        }

        // The result is the launching intent itself, with "ContactIdList" added only for
        // SelectContact.
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Builds a poll state whose detail lines hold the shared content, turns it into a Marker and
     * launches the poll creator for the recipients with request code 1039. Only type 36 walks
     * every path; the others use the first element. When copying into the attachment cache fails
     * no line is added and dirty is not set here.
     */
    public final void sendSharedMedia(Byte msgType, String[] filePath, Token[] recipients) {
        PollBuilder builder = new PollBuilder();

        // msgType is a boxed Byte, so each comparison unboxes it; the caller always passes one of
        // 43, 34, 36, 35 or 32.
        if (msgType == 43) {
            builder.state.msgType = 43;

            DocumentItem fileMessage = new DocumentItem(Uri.fromFile(new File(filePath[0])), null);
            File diskFile = fileMessage.getCacheFile();

            if (SyncService.INSTANCE.attachmentCache.saveUriToFile(fileMessage.uri, diskFile)) {
                Field2 attachFile = new Field2(fileMessage.messageType, fileMessage.describeFile(diskFile));
                builder.state.dirty = true;
                builder.state.detailLines.add(attachFile);
            }

        } else if (msgType == 34) {
            builder.state.msgType = 34;

            AttachmentMessage fileMessage = new AttachmentMessage(Uri.fromFile(new File(filePath[0])), null);
            File diskFile = fileMessage.getCacheFile();

            if (SyncService.INSTANCE.attachmentCache.saveUriToFile(fileMessage.uri, diskFile)) {
                Field2 attachFile = new Field2(fileMessage.messageType, fileMessage.buildFileMessage(diskFile));
                builder.state.dirty = true;
                builder.state.detailLines.add(attachFile);
            }

        } else if (msgType == 36) {
            builder.state.msgType = 36;

            for (String stringUri : filePath) {
                ImageItem imagea = new ImageItem(Uri.fromFile(new File(stringUri)), null);
                File diskFile = imagea.getCacheFile();

                if (SyncService.INSTANCE.attachmentCache.saveUriToFile(imagea.uri, diskFile)) {
                    Field2 imagef = new Field2(imagea.messageType, imagea.describeFile(diskFile));
                    builder.state.dirty = true;
                    builder.state.detailLines.add(imagef);
                }
            }

        } else if (msgType == 35) {
            builder.state.msgType = 35;

            VideoItem videoa = new VideoItem(Uri.fromFile(new File(filePath[0])), null);
            // Unlike the other types, video is copied to a fresh random ".mp4" name in the private
            // typed directory instead of the item's getCacheFile.
            String fileId = AndroidUtils.generateRandomId() + ".mp4";
            File diskFile = SyncService.INSTANCE.attachmentCache.privateTypedFile(videoa.messageType, fileId);

            if (SyncService.INSTANCE.attachmentCache.saveUriToFile(Uri.fromFile(videoa.file), diskFile)) {
                Field2 videof = new Field2(videoa.messageType, videoa.describeFile(diskFile));
                builder.state.dirty = true;
                builder.state.detailLines.add(videof);
            }
        } else if (msgType == 32) {
            builder.state.msgType = 32;

            // Only the first text parameter becomes the post's content.
            TextItem textMsg = new TextItem(filePath[0], null);
            Field2 textf = new Field2(textMsg.messageType, textMsg.text);
            builder.state.dirty = true;
            builder.state.detailLines.add(textf);
        }

        Marker afterSent = builder.buildPoll(false, false);

        PollSession session = new PollSession();
        session.marker = afterSent;
        session.targets = recipients;
        session.dirty = builder.state.dirty;

        session.requestCode = 1039;
        ActivityLauncher.launchCreatorPoll(this, session);
    }

    /**
     * Synchronized together with removeSelectedChip so additions and removals on the chip strip do
     * not interleave.
     */
    public synchronized void addSelectedChip(Token source, Item item) {
        boolean isGroup = ProtocolConstants.isPollToken(source);

        final Object stem;
        // Poll tokens are looked up in dbPollCentral and other tokens through their chat handler;
        // when neither yields an object no chip is made.
        if (isGroup) stem = SyncService.INSTANCE.dbPollCentral.fetch(source);
        else stem = SyncCentral.getChatHandler(source);
        if (stem == null) return;

        for (int i = 0; i < selectedChips.getChildCount(); i++) {
            // Chips store their Item as the view tag, and an equal item already present stops a
            // duplicate chip.
            if (((Item) selectedChips.getChildAt(i).getTag()).equals(item)) return;
        }

        View chip = getLayoutInflater().inflate(R.layout.base_icon_cancellable, selectedChips, false);
        chip.setTag(item);
        // Kept invisible until animateScaleIn below shows it.
        chip.setVisibility(View.INVISIBLE);
        selectedChips.addView(chip);

        chip.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onClicked(View clicked) {
                // Tapping a chip deselects the item in the adapter, refreshes it, updates the
                // subtitle (which may collapse the strip) and then removes the chip.
                tabsPager.setSelected(item, false);
                tabsPager.refreshOnIdle();
                updateSelectionTitle();
                selectedChips.removeView(clicked);
            }
        });

        final ImageView photo = (ImageView) chip.findViewById(R.id.photo);
        final EmojiTextView name = (EmojiTextView) chip.findViewById(R.id.name);

        String nameText = SyncCentral.getDisplayLabel(source);
        // Only the first word of the label is shown, for example "Blue Team" becomes "Blue"; a
        // null label stays null.
        int codi = nameText == null ? -1 : nameText.indexOf(" ");
        if (codi != -1) nameText = nameText.substring(0, codi);

        ActivityLauncher.setEmojiText(name, nameText);

        if (isGroup) {
            PollState state = (PollState) stem;
            Drawable logo = BitmapLoader.pollTypeDrawable(state.getPollType());

            photo.setImageDrawable(null);
            if (logo != null) {
                photo.setBackgroundResource(R.drawable.bkg_circle_poll_type);
                photo.setImageDrawable(logo);
                photo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }

        } else {
            photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Whether the token is missing from dbPollCentral is handed to thumbnailFile, and the
            // resulting file is loaded as a circle-cropped square of button size with a letter
            // placeholder.
            boolean notCached = SyncService.INSTANCE.dbPollCentral.lookup(source) == null;
            File image = SyncService.INSTANCE.attachmentCache.thumbnailFile((SyncItem) stem, notCached);

            final int size = AndroidUtils.getButtonSize();

            RequestBuilder<Drawable> request = ImageLoader.loadDrawable(this, image);
            request.apply(RequestOptions.circleCropTransform().override(size, size)
                    .placeholder(BitmapLoader.createLetterDrawable(nameText, getResources().getColor(R.color.bkg_primary), ColorPalette.colorFor(source))));
            request.into(photo);
        }

        AndroidUtils.animateScaleIn(chip, 250, 250);

        // Scrolls to the right end after 250 ms, the same delay used by the scale-in animation, so
        // the new chip is in view.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        }, 250);

        // The first chip expands the strip from height 0 to its measured height; the share-as-post
        // row is shown only in share mode.
        if (selectedContainer.getVisibility() == View.GONE) {
            sharePostContainer.setVisibility(isShareMode ? View.VISIBLE : View.GONE);

            selectedContainer.setVisibility(View.VISIBLE);

            selectedContainer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            AndroidUtils.animateIntValue(selectedContainer, 0, 0, selectedContainer.getMeasuredHeight(), null);
        }

        final ActionToolbar toolbarController = getToolbar();
        // A pick made while searching clears the search text.
        if (toolbarController != null && toolbarController.isSearchVisible()) {
            final EditText searchText = toolbarController.getSearchText();
            if (searchText != null) searchText.setText("");
        }
    }

    /**
     * Chips are matched by getItemId rather than equals, and the strip collapses once the
     * selection is empty.
     */
    public synchronized void removeSelectedChip(Item item) {
        for (int i = 0, n = 0; i < selectedChips.getChildCount(); i++) {
            if (((Item) selectedChips.getChildAt(i).getTag()).getItemId() == item.getItemId()) {
                View chip = selectedChips.getChildAt(n);
                selectedChips.removeView(chip);

                break;
            }
            n++;
        }

        if (selectionManager.size() <= 0) {
            hideSelectedContainer();
        }
    }

    /**
     * Selection callbacks are ignored here; chip handling is driven through addSelectedChip and
     * removeSelectedChip.
     */
    @Override
    public void onItemSelected(RecyclerView parent, Item item, boolean initial) {}

    @Override
    public void onItemDeselected(RecyclerView parent, Item item, boolean initial) {}

    @Override
    public void onBroadcast(Intent intent) {}

    @Override
    public void onSearchQueryChanged(String query) {
        ((FilterNode) tabsPager.dataSource).setQuery(query);
        tabsPager.refresh();
    }

    @Override
    public void done() {
        if (!ActivityLauncher.ensureGranted(this, 1028)) return;
        sendAndFinish();
    }

    @Override
    public void send() {
        // Delegates to done so the menu send and done actions pass the same permission gate.
        done();
    }

    @Override
    public void onSearchAction() {}

    @Override
    public void onSearchToggled(boolean show) {
        // The button is hidden while the search field is open and shown again when it closes.
        if (!show) setFabVisible(true);
        else setFabVisible(false);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search and leaves the screen only on a later press.
        if (getToolbar().isSearchVisible()) getToolbar().closeSearch();
        else {
            //delete tmp-files unless a cancelled task deletes them
            if (shareTask == null || shareTask.getStatus() != AsyncTask.Status.RUNNING || !shareTask.cancel(true)) {
                // cancel(true) is attempted only for a RUNNING task; when it succeeds onCancelled
                // deletes the copies, otherwise they are deleted here.
                final String[] uris = sharedPaths;
                SyncService.postNormal("SelectorMain.deleteCacheFiles", new DeleteFilesTask(uris));
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onCloseAction() {
        finish();
    }

    public void updateSelectionTitle() {
        int selectionSize = selectionManager.size();
        // Shows the selected count as subtitle, or clears it when nothing is selected.
        String selected = selectionSize > 0 ? AndroidUtils.formatStringWithNumber(R.string.arg_selected, selectionSize) : null;
        getToolbar().setSubtitle(selected);

        if (selectionManager.size() <= 0) hideSelectedContainer();
    }

    /**
     * Rebuilds recents, single chats, channels and contacts, keeping only non-empty loaders in
     * that order. The currently selected chat is passed to each loader except when forwarding,
     * where null is passed. This local isForward shadows the field.
     */
    public final void refreshLists() {
        Token currentContact = SyncService.INSTANCE.recentChatCentral.selectedChatId;

        boolean isForward = false;
        if (Utils.equalsSafe(action, "ForwardChannel")) {
            isForward = SyncService.INSTANCE.visibilityFacade.channelVisibility.canForward(chat);

        } else if (isShareIntent || Utils.equalsSafe(action, "ShareTexts") || Utils.equalsSafe(action, "ForwardMessages") || Utils.equalsSafe(action, "ShareDocument")) {
            isForward = true;
        }

        final List<ItemContainer> dataSet = new LinkedList<ItemContainer>();

        // New loaders are created on every call, so the fields always point at the latest lists.
        recentLoader = new RecentListLoader(true, null, null, false, false, excludePoll, false, true, true, true, true, true, isForward ? null : currentContact, true, false);
        recentLoader.refresh();

        if (recentLoader.size() > 0) dataSet.add(recentLoader);

        // sources already listed among the recents
        ItemGroup recents = recentLoader;
        HashSet<Token> sources = new HashSet<Token>();

        for (int r = 0; r < recents.getCount(); r++) {
            Item item = recents.getItem(r);
            // Expandable items are skipped; only leaf items contribute their source.
            if (!item.isExpandable()) sources.add(((SearchableItem) item).getSource());
        }

        // An empty set is turned into null before it goes to the chat and contact loaders.
        if (sources.isEmpty()) sources = null;

        singleList = new ChatListLoader(
                true, isForward ? null : currentContact, sources, null,
                false, true, !action.equals("ACTION_SELECT_CONTACT_POST_SEARCH") ? true : false, false, false, !action.equals("ACTION_SELECT_CONTACT_POST_SEARCH") ? true : false, true, true);
        singleList.refresh();

        if (singleList.getCount() > 0) dataSet.add(singleList);
        // s - contact list
        channelList = new ChannelQuery(
                true, (isForward ? null : currentContact), null, null, true, true, false, !action.equals("ACTION_SELECT_CONTACT_POST_SEARCH") ? true : false, false, false,
                !action.equals("ACTION_SELECT_CONTACT_POST_SEARCH") ? true : false, action.equals("ACTION_SELECT_CONTACT_POST_SEARCH") ? true : false, true, true);
        channelList.refresh();

        if (channelList.size() > 0) dataSet.add(channelList);

        contactsList = new ChatLoader(
                this, isForward ? null : currentContact, true, sources, null, true, true, true, false, null);
        contactsList.refresh();

        if (contactsList.size() > 0) dataSet.add(contactsList);

        // The combined group is wrapped by the adapter and replaces its whole data source.
        tabsPager.setDataSource(tabsPager.wrapItem(new ItemGroup(dataSet)));
    }

    /**
     * The share-as-post row is hidden at once, while the strip animates from its measured height
     * to 0 and only then loses all chips and becomes GONE.
     */
    public final void hideSelectedContainer() {
        sharePostContainer.setVisibility(View.GONE);

        AndroidUtils.animateIntValue(selectedContainer, 0, selectedContainer.getMeasuredHeight(), 0, new Runnable() {
            @Override
            public void run() {
                selectedChips.removeAllViews();
                selectedContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Copies each URI from "Params" into the media cache under "Shared" and records the new paths
     * in sharedPaths. Non-GIF images are decoded and re-saved as bitmaps, everything else is moved
     * as is. Per-item exceptions are logged and that item is skipped, and cancellation is checked
     * before each item.
     */
    public class ShareDataTask extends AsyncTask<Void, Void, Void> {
        @Override
        public void onCancelled() {
            // Dismisses the dialog shown by sendAndFinish, then deletes whatever was copied so
            // far.
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }

            //delete tmp-files after canceled
            final String[] uris = sharedPaths;
            SyncService.postNormal("SelectorMain.deleteCacheFiles", new DeleteFilesTask(uris));
            super.onCancelled();
        }

        /**
         * Set by sendAndFinish only when the user presses send before copying ends; onPostExecute
         * checks it to decide whether to send automatically.
         */
        public ProgressDialog progress;
        public String[] paths;

        public ShareDataTask(String[] paths) {
            this.paths = paths;
        }

        @Override
        public Void doInBackground(Void... voids) {
            for (String path : paths) {
                String mime;
                try {
                    if (isCancelled()) {
                        AppLogger.logErrorWithMessage("CacheShareDataAsync", "Cancelled Async");
                        break;
                    }

                    final Uri uri = Uri.parse(path);
                    mime = AndroidUtils.getMimeType(uri);
                    // The GIF check looks only at whether the file name ends in "gif", so such
                    // files take the move branch.
                    if (mime != null && mime.startsWith("image/") && !AndroidUtils.getFileName(uri).endsWith("gif")) {
                        Bitmap bitmap = BitmapLoader.loadBitmap(uri, 1280);
                        File shareFile = SyncService.INSTANCE.attachmentCache.mediaDirFile(uri, "Shared");
                        if (AndroidUtils.saveBitmap(bitmap, shareFile, null)) {
                            sharedPaths = ArrayUtils.appendElement(sharedPaths, shareFile.getAbsolutePath());
                        }
                    } else {
                        String absolutePath = SyncService.INSTANCE.attachmentCache.moveToMediaDir(uri, "Shared").getAbsolutePath();
                        sharedPaths = ArrayUtils.appendElement(sharedPaths, absolutePath);
                    }
                } catch (Exception ex) {
                    AppLogger.logError(ex, "CacheShareDataAsync");
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A showing dialog means the user is already waiting, so the send resumes; otherwise
            // only the share mode is updated for later.
            sharePrepared = true;
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
                sendAndFinish();
            } else {
                updateShareMode();
            }
        }
    }
}
