/*
 * Base screen for showing a contact, a group or channel, or the user's own profile, as one
 * RecyclerView list. registerExtraActions restores saved fields, builds the ContactRecyclerAdapter
 * and parses the contact token. Each refresh then calls rebuildList, which creates a fresh row
 * list and hands it to the adapter; onCreateViewHolder and onBindViewHolder pick a holder and its
 * binding by each row's type code. Media tiles come from the launching intent or from a
 * MediaStripTask posted on every resume. Name, status and photo edits start from
 * ContactContextMenuHelper and come back through handleActivityResult, which sends commands or an
 * upload task and refreshes.
 */
package app.contact.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.lorvalix.R;
import com.lorvalix.view.browser.facet.BrowserFacet;
import com.lorvalix.view.browser.group.BrowserGroup;
import com.lorvalix.view.browser.single.BrowserSingle;

import app.ui.util.ActivityLauncher;
import app.sync.model.SyncItem;
import app.sync.model.FormattedText;
import app.library.tree.SourceItem;
import app.library.tree.ExpandableNode;
import app.library.tree.Item;
import app.library.tree.ItemContainer;
import app.library.tree.ItemGroup;
import app.library.tree.ItemSet;
import app.library.tree.ItemType;
import app.library.tree.SingleItem;
import app.library.tree.SourcedItem;
import app.media.ComparablePlayable;
import app.media.ImageItem;
import app.media.MediaSource;
import app.media.SerializableItem;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.conversation.filter.ChannelVisibility;
import app.conversation.filter.ConversationVisibility;
import app.conversation.filter.VisibilityFacade;
import app.image.loader.BitmapLoader;
import app.image.loader.ImageLoader;
import app.chat.store.ChatMessage;
import app.chat.store.FileMessage;
import app.notify.contact.ChannelContact;
import app.notify.contact.ChatContact;
import app.notify.contact.ContactEntry;
import app.task.intent.TrackedTaskRunner;
import app.sync.task2.ProfilePhotoUploadTask;
import app.ui.selector.BaseActivity;
import app.dialog.FilterDialog;
import app.browser.viewholder.ActionClickListener;
import app.browser.viewholder.MenuClickListener;
import app.browser.viewholder.CreatorMenuClickListener;
import app.browser.viewholder.CreatorHeaderHolder;
import app.browser.viewholder.FileOpenClickListener;
import app.browser.viewholder.GapHolder;
import app.browser.viewholder.HeaderViewHolder;
import app.browser.viewholder.LineHolder;
import app.browser.viewholder.ListActionClickListener;
import app.browser.viewholder.ListClickListener;
import app.browser.viewholder.ListItemHolder;
import app.browser.viewholder.OpenClickListener;
import app.browser.viewholder.SectionViewHolder;
import app.browser.viewholder.SelectableAdapter;
import app.browser.viewholder.SelectableViewHolder;
import app.browser.viewholder.StripHolder;
import app.browser.viewholder.TextActionClickListener;
import app.browser.viewholder.TextViewHolder;
import app.core.view.picker.result.FileResultHelper;
import app.browser.media.section.MediaSectionStore;
import app.ui.AndroidUtils;
import contact.ProtocolConstants;
import app.token.Token;
import app.model.ref.OverrideMap;
import app.util.ColorPalette;
import app.util.DateUtils2;
import app.util.SetMap;
import app.util.TextUtils2;
import app.util.Utils;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclasses change behaviour by overriding canEdit, getSubHeadText, addMenuItems, createAdapter
 * and createMenuListener. The adapter and menu helper read this activity's public fields directly,
 * so those fields are shared state between all three classes.
 */
public abstract class BaseContactActivity extends BaseActivity implements ActionToolbar.EditAction {

    /**
     * Read by onMenuRefreshed, where isUnavailable() is one of four conditions that must all hold
     * before the Edit item is shown.
     */
    public final ConversationVisibility appState;

    /**
     * Taken from the same visibility facade as appState while the activity is being constructed.
     */
    public final ChannelVisibility sessionState;

    // Currently displayed contact
    public Token contact;

    /**
     * Set from saved state, from setPhotoFile and from header binding, which stores the cached
     * profile file there. A non-null value adds the Remove photo entry to the edit menu.
     */
    public File photoFile;

    // Contact name
    public String title;

    // Contact status
    public String status;

    /**
     * Only restored from and written back to the saved instance state in this class.
     */
    public String facet;

    /**
     * Starts as an empty list so rebuildList's isEmpty check works before any media arrive. The
     * strip reads the list from its end, so the last element is shown first.
     */
    public List<SerializableItem> mediaItems = Collections.emptyList();

    /**
     * Passed to the media section's ExpandableNode and read by bindSpecialItem, which forwards the
     * flag to the section holder's busy indicator.
     */
    public AtomicBoolean busy = new AtomicBoolean();

    /**
     * Created in registerExtraActions. refresh and rebuildList use it without a null check, so
     * they must not run before that method.
     */
    public ContactRecyclerAdapter adapter;

    /**
     * Reads SyncService.INSTANCE while the activity object is constructed, so the service
     * singleton and its visibility facade must already exist at that point.
     */
    public BaseContactActivity() {
        VisibilityFacade visibility = SyncService.INSTANCE.visibilityFacade;
        appState = visibility.accessChecker;
        sessionState = visibility.channelVisibility;
    }

    /**
     * Subclasses return an adapter subclass here to bind their own rows through bindItem and
     * getSelectionIds.
     */
    public ContactRecyclerAdapter createAdapter() {
        return new ContactRecyclerAdapter();
    }

    @Override
    public void registerExtraActions(IntentFilter filter, Bundle savedInstanceState)
    {
        // Saved fields are restored before the adapter is created so the first header binding
        // already sees the old title, status and photo.
        registerActions(filter);

        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            status = savedInstanceState.getString("status");
            facet = savedInstanceState.getString("facet");
            String filename = savedInstanceState.getString("photoFile");
            if (filename != null) {
                photoFile = new File(filename);
            }
        }

        // All four actions are registered for every screen. onBroadcast reacts only to the refresh
        // action that matches the contact's type.
        filter.addAction("RefreshSingle");
        filter.addAction("RefreshGroup");
        filter.addAction("RefreshOnline");
        filter.addAction("ProfilePhotoUploadComplete");

        adapter = createAdapter();

        // The adapter inflates the whole content view, including the mainList RecyclerView, so the
        // adapter must exist before the view is set.
        setContentView(adapter.inflateView());

        setMenuHandler(createMenuListener());

        contact = ActivityLauncher.parseJidExtra(getIntent(), "ContactId");
        if (contact != null) {
            // Adds again one of the two refresh actions already registered above, chosen by
            // whether the token is type zero.
            filter.addAction(contact.isTypeZero() ? "RefreshSingle" : "RefreshGroup");

            // The user's own profile never takes a media strip from the intent. For any other
            // contact the intent extra replaces the empty default list.
            if (!ActivityLauncher.getSingleUserId().equals(contact)) {
                mediaItems = (List) getIntent().getSerializableExtra("MediaStrip");
            }
        }
    }

    @Override
    public void onLocalCallResult(Intent result) {
        // Replaces the tile list with the MediaStrip extra of the result and rebuilds the rows, so
        // the section count and tiles match the new list.
        mediaItems = (List) result.getSerializableExtra("MediaStrip");
        refresh();
    }

    @Override
    public void onCloseAction() {
        finish();
    }

    @Override
    public void onPrepareReceivers() {
        super.onPrepareReceivers();
        // Runs after the base class has prepared its receivers, so the first list build happens
        // only once broadcasts can arrive.
        addCurrentUser();
    }

    /**
     * Builds the first list once the screen and its toolbar are set up; a creator screen puts the
     * user into the new group first. A contact that is not known locally closes the screen. The
     * menu is refreshed too, so a creator (no contact) shows no Edit item.
     */
    public void addCurrentUser() {
        refresh();
    }

    @Override
    public void createToolbar(int resId) {
        // Titles are set only on browser screens with a known chat. Otherwise the title left by
        // the base class stays.
        super.createToolbar(resId);

        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
        if (isBrowser()) {
            // An unknown contact keeps the default toolbar title. refresh later finishes the
            // screen for such a contact.
            SyncItem chat = SyncCentral.getChatHandler(contact);
            if (chat == null) {
                return;
            }
            // Tokens are checked as user first, then channel, then group. A channel token that
            // also has type three gets the exchange title instead of the channel title.
            if (ProtocolConstants.isUserToken(contact)) {
                getToolbar().setTitle(getString(R.string.str_contact_info));
                // A person's name is shown only when their number is in the phone book. Otherwise
                // the default title stays.
                if (SyncService.INSTANCE.phoneContacts.contains(((ChatContact) chat).stats)) {
                    // An empty display label falls back to the contact-info string, so the toolbar
                    // title is never blank.
                    String name = SyncCentral.getDisplayLabel(contact);
                    if (TextUtils2.isNullOrEmpty(name)) {
                        name = getString(R.string.str_contact_info);
                    }
                    getToolbar().setTitle(name);
                }
            } else if (ProtocolConstants.isChannelToken(contact)) {
                if (ProtocolConstants.hasTypeThree(contact)) {
                    getToolbar().setTitle(getString(R.string.str_exchange_info));
                } else {
                    getToolbar().setTitle(getString(R.string.str_channel_info));
                }
            } else if (ProtocolConstants.isGroupToken(contact)) {
                getToolbar().setTitle(getString(R.string.str_group_info));
            }
        }
    }

    @Override
    public void onAfterBroadcast() {
        // Every broadcast handled by the base class ends in a full rebuild of the list and the
        // toolbar menu.
        super.onAfterBroadcast();
        refresh();
    }

    /**
     * The default of false hides the Edit menu item, the header camera button and all edit
     * context-menu entries. Subclasses enable them by returning true.
     */
    public boolean canEdit() {
        return false;
    }

    public String getStatus() {
        return status;
    }

    public String getContactTitle() {
        return title;
    }

    public File getPhotoFile() {
        return photoFile;
    }

    /**
     * Also called with null when the user picks Remove photo. For the user's own profile the
     * upload task gets a null contact; for any other token it gets the contact. The field is set
     * first so the next refresh already binds the new file.
     */
    public void setPhotoFile(File photoFile) {
        this.photoFile = photoFile;
        if (ActivityLauncher.getSingleUserId().equals(contact)) {
            startBusyTask(new ProfilePhotoUploadTask(getActivityId(), photoFile, null));
        } else {
            startBusyTask(new ProfilePhotoUploadTask(getActivityId(), photoFile, contact));
        }
    }

    /**
     * A non-null text adds a SUB_HEAD row and hides the Edit item, the browser camera button and
     * the edit context menu.
     */
    public String getSubHeadText() {
        return null;
    }

    /**
     * Sends nothing when the new name equals the current one; equalsSafe also treats two nulls as
     * equal. Multicast tokens get a per-contact command, the own profile gets a byte command, and
     * any other contact is left unchanged. The title field itself is rewritten only when the
     * header is bound again.
     */
    public void updateTitle(String name) {
        if (!Utils.equalsSafe((Object) title, (Object) name)) {
            if (ProtocolConstants.isMulticastToken(contact)) {
                ActivityLauncher.enqueueCommand(getActivityId(), contact, (byte) 11, name);
            } else if (ActivityLauncher.getSingleUserId().equals(contact)) {
                ActivityLauncher.enqueueByteCommand(getActivityId(), (byte) 11, name, false);
            }
        }
    }

    @Override
    public void onNetworkConnected() {
        // Rebuilding on reconnect lets the header pick up any presence or name changes.
        refresh();
    }

    public void updateStatus(String status) {
        // Same rule as updateTitle, but with command code 12. The header's status progress spinner
        // checks that same code.
        if (!Utils.equalsSafe((Object) this.status, (Object) status)) {
            if (ProtocolConstants.isMulticastToken(contact)) {
                ActivityLauncher.enqueueCommand(getActivityId(), contact, (byte) 12, status);
            } else if (ActivityLauncher.getSingleUserId().equals(contact)) {
                ActivityLauncher.enqueueByteCommand(getActivityId(), (byte) 12, status, false);
            }
        }
    }

    public boolean isBrowser() {
        // Decides whether the header uses HeaderViewHolder or CreatorHeaderHolder, whether toolbar
        // titles are set, and whether Edit can appear. A screen with no browser type is treated as
        // a creator.
        return this instanceof BrowserSingle || this instanceof BrowserGroup || this instanceof BrowserFacet;
    }

    public ContactContextMenuHelper createMenuListener() {
        return new ContactContextMenuHelper(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (contact != null) {
            SyncCentral.getChatHandler(contact);
            // The own profile has no media strip, so no task is posted for it. For any other
            // contact a MediaStripTask runs on every resume, wrapped in a TrackedTaskRunner tied
            // to this activity's id.
            if (!ActivityLauncher.getSingleUserId().equals(contact)) {
                long activityId = getActivityId();
                MediaStripTask task = new MediaStripTask(contact);
                SyncService.postNormal("BaseContactActivity.OnResume.LocalCall",
                        new TrackedTaskRunner(activityId, task, "BaseContactActivity.OnResume.LocalCall"));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Uses the same keys that registerExtraActions reads back. The photo is stored as an
        // absolute path and only when it is set.
        super.onSaveInstanceState(state);
        state.putString("title", title);
        state.putString("status", status);
        state.putString("facet", facet);
        if (photoFile != null) {
            state.putString("photoFile", photoFile.getAbsolutePath());
        }
    }

    public void refresh() {
        // A creator screen has no contact and always rebuilds. A contact with no chat handler
        // makes checkContactLoaded finish the activity, and no rebuild happens.
        if (contact != null && !checkContactLoaded(SyncCentral.getChatHandler(contact))) {
            return;
        }

        // The options menu is closed before the rows and menu items change, then the toolbar items
        // are refreshed against the new state.
        closeOptionsMenu();
        rebuildList();

        getToolbar().refreshMenuItems();
    }

    @Override
    public void edit() {
        // The header divider is registered only for this call. It serves as the anchor that
        // ContactContextMenuHelper recognises as the request for edit items, and later long
        // presses on it do not open the menu.
        registerForContextMenu(findViewById(R.id.headerDivider));
        openContextMenu(findViewById(R.id.headerDivider));
        unregisterForContextMenu(findViewById(R.id.headerDivider));
    }

    /**
     * Final, so subclasses extend the list only through addMenuItems. For another contact with
     * three media items, no sub-head and a non-special token, the rows are HEADER, GAP,
     * MEDIA_SECTION, GAP, MUTE, then subclass rows. For the own profile they are HEADER, LINE,
     * then subclass rows.
     */
    public final void rebuildList() {
        List<ItemContainer> items = new LinkedList<>();

        items.add(new SingleItem(ItemType.HEADER));

        if (getSubHeadText() != null) {
            items.add(new SingleItem(ItemType.SUB_HEAD));
        }

        if (contact != null && !ActivityLauncher.getSingleUserId().equals(contact) && !mediaItems.isEmpty()) {
            items.add(new SingleItem(ItemType.GAP));

            // The strip is a child of the media section node, and the shared busy flag travels
            // with the node.
            items.add(new ExpandableNode(ItemType.MEDIA_SECTION, new SingleItem(ItemType.MEDIA_STRIP), busy));

            items.add(new SingleItem(ItemType.GAP));
        } else {
            // A plain line separates the header from the rest when there is no media section,
            // including on creator screens.
            items.add(new SingleItem(ItemType.LINE));
        }

        // The mute row is left out for creator screens, for the own profile and for special
        // tokens.
        if (contact != null && !ActivityLauncher.getSingleUserId().equals(contact) && !contact.isSpecial()) {
            items.add(new SingleItem(ItemType.MUTE));
        }

        addMenuItems(items);

        // A new ItemGroup replaces the whole data source on each rebuild, so rows are never
        // patched one by one.
        adapter.setDataSource(new ItemGroup(items));
    }

    /**
     * Default adds no rows. Subclasses append their rows here, after the mute row.
     */
    public void addMenuItems(List<ItemContainer> items) {
    }

    @Override
    public void onBroadcast(Intent intent) {
        // A refresh broadcast counts only if its action matches the contact's type and its
        // ContactId extra parses to this contact. Every other action is ignored in this method.
        if (contact != null) {
            String expectedAction = contact.isTypeZero() ? "RefreshSingle" : "RefreshGroup";
            if (expectedAction.equals(intent.getAction())) {
                Token targetContact = ActivityLauncher.pollIdFromString(intent.getStringExtra("ContactId"));
                if (contact.equals(targetContact)) {
                    refresh();
                }
            }
        }
    }

    @Override
    public void onMenuRefreshed(Menu menu) {
        // Edit shows only when appState is unavailable, editing is allowed, the screen is a
        // browser and there is no sub-head. The cart and show-deleted items are hidden on every
        // screen of this class.
        if (appState.isUnavailable() && canEdit() && isBrowser() && getSubHeadText() == null) {
            menu.findItem(R.id.menu_edit).setVisible(true);
        } else {
            menu.findItem(R.id.menu_edit).setVisible(false);
        }
        menu.findItem(R.id.menu_cart).setVisible(false);
        menu.findItem(R.id.show_deleted_contact).setVisible(false);
    }

    @Override
    public void handleActivityResult(int requestCode, Intent data) {
        // The base class handles the result first; the codes below only add work for this screen.
        super.handleActivityResult(requestCode, data);

        switch (requestCode) {
            case 1008:
                // Text from the result is trimmed before it is compared with the current status,
                // so a change in spaces only does not count as a change.
                updateStatus(AndroidUtils.getTrimmedExtra(data, "Text"));
                refresh();
                break;

            case 1009:
                updateTitle(AndroidUtils.getTrimmedExtra(data, "Text"));
                refresh();
                break;

            case 6709:
                // A result that yields no file is ignored and triggers no refresh.
                File cameraPhoto = FileResultHelper.fromIntent(data);
                if (cameraPhoto != null) {
                    setPhotoFile(cameraPhoto);
                    refresh();
                }
                break;
        }
    }

    /**
     * The parameter shadows the contact field. Returning false after finish() tells refresh to
     * skip the rebuild.
     */
    public boolean checkContactLoaded(SyncItem contact) {
        if (contact == null) {
            finish();
            return false;
        }
        return true;
    }

    /**
     * An inner class so that binding can read the activity's contact, mediaItems and busy state
     * and call its overridable hooks.
     */
    public class ContactRecyclerAdapter
            extends SelectableAdapter
            implements SelectableAdapter.SelectionListener
    {
        public ContactRecyclerAdapter() {
            super(BaseContactActivity.this, R.layout.base_contact_activity, null);
        }

        @Override
        public int getEmptyThreshold() {
            return 5;
        }

        @Override
        public void onItemClick(SelectableViewHolder holder, int position, boolean isLongPress) {
        }

        /**
         * The divider and the media strip ignore long presses. View type 58 opens the clear-chat
         * dialog, and any other ListItemHolder opens the context menu on the list, where the
         * helper reads the current selection.
         */
        @Override
        public void onItemLongClick(SelectableViewHolder holder, int position, boolean isLongPress) {
            if (holder.getItemId() == ItemType.DIVIDER.getItemId() || holder.getItemId() == ItemType.MEDIA_STRIP.getItemId()) {
                return;
            }
            if (holder.getItemViewType() == 58) {
                SyncCentral.showClearChatDialog(BaseContactActivity.this, contact);
            } else if (holder instanceof ListItemHolder) {
                hostActivity.openContextMenu(recyclerView);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Expandable items are ItemType values and use their own code as the view type. Every
            // other item, including a missing one, goes through getSelectionIds.
            Item selectableItem = getSelectableItem(position);
            if (selectableItem != null && selectableItem.isExpandable()) {
                return ((ItemType) selectableItem).code;
            }

            return getSelectionIds((SourcedItem) selectableItem);
        }

        /**
         * Returns 0 by default, and onCreateViewHolder throws for 0. Subclasses that add
         * non-expandable rows must return a code that onCreateViewHolder accepts.
         */
        public int getSelectionIds(SourcedItem context) {
            return 0;
        }

        @Override
        public View inflateView() {
            View view = super.inflateView();

            // Let items draw into the list padding
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.mainList);
            // Turning off clip-to-padding lets rows scroll through the list's padding, and the
            // scroll bar style draws the bar over that padding.
            recyclerView.setClipToPadding(false);

            recyclerView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

            return view;
        }

        /**
         * Hook for non-expandable rows; by default they are left unbound.
         */
        public void bindItem(SelectableViewHolder holder, SourcedItem context) {
        }

        @Override // RecyclerView.Adapter
        public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View types 8, 58 and 63 share TextViewHolder and differ only in binding. Type 4
            // picks its header holder from isBrowser. Any code not listed throws
            // IllegalArgumentException.
            switch (viewType) {
                case 3:
                    return new GapHolder(parent, this);

                case 21:
                    return new SectionViewHolder(parent, this, false);

                case 4:
                    if (BaseContactActivity.this.isBrowser()) {
                        return new HeaderViewHolder(parent, this);
                    }
                    return new CreatorHeaderHolder(parent, this);

                case 8:
                    return new TextViewHolder(parent, this);

                case 43:
                    return new LineHolder(parent, this);

                case 7:
                    return new StripHolder(parent, this);

                case 58:
                case 63:
                    return new TextViewHolder(parent, this);

                case 30:
                    return new MuteItemViewHolder(parent, this, contact);

                default:
                    throw new IllegalArgumentException("ViewType = " + viewType);
            }
        }

        @SuppressLint("SetTextI18n")
        public void bindSpecialItem(SelectableViewHolder holder, ItemType type) {
            // Only the media section is bound here. Any other type that reaches this method is
            // left as created.
            if (type.code == 21) {
                SectionViewHolder sectionHolder = (SectionViewHolder) holder;

                String mediaCountStr = String.valueOf(mediaItems.size());
                // The count is capped for display: 1500 items gives the label "Media (1500)"
                // replaced by "Media (999+)", while 999 items show as 999.
                if (Integer.parseInt(mediaCountStr) >= 1000) {
                    mediaCountStr = "999+";
                }

                sectionHolder.iconView.setVisibility(View.GONE);
                sectionHolder.actionContainer.setVisibility(View.VISIBLE);
                sectionHolder.actionButton.setVisibility(View.VISIBLE);
                sectionHolder.topLeft2Text.setText(resources().getString(R.string.str_media) + " (" + mediaCountStr + ")");
                sectionHolder.topLeft2Text.setTextColor(resources().getColor(R.color.syncapp_text_5));
                sectionHolder.actionButton.setText("ALL");
                sectionHolder.actionButton.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onClicked(View view) {
                        // The ALL button opens the viewer with the whole list, not only the tiles
                        // shown in the strip.
                        MediaSectionStore.getInstance().openViewer(BaseContactActivity.this, mediaItems, contact, null);
                    }
                });
                sectionHolder.setBusy(BaseContactActivity.this.busy.get());
            }
        }

        @Override // RecyclerView.Adapter
        public void onBindViewHolder(RecyclerView.ViewHolder iholder, int position) {
            final SelectableViewHolder holder = (SelectableViewHolder) iholder;

            Item item = getSelectableItem(position);
            // Selected state is set before any branch, so it is applied even when the header
            // branch returns early.
            holder.setSelectedState(isSelected(item));

            if (item.isExpandable()) {

                ItemType type = (ItemType) item;
                // In the browser branch the header's data come from the chat handler. If there is
                // no handler the method returns early, and the recycled holder keeps its previous
                // content.
                if (type.isType4()) {
                    if (isBrowser()) {
                        HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                        Token contact = BaseContactActivity.this.contact;
                        headerHolder.contact = contact;
                        headerHolder.dataSource = SyncCentral.getChatHandler(contact);
                        if (headerHolder.dataSource == null) {
                            return;
                        }

                        Token userId = ActivityLauncher.getSingleUserId();

                        String title;

                        // Only a type-one token that is not the own user shows the raw name. Every
                        // other token passes its name through OverrideMap.lookup.
                        if (contact.isTypeOne() && !Token.equalsNullSafe(contact, userId)) {
                            title = headerHolder.dataSource.getName();
                        } else {
                            title = OverrideMap.lookup(headerHolder.dataSource.getName());
                        }

                        ((BaseContactActivity) headerHolder.host.hostActivity).title = title;

                        // Contact alias
                        if (title != null && !title.isEmpty()) {
                            ActivityLauncher.setEmojiText(headerHolder.nameText, title);
                            headerHolder.nameText.setTextColor(SyncService.getResources().getColor(R.color.syncapp_text_1));
                            headerHolder.nameText.setVisibility(View.VISIBLE);
                        } else {
                            headerHolder.nameText.setText("");
                        }
                        // Binding also writes the title and raw handle back into the activity, so
                        // the name and status editors opened from the context menu start from the
                        // values last shown.
                        ActionBarActivityBase host = headerHolder.host.hostActivity;
                        headerHolder.titleContainer.setOnClickListener(new TextActionClickListener(headerHolder, host, title));

                        // The overridden handle decides whether the status row is shown, but the
                        // text shown comes from the profile text. The activity's status field gets
                        // the handle without the override.
                        String status = OverrideMap.lookup(((ContactEntry) headerHolder.dataSource).handle);

                        ((BaseContactActivity) headerHolder.host.hostActivity).status = ((ContactEntry) headerHolder.dataSource).handle;

                        // Status
                        if (status != null && !status.isEmpty()) {
                            headerHolder.statusText.setLongClickable(false);
                            ActivityLauncher.setEmojiText(headerHolder.statusText, OverrideMap.lookup(((ContactEntry) headerHolder.dataSource).profile.text.toString()));
                            headerHolder.statusText.setTextColor(SyncService.getResources().getColor(R.color.syncapp_text_2));
                            headerHolder.statusText.setVisibility(View.VISIBLE);
                            headerHolder.statusLabel.setVisibility(View.GONE);
                        } else {
                            headerHolder.statusText.setVisibility(View.GONE);
                            headerHolder.statusLabel.setVisibility(View.GONE);
                        }
                        headerHolder.statusContainer.setOnClickListener(new OpenClickListener(headerHolder, status));

                        // The camera is hidden first so a recycled holder does not keep a visible
                        // button after canEdit changes.
                        headerHolder.cameraView.setVisibility(View.GONE);

                        BaseContactActivity baseActivity = (BaseContactActivity) headerHolder.host.hostActivity;
                        if (baseActivity.canEdit() && baseActivity.getSubHeadText() == null) {
                            headerHolder.cameraView.setVisibility(View.VISIBLE);
                            headerHolder.cameraView.setImageResource(R.drawable.ic_vo_camera);
                            // The photo menu offers the with-photo entries only when a cached
                            // profile file exists on disk.
                            File photo = SyncService.INSTANCE.attachmentCache.fetchProfileFile(headerHolder.contact, headerHolder.dataSource.getKey());
                            headerHolder.menuItems = photo == null || !photo.exists() ?
                                    SyncService.getResources().getStringArray(R.array.str_arr_select_image_items_without_photo) :
                                    SyncService.getResources().getStringArray(R.array.str_arr_select_image_items_with_photo);
                        }

                        // When tryLoadIcon does not set an icon, the image is loaded with Glide.
                        // The profile file is stored in photoFile before the thumbnail fallback,
                        // so photoFile can point to a file that does not exist.
                        if (!ActivityLauncher.tryLoadIcon(headerHolder.profilePhoto, headerHolder.dataSource.getName(), headerHolder.dataSource.getKey())) {
                            File resolvedFile = SyncService.INSTANCE.attachmentCache.fetchProfileFile(headerHolder.contact, headerHolder.dataSource.getKey());
                            ((BaseContactActivity) headerHolder.host.hostActivity).photoFile = resolvedFile;
                            if (resolvedFile == null || !resolvedFile.exists()) {
                                resolvedFile = SyncService.INSTANCE.attachmentCache.thumbnailFileOrFetch(headerHolder.contact, headerHolder.dataSource.getKey(), false);
                            }

                            RequestBuilder<Drawable> builder = ImageLoader.loadDrawableFromActivity(headerHolder.host.hostActivity, resolvedFile);

                            RequestOptions options = RequestOptions.circleCropTransform();

                            File ownPhotoFile = SyncService.INSTANCE.attachmentCache.thumbnailFileOrFetch(headerHolder.contact, headerHolder.dataSource.getKey(), false);
                            // The placeholder is the existing thumbnail cropped to a circle.
                            // Without one it is a letter drawable coloured for this contact, so
                            // the slot is never empty while loading.
                            builder.apply(options.placeholder(ownPhotoFile != null && ownPhotoFile.exists()
                                    ? AndroidUtils.toCircleDrawable(BitmapFactory.decodeFile(ownPhotoFile.getPath()))
                                    : BitmapLoader.createLetterDrawable(headerHolder.dataSource.getName(),
                                    SyncService.getResources().getColor(R.color.syncapp_text_inverse_1),
                                    ColorPalette.colorFor(headerHolder.contact))));

                            builder.into(headerHolder.profilePhoto);
                        }

                        headerHolder.cameraView.setOnClickListener(new MenuClickListener(headerHolder));
                        headerHolder.profilePhoto.setOnClickListener(new FileOpenClickListener(headerHolder, title));

                        // The created-by line appears only when the header is neither a
                        // BrowserSingle nor a BrowserFacet, and the data source is then cast to
                        // ChannelContact.
                        if (!headerHolder.isBrowserSingle() && !(headerHolder.host.hostActivity instanceof BrowserFacet)) {
                            headerHolder.statusLabel.setVisibility(View.GONE);
                            headerHolder.aboutText.setVisibility(View.VISIBLE);

                            ChannelContact contactData = (ChannelContact) headerHolder.dataSource;
                            String date = DateUtils2.formatMediumDate(contactData.timestamp);
                            String author = null;

                            // Created by the own user shows the name from the favourite cache;
                            // otherwise the creator's chat name is used. With no known author,
                            // setText(null) leaves the line empty.
                            if (Token.equalsNullSafe(contactData.getChannelId(), ActivityLauncher.getSingleUserId())) {
                                author = ActivityLauncher.getFavoriteCache().getName();
                            } else {
                                SyncItem chatItem = SyncCentral.getChatHandler(contactData.getChannelId());
                                if (chatItem != null) {
                                    author = chatItem.getName();
                                }
                            }
                            if (author != null) {
                                author = SyncService.getResources().getString(R.string.arg_created_by, author);
                                author += " " + date;
                            }
                            headerHolder.aboutText.setText(author);
                        } else {
                            headerHolder.aboutText.setVisibility(View.GONE);
                        }

                        String presence = SyncService.INSTANCE.presenceManager.getStatusText(headerHolder.contact, false);
                        if (presence != null) {
                            headerHolder.presenceText.setVisibility(View.VISIBLE);
                            headerHolder.presenceText.setText(presence);
                        }

                        // Online contacts get the marker and accent colour. Offline contacts hide
                        // the presence text only when there is none.
                        if (SyncService.INSTANCE.presenceManager.isOnline(headerHolder.contact)) {
                            headerHolder.presenceMarkerView.setVisibility(View.VISIBLE);
                            headerHolder.presenceText.setTextColor(SyncService.getResources().getColor(R.color.syncapp_accent));
                        } else {
                            headerHolder.presenceMarkerView.setVisibility(View.GONE);
                            headerHolder.presenceText.setTextColor(SyncService.getResources().getColor(R.color.syncapp_text_3));
                            if (presence == null) {
                                headerHolder.presenceText.setVisibility(View.GONE);
                            }
                        }

                        // Name and status spinners use the same command codes 11 and 12 that
                        // updateTitle and updateStatus send. The photo spinner shows while
                        // progressRegistry holds an entry keyed by the contact's string form.
                        int nameProgress = ActivityLauncher.isGroupUpdateEnabled((byte) 11) ? View.VISIBLE : View.GONE;
                        headerHolder.nameProgress.setVisibility(nameProgress);

                        int statusProgress = ActivityLauncher.isGroupUpdateEnabled((byte) 12) ? View.VISIBLE : View.GONE;
                        headerHolder.statusProgress.setVisibility(statusProgress);

                        int photoProgress = (SyncService.INSTANCE.progressRegistry.get(headerHolder.contact.toString()) == null) ? View.GONE : View.VISIBLE;
                        headerHolder.photoProgress.setVisibility(photoProgress);
                    } else {

                        // The creator header reads title, status and photo from the activity's
                        // getters rather than from a chat handler, because a new group or channel
                        // may not have one yet.
                        CreatorHeaderHolder headerHolder = (CreatorHeaderHolder) holder;

                        headerHolder.creator = contact;

                        SyncCentral.getChatHandler(headerHolder.creator);

                        String title = headerHolder.getHost().getContactTitle();
                        if (title != null && !title.isEmpty()) {
                            headerHolder.titleName.setText(title);
                        } else {
                            // Empty fields get channel hints when isAllowed is true and group
                            // hints otherwise.
                            if (headerHolder.isAllowed()) {
                                headerHolder.titleName.setHint(R.string.str_channel_name);
                            } else {
                                headerHolder.titleName.setHint(R.string.str_group_name);
                            }
                        }
                        ActionBarActivityBase host = headerHolder.host.hostActivity;
                        headerHolder.titleName.setOnClickListener(new ActionClickListener(headerHolder, host, title));

                        String status = headerHolder.getHost().getStatus();
                        if (status != null && !status.isEmpty()) {
                            headerHolder.description.setText(new FormattedText(status));
                        } else {
                            if (headerHolder.isAllowed()) {
                                headerHolder.description.setHint(R.string.str_add_description_for_this_channel);
                            } else {
                                headerHolder.description.setHint(R.string.str_add_description_for_this_group);
                            }
                        }

                        headerHolder.description.setOnClickListener(new OpenClickListener(headerHolder, status));

                        // Disable camera
                        headerHolder.camera.setVisibility(View.GONE);

                        // A creator always gets the without-photo menu entries, whatever photoFile
                        // holds.
                        if (((BaseContactActivity) headerHolder.host.hostActivity).canEdit()) {
                            // Set camera
                            headerHolder.camera.setVisibility(View.VISIBLE);
                            headerHolder.camera.setImageResource(R.drawable.ic_vo_camera);
                            headerHolder.menuItems = SyncService.getResources().getStringArray(R.array.str_arr_select_image_items_without_photo);
                        }

                        headerHolder.photoFile = headerHolder.getHost().getPhotoFile();

                        // A null photoFile leaves only the channel or group placeholder in view.
                        RequestBuilder<Drawable> builder = ImageLoader.loadDrawableFromActivity(headerHolder.host.hostActivity, headerHolder.photoFile);
                        builder.apply(RequestOptions.circleCropTransform().placeholder(headerHolder.isAllowed() ?
                        R.drawable.ic_vo_channel_media_new : R.drawable.ic_vo_group_media_new));
                        builder.into(headerHolder.photo);

                        headerHolder.camera.setOnClickListener(new CreatorMenuClickListener(headerHolder));
                        headerHolder.imageContainer.setOnClickListener(new CreatorMenuClickListener(headerHolder));
                        headerHolder.photo.setOnClickListener(new CreatorMenuClickListener(headerHolder));
                    }
                } else if (type.isType3()) {
                } else if (type.isType43()) {
                } else if (type.isType8()) {
                    // The sub-head uses the same text whose presence added this row in
                    // rebuildList, centred and styled as an alert.
                    String message = getSubHeadText();

                    TextViewHolder txtHolder = (TextViewHolder) holder;
                    txtHolder.setSubHead(message);
                    LinearLayout subHeadContainer = (LinearLayout) txtHolder.itemView.findViewById(R.id.subHeadContainer);
                    ((TextView) txtHolder.itemView.findViewById(R.id.subHead)).setGravity(Gravity.CENTER);
                    subHeadContainer.setGravity(Gravity.CENTER);
                    int backgroundColor = resources().getColor(R.color.bkg_secondary);
                    txtHolder.itemView.findViewById(R.id.itemTextRootView).setBackgroundColor(backgroundColor);
                    txtHolder.setSubHeadAppearance(R.style.SyncApp_Action_Text_Alert);
                } else if (type.code == 7) {

                    final StripHolder stripHolder = (StripHolder) holder;
                    final Token contact = BaseContactActivity.this.contact;
                    List<SerializableItem> items = mediaItems;

                    final ActionBarActivityBase activity = stripHolder.host.hostActivity;

                    // Tiles are square at 1.25 times the button size, cut to an int: a 48-pixel
                    // button size gives 60 by 60 tiles.
                    final int buttonWidth = (int) (AndroidUtils.getButtonSize() * 1.25);
                    final int margin = (int) activity.getResources().getDimension(R.dimen.default_min_gap);

                    // Clean up the container
                    stripHolder.strip.removeAllViews();

                    int count = 0;
                    boolean firstItem = true;

                    // Newest items first, at most 12 of them
                    ListIterator<SerializableItem> itemIterator = items.listIterator(items.size());
                    // The iterator starts at the end and walks backwards. With 20 items the tiles
                    // show indexes 19 down to 8; on the thirteenth pass count is 12 and the loop
                    // stops.
                    while (itemIterator.hasPrevious()) {
                        if (count++ >= 12) {
                            break;
                        }

                        LayoutInflater inflater = (LayoutInflater) stripHolder.host.hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // The tile is inflated without a parent. addView then gives it the strip's
                        // default layout params, which are cast and changed just below.
                        View button = inflater.inflate(R.layout.media_browser_item_video, null);

                        SerializableItem mediaEntry = itemIterator.previous();

                        FrameLayout playContainer = (FrameLayout) button.findViewById(R.id.playButtonWrapper);
                        ImageView buttonImageView = (ImageView) button.findViewById(R.id.photo);
                        buttonImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // Each entry is cast to FileMessage, and its status byte chooses the play
                        // overlay and the image source below.
                        FileMessage mediaItem = (FileMessage) mediaEntry;

                        if (mediaItem.status == 35) {
                            playContainer.setVisibility(View.VISIBLE);
                        }

                        // Add to parent
                        stripHolder.strip.addView(button);

                        // Set frame
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
                        params.height = buttonWidth;
                        params.width = buttonWidth;
                        // Only the first, newest tile has no left margin, so the row starts flush
                        // with the strip.
                        params.setMargins(firstItem ? 0 : margin, 0, itemIterator.hasNext() ? margin : 0, 0);

                        final ImageView picture = buttonImageView;

                        // Set call-back
                        picture.setOnClickListener(new ListActionClickListener(stripHolder, activity, items, contact, mediaEntry));

                        // Icon tiles keep centre-inside with padding. Thumbnail paths below reset
                        // the padding to 0 so the picture fills the tile.
                        picture.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        int pad = (int) SyncService.INSTANCE.context.getResources().getDimension(R.dimen.default_gap);
                        picture.setPadding(pad, pad, pad, pad);

                        byte mediaType = mediaItem.status;
                        // Statuses 34 and 42 load fixed label icons. Statuses 35 and 36 try for a
                        // thumbnail. Any other status leaves the tile without an image.
                        if (mediaType != 36 && mediaType != 35) {
                            if (mediaType == 34) {
                                RequestBuilder<Bitmap> glideRequest = ImageLoader.loadBitmapResource(activity, R.drawable.ic_label_audio);
                                glideRequest.apply(new RequestOptions().dontAnimate().override(buttonWidth, buttonWidth).disallowHardwareConfig());
                                glideRequest.into(picture);
                            } else if (mediaType == 42) {
                                RequestBuilder<Bitmap> glideRequest = ImageLoader.loadBitmapResource(activity, R.drawable.ic_label_record);
                                glideRequest.apply(new RequestOptions().dontAnimate().override(buttonWidth, buttonWidth).disallowHardwareConfig());
                                glideRequest.into(picture);
                            }
                        } else {
                            // The main thread may only read the message cache; the store is
                            // read on service threads.
                            ComparablePlayable media = SyncService.INSTANCE.messages.getCachedMessage(mediaItem.chatJid, mediaItem.rowId);
                            MediaSource msMedia;
                            ImageItem img;
                            BitmapDrawable drawable;
                            // A bitmap is taken only when the cached message, its payload and its
                            // image item all exist; otherwise the drawable stays null.
                            if (media != null && (msMedia = ((ChatMessage) media).payload) != null
                                    && (img = (ImageItem) msMedia.getPayload()) != null) {
                                drawable = new BitmapDrawable(img.getBitmap());
                            } else {
                                drawable = null;
                            }
                            // With permission 1028 the file itself is loaded, and the cached
                            // bitmap, which may be null, serves as placeholder. Without it the
                            // cached bitmap is shown directly, or else a gallery or video label
                            // icon.
                            if (ActivityLauncher.hasPermission(1028)) {
                                picture.setPadding(0, 0, 0, 0);
                                RequestBuilder<Bitmap> glideRequest = ImageLoader.loadBitmap(activity, mediaItem.file);
                                glideRequest.apply(new RequestOptions().placeholder(drawable).dontAnimate().override(buttonWidth, buttonWidth).disallowHardwareConfig());
                                glideRequest.into(picture);
                            } else if (drawable != null) {
                                picture.setPadding(0, 0, 0, 0);
                                picture.setImageBitmap(drawable.getBitmap());
                            } else {
                                if (mediaItem.status == 36) {
                                    picture.setImageResource(R.drawable.ic_label_gallery);
                                } else if (mediaItem.status == 35) {
                                    picture.setImageResource(R.drawable.ic_label_video);
                                }
                            }
                        }
                        // Cleared after the first tile so every later tile gets a left margin.
                        firstItem = false;
                    }

                    // If there are files not displayed - display action at last position
                    if (items.size() > 12) {
                        // An arrow tile is added only beyond 12 items: 20 items give 12 tiles plus
                        // the arrow, which opens the whole list.
                        ImageButton button = new ImageButton(activity);
                        button.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        button.setColorFilter(activity.getResources().getColor(R.color.syncapp_text_5));

                        // Add to parent
                        stripHolder.strip.addView(button);

                        // Set frame
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
                        params.height = buttonWidth;
                        params.width = buttonWidth;
                        // Only a left margin, since the arrow is always the last tile.
                        params.setMargins(margin, 0, 0, 0);

                        // Set call-back
                        button.setOnClickListener(new ListClickListener(stripHolder, activity, items, contact));
                        RequestBuilder<Drawable> builder = ImageLoader.loadDrawableResource(activity, R.drawable.ic_right);
                        builder.apply(new RequestOptions().override(buttonWidth, buttonWidth).dontAnimate());
                        builder.into(button);
                    }
                } else if (type.code == 30) {
                    ((MuteItemViewHolder) holder).updateIcon();
                } else if (type.code == 58) {
                    TextViewHolder txtHolder = (TextViewHolder) holder;
                    // Fixed text and icon for the clear-chat row; a long press on it opens the
                    // clear-chat dialog.
                    txtHolder.setSubHead(resources().getString(R.string.str_clear_chat));
                    txtHolder.setSubHeadIcon(R.drawable.ic_ab_delete, resources().getColor(R.color.color_primary));
                    txtHolder.setSubHeadStyle(resources().getColor(R.color.syncapp_text_2),
                            resources().getColor(android.R.color.transparent), Gravity.CENTER_VERTICAL);
                } else if (type.code == 63) {
                    TextViewHolder txtHolder = (TextViewHolder) holder;
                    String contactType;
                    // The checks run facet, channel, exchange, then group, and the first match
                    // wins, so a token matching none is labelled as a group.
                    if (ProtocolConstants.isFacetToken(contact)) {
                        contactType = resources().getString(R.string.str_enterprise);
                    } else if (ProtocolConstants.isChannelToken(contact)) {
                        contactType = resources().getString(R.string.str_channel);
                    } else if (ProtocolConstants.hasTypeThree(contact)) {
                        contactType = resources().getString(R.string.str_exchange);
                    } else {
                        contactType = resources().getString(R.string.str_group);
                    }
                    txtHolder.setSubHead(resources().getString(R.string.arg_label, contactType));
                    txtHolder.setSubHeadIcon(R.drawable.ic_label, resources().getColor(R.color.color_primary));
                } else {
                    // Gap and line rows need no binding and fall into empty branches above. Only
                    // the remaining codes reach bindSpecialItem.
                    bindSpecialItem(holder, type);
                }
            } else {
                // Non-expandable rows are left to subclasses through bindItem.
                bindItem(holder, (SourcedItem) item);
            }
        }

        @Override
        public void handleIntent(Intent intent) {
            // Intents for the adapter trigger a deferred refresh instead of an immediate rebind.
            refreshOnIdle();
        }
    }

    /**
     * Builds and handles the context menus for both the header edit menu and the list, and reads
     * the activity's fields for the values passed to editors.
     */
    public static class ContactContextMenuHelper extends BaseMenuHandler<BaseContactActivity> {
        public ContactContextMenuHelper(BaseContactActivity activity) {
            super(activity, null);
        }

        @Override
        public void onCreateContextMenu(ContextMenu docMenu, View docButton, ContextMenu.ContextMenuInfo menuInfo) {
            // The header divider anchor asks for edit entries. Any other view is treated as the
            // RecyclerView, and only the source of the first selected item is passed on.
            if (docButton == activity.findViewById(R.id.headerDivider)) {
                if (activity.getSubHeadText() == null) {
                    addEditMenuItems(docMenu);
                }
            } else {
                ItemSet selection = ((SelectableAdapter) ((RecyclerView) docButton).getAdapter()).selection;
                if (selection.size() > 0) {
                    addContactMenuItems(docMenu, ((SourceItem) selection.first()).source);
                }
            }
        }

        /**
         * The sub-head check repeats the caller's, so direct calls are guarded too. BrowserGroup
         * screens get Update description instead of Update status.
         */
        public void addEditMenuItems(ContextMenu menu) {
            if (activity.getSubHeadText() == null) {
                if (activity.canEdit()) {
                    menu.add(R.string.str_update_name);

                    if (!(activity instanceof BrowserGroup)) {
                        menu.add(R.string.str_update_status);
                    } else {
                        menu.add(R.string.str_update_description);
                    }
                    menu.add(R.string.str_capture_photo);
                    menu.add(R.string.str_choose_from_gallery);
                    // Remove photo
                    if (activity.photoFile != null) {
                        menu.add(R.string.str_remove_photo);
                    }
                }
            }
        }

        /**
         * Hook for subclasses to add entries for a selected row's source token; by default nothing
         * is added.
         */
        public void addContactMenuItems(ContextMenu docMenu, Token source) {

        }

        /**
         * Entries are matched by their title text. A true return means the entry was handled here,
         * and false leaves it to other handlers.
         */
        @Override
        public boolean handleTitle(CharSequence title) {
            if (matchesString(title, R.string.str_update_name)) {
                ActivityLauncher.launchNameEditor(activity, activity.title);
                return true;
            }
            if (matchesString(title, R.string.str_update_status)) {
                // Status and description both open the same status editor with the raw status
                // stored from the header.
                ActivityLauncher.openStatusEditor(activity, activity.status);
                return true;
            }
            if (matchesString(title, R.string.str_update_description)) {
                ActivityLauncher.openStatusEditor(activity, activity.status);
                return true;
            }

            if (matchesString(title, R.string.str_capture_photo)) {
                // The capture uses request code 1003, and the gallery and home-location dialogs
                // use ids 1002 and 1022.
                ActivityLauncher.openImageCapture(activity, 1003, null, null);
                return true;
            }
            if (matchesString(title, R.string.str_choose_from_gallery)) {
                // The base's request launcher, not Activity.showDialog(int) (a managed dialog).
                activity.showDialog(1002, new Object[0]);
                return true;
            }
            if (matchesString(title, R.string.str_select_home_location)) {
                activity.showDialog(1022, new Object[0]);
                return true;
            }
            if (matchesString(title, R.string.str_remove_photo)) {
                // Removing the photo goes through setPhotoFile(null), which clears the field and
                // starts an upload task with a null file.
                activity.setPhotoFile((File) null);
                return true;
            }
            return false;
        }
    }

    /**
     * A null source becomes an empty SetMap. The dialog starts from the value saved for this
     * contact in the preference store.
     */
    public void showLabelsDialog(SetMap source) {
        if (source == null) {
            source = new SetMap("");
        }

        String value = ActivityLauncher.getPrefStore().getJidSetting(contact);
        new FilterDialog(this, "Labels", source, value, false, "3",
                new FilterDialog.FilterListener()
        {
            @Override
            public boolean canApply(String result) {
                // Every result is accepted, so Apply always stores the chosen value.
                return true;
            }

            @Override
            public void onApply(String result) {
                ActivityLauncher.getPrefStore().setValueForJid(BaseContactActivity.this.contact, result);
            }
        },
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clear button stores an empty string for this contact rather than removing
                // the entry.
                ActivityLauncher.getPrefStore().setValueForJid(BaseContactActivity.this.contact, "");
            }
        }
        ).show();
    }
}
