/*
 * Activity that shows a selectable list of contacts, groups, channels and phone-directory entries,
 * and lets the user open a chat, return a picked contact, or share a contact into a target chat.
 * registerActions reads the launch extras and creates the loaders; buildItems then refreshes them
 * and assembles their sections into an ItemGroup, which becomes the adapter's data source. The
 * show-deleted menu item and the refresh broadcasts rebuild that group. The inner ContactAdapter
 * maps item type codes to view holders, binds section headers, action rows and contact rows, and
 * routes each tap by the item kind and by whether chatId is set. buildItems depends on fields that
 * only registerActions sets, so it must not run before registerActions.
 */
package com.lorvalix.view.selector.contact;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorvalix.R;

import app.ui.util.ActivityLauncher;
import app.sync.model.SyncItem;
import app.library.tree.Item;
import app.library.tree.ItemContainer;
import app.library.tree.ItemEntry;
import app.library.tree.FilterNode;
import app.library.tree.ItemGroup;
import app.library.tree.ItemType;
import app.library.tree.SearchableItem;
import app.library.tree.SingleItem;
import app.library.tree.SourcedItem;
import app.sync2.ApplyTask;
import app.sync2.ChatUpdateTask;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.conversation.filter.ChannelVisibility;
import app.notify.contact.ChatContact;
import app.notify.contact.ContactEntry;
import app.localdb.storage.SetKind;
import app.task.send.PhoneDirQueryTask;
import app.ui.AndroidUtils;
import app.contact.activity.ActionToolbar;
import app.contact.activity.ThrottledClickListener;
import app.dialog.PermissionDialog;
import app.browser.viewholder.ActionViewHolder;
import app.browser.viewholder.ListItemHolder;
import app.browser.viewholder.NoPhotoViewHolder;
import app.browser.viewholder.SectionViewHolder;
import app.browser.viewholder.SelectableAdapter;
import app.browser.viewholder.SelectableViewHolder;
import app.browser.viewholder.WarnHolder;
import app.ui.selector.BaseListActivity;
import app.ui.selector.BaseListAdapter;
import app.chat.forward.ChannelBrowser;
import app.main.tabs.channels.ChannelQuery;
import app.main.cache.ChatLoader;
import app.main.cache.PendingItems;
import app.chat.loader.ChatListLoader;
import app.channel.list.ContactListBuilder;
import app.forward.select.ContactContextMenu;
import app.forward.select.ContactForwardClickListener;
import app.forward.select.NoOpClickListener;
import app.token.Token;
import app.contact.model.ContactRecord;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Receives search text through ActionToolbar.SearchListener and toolbar refresh taps through
 * ActionToolbar.RefreshAction.
 */
public class ContactSelector extends BaseListActivity implements ActionToolbar.SearchListener, ActionToolbar.RefreshAction {

   /**
    * Comes from the "Action" extra. When true, buildItems builds the add-contact, invite and
    * permission layout. When false, it builds the loader-section layout.
    */
   public boolean actionMode;
   /**
    * contactList and groupList are created only when neither forwardChannel nor selectContact is
    * set. In those two modes they stay null, and buildItems reads only channelList.
    */
   public ChatLoader contactList;
   public ChatListLoader groupList;
   public ChannelQuery channelList;
   /**
    * Target chat from the "ChatId" extra. When it is non-null, tapping a contact asks for
    * confirmation and shares the contact into this chat instead of opening a chat.
    */
   public Token chatId;
   public boolean forwardChannel;
   public Token syncId;
   /**
    * elapsedRealtime of the last accepted tap on the channel-browser row. It drives the one-second
    * tap throttle in onItemClick.
    */
   public long lastClickTime;
   /**
    * Taken from PendingItems once, in registerActions. The same list goes to ChatLoader and to
    * ContactListBuilder.
    */
   public List<ContactRecord> excludedContacts;
   /**
    * Both single rows are created once with the activity and reused by every action-mode call to
    * buildItems.
    */
   public SingleItem addContactItem = new SingleItem(ItemType.ADD_CONTACT);
   public SingleItem permissionItem = new SingleItem(ItemType.PERMISSION);

   public ItemContainer items;
   /**
    * Set only when the "Title" extra exactly matches str_select_contacts. isHomeEnabled requires
    * it.
    */
   public boolean titleMatches = false;
   /**
    * Toggled from the menu. When true, the action-mode list is built from the orphan singles set,
    * and the add-contact and first invite rows are hidden.
    */
   public boolean showDeleted = false;
   /**
    * Read once, when the activity is constructed, from the SyncService facade. Toolbar visibility
    * and buildItems consult it for session state.
    */
   public ChannelVisibility visibility = SyncService.INSTANCE.visibilityFacade.channelVisibility;
   public boolean selectContact;

   @Override
   public void registerActions(IntentFilter filter) {
      // All extras are read before the loaders are created, because the loader constructors below
      // take syncId, chatId, actionMode and excludedContacts as arguments.
      this.chatId = ActivityLauncher.parseJidExtra(this.getIntent(), "ChatId");
      this.actionMode = this.getIntent().getBooleanExtra("Action", false);
      this.forwardChannel = this.getIntent().getBooleanExtra("ForwardChannel", false);
      this.selectContact = this.getIntent().getBooleanExtra("SelectContact", false);
      this.syncId = ActivityLauncher.parseJidExtra(this.getIntent(), "SyncId");
      this.excludedContacts = PendingItems.getInstance().drainItems();
      // onBroadcast rebuilds the list only for RefreshSingles, RefreshGroups and RefreshRecents.
      // The other three actions only trigger an idle refresh.
      filter.addAction("RefreshSingles");
      filter.addAction("RefreshGroups");
      filter.addAction("RefreshSingle");
      filter.addAction("RefreshGroup");
      filter.addAction("LocalPhoneDirComplete");
      filter.addAction("RefreshRecents");
      this.registerPageHandler(new ChannelBrowser());
      this.setMenuHandler(new ContactContextMenu(this, this.getMenuId()));
      // The title string is compared to the localized resource, so only a launch that passes
      // exactly that title enables the home button.
      if (this.getIntent().getStringExtra("Title").equals(this.getString(R.string.str_select_contacts))) {
         this.titleMatches = true;
      }

      super.registerActions(filter);
      AndroidUtils.setupFastScroll(this, this.presenter.recyclerView, this.presenter.rootView);
      // In forward-channel and select-contact modes only channel sections are shown, so the
      // contact and group loaders are skipped.
      if (!this.forwardChannel && !this.selectContact) {
         this.contactList = new ChatLoader(this, this.syncId, !this.actionMode, null, null, false, true, this.actionMode, visibility.hasNoSession(), this.excludedContacts);
         this.groupList = new ChatListLoader(!this.actionMode, this.syncId, null, null, this.chatId != null, true, this.chatId != null, false, false, true, false, false);
      }

      // When chatId is of type two or three, a one-element set containing chatId is passed to
      // ChannelQuery. Otherwise the argument is null.
      HashSet<Token> types = null;
      if (this.chatId != null && this.chatId.isTypeTwoOrThree()) {
         types = new HashSet<>();
         types.add(this.chatId);
      }

      // The two configurations differ only in the eighth argument (true here, false below), the
      // tenth (false here, below true only for a type-five chatId) and the eleventh (false here,
      // true below).
      if (selectContact)
         this.channelList = new ChannelQuery(false, this.syncId, types, null, this.chatId != null, true, this.chatId != null, true, false, false, false, false, false, false);
      else
         this.channelList = new ChannelQuery(false, this.syncId, types, null, this.chatId != null, true, this.chatId != null, false, false, this.chatId != null && this.chatId.isTypeFive(), true, false, false, false);

      // This first data source is not wrapped in a term filter. Later rebuilds wrap it with
      // wrapWithTermFilter so that an active search keeps applying.
      this.items = this.buildItems();
      this.presenter.setDataSource(this.items);
   }

   @Override
   public void onSearchQueryChanged(String query) {
      // The base class filters the current data source; this activity keeps no search state of its
      // own.
      this.applySearchQuery(query);
   }

   @Override
   public void onSearchAction() {
   }

   @Override
   public void onSearchToggled(boolean show) {
   }

   @Override
   public void createToolbar(int topMostMenuId) {
      super.createToolbar(topMostMenuId);
      this.getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
      // Show-deleted is offered only in action mode with no target chat.
      this.getToolbar().setMenuItemVisible(R.id.show_deleted_contact, this.chatId == null && this.actionMode);
      this.getToolbar().setSubtitle(this.getIntent().getStringExtra("SubTitle"));
      // Refresh shows only with no target chat and no current session. The same test gates the
      // always-show flag below, so the two stay in step.
      this.getToolbar().setMenuItemVisible(R.id.menu_refresh, this.chatId == null && visibility.getCurrentSession() == null);
      MenuItem item = this.getToolbar().findMenuItem(R.id.menu_refresh);
      // SHOW_AS_ACTION_ALWAYS keeps refresh out of the overflow menu. It is set only under the
      // same condition that made the item visible.
      if (item != null && this.chatId == null && visibility.getCurrentSession() == null)
         item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

      // The add-contact icon follows the same pattern with isSessionAbsent.
      this.getToolbar().setMenuItemVisible(R.id.menu_contact_add_icon, this.chatId == null && visibility.isSessionAbsent());
      item = this.getToolbar().findMenuItem(R.id.menu_contact_add_icon);
      if (item != null && this.chatId == null && visibility.isSessionAbsent())
         item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

      // Sets the menu title to match the current showDeleted value, as it stands when the toolbar
      // is created.
      this.updateDeleteMenuTitle();
   }

   @Override
   public void onNetworkConnected() {
      // Only redraws the list; the item tree is not rebuilt here.
      this.presenter.refreshOnIdle();
   }

   @Override
   public void refresh() {
      // Queues a phone-directory query on the download queue and returns without changing the
      // list. List updates arrive through onBroadcast.
      SyncService.INSTANCE.downloadQueue.enqueue(new PhoneDirQueryTask(true));
   }

   @Override
   public boolean isHomeEnabled() {
      // Both conditions must hold, so a launch with another title never shows the home button.
      return this.titleMatches && super.isHomeEnabled();
   }

   @Override
   public SelectableAdapter createPresenter() {
      return new ContactAdapter(this);
   }

   @Override
   public boolean onMenuItemClick(MenuItem item) {
      // Flipping showDeleted changes what buildItems produces. The rebuilt tree is wrapped in the
      // term filter so the typed search stays applied, and the menu title is then swapped.
      if (item.getItemId() == R.id.show_deleted_contact) {
         this.showDeleted = !this.showDeleted;
         this.items = this.buildItems();
         this.presenter.setDataSource(this.wrapWithTermFilter(this.items));
         this.updateDeleteMenuTitle();
         return true;
      } else {
         return super.onMenuItemClick(item);
      }
   }

   public final ItemContainer buildItems() {
      // channelList is refreshed on every build. contactList and groupList are refreshed only in
      // the branch that uses them.
      this.channelList.refresh();
      if (!this.actionMode) {
         // Slot order is top contacts, groups, channels, bottom contacts. In forward and select
         // modes only slot 2 is filled, with channelList.sections[1] instead of sections[0]; the
         // null slots are passed to ItemGroup as they are.
         ItemContainer[] channels1 = new ItemContainer[4];
         if (!this.forwardChannel && !this.selectContact) {
            this.contactList.refresh();
            this.groupList.refresh();
            channels1[0] = this.contactList.getTopSection();
            channels1[1] = this.groupList.getFirstSource();
            channels1[2] = this.channelList.sections[0];
            channels1[3] = this.contactList.getBottomSection();
         } else {
            channels1[0] = null;
            channels1[1] = null;
            channels1[2] = this.channelList.sections[1];
            channels1[3] = null;
         }

         return new ItemGroup(channels1);
      } else {
         // With showDeleted on, the builder receives the orphan singles set. With it off, it
         // receives null.
         HashSet channels = this.showDeleted ? new HashSet<>(Arrays.asList(SyncService.INSTANCE.chatFlags.getAll(SetKind.orphanSingles))) : null;
         ItemContainer[] container = new ItemContainer[5];
         // Slot order is add-contact, first contact group, invite, second group (or the permission
         // row), and a trailing invite.
         container[0] = this.visibility.isSessionAbsent() && !this.showDeleted ? this.addContactItem : null;
         ItemContainer[] groups = new ItemContainer[2];
         // The builder fills both slots of groups: index 0 is placed in slot 1 and index 1 in slot 3.
         new ContactListBuilder(this.syncId, null, channels, false, !this.showDeleted, this.syncId != null || this.showDeleted, this.excludedContacts).load(groups);
         container[1] = groups[0];
         // The upper invite row needs hasNoSession, while the add-contact row needs
         // isSessionAbsent; these are separate checks on visibility.
         container[2] = this.visibility.hasNoSession() && !this.showDeleted ? new SingleItem(ItemType.INVITE) : null;
         ItemContainer after = groups[1];
         // Without permission 1027 the permission row replaces the second group entirely, and the
         // adapter's permission button requests that same code.
         container[3] = !ActivityLauncher.checkPermissions(1027) ? this.permissionItem : after;
         // The count is read from groups[1] even when the permission row took its slot, and
         // showDeleted does not suppress this row. For example, 11 entries with no session add a
         // trailing invite; 10 entries do not.
         if (after != null && after.getCount() > 10 && this.visibility.hasNoSession())
            container[4] = new SingleItem(ItemType.INVITE);

         return new ItemGroup(container);
      }
   }

   /**
    * Closes the picker without a pick, as when a phone contact is tapped.
    */
   public final void finishSelection() {
      this.setResult(RESULT_CANCELED);
      this.finish();
   }

   /**
    * The title names the state the next tap switches to: while deleted contacts are shown it reads
    * str_show_contact.
    */
   public final void updateDeleteMenuTitle() {
      MenuItem deleted = this.getToolbar().findMenuItem(R.id.show_deleted_contact);
      if (deleted != null)
         deleted.setTitle(this.showDeleted ? R.string.str_show_contact : R.string.str_show_deleted_contact);

   }

   @Override
   public void onBroadcast(Intent intent) {
      String action = intent.getAction();
      // The three list-level refresh actions rebuild the whole tree and rewrap it in the term
      // filter. Single-item actions leave the tree as it is.
      if ("RefreshGroups".equals(action) || "RefreshSingles".equals(action) || "RefreshRecents".equals(action)) {
         this.items = this.buildItems();
         this.presenter.setDataSource(this.wrapWithTermFilter(this.items));
      }

      // Every registered broadcast, whether or not it rebuilt the tree, ends in an idle redraw.
      this.presenter.refreshOnIdle();
   }

   @Override
   public void handleActivityResult(int requestCode, Intent data) {
      super.handleActivityResult(requestCode, data);
      // The base handler runs first. 1012 only closes the picker. 1017 and 1018 both create a chat
      // from the returned data, with 1018 passing true, and then close. Other codes get only the
      // base handling.
      switch (requestCode) {
         case 1012:
            this.finish();
            break;
         case 1017:
         case 1018:
            SyncCentral.createChatFromIntent(data, requestCode == 1018);
            this.finish();
      }

   }

   /**
    * Adapter over the activity's item tree. It reads chatId, the loaders and lastClickTime from
    * the enclosing ContactSelector.
    */
   public class ContactAdapter extends BaseListAdapter {
      public ContactAdapter(ContactSelector activity) {
         super(activity, false);
      }

      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         SelectableViewHolder actionViewHolder;
         // Codes 12 to 15 are expandable section headers. Code 28 is the type getItemViewType
         // gives header (phone-directory) entries, and 29 the type it gives other contact rows.
         // Codes 31, 32, 36 and 64 are action rows. Any other code throws.
         switch (viewType) {
            case 12:
            case 13:
            case 14:
            case 15:
               actionViewHolder = new SectionViewHolder(parent, this, true);
               break;
            case 8:
               actionViewHolder = new WarnHolder(parent, this);
               break;
            case 28:
               actionViewHolder = new NoPhotoViewHolder(parent, this, false);
               break;
            case 31:
               actionViewHolder = new ActionViewHolder(parent, this);
               break;
            case 32:
               actionViewHolder = new ActionViewHolder(parent, this);
               break;
            case 29:
               actionViewHolder = ListItemHolder.create(parent, this, false);
               ((ListItemHolder) actionViewHolder).bottomLeft.compactMode = true;
               break;
            case 36:
               actionViewHolder = new ActionViewHolder(parent, this);
               break;
            case 64:
               actionViewHolder = new ActionViewHolder(parent, this);
               break;
            default:
               throw new IllegalArgumentException("ViewType = " + viewType);
         }

         return actionViewHolder;
      }

      @Override
      public int getItemViewType(int position) {
         Item item = this.getSelectableItem(position);
         // Expandable items report their own ItemType code. Other items map to 28 if they are
         // headers and to 29 otherwise, matching the holders created above.
         return item.isExpandable() ? ((ItemType) item).code : (item.isHeader() ? 28 : 29);
      }

      @Override
      public void bindItemToHolder(SelectableViewHolder holderx, Item one) {
         // A null id means there is no target chat. It decides whether call and invite extras and
         // the center button appear.
         Token id = ((ContactSelector) this.hostActivity).chatId;
         if (one.isExpandable()) {
            ItemType type = (ItemType) one;
            Resources resources = resources();
            ContactSelector host = (ContactSelector) this.hostActivity;
            ChatLoader contacts = host.contactList;
            ChatListLoader groups = host.groupList;
            // The contacts and groups loaders are dereferenced only inside the section branches
            // that show their expansion state.
            if (type.isPhoneDirectory()) {
               SectionViewHolder holder6 = (SectionViewHolder) holderx;
               // Phone-directory expansion comes from loaderFlags[1] and contacts expansion from
               // loaderFlags[0].
               holder6.setExpanded(contacts.loaderFlags[1].get());
               holder6.topLeftText.setText(AndroidUtils.isNonPhoneDeviceCheck() ? resources.getString(R.string.str_address_book) : resources.getString(R.string.str_phone_contacts));
            } else if (type.isContacts()) {
               SectionViewHolder holder5 = (SectionViewHolder) holderx;
               holder5.setExpanded(contacts.loaderFlags[0].get());
               holder5.topLeftText.setText(resources.getString(R.string.str_contacts));
            } else if (type.isChannels()) {
               SectionViewHolder holder4 = (SectionViewHolder) holderx;
               holder4.topLeftText.setText(resources.getString(R.string.str_channels));
               // Channel expansion is read from the channel query's first counter.
               holder4.setExpanded(ContactSelector.this.channelList.counts[0].get());
            } else if (type.code == 31) {
               ActionViewHolder holder3 = (ActionViewHolder) holderx;
               holder3.topLeftText.setText(R.string.str_create_group);
               holder3.bottomLeftText.setText(R.string.str_chat_with_friends_and_family);
               holder3.photoView.setBackgroundResource(R.drawable.bkg_circle_white);
               holder3.setPhotoDrawable(R.drawable.ic_create_group, R.color.color_primary);
               holder3.setPhotoPadding(R.dimen.default_gap);
            } else if (type.code == 32) {
               ActionViewHolder holder2_2 = (ActionViewHolder) holderx;
               holder2_2.topLeftText.setText(R.string.str_browser_channels);
               holder2_2.bottomLeftText.setText(R.string.str_chat_with_friends_and_family);
               holder2_2.photoView.setBackgroundResource(R.drawable.bkg_circle_white);
               holder2_2.setPhotoDrawable(R.drawable.ic_channel_groups, R.color.color_primary);
               holder2_2.setPhotoPadding(R.dimen.default_gap);
            } else if (type.code == 64) {
               ActionViewHolder holder2_1 = (ActionViewHolder) holderx;
               holder2_1.topLeftText.setText(R.string.str_add_contact);
               holder2_1.bottomLeftText.setText(R.string.str_chat_with_friends_and_family);
               holder2_1.photoView.setBackgroundResource(R.drawable.bkg_circle_white);
               holder2_1.setPhotoDrawable(R.drawable.ic_ab_person_add, R.color.color_primary);
               // The add-contact icon uses a smaller padding than the create-group and channel
               // rows.
               holder2_1.setPhotoPadding(R.dimen.default_half_gap_and_quarter_gap);
            } else if (type.isPermissionPrompt()) {
               WarnHolder holder2 = (WarnHolder) holderx;
               holder2.messageView.setText(R.string.str_permission_msg_contact);
               holder2.actionView.setText(R.string.str_allow_contacts_access);
               // The icon keeps its layout space but is not drawn.
               holder2.iconView.setVisibility(View.INVISIBLE);
               // A new listener replaces the old one on every bind. It opens a permission dialog
               // for code 1027, the same code buildItems checks.
               holder2.actionView.setOnClickListener(new ThrottledClickListener() {
                  @Override
                  public void onClicked(View view) {
                     PermissionDialog.create(ContactAdapter.this.hostActivity, 1027).show();
                  }
               });
            } else if (type.isInvite()) {
               ActionViewHolder holder1 = (ActionViewHolder) holderx;
               holder1.topLeftText.setText(R.string.str_invite_friends);
               holder1.bottomLeftText.setText(R.string.str_share_syncapp_with_your_friends);
               holder1.photoView.setBackgroundResource(R.drawable.bkg_circle_white);
               Drawable shareIcon = resources().getDrawable(R.drawable.ic_ab_share);
               holder1.photoView.setImageDrawable(shareIcon);
               holder1.photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
               holder1.photoView.setColorFilter(resources().getColor(R.color.color_primary));
            } else {
               SectionViewHolder holder = (SectionViewHolder) holderx;
               holder.topLeftText.setText(resources.getString(R.string.str_groups));
               holder.setExpanded(groups.sourceFlags[0].get());
            }
         } else {
            // Non-expandable rows are SearchableItem wrappers. The inner SourcedItem carries the
            // data, and the wrapper label is highlighted against the current FilterNode data
            // source.
            SearchableItem searchable = (SearchableItem) one;
            SourcedItem item = (SourcedItem) searchable.item;
            // Header items are phone-directory ItemEntry rows. Their secondary line shows the
            // entry key, and the call icon and invite text are added only when there is no target
            // chat.
            if (item.isHeader()) {
               NoPhotoViewHolder holder4 = (NoPhotoViewHolder) holderx;
               holder4.setSelectedState(this.isSelected(item));
               ItemEntry entry = (ItemEntry) item;
               AndroidUtils.highlightMatches((FilterNode) this.dataSource, holder4.primaryText, searchable.label);
               holder4.secondaryText.setText(entry.key.toString());
               if (id == null) {
                  holder4.icon.setVisibility(View.VISIBLE);
                  holder4.icon.setImageResource(R.drawable.ic_label_phone);
                  holder4.icon.setContentDescription(resources().getString(R.string.str_call));
                  holder4.trailingText.setContentDescription(resources().getString(R.string.btn_plus_invite));
                  holder4.trailingText.setVisibility(View.VISIBLE);
                  holder4.trailingText.setText(resources().getString(R.string.btn_plus_invite));
               }
            } else if (item.isCurrent()) {
               Token chatId = item.getSource();
               ListItemHolder holder3 = (ListItemHolder) holderx;
               holder3.setSelectedState(this.isSelected(item));
               holder3.setCenterButtonVisible(false);
               holder3.topLeft.setVisibility(View.GONE);
               holder3.topLeft2.setVisibility(View.VISIBLE);
               AndroidUtils.highlightMatches((FilterNode) this.dataSource, holder3.topLeft2, searchable.label);
               if (Token.equalsNullSafe(ActivityLauncher.getSingleUserId(), chatId)) {
                  ActivityLauncher.setEmojiText(holder3.bottomLeft, ActivityLauncher.getFavoriteCache().getStatusValue().spannable);
                  holder3.refreshPhoto();
               } else {
                  SyncItem single = SyncCentral.getChatHandler(chatId);
                  if (single != null) {
                     ActivityLauncher.setEmojiText(holder3.bottomLeft, ((ContactEntry) single).profile.spannable);
                     holder3.bindItem(single);
                     // The center button can appear only for type-zero tokens when there is no
                     // target chat, and then only if the contact's stats exist and are valid.
                     if (chatId.isTypeZero() && id == null)
                        holder3.setCenterButtonVisible(((ChatContact) single).stats != null && ((ChatContact) single).stats.isValid());
                  }
               }
            }
         }

      }

      @Override
      public void onItemClick(SelectableViewHolder holderx, int index, boolean param3) {
         // Expandable rows start actions: 31 opens the single selector seeded with the user's own
         // id, 32 opens the channel browser, 64 opens add-contact, and other codes do nothing.
         // Contact rows depend on id.
         Token id = ((ContactSelector) this.hostActivity).chatId;
         Item selectable = this.getSelectableItem(index);
         if (selectable.isExpandable()) {
            int code = ((ItemType) selectable).code;
            if (code != 31) {
               if (code != 32) {
                  if (code == 64) {
                     ActivityLauncher.openAddContact(this.hostActivity);
                  }
               } else {
                  // Ignore repeated taps within one second
                  long elapsedTime = SystemClock.elapsedRealtime();
                  if (elapsedTime - ContactSelector.this.lastClickTime < 1000L)
                     return;

                  // The timestamp is updated only when a tap passes the throttle, so a quick
                  // second tap is dropped and does not extend the window.
                  ContactSelector.this.lastClickTime = SystemClock.elapsedRealtime();
                  ActivityLauncher.openChannelBrowser(ContactSelector.this.getBrowserUrl());
               }
            } else {
               Token[] sixteenSession = new Token[]{ActivityLauncher.getSingleUserId()};
               ActivityLauncher.startSingleSelector(ContactSelector.this, sixteenSession, false, true);
            }
         } else {
            SourcedItem item = (SourcedItem) selectable;
            // The confirmation text uses the chat display label for current items, the entry name
            // for header items, and is empty otherwise.
            String shareMessage = item.isCurrent() ? resources().getString(R.string.arg_share, SyncCentral.getDisplayLabel(item.getSource())) : (item.isHeader() ? resources().getString(R.string.arg_share, ((ItemEntry) item).name) : "");
            if (id == null) {
               Token toId;
               if (!item.isExpandable() && !item.isHeader()) {
                  toId = ((ContactSelector) this.hostActivity).chatId;
                  if (item.isCurrent())
                     shareMessage = resources().getString(R.string.arg_share, SyncCentral.getDisplayLabel(item.getSource()));
                  else if (item.isHeader())
                     shareMessage = resources().getString(R.string.arg_share, ((ItemEntry) item).name);

                  // In select-contact mode the picked token is written into the launching intent
                  // as "ContactId" and returned with -1, Activity.RESULT_OK. Otherwise the tapped
                  // chat is opened.
                  if (!ContactSelector.this.selectContact) {
                     if (toId != null && !ContactSelector.this.actionMode)
                        ActivityLauncher.showAlert(this.hostActivity, shareMessage, new ContactForwardClickListener(this, item), new NoOpClickListener(this), null);
                     else
                        ActivityLauncher.openChat(this.hostActivity, item.getSource(), false, false);
                  } else {
                     Intent returnIntent = ContactSelector.this.getIntent();
                     ActivityLauncher.putEncodedUserExtra(returnIntent, "ContactId", item.getSource());
                     ContactSelector.this.setResult(-1, returnIntent);
                     ContactSelector.this.finish();
                  }

                  // In either case a finish is also posted 300 ms later on the main handler.
                  Runnable task = new Runnable() {
                     @Override
                     public void run() {
                        ContactAdapter.this.hostActivity.finish();
                     }
                  };
                  AndroidUtils.mainHandler.postDelayed(task, 300L);
               } else {
                  // Phone-directory entries cancel the result and close the picker. A header entry
                  // also gets a progress dialog for its key.
                  ContactSelector.this.finishSelection();
                  if (item.isHeader()) {
                     ItemEntry entry = (ItemEntry) item;
                     ActivityLauncher.createProgressDialog(this.hostActivity, entry.key.toString());
                  }
               }
            } else {
               // With a target chat every contact row asks first. Only the positive button shares
               // the item into chatId; the negative one just closes the dialog.
               ActivityLauncher.showAlert(this.hostActivity, shareMessage, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     ContactAdapter.this.shareContact(item, ((ContactSelector) ContactAdapter.this.hostActivity).chatId);
                  }
               }, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                  }
               }, null);
            }
         }

      }

      @Override
      public void onItemLongClick(SelectableViewHolder view, int index, boolean doubleTap) {
         // A double tap opens the activity context menu unless debug reports are enabled. Every
         // other long press goes to the base class.
         if (doubleTap && !ActivityLauncher.getPrefStore().isDebugReportEnabled())
            ContactSelector.this.openContextMenu(this.recyclerView);
         else
            super.onItemLongClick(view, index, doubleTap);

      }

      /**
       * The single sender lands in exactly one list: phone entries (headers) in list, other items
       * as their source token in leftList. Only the matching send task is posted.
       */
      public final void shareContact(SourcedItem sender, Token receiver) {
         List<ItemEntry> list = new LinkedList<>();
         List<Token> leftList = new LinkedList<>();
         if (sender.isHeader())
            list.add((ItemEntry) sender);
         else
            leftList.add(sender.getSource());

         if (!leftList.isEmpty()) {
            Token[] array = new Token[leftList.size()];
            leftList.toArray(array);
            // The contact token is sent to the one receiver after a 300 ms delay on the sync
            // service, and the keyboard is hidden.
            SyncService.postDelayed("SyncCentral.sendSyncItem", new ChatUpdateTask(new Token[]{receiver}, array), 300L);
            AndroidUtils.hideKeyboard((Activity) this.hostActivity);
         }

         if (!list.isEmpty()) {
            ItemEntry[] array = new ItemEntry[list.size()];
            list.toArray(array);
            // Phone entries go through ApplyTask, which receives the receiver token as both its
            // first and third argument.
            SyncService.postDelayed("SyncCentral.sendPhoneNumbers", new ApplyTask(receiver, array, receiver), 300L);
            AndroidUtils.hideKeyboard((Activity) this.hostActivity);
         }

         Runnable task = new Runnable() {
            @Override
            public void run() {
               ContactAdapter.this.hostActivity.finish();
            }
         };
         // The host is finished 300 ms later whichever task was posted.
         AndroidUtils.mainHandler.postDelayed(task, 300L);
      }
   }
}
