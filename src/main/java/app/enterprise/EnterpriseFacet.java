/*
 * Holds one enterprise account together with the editor data parsed from it, its stored contact
 * info, translation profile and role settings, and the chats it exposes. The constructor parses
 * the data and then runs loadInfo, collectChats and syncFacet in that order. It sets initialized
 * only if all of them succeed; any exception is logged and leaves the facet uninitialized,
 * possibly with facet already set. The permission checks read flags from the contact info or the
 * theme settings, and EnterpriseCentral reruns loadInfo and collectChats when the contact or chat
 * changes.
 */
package app.enterprise;

import app.sync.model.ChatItem;
import app.sync.model.Tagged;
import app.image.BitmapFrameMarker;
import app.ui.util.ActivityLauncher;
import app.sync2.SyncService;
import app.sync.chat.SyncChatHandler;
import app.facet.db.FacetRecord;
import app.notify.contact.ContactEntry;
import evralio.cache.EvraLioEntry;
import app.db.roster.RosterFilter;
import app.ui.AppLogger;
import contact.ProtocolConstants;
import app.contact.model.ContactRecord;
import app.enterprise.editor.CategoryEditor;
import app.enterprise.editor.ChatGroup;
import app.enterprise.editor.ChatPost;
import app.enterprise.editor.DashboardEditor;
import app.enterprise.editor.EnterpriseEditor;
import app.enterprise.editor.SetupEditor;
import app.enterprise.editor.Theme;
import app.model.ref.OverrideMap;
import app.merchant.StoreProfile;
import app.form.field.RecordKey;
import app.token.Token;
import app.util.ArrayUtils;
import app.util.SetMap;
import app.util.SortedStringSet;
import app.util.TextUtils2;
import app.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class EnterpriseFacet implements Comparable {
	public SortedStringSet settings;
	public OverrideMap profile;
	public ContactRecord enterpriseInfo;
	/**
	 * Both chat sets start as the shared immutable empty set and are replaced by a LinkedHashSet
	 * on the first add, so nothing may add to them directly while they are empty.
	 */
	public Set<Token> adminChats = Collections.emptySet();
	public Set<Token> contactChats = Collections.emptySet();
	public final Token chat;
	public final EnterpriseManager center;
	public final ChatItem account;
	public EnterpriseEditor facet;
	public String companyName;
	public boolean initialized;

	public EnterpriseFacet(EnterpriseManager center, Token chat, ChatItem account) {
		SyncService.updateUiThreadFlag();
		this.chat = chat;
		this.center = center;
		this.account = account;
		SyncService.updateUiThreadFlag();
		try {
			EnterpriseEditor store = ActivityLauncher.parseEnterprise(
				((FacetRecord) this.account).name2,
				((FacetRecord) this.account).path
			);
			SyncService.updateUiThreadFlag();
			this.facet = store;
			SetupEditor setup = store.setup;
			if (setup != null) {
				this.companyName = setup.apiToken;
			}
			loadInfo();
			collectChats();
			syncFacet();
			this.initialized = true;
		} catch (Exception e) {
			AppLogger.logError(e, "EnterpriseFacet.initEnterprise = %s", chat);
		}
	}

	public boolean isMemberAccount() {
		return account != null && ((FacetRecord) account).isOwnedByMe();
	}

	public boolean isGuestAccount() {
		return account != null && ((FacetRecord) account).isKindOne();
	}

	public synchronized boolean isInitialized() {
		return initialized;
	}

	/**
	 * Returns false when no contact info is loaded; otherwise the label is looked up in the
	 * contact's sorted settings items.
	 */
	public boolean canChangeRole() {
		return enterpriseInfo != null
			&& ArrayUtils.containsSortedElement(
				enterpriseInfo.settings.items, "Show change role",
				true
			);
	}

	public boolean canSortChats() {
		Theme sp = getFacetInfo();
		return sp != null
			&& ArrayUtils.containsSortedElement(
				sp.settings.items, "Sort chat list",
				true
			);
	}

	public void collectChats() {
		if (this.facet != null) {
			// Only multicast ids that the filter reports as blocked are collected. Type one goes
			// to adminChats, types two and three go to contactChats, and any other type is
			// skipped. Repeated runs add to the existing sets, which ignore duplicates, and never
			// remove ids.
			Tagged filter = ActivityLauncher.getPollTheme((byte) 65);
			for (Token chatId : this.facet.multicastsById.keySet()) {
				if (((RosterFilter) filter).isBlocked(chatId)) {
					if (chatId.isTypeOne()) {
						if (adminChats.isEmpty()) {
							adminChats = new LinkedHashSet<Token>(1);
						}
						adminChats.add(chatId);
					} else {
						if (chatId.isTypeTwoOrThree()) {
							if (contactChats.isEmpty()) {
								contactChats = new LinkedHashSet<Token>(1);
							}
							contactChats.add(chatId);
						}
					}
				}
			}
		}
	}

	public void loadInfo() {
		// If no self-contact profile is stored, the result is null info, no translation profile
		// and an empty role set.
		StoreProfile cc = StoreProfile.parse(ActivityLauncher.getPrefStore().getEnterpriseContact(chat));
		this.enterpriseInfo = cc == null ? null : cc.contact;
		String key = enterpriseInfo == null ? null : enterpriseInfo.language;
		// The contact's language selects the editor's translation text, and an OverrideMap is
		// built only when that text is non-empty.
		key = facet == null ? null : facet.translations.get(key);
		this.profile = TextUtils2.isNullOrEmpty(key) == false
			? new OverrideMap(key) : null;
		this.settings = enterpriseInfo != null
			? enterpriseInfo.getRoles() : new SortedStringSet();
	}

	/**
	 * Facet tokens map to the setup's join form and multicast tokens to that group's labels. Any
	 * other token, or a missing setup or group, gives null. The facet field must be set.
	 */
	public SetMap getChatRole(Token chatId) {
		if (ProtocolConstants.isFacetToken(chatId)) {
			return facet.setup != null ? facet.setup.joinForm : null;
		}
		if (ProtocolConstants.isMulticastToken(chatId)) {
			ChatGroup cc = facet.multicastsById.get(chatId);
			return cc != null ? cc.labels : null;
		}
		return null;
	}

	public List<BitmapFrameMarker> getMemberNames(Token chatId) {
		if (facet == null) {
			return Collections.emptyList();
		}
		// The post index is built on first use and reused after that.
		if (facet.postsByMulticast == null) {
			facet.buildMulticastIndex();
		}
		Set<ChatPost> cp = facet.postsByMulticast.get(chatId);
		List<BitmapFrameMarker> out = new ArrayList<BitmapFrameMarker>();
		if (cp != null) {
			for (ChatPost item : cp) {
				// The parameter is reused for each post's source. Sources without a loaded state
				// are left out of the result and get a selector form instead, so the list can be
				// shorter than the post set.
				chatId = item.entry.source;
				if (chatId != null) {
					BitmapFrameMarker ps = ActivityLauncher.loadPollState(chatId);
					if (ps != null) {
						out.add(ps);
					} else {
						ActivityLauncher.launchSelectorForm(chatId, this.chat);
					}
				}
			}
		}
		return out;
	}

	/**
	 * This is an identity check: it is true only when the manager's active enterprise is this
	 * exact object.
	 */
	public synchronized boolean isCurrent() {
		return center.getActiveEnterprise() == this;
	}

	@Override
	public int compareTo(Object other) {
		// Orders by account name, then by the text of the contact id to break ties between equal
		// names.
		EnterpriseFacet cc = (EnterpriseFacet) other;
		int result = Utils.compareStrings(this.account.getName(), cc.account.getName());
		if (result == 0) {
			result = Utils.compareStrings(
				((ContactEntry) this.account).contactId.toString(),
				((ContactEntry) cc.account).contactId.toString()
			);
		}
		return result;
	}

	public boolean canChatEnterprise() {
		return enterpriseInfo != null
			&& ArrayUtils.containsSortedElement(
				enterpriseInfo.settings.items, "Allow chat with enterprise contacts",
				true
			);
	}

	public boolean canChatGroup() {
		return enterpriseInfo != null
			&& ArrayUtils.containsSortedElement(
				enterpriseInfo.settings.items, "Allow chat with group contacts",
				true
			);
	}

	public void syncFacet() {
		EnterpriseEditor store = facet;
		if (store != null) {
			for (CategoryEditor cc : store.categoriesById.values()) {
				SyncChatHandler.subscribe(cc.category.id);
			}
			Theme sp = store.theme;
			if (sp != null) {
				RecordKey logo = sp.wallpaper;
				if (logo != null) {
					SyncService.INSTANCE.attachmentCache.fetchProfileFile(getChatId(), logo.value);
				}
			}
			// Only the active enterprise checks its posts against the cache. With posts p1, p2 and
			// p3, where p1 is cached at the same stamp and p2 at another stamp, p1's definition
			// goes to wallpaperFile and p2 gets a selector form. p3 is never returned by the
			// cache, so it gets a selector form in the last loop.
			if (isCurrent()) {
				// posts without a cached entry are requested again
				Set<Token> unseen = new LinkedHashSet<Token>(store.postsById.keySet());
				if (unseen.isEmpty() == false) {
					List<EvraLioEntry> entities = (List<EvraLioEntry>) (List) SyncService.INSTANCE.evraLioCentral.getAll(
						unseen.toArray(new Token[0])
					);
					for (EvraLioEntry entity : entities) {
						Token pullArtId = entity.evraLioId;
						unseen.remove(pullArtId);
						ChatPost ep = store.postsById.get(pullArtId);
						// A cached entry that has no post in postsById also takes the else branch.
						if (ep != null && Utils.equalsSafe(Long.valueOf(ep.entry.stamp), Long.valueOf(entity.updateTime)) == false) {
							ActivityLauncher.launchSelectorForm(pullArtId, chat);
						} else {
							SyncService.INSTANCE.attachmentCache.wallpaperFile(null, entity.definition);
						}
					}
					for (Token miss : unseen) {
						ActivityLauncher.launchSelectorForm(miss, chat);
					}
				}
			}
		}
	}

	public Token getChatId() {
		return ((ContactEntry) this.account).contactId;
	}

	/**
	 * Returns the theme's wallpaper value, or null when there is no theme or no wallpaper.
	 */
	public String getDisplayName() {
		Theme sp = getFacetInfo();
		if (sp != null) {
			RecordKey logo = sp.wallpaper;
			if (logo != null) {
				return logo.value;
			}
		}
		return null;
	}

	public String getChatName() {
		return account.getName();
	}

	/**
	 * A null settings field yields a new empty set on each call; that set is not stored.
	 */
	public SortedStringSet getSettings() {
		return settings != null ? settings : new SortedStringSet();
	}

	public final Theme getFacetInfo() {
		return facet != null ? facet.theme : null;
	}

	/**
	 * Returns a new list, so changes to it leave the editor's map untouched. The facet field must
	 * be set.
	 */
	public List<DashboardEditor> getMembers() {
		return new ArrayList<DashboardEditor>(
			facet.dashboardsByName.values()
		);
	}

	public synchronized Set<Token> getAdminChats() {
		return adminChats;
	}

	public synchronized Set<Token> getContactChats() {
		return contactChats;
	}
}
