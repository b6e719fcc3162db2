/*
 * Dialog click handler that shares the stored contact through the given adapter into the chat id
 * of the adapter's host activity, which must be a ContactSelector; the pressed button is ignored.
 */
package app.forward.select;

import android.content.DialogInterface;

import app.library.tree.SourcedItem;

import com.lorvalix.view.selector.contact.ContactSelector;

public class ContactForwardClickListener implements DialogInterface.OnClickListener {

	public final ContactSelector.ContactAdapter selector;
	public final SourcedItem contact;

	public ContactForwardClickListener(ContactSelector.ContactAdapter cs, SourcedItem contact) {
		this.selector = cs;
		this.contact = contact;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		ContactSelector.ContactAdapter selector = this.selector;
		selector.shareContact(contact, ((ContactSelector) selector.hostActivity).chatId);
	}
}
