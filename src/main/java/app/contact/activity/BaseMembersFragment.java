/*
 * Builds and drives the member-settings list for a group or channel contact. addMenuItems turns
 * the admins and members maps, plus the channel's state, into a list of ItemContainer rows.
 * MemberAdapter creates a view holder for each row type, binds each row and acts on long clicks.
 * MemberMenuHandler maps context-menu titles to the same actions. The maps, followerCount,
 * inviteSent and the two expansion flags are shared by all three. Adding and removing contacts is
 * left to subclasses, and a subclass that overrides isChannel switches every piece to the channel
 * layout and wording.
 */
package app.contact.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvalix.R;

import contact.ProtocolConstants;
import app.model.ref.SearchKey;
import app.token.Token;
import app.util.SetMap;
import app.util.Utils;
import app.ui.AndroidUtils;
import app.browser.viewholder.CheckListItemHolder;
import app.browser.viewholder.LineHolder;
import app.browser.viewholder.ListItemHolder;
import app.browser.viewholder.SectionViewHolder;
import app.browser.viewholder.SelectableViewHolder;
import app.browser.viewholder.TextViewHolder;
import app.sync.model.GroupItem;
import app.sync.model.SyncItem;
import app.library.tree.ExpandableNode;
import app.library.tree.Item;
import app.library.tree.ItemContainer;
import app.library.tree.ItemType;
import app.library.tree.SingleItem;
import app.library.tree.SourceItem;
import app.library.tree.SourcedItem;
import app.sync2.RecordTask;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.notify.contact.ChannelContact;
import app.notify.contact.ContactEntry;
import app.sync.request.ChannelFollowersRequest;
import app.ui.util.ActivityLauncher;
import app.db.roster.RosterFilter;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

abstract public class BaseMembersFragment extends BaseContactActivity implements ActionToolbar.ContactAddIconAction
{
	/**
	 * Search key of the channel. checkContactLoaded replaces it with the loaded ChannelContact's
	 * key, and updateSettings compares new proposals against it. Its validity decides whether the
	 * TYPE_9 row is added and how its switch is checked.
	 */
	public SearchKey settings = new SearchKey();
	/**
	 * Drives the checked state of the type 51 switch. A long click passes the negated value to
	 * onExchangeToggled, which does nothing here, so the flag only changes if a subclass changes
	 * it.
	 */
	public boolean exchangeEnabled = false;
	/**
	 * Formatted count string written by addMenuItems from the cache count. It stays null until a
	 * count is known, and canShowFollowerCount treats null as not shown.
	 */
	public String followerCount;
	/**
	 * Union rebuilt at the start of each addMenuItems: admins are copied first and members second,
	 * so a token in both maps keeps its members value. Its size is the number shown against
	 * "/500".
	 */
	public Map<Token, SourceItem> allParticipants = new HashMap<>();
	public Map<Token, SourceItem> admins = new HashMap<>();
	public Map<Token, SourceItem> members = new HashMap<>();
	/**
	 * Expansion flags handed to the ExpandableNode rows, so open or closed sections stay that way
	 * when the list is rebuilt.
	 */
	public AtomicBoolean hostsExpanded = new AtomicBoolean();
	public AtomicBoolean membersExpanded = new AtomicBoolean();
	/**
	 * Set to true whenever a follower-count request is queued, from addMenuItems or from the
	 * refresh button. It blocks a second request and keeps the refresh icon rotating. Nothing in
	 * this class sets it back to false.
	 */
	public boolean inviteSent = false;
	/**
	 * True only for a manager of a channel whose key is shown (an enterprise channel when it is
	 * searchable, any other when its key is valid) and whose follower count parses to more than
	 * zero. The contact's group item must be a ChannelContact, or the cast throws.
	 */
	public final boolean canShowFollowerCount() {
		// The contact's handler item is cast to GroupItem here and to ChannelContact below, so a
		// contact of another kind throws ClassCastException.
		GroupItem item = (GroupItem) SyncCentral.getChatHandler(contact);
		// followerCount is null-checked before parseFollowerCount runs, so the parser never
		// receives null.
		return appState.isManager(contact)
				&& (((ChannelContact) item).channelKey.getEnterpriseId() != null
						? ((ChannelContact) item).channelKey.isSearchable()
						: ((ChannelContact) item).channelKey.isValid())
				&& followerCount != null && parseFollowerCount() > 0;
	}

	// followerCount holds a locale-formatted number, possibly with grouping separators
	private long parseFollowerCount() {
		try {
			// Uses the default-locale NumberFormat, the same formatter addMenuItems used to build
			// the string. In an English locale "1,234" parses to 1234. Text that cannot be parsed
			// gives 0, which makes canShowFollowerCount false.
			return NumberFormat.getInstance().parse(followerCount).longValue();
		} catch (ParseException e) {
			return 0;
		}
	}

	public abstract void addContacts(Token[] selected);

	public abstract void removeContacts(Token[] selected);

	public abstract void removeMember(Token contact);

	/**
	 * Copies the admin tokens into an array in HashMap iteration order, which is unspecified. In
	 * browser mode the array goes to the single selector; otherwise it goes to removeContacts.
	 */
	public void addAdmin() {
		Token[] ret = new Token[admins.size()];
		int idx = 0;
		for (Token k : admins.keySet())
			ret[idx++] = k;
		if (isBrowser())
			ActivityLauncher.startSingleSelector(this, ret, true, false);
		else
			removeContacts(ret);
	}

	@Override
	public void addContactIcon() {
		// The LinkedHashSet removes duplicates and keeps member tokens first. For example, members
		// {A,B} and admins {B,C} give A, B, C, with each map's own order unspecified. The
		// resulting array is handed to the single selector.
		Set<Token> toAdd = new LinkedHashSet<>(members.keySet());
		toAdd.addAll(admins.keySet());
		Token[] ret = new Token[toAdd.size()];
		int idx = 0;
		for (Token k : toAdd)
			ret[idx++] = k;
		ActivityLauncher.startSingleSelector(this, ret, false, false);
	}

	@Override
	public void handleActivityResult(int requestCode, Intent intent) {
		// Request code 1012 carries a "Selection" string array that is parsed into tokens. Any
		// other code is handled by the superclass.
		if (requestCode == 1012) {
			Token[] selected = ActivityLauncher.parseIds(intent.getStringArrayExtra("Selection"));
			if (selected != null) {
				addContacts(selected);
			}
			removeContacts(selected);
		} else {
			super.handleActivityResult(requestCode, intent);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String action = intent.getAction();
		// A finished photo upload always rebuilds the list. "RefreshSingle" rebuilds only when the
		// named contact is a current admin or member, so changes to unrelated contacts cause no
		// rebuild.
		if ("ProfilePhotoUploadComplete".equals(action)) {
			rebuildList();
		} else if ("RefreshSingle".equals(action)) {
			Token contactId = ActivityLauncher.pollIdFromString(intent.getStringExtra("ContactId"));
			if (members.containsKey(contactId) || admins.containsKey(contactId))
				rebuildList();
		}
	}

	@Override
	public ContactRecyclerAdapter createAdapter() {
		return new MemberAdapter();
	}

	public void confirmExitOrDelete() {
		// Passes getSubHeadText() == null, the same test that makes row 33 read as exit rather
		// than delete.
		SyncCentral.showExitOrDeleteDialog(this, getSubHeadText() == null, contact);
	}

	/**
	 * Defaults to the group layout. A subclass returns true to get the channel rows, host wording
	 * and the 10-host cap.
	 */
	public boolean isChannel() {
		return false;
	}

	/**
	 * Hook for the exchange switch. It does nothing here, so exchangeEnabled changes only if a
	 * subclass changes it.
	 */
	public void onExchangeToggled(boolean toggleState) {
	}

	public final void addDivider(List<ItemContainer> groups) {
		// A TYPE_3 single item serves as the section divider.
		groups.add(new SingleItem(ItemType.TYPE_3));
	}

	/**
	 * groups must not be empty, or get(size - 1) throws. The && evaluates the ItemType cast only
	 * for expandable items, and the method is true when that item's code is 9. Callers skip
	 * addDivider when it returns true.
	 */
	public final boolean endsWithTitle(List<ItemContainer> groups) {
		final ItemContainer lastGroup = groups.get(groups.size()-1);
		final Item lastItem = lastGroup.getItem(0);
		return lastItem.isExpandable() && ((ItemType)lastItem).code == 9;
	}

	@Override
	public void addMenuItems(List<ItemContainer> groups) {
		// Rebuilt before any rows are added, because the members ExpandableNode and the "/500"
		// header both read allParticipants.
		allParticipants.clear();
		allParticipants.putAll(admins);
		allParticipants.putAll(members);

		// Owner means no contact exists yet, or the current user is among the admins, and in
		// either case getSubHeadText() must be null. An admin whose sub-head text is set is not an
		// owner.
		boolean isOwner = (contact == null || admins.containsKey(ActivityLauncher.getSingleUserId())) && getSubHeadText() == null;

		if (isChannel()) {
			if (isBrowser()) {
				// The private-channel switch row is added only when the contact is not simply
				// visible and the settings key is valid.
				if (!appState.isVisibleSimple(contact) && settings.isValid())
					groups.add(new SingleItem(ItemType.TYPE_9));
			}
			if (isBrowser()) {
				// Only managers get the invite-by-link row (37), a line (43) and the followers row
				// (35), after a divider unless the list already ends with a code-9 item.
				if (appState.isManager(contact)) {
					if(!endsWithTitle(groups)) addDivider(groups);
					groups.add(new SingleItem(ItemType.TYPE_37));
					groups.add(new SingleItem(ItemType.TYPE_43));
					if(ProtocolConstants.isChannelToken(contact)) {
						long count = SyncService.INSTANCE.cacheManager.channelStrings.getCount(contact);
						// A cache count of -1 means no count is known. Any other value is
						// formatted for display, for example 1234 becomes "1,234" in an English
						// locale, and parseFollowerCount reads it back later.
						if (count != -1) {
							followerCount = NumberFormat.getInstance().format(count);
						} else if (!inviteSent && resumed) {
							// No count is known yet: the screen asks for it, as its refresh button
							// does, so the Followers item opens on its first tap. Only once resumed:
							// the first list is built before the screen's receiver is registered,
							// and an answer that came before would be lost.
							inviteSent = true;
							ActivityLauncher.queueDeleteMessage(getActivityId(), contact, false);
						}
					}
					groups.add(new SingleItem(ItemType.TYPE_35));
				}
				// The host cap is 10 admins, matching the "/10" in the host header. While a task
				// is pending (pendingTaskClass is not null) the add-host row is withheld.
				boolean addOwners = isOwner && admins.size() < 10;
				if (addOwners) {
					addOwners = pendingTaskClass == null;
				}

				if (addOwners) {
					if(!endsWithTitle(groups)) addDivider(groups);
					groups.add(new SingleItem(ItemType.TYPE_1));
				}

				// The host header and list appear only when the add-host row was added and the
				// enterprise central has no facet.
				if (!SyncService.INSTANCE.enterpriseCentral.hasFacet() && addOwners) {
					groups.add(new SingleItem(ItemType.TYPE_43));
					groups.add(new ExpandableNode(ItemType.TYPE_17,
							ActivityLauncher.buildSortedList(admins), hostsExpanded));
				}
			}
		}
		// The member cap counts both maps. For example, 498 members and 2 admins make 500, which
		// is not below 500, so no add-member row appears. A token in both maps is counted twice.
		boolean addMembers = isOwner && members.size() + admins.size() < 500;
		if (!isChannel() && isBrowser()) {
			if (addMembers) {
				addMembers = pendingTaskClass == null;
			}
		}
		if (!isChannel() && isBrowser()) {
			// An editable group gets a divider, optional invite rows, the add-member row, a line
			// and the member list. Otherwise only a divider and the member list are added.
			if (addMembers && canEdit()) {
				addDivider(groups);
				if(appState.isVisibleSimple(contact)) {
					groups.add(new SingleItem(ItemType.TYPE_37));
					groups.add(new SingleItem(ItemType.TYPE_43));
				}
				groups.add(new SingleItem(ItemType.TYPE_1));
				groups.add(new SingleItem(ItemType.TYPE_43));
				groups.add(new ExpandableNode(ItemType.TYPE_13,
						ActivityLauncher.buildSortedList(allParticipants), membersExpanded));
			} else {
				addDivider(groups);
				groups.add(new ExpandableNode(ItemType.TYPE_13,
						ActivityLauncher.buildSortedList(allParticipants), membersExpanded));
			}
		}

		// Unarchived contacts get a labels row (63), only when the local entry holds at least one
		// label, then a type 58 row and a line. A leave row (33) follows when sessionState allows
		// leaving.
		if (isBrowser() && !SyncCentral.isArchived(contact)) {
			if (!endsWithTitle(groups)) addDivider(groups);
			SetMap labels = SyncCentral.findLocalEntry(contact);
			if(labels!=null && labels.size()>0) {
				groups.add(new SingleItem(ItemType.TYPE_63));
				groups.add(new SingleItem(ItemType.TYPE_43));
			}
			groups.add(new SingleItem(ItemType.TYPE_58));
			groups.add(new SingleItem(ItemType.TYPE_43));
			if(sessionState.canLeave(contact)) {
				groups.add(new SingleItem(ItemType.TYPE_33));
			}
		}

		// Every list ends with a divider, whichever branches ran.
		addDivider(groups);
	}

	@Override
	public boolean checkContactLoaded(SyncItem item) {
		// Fields are copied only when the superclass accepts the item. The item is cast both to
		// ChannelContact and to ContactEntry, so it must be of both types.
		if (super.checkContactLoaded(item)) {
			settings = ((ChannelContact)item).channelKey;
			title = item.getName();
			status = ((ContactEntry)item).handle;
			return true;
		}
		return false;
	}

	public void updateSettings(SearchKey newSettings) {
		// A command (byte 14 with the key string) is queued only when the new key differs from the
		// current one. settings itself is not assigned here.
		if (!Utils.equalsSafe(settings, newSettings)) {
			ActivityLauncher.enqueueCommand(getActivityId(), contact, (byte) 14, newSettings
					.toKeyString());
		}
	}

	/**
	 * Context-menu helper for the member screen. Its activity must be a BaseMembersFragment,
	 * because every handler casts it to one.
	 */
	public abstract static class MemberMenuHandler extends ContactContextMenuHelper {
		public MemberMenuHandler(BaseMembersFragment activity) {
			super(activity);
		}

		@Override
		public boolean handleIntent(Intent data, CharSequence title) {
			// The intent is accepted only when its ContactId parses to a token that has a chat
			// handler or is the current user. Otherwise false is returned so other handlers can
			// try.
			Token contactId = ActivityLauncher.pollIdFromString(data.getStringExtra("ContactId"));
			if (contactId != null && (SyncCentral.getChatHandler(contactId) != null || ActivityLauncher.getSingleUserId().equals(contactId))) {
				handleMemberAction(title, contactId);
				return true;
			}
			return false;
		}

		@Override
		public void addEditMenuItems(ContextMenu menu) {
			super.addEditMenuItems(menu);
			BaseMembersFragment act = (BaseMembersFragment) activity;
			// The same test as the owner check in addMenuItems, without the sub-head condition.
			// The entry is labelled for hosts in a channel and for members in a group.
			if (act.contact == null ||
					act.admins.containsKey(ActivityLauncher.getSingleUserId())) {
				menu.add(act.isChannel() ? R.string.str_select_hosts : R.string.str_select_members);
			}
		}

		@Override
		public boolean handleTitle(CharSequence title) {
			// The superclass gets the title first, so its titles take priority. Select-members
			// opens addContactIcon and select-hosts opens addAdmin.
			if (super.handleTitle(title)) {
				return true;
			} else if (matchesString(title, R.string.str_select_members)) {
				BaseMembersFragment model = (BaseMembersFragment) activity;
				model.addContactIcon();
				return true;
			} else if (matchesString(title, R.string.str_select_hosts)) {
				BaseMembersFragment model = (BaseMembersFragment) activity;
				model.addAdmin();
				return true;
			}
			return false;
		}

		public boolean handleMemberAction(CharSequence title, Token contact) {
			BaseMembersFragment model = (BaseMembersFragment) activity;
			// Removing a member and removing an admin both go to removeMember, so the subclass
			// must handle either role.
			if (matchesString(title, R.string.str_remove_member) || matchesString(title, R.string.str_remove_admin)) {
				model.removeMember(contact);
				return true;
			} else if (matchesString(title, R.string.str_view_info)) {
				ActivityLauncher.launchBrowserContact(model, contact);
				return true;
			} else if (matchesString(title, R.string.str_send_message)) {
				// The contact goes through checkStranger before the chat opens.
				SyncCentral.checkStranger(contact);
				ActivityLauncher.openChat(model, contact, false, false);
				return true;
			}
			return false;
		}
	}

	/**
	 * Adapter that adds the member screen's row types to ContactRecyclerAdapter. Every row type
	 * not handled here falls through to the superclass.
	 */
	public class MemberAdapter extends ContactRecyclerAdapter {

		/**
		 * Shared between the three dialog callbacks: the positive button sets it, and the dismiss
		 * listener reads it to decide whether to revert the checkbox, then clears it for the next
		 * dialog.
		 */
		public boolean dialogConfirmed = false;

		/* ------------- Host ------------ */
		@Override
		@SuppressLint("SetTextI18n")
		public void bindSpecialItem(SelectableViewHolder holder, ItemType type) {
			if (type.code == 17) {
				SectionViewHolder viewHolder = (SectionViewHolder) holder;
				viewHolder.topLeftContainer.setVisibility(View.GONE);
				viewHolder.topLeft2Container.setVisibility(View.VISIBLE);
				viewHolder.topRightText.setVisibility(View.VISIBLE);
				viewHolder.topLeft2Text.setText(isChannel() ? resources().getString(R.string.str_channel_hosts) : resources().getString(R.string.str_admins));
				// The cap shown depends on the mode. Three admins read "3/10" in a channel and
				// "3/5" in a group.
				String adminText = String.valueOf(admins.size())  + "/" + (isChannel() ? 10 : 5);
				viewHolder.topRightText.setText(adminText);
				viewHolder.topLeft2Text.setTextColor(resources().getColor(R.color.syncapp_text_5));
				viewHolder.topRightText.setTextColor(resources().getColor(R.color.syncapp_text_5));
				viewHolder.setExpanded(hostsExpanded.get());
			}
			/* ------------- Members ------------ */
			else if (type.isType13()) {
				SectionViewHolder viewHolder = (SectionViewHolder) holder;
				viewHolder.topLeftContainer.setVisibility(View.GONE);
				viewHolder.topLeft2Container.setVisibility(View.VISIBLE);
				viewHolder.topRightText.setVisibility(View.VISIBLE);
				viewHolder.topLeft2Text.setText(resources().getString(R.string.str_group_members));
				// The cap shown, 500, is the same limit addMenuItems uses before adding the
				// add-member row.
				viewHolder.topRightText.setText(String.valueOf(allParticipants.size())+"/500");
				viewHolder.topLeft2Text.setTextColor(resources().getColor(R.color.syncapp_text_5));
				viewHolder.setExpanded(membersExpanded.get());
			}
			/* ------------- Private channel ------------ */
			else if (type.code == 9) {
				final CheckListItemHolder viewHolder = (CheckListItemHolder) holder;
				viewHolder.suppressCheck = true;
				// The switch mirrors settings.isValid() and is made unclickable, so the only way
				// to change it is the long-click handler.
				viewHolder.switchButton.setChecked(settings.isValid());
				viewHolder.switchButton.setClickable(false);
				viewHolder.checkBox.setVisibility(View.GONE);

				// Admins see the labelled switch; everyone else sees a centred notice with the
				// switch hidden. Both branches set size, gravity, line mode, colour and
				// visibility, so a recycled holder does not keep the other branch's look.
				boolean isAndroid = admins.containsKey(ActivityLauncher.getSingleUserId()) ? true : false;
				if(!isAndroid){
					viewHolder.checkRootView.setBackgroundColor(resources().getColor(R.color.bkg_secondary));
					viewHolder.topLeft.setText(R.string.str_this_is_private_channel_and_cannot_be_forwarded);
					viewHolder.topLeft.setTextSize(12);
					viewHolder.topLeft.setGravity(Gravity.CENTER);
					viewHolder.topLeft.setSingleLine(false);
					viewHolder.topLeft.setTextColor(resources().getColor(R.color.syncapp_highlight));
					viewHolder.bottomLine.setVisibility(View.GONE);
					viewHolder.switchButton.setVisibility(View.GONE);
					viewHolder.itemView.findViewById(R.id.gap).setVisibility(View.GONE);
				}
				else{
					viewHolder.topLeft.setText(R.string.str_private);
					viewHolder.bottomLeft.setText(R.string.str_desc_channel_private);
					viewHolder.bottomLeft.setSingleLine(false);
					viewHolder.topLeft.setTextSize(18);
					viewHolder.topLeft.setGravity(Gravity.START | Gravity.TOP);
					viewHolder.topLeft.setSingleLine(true);
					viewHolder.topLeft.setTextColor(resources().getColor(R.color.syncapp_text_1));
					viewHolder.bottomLine.setVisibility(View.VISIBLE);
					viewHolder.switchButton.setVisibility(View.VISIBLE);
					viewHolder.itemView.findViewById(R.id.gap).setVisibility(View.VISIBLE);
				}
				viewHolder.hidePhoto();
			}

			/* ------------- Add host or member ------------ */
			else if (type.code == 1) {
				TextViewHolder viewHolder = (TextViewHolder) holder;
				viewHolder.setSubHead(isChannel()?resources().getString(R.string.str_add_a_host):resources().getString(R.string.str_add_a_member));
				viewHolder.setSubHeadStyle(resources().getColor(R.color.syncapp_text_2), resources().getColor(android.R.color.transparent), 16);

				//icon
				ImageView icon = (ImageView) viewHolder.itemView.findViewById(R.id.centerLeft);
				icon.setVisibility(View.VISIBLE);
				icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				Drawable back = ActivityLauncher.getTintedDrawable(R.drawable.ic_ab_person_add, R.color.color_primary, viewHolder.host.hostActivity);
				icon.setImageDrawable(back);
				((ImageView) viewHolder.itemView.findViewById(R.id.centerLeft)).setBackgroundResource(R.drawable.bkg_circle_divider_color);

				//set padding
				ImageView centerLeft= (ImageView) viewHolder.itemView.findViewById(R.id.centerLeft);
				int paddingToCircle = (int) (viewHolder.host.hostActivity.getResources().getDimension(R.dimen.default_half_gap_and_quarter_gap));
				centerLeft.setPadding(paddingToCircle, paddingToCircle, paddingToCircle, paddingToCircle);

				//set height

				RelativeLayout rootLayout = (RelativeLayout) viewHolder.itemView.findViewById(R.id.itemTextRootView);
				// The cast assumes the itemTextRootView's layout params are
				// RecyclerView.LayoutParams. The height is forced to wrap its content.
				RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) rootLayout.getLayoutParams();
				layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
				rootLayout.setLayoutParams(layoutParams);
			}
			/* ------------- Invite via link ------------ */
			else if (type.isType37()) {
				TextViewHolder viewHolder = (TextViewHolder) holder;
				viewHolder.setSubHead(isChannel() ? getString(R.string.str_invite_follower_via_link) : getString(R.string.str_invite_member_via_link));
				viewHolder.setSubHeadIcon(R.drawable.ic_link_white_24dp, resources().getColor(R.color.color_primary));
			}
			else if (type.code == 33) {
				TextViewHolder viewHolder = (TextViewHolder) holder;
				// hasTypeThree picks exchange wording, otherwise a channel or group label is used.
				// A non-null sub-head selects delete, and null selects exit, for both the text and
				// the icon.
				if(ProtocolConstants.hasTypeThree(contact)){
					viewHolder.setSubHead(getSubHeadText() != null ? resources().getString(R.string.str_delete_exchange)
							: resources().getString(R.string.str_exit_exchange));
				}
				else if (isChannel()) {
					viewHolder.setSubHead(getSubHeadText() != null ? resources().getString(R.string.str_delete_channel)
							: resources().getString(R.string.str_exit_channel));
				} else {
					viewHolder.setSubHead(getSubHeadText() != null ? resources().getString(R.string.str_delete_group)
							: resources().getString(R.string.str_exit_group));
				}
				viewHolder.setSubHeadIcon(getSubHeadText() != null ? R.drawable.ic_ab_delete
						: R.drawable.ic_ab_exit, resources().getColor(R.color.syncapp_action_3));
				viewHolder.setSubHeadStyle(resources().getColor(R.color.syncapp_action_3), resources().getColor(android.R.color.transparent), 16);
			}/* ------------- Followers ------------ */
			else if (type.code == 35) {
				final CheckListItemHolder viewHolder = (CheckListItemHolder) holder;
				viewHolder.suppressCheck = true;
				viewHolder.checkBox.setVisibility(View.GONE);
				viewHolder.checkRootView.setBackgroundColor(resources().getColor(android.R.color.transparent));
				viewHolder.topLeft.setText(R.string.str_followers);
				// When the count is shown it is underlined in the primary colour, marking it as
				// tappable. The SpannableString is built only then, because a shown count requires
				// followerCount to be non-null.
				if(isFollowerCountShown(BaseMembersFragment.this)) {
					viewHolder.bottomLeft.setTextColor(resources().getColor(R.color.color_primary));
					SpannableString content = new SpannableString(followerCount);
					content.setSpan(new UnderlineSpan(), 0, followerCount.length(), 0);
					viewHolder.bottomLeft.setText(content);
				}else{
					viewHolder.bottomLeft.setText(followerCount);
				}
				viewHolder.topLeft.setTextSize(18);
				viewHolder.topLeft.setGravity(Gravity.START | Gravity.TOP);
				viewHolder.topLeft.setSingleLine(true);
				viewHolder.topLeft.setTextColor(resources().getColor(R.color.syncapp_text_1));

				int pad0 = (int) resources().getDimension(R.dimen.default_gap);
				int pad_8 = (int) resources().getDimension(R.dimen.default_gap_top_bottom);
				// Padding goes on the start side: left in left-to-right layouts and right in
				// right-to-left ones.
				viewHolder.checkRootView.setPadding(AndroidUtils.isRtlLayout() ? 0 : pad0, pad_8, AndroidUtils.isRtlLayout() ? pad0 : 0, pad_8);
				viewHolder.refreshButton.setVisibility(View.VISIBLE);
				// The rotation follows inviteSent, so a rebuilt row keeps spinning while a request
				// is pending.
				AndroidUtils.setRotating(viewHolder.refreshButton, inviteSent);
				viewHolder.refreshButton.setOnClickListener(new ThrottledClickListener() {
					@Override
					public void onClicked(View v) {
						// Taps are ignored while a request is pending. This is the same guard
						// addMenuItems uses before queuing on its own.
						if (!inviteSent) {
							inviteSent = true;
							AndroidUtils.setRotating(viewHolder.refreshButton, true);
							ActivityLauncher.queueDeleteMessage(getActivityId(), contact, true);
						}
					}
				});
				viewHolder.hidePhoto();
			}

			/* ------------- Divider line ------------ */
			else if (type.code == 43) {
				// nothing to bind
			}/* ------------- Linked posts ------------ */
			else if (type.code == 54) {
				TextViewHolder viewHolder = (TextViewHolder) holder;
				viewHolder.setSubHead(resources().getString(R.string.str_linked_posts));
				// The summary is always formatted with the number 0.
				final String linkSummary = AndroidUtils.formatStringWithNumber(R.string.arg_post_linked, 0);
				TextView bottomLeftView = (TextView) viewHolder.itemView.findViewById(R.id.textLineHint);
				bottomLeftView.setText(linkSummary);
				bottomLeftView.setVisibility(View.VISIBLE);
				viewHolder.setSubHeadIcon(R.drawable.ic_linked_post, resources().getColor(R.color.color_primary));
			}/* ------------- Exchange toggle ------------ */
			else if (type.code == 51) {
				final CheckListItemHolder viewHolder = (CheckListItemHolder) holder;
				viewHolder.suppressCheck = true;
				// The switch mirrors exchangeEnabled and is not clickable; toggling happens
				// through the long-click handler.
				viewHolder.switchButton.setChecked(exchangeEnabled);
				viewHolder.switchButton.setClickable(false);
				viewHolder.checkBox.setVisibility(View.GONE);
				viewHolder.topLeft.setText(R.string.str_exchange);
				viewHolder.bottomLeft.setText(R.string.str_desc_channel_exchange);
				viewHolder.bottomLeft.setSingleLine(false);
				viewHolder.topLeft.setTextSize(18);
				viewHolder.topLeft.setGravity(Gravity.START | Gravity.TOP);
				viewHolder.topLeft.setSingleLine(true);
				viewHolder.topLeft.setTextColor(resources().getColor(R.color.syncapp_text_1));
				viewHolder.bottomLine.setVisibility(View.VISIBLE);
				viewHolder.switchButton.setVisibility(View.VISIBLE);
				viewHolder.itemView.findViewById(R.id.gap).setVisibility(View.VISIBLE);
				viewHolder.hidePhoto();
			} else {
				super.bindSpecialItem(holder, type);
			}
		}

		@Override
		public void onItemLongClick(SelectableViewHolder holder, int pos, boolean isSelected) {
			/* ------------- Private channel ------------ */
			if (holder.getItemId() == ItemType.TYPE_9.getItemId()) {
				if (getSubHeadText() == null && canEdit()) {
					// Edits a copy so that settings stays unchanged. The first field becomes "1"
					// when the current key is well formed and "0" otherwise, and updateSettings
					// queues the copy only if it differs.
					SearchKey newSettings = new SearchKey(settings);
					if (settings.isWellFormed()) {
						newSettings.fields[0] = "1";
					} else {
						newSettings.fields[0] = "0";
					}
					updateSettings(newSettings);
				}
			}
			/* ------------- Exchange toggle ------------ */
			else if (holder.getItemViewType() == 51) {
				onExchangeToggled(!exchangeEnabled);
			}
			/* ------------- Add New Member ------------ */
			else if (holder.getItemViewType() == 1) {
				if (isChannel()) {
					addAdmin();
				} else {
					addContactIcon();
				}
			} else if (holder.getItemViewType() == 63) {
				SetMap labels = SyncCentral.findLocalEntry(contact);
				showLabelsDialog(labels);
			} else if (holder.getItemViewType() == 33) {
				confirmExitOrDelete();
			} else if (holder.getItemViewType() == 35) {
				// Followers are requested only when the count is shown and parses to more than
				// zero.
				if (isFollowerCountShown(BaseMembersFragment.this) && followerCount != null && !followerCount.isEmpty() && parseFollowerCount() > 0) {
					long activityId = BaseMembersFragment.this.getActivityId();
					Token cToken = BaseMembersFragment.this.contact;
					ChannelFollowersRequest request = new ChannelFollowersRequest(activityId, cToken);
					request.send();

				}
			}
			/* ------------- Invite ------------ */
			else if (holder.getItemViewType() == 37) {
				// An admin always gets true. Otherwise appState.isVisible fills the flag, which is
				// then passed to the invite-link screen.
				boolean isPublic = admins.containsKey(ActivityLauncher.getSingleUserId());
				if (!isPublic) {
					AtomicBoolean serviceRef = new AtomicBoolean();
					appState.isVisible(contact, serviceRef);
					isPublic = serviceRef.get();
				}
				ActivityLauncher.openInviteLink(BaseMembersFragment.this, contact, isPublic);
			} else {
				super.onItemLongClick(holder, pos, isSelected);
			}
		}

		@Override
		public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Each view type used in the bind methods and in getSelectionIds must have a case
			// here. Types with no case go to the superclass.
			switch (viewType) {
				/* ------------- Private channel ------------ */
				case 9:
					/* ------------- Followers ------------ */
				case 35:
					return new CheckListItemHolder(parent, this);
				/* ------------- Members and hosts headers ------------ */
				case 13:
				case 17:
					return new SectionViewHolder(parent, this, false);
				/* ------------- Add host or member ------------ */
				case 1:
					/* ------------- Invite ------------ */
				case 37:
					/* ------------- Exit group ------------ */
				case 33:
					/* ------------- Linked posts ------------ */
				case 54:
				case 67:
				case 68:
				case 69:
					return new TextViewHolder(parent, this);
				case 43:
					// line
					return new LineHolder(parent, this);
				/* ------------- Exchange toggle ------------ */
				case 51:
					return new CheckListItemHolder(parent, this);
				/* ------------- Host or member ------------ */
				case 28:
				case 29: {
					// Rows 28 and 29, admin and non-admin people, share one compact list holder.
					ListItemHolder listItemHolder = ListItemHolder.create(parent, this, true);
					listItemHolder.bottomLeft.compactMode = true;
					return listItemHolder;
				}
				default:
					return super.onCreateViewHolder(parent, viewType);
			}
		}

		@Override
		public int getSelectionIds(SourcedItem item) {
			// Admins map to view type 28 and everyone else to 29.
			if (admins.containsKey(item.getSource()))
				return 28;
			else
				return 29;
		}

		@Override
		public void bindItem(SelectableViewHolder holder, final SourcedItem item) {
			final Token contact = item.getSource();
			SyncCentral.getChatHandler(contact);
			// The current user's row takes its status from the favourite cache; other rows take it
			// from the contact's own profile.
			final boolean isProfile = Token.equalsNullSafe(contact, ActivityLauncher.getSingleUserId());
			if (isProfile) {
				CheckListItemHolder listItemHolder = ((CheckListItemHolder) holder);
				ActivityLauncher.setEmojiText(listItemHolder.topLeft, SyncCentral.getDisplayLabel(contact));
				ActivityLauncher.setEmojiText(listItemHolder.bottomLeft, ActivityLauncher.getFavoriteCache().getStatusValue().spannable);
				listItemHolder.refreshPhoto();
				// The Host or Admin badge appears only for unflagged admins. Otherwise it is
				// cleared, so a recycled holder does not keep an old badge.
				if (!SyncCentral.isFlagged(contact) && BaseMembersFragment.this.admins.containsKey(contact)) {
					String admin = BaseMembersFragment.this.isChannel() ? resources().getString(R.string.str_host) : resources().getString(R.string.str_admin);
					listItemHolder.topRight3.setText(admin);
					listItemHolder.topRight3.setVisibility(View.VISIBLE);
				} else {
					listItemHolder.topRight3.setText(null);
					listItemHolder.topRight3.setVisibility(View.GONE);
				}
				// In an editable group the user's own checkbox is INVISIBLE rather than GONE,
				// which keeps its space, presumably for alignment with the other members' visible
				// checkboxes.
				int checkBoxVisibility = !BaseMembersFragment.this.isChannel() && getSubHeadText() == null && getItemCount() > 0 ? View.INVISIBLE : View.GONE;
				listItemHolder.checkBox.setVisibility(checkBoxVisibility);
			} else {
				CheckListItemHolder listItemHolder = ((CheckListItemHolder) holder);
				SyncItem nickName = SyncCentral.getChatHandler(contact);
				if (nickName != null) {
					ActivityLauncher.setEmojiText(listItemHolder.topLeft, SyncCentral.getDisplayLabel(contact));
					ActivityLauncher.setEmojiText(listItemHolder.bottomLeft, ((ContactEntry)nickName).profile.spannable);
					listItemHolder.bindItem(nickName);
					if (!SyncCentral.isFlagged(contact) && BaseMembersFragment.this.admins.containsKey(contact)) {
						String admin = BaseMembersFragment.this.isChannel() ? resources().getString(R.string.str_host) : resources().getString(R.string.str_admin);
						listItemHolder.topRight3.setText(admin);
						listItemHolder.topRight3.setVisibility(View.VISIBLE);
					} else {
						listItemHolder.topRight3.setText(null);
						listItemHolder.topRight3.setVisibility(View.GONE);
					}
				}
				// Other members have a visible checkbox in an editable group. The box is checked
				// when the member is not blocked in this group.
				int checkBoxVisibility = !BaseMembersFragment.this.isChannel() && getSubHeadText() == null ? View.VISIBLE : View.GONE;
				listItemHolder.checkBox.setVisibility(checkBoxVisibility);
				listItemHolder.checkable = false;
				if (!BaseMembersFragment.this.isChannel()) {
					boolean isBlocked = SyncService.INSTANCE.rosterGroupChatFilter.isBlockedBy(((BaseMembersFragment) hostActivity).contact, contact);
					listItemHolder.checkBox.setChecked(!isBlocked);
					listItemHolder.checkBox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							CheckBox checkItem = ((CheckBox) v);
							confirmBlockToggle(checkItem, contact);
						}
					});
				} else {
					// Channel rows drop the listener, so a recycled holder cannot fire a block
					// toggle.
					listItemHolder.checkBox.setOnClickListener(null);

				}
			}
		}

		/**
		 * Called after a click has already flipped the box. An unchecked box asks to block and a
		 * checked box asks to unblock. Confirming posts a RecordTask with the new checked state,
		 * while cancelling or dismissing without confirming flips the box back.
		 */
		public final void confirmBlockToggle(final CheckBox checkBox, final Token contact) {
			int message = !checkBox.isChecked() ? R.string.arg_block_in_group : R.string.arg_unblock_in_group;
			String formatString = resources().getString(message);
			// The format string receives the member's label first and the group's label second.
			String messageString = String.format(formatString, SyncCentral.getDisplayLabel(contact), SyncCentral.getDisplayLabel(BaseMembersFragment.this.contact));
			ActivityLauncher.showAlert(BaseMembersFragment.this, messageString, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialogConfirmed = true;
							boolean result = checkBox.isChecked();
							Token group = BaseMembersFragment.this.contact;
							SyncService.postNormal("Group chat filter add", new RecordTask(result, group, contact));
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialogConfirmed = false;
							dialog.dismiss();
						}
					}, new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (!dialogConfirmed) {
								checkBox.setChecked(!checkBox.isChecked());
							}
							dialogConfirmed = false;
						}
					});

		}
	}

	/**
	 * Static entry point that the adapter uses to reach canShowFollowerCount on the enclosing
	 * fragment.
	 */
	public static boolean isFollowerCountShown(BaseMembersFragment obj) {
		return obj.canShowFollowerCount();
	}

}
