/*
 * Click listener that opens the media viewer over its item list for a target contact, starting
 * from the file of one stored item. The StripHolder argument is not kept.
 */
package app.browser.viewholder;

import android.view.View;

import java.util.List;

import app.browser.media.section.MediaSectionStore;
import app.chat.store.FileMessage;
import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ThrottledClickListener;
import app.media.SerializableItem;
import app.token.Token;

public class ListActionClickListener extends ThrottledClickListener {
	public final ActionBarActivityBase fragment;
	public final List items;
	public final Token target;
	public final SerializableItem info;

	public ListActionClickListener(StripHolder stripHolder, ActionBarActivityBase hostFragment, List items, Token contactId, SerializableItem item) {
		super();
		this.fragment = hostFragment;
		this.items = items;
		this.target = contactId;
		this.info = item;
	}

	@Override
	public void onClicked(View view) {
		// The stored item must be a FileMessage, or the cast throws. Its file is passed as the
		// viewer's starting file, where ListClickListener passes null.
		FileMessage fileMessage = (FileMessage) info;
		MediaSectionStore.getInstance().openViewer(fragment, items, target, fileMessage.file);
	}
}
