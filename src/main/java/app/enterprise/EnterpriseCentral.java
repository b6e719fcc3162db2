/*
 * Keeps the enterprise module's view of which enterprise is active and reacts to chat and config
 * events. Nearly every accessor and handler goes through the EnterpriseManager in state, which
 * stays null until onLoad creates it. Until then the getters return null or an empty list, and the
 * handlers that check it do nothing. Config changes add an enterprise and may select it, and chat
 * removals drop its forms and stored credentials. Most paths end with a facets-refresh broadcast
 * on the load tracker. Most methods lock this module, but parsePlans, which onLoad runs on its own
 * thread, does not.
 */
package app.enterprise;

import app.sync.model.ChatItem;
import app.ui.util.ActivityLauncher;
import app.ui.util.LocalPrefs;
import app.sync2.Module;
import app.sync2.SyncService;
import app.sync.chat.SyncChatHandler;
import app.notify.contact.ChannelContact;
import app.notify.contact.ContactEntry;
import app.sync.request.EnterpriseSelfContactRequest;
import app.ui.AppLogger;
import contact.ProtocolConstants;
import app.serialization.JsonObject;
import app.token.Token;
import app.util.TextUtils2;
import app.util.Utils;

import com.weltatix.dto.http.auth.DtoOAuthTokenMap;
import com.weltatix.model.enterprise.EnterprisePlan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class EnterpriseCentral extends Module {
	public EnterpriseManager state;

	@Override
	public String getName() {
		return "EnterpriseCentral";
	}

	public synchronized EnterpriseFacet getFacet() {
		return state == null ? null : state.getActiveEnterprise();
	}

	public synchronized Token getFacetChat() {
		EnterpriseFacet cc = getFacet();
		return cc == null ? null : cc.getChatId();
	}

	public synchronized List<EnterpriseFacet> getFacetList() {
		return state == null
			? Collections.<EnterpriseFacet>emptyList()
			: state.getEnabledEnterprises();
	}

	public boolean hasFacet() {
		return getFacet() != null;
	}

	// registers the stored plans, ordered by their contact count
	public final void parsePlans() {
		String pref = ActivityLauncher.getPrefStore().getString2("PrefEntPlanJson");
		if (TextUtils2.isNullOrEmpty(pref) == false) {
			try {
				JsonObject plans = new JsonObject(pref);
				Set<String> names = plans.keys();
				// Each plan becomes a [key, count] pair whose count is kept as text and parsed
				// back in the comparator. For plans P1 with 50 contacts and P2 with 10, the pairs
				// [P1, "50"] and [P2, "10"] are ordered by Utils.compareInts on 50 and 10.
				List<String[]> out = new ArrayList(names.size());
				for (String k : names) {
					JsonObject obj = plans.getObject(k);
					int contactCount = obj.get("Contacts").getAsInt();
					out.add(new String[]{k, String.valueOf(contactCount)});
				}
				Collections.sort(out,
					new Comparator<String[]>() {
						@Override
						public int compare(String[] a, String[] b) {
							int a_num = Integer.parseInt(a[1]);
							int b_num = Integer.parseInt(b[1]);
							return Utils.compareInts(a_num, b_num);
						}
					}
				);
				// Plans are registered in sorted order. An exception in this loop leaves the
				// earlier plans registered, while one in the first loop or the sort stops before
				// any is registered.
				for (int i = 0; i < out.size(); i++) {
					String key = out.get(i)[0];
					EnterprisePlan p = new EnterprisePlan(plans.getObject(key));
					EnterprisePlan.putPlan(key, p);
				}
			} catch (Exception e) {
				AppLogger.logError(e, "plan parse error");
			}
		}
	}

	/**
	 * Deselects the active enterprise without removing any enterprise, whereas onReset clears the
	 * manager's enterprises.
	 */
	public synchronized void clearState() {
		if (state != null) {
			state.selectEnterprise(null);
		}
	}

	/**
	 * Unlike removeChats, this only resubscribes the type-nine chats and broadcasts a refresh; it
	 * removes nothing from state.
	 */
	public synchronized void onChatsRemoved(Token[] chats) {
		SyncService.updateUiThreadFlag();
		if (state != null) {
			for (Token chatId : chats) {
				if (chatId.isTypeNine()) {
					SyncChatHandler.subscribe(chatId);
				}
			}
			SyncService.INSTANCE.loadTracker.broadcastFacetsRefresh();
		}
	}

	/**
	 * For each type-nine chat this drops the enterprise, its forms and three per-chat preferences:
	 * the self contact, the access tokens and the challenges. Other tokens are skipped, and one
	 * refresh broadcast follows the whole batch.
	 */
	public synchronized void removeChats(Token[] chats) {
		SyncService.updateUiThreadFlag();
		if (state != null) {
			for (Token chatId : chats) {
				if (chatId.isTypeNine()) {
					state.removeEnterprise(chatId);
					SyncService.INSTANCE.evraLioCentral.removeEnterpriseForms(chatId);
					LocalPrefs prefs = ActivityLauncher.getPrefStore();
					prefs.setEnterpriseContact(chatId, (String) null);
					prefs.setAccessTokens(chatId, (DtoOAuthTokenMap) null);
					prefs.setAccessChallenges(chatId, (JsonObject) null);
				}
			}
			SyncService.INSTANCE.loadTracker.broadcastFacetsRefresh();
		}
	}

	public synchronized void refresh() {
		SyncService.updateUiThreadFlag();
		if (state != null) {
			state.migratePollArts();
		}
	}

	public synchronized void refreshChat(Token chatId) {
		SyncService.updateUiThreadFlag();
		// The token is resolved to its channel's enterprise id, and that facet's admin and contact
		// chat sets are collected again. Unknown contacts and channels without an enterprise id
		// are ignored.
		ChannelContact entry = (ChannelContact) SyncService.INSTANCE.contacts.findContact(chatId);
		if (entry != null) {
			chatId = entry.channelKey.getEnterpriseId();
			if (chatId != null) {
				EnterpriseFacet cc = state.getEnterprise(chatId);
				if (cc != null) {
					cc.collectChats();
				}
			}
		}
	}

	public synchronized void updateChat(Token chatId) {
		if (state != null) {
			state.selectEnterprise(chatId);
		}
	}

	public synchronized void onConfigChanged(ChatItem config) {
		SyncService.updateUiThreadFlag();
		if (state != null) {
			state.addEnterprise(config);
			Token chatId = ((ContactEntry) config).contactId;
			// When no self contact is stored for this enterprise, a request for it is sent.
			if (ActivityLauncher.getPrefStore().getEnterpriseContact(chatId) == null) {
				EnterpriseSelfContactRequest cc = new EnterpriseSelfContactRequest(chatId);
				cc.send();
			}
			// The enterprise becomes active only when it matches the id saved as active in
			// preferences. Both the facet list and this one facet are then told to refresh.
			if (Token.equalsNullSafe(ActivityLauncher.getPrefStore().getActiveEnterprise(), chatId)) {
				updateChat(chatId);
			}
			SyncService.INSTANCE.loadTracker.broadcastFacetsRefresh();
			SyncService.INSTANCE.loadTracker.broadcastFacetRefresh(chatId);
		}
	}

	@Override
	public synchronized void onLoad() {
		SyncService.updateUiThreadFlag();
		// Plan parsing does not take this module's lock, so it may still be running after state is
		// set and the broadcast is sent.
		new Thread() {
			@Override
			public void run() {
				parsePlans();
			}
		}.start();
		state = new EnterpriseManager();
		SyncService.INSTANCE.loadTracker.broadcastFacetsRefresh();
	}

	@Override
	public synchronized void onReset() {
		if (state != null) {
			state.clearEnterprises();
		}
	}

	public synchronized void onChatUpdated(Token chatId) {
		SyncService.updateUiThreadFlag();
		if (state != null) {
			// Reloads the stored contact info and the translation profile of the matching facet.
			EnterpriseFacet cc = state.getEnterprise(chatId);
			if (cc != null) {
				cc.loadInfo();
			}
		}
	}

	public synchronized EnterpriseFacet getFacetFor(Token chatId) {
		return state == null ? null : state.getEnterprise(chatId);
	}

	public synchronized Token getChatFor(Token token) {
		EnterpriseFacet cc = getFacet();
		if (cc != null && cc.isInitialized()) {
			// With an initialized facet, a group or channel token maps to the active chat only if
			// the facet lists it. Any other token maps to the active chat.
			return ProtocolConstants.isMulticastToken(token)
				? (cc.facet.multicastsById.containsKey(token) ? cc.getChatId() : null)
				: cc.getChatId();
		}
		// Without a ready facet, the channel key of a known group or channel is the fallback.
		if (ProtocolConstants.isMulticastToken(token)) {
			ChannelContact entry = (ChannelContact) SyncService.INSTANCE.contacts.findContact(token);
			if (entry != null) {
				return entry.channelKey.getEnterpriseId();
			}
		}
		return null;
	}
}
