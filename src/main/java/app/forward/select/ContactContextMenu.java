/*
 * Builds the long-press menu for a contact list and dispatches the chosen entry.
 * onCreateContextMenu adds entries only when exactly one current item is selected and a chat
 * handler exists for its token, and gives every entry the same intent carrying the encoded token
 * under "SyncId". handleIntent decodes that token, checks for the handler again, and acts on the
 * entry title: it opens the contact, confirms and runs a delete task, or shows the exit-or-delete
 * dialog.
 */
package app.forward.select;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;

import app.browser.viewholder.SelectableAdapter;
import app.contact.activity.BaseMenuHandler;
import app.library.tree.ItemSet;
import app.library.tree.SourceItem;
import app.notify.contact.ChatContact;
import app.sync.model.SyncItem;
import app.model.ref.Version;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.selector.contact.ContactSelector;

import contact.ProtocolConstants;

/** Long-click menu on contact list */
public class ContactContextMenu extends BaseMenuHandler<ContactSelector> {

	public ContactContextMenu(ContactSelector activity, Integer menuRes) {
		super(activity, menuRes);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The view must be a RecyclerView whose adapter is a SelectableAdapter; that adapter's
		// selection decides which entries appear.
		SelectableAdapter rcva = (SelectableAdapter) ((RecyclerView) v).getAdapter();
		ItemSet s = rcva.selection;
		if (s.size() == 1) {
			if (s.first().isCurrent()) {
				Token id = ((SourceItem) s.first()).source;
				SyncItem notify = SyncCentral.getChatHandler(id);
				if (null != notify) {
					Intent i = new Intent();
					ActivityLauncher.putEncodedUserExtra(i, "SyncId", id);
					menu.add(R.string.str_view_info).setIntent(i);
					if (ProtocolConstants.isUserToken(id)) {
						Version meta = ((ChatContact) notify).stats;
						// A user contact can be deleted when its stats are not among the phone
						// contacts, or when it is starred.
						if (!SyncService.INSTANCE.phoneContacts.contains(meta) || SyncCentral.isStarred(id)) {
							menu.add(R.string.str_delete_contact).setIntent(i);
						}
					} else if (ProtocolConstants.isGroupToken(id)) {
						if (SyncCentral.isFlagged(id)) {
							// Label priority: a token of type three gets the exchange label, else
							// a channel token gets the channel label, else the group label.
							int good = ProtocolConstants.hasTypeThree(id) ? R.string.str_delete_exchange :
								       ProtocolConstants.isChannelToken(id) ? R.string.str_delete_channel :
								       R.string.str_delete_group;
							menu.add(good).setIntent(i);
						}
					}
				}
			}
		}
	}

	/** Dispatches callback when a context menu option is selected. */
	@Override
	public boolean handleIntent(Intent i, CharSequence c) {
		final Token id = ActivityLauncher.pollIdFromString(i.getStringExtra("SyncId"));
		// Returns false and handles nothing when no handler exists for the token any more; once
		// one exists it returns true even if no title matched.
		if (null != SyncCentral.getChatHandler(id)) {
			if (matchesString(c, R.string.str_view_info)) {
				ActivityLauncher.launchBrowserContact(activity, id);
			} else if (matchesString(c, R.string.str_delete_contact)) {
				ActivityLauncher.showStringDialog(activity, R.string.str_delete_contact, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityLauncher.runTaskWithRecipients(activity.getActivityId(), (byte) 63, null, id);
					}
				});
			} else if (matchesString(c, R.string.str_delete_group) ||
				       matchesString(c, R.string.str_delete_channel) ||
				       matchesString(c, R.string.str_delete_exchange)) {
				SyncCentral.showExitOrDeleteDialog(activity, false, id);
			}
			return true;
		}
		return false;
	}
}
