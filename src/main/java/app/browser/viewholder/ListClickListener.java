/*
 * Click listener that opens the media viewer over its item list for a target contact without
 * choosing a starting file. The StripHolder argument is not kept.
 */
package app.browser.viewholder;

import android.view.View;

import java.util.List;

import app.browser.media.section.MediaSectionStore;
import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ThrottledClickListener;
import app.token.Token;

public class ListClickListener extends ThrottledClickListener {
	public final ActionBarActivityBase fragment;
	public final List items;
	public final Token target;

	public ListClickListener(StripHolder stripHolder, ActionBarActivityBase hostFragment, List items, Token contactId) {
		super();
		this.fragment = hostFragment;
		this.items = items;
		this.target = contactId;
	}

	@Override
	public void onClicked(View view) {
		// Passing null as the last argument is the only difference from ListActionClickListener,
		// which passes the tapped message's file there.
		MediaSectionStore.getInstance().openViewer(fragment, items, this.target, null);
	}
}
