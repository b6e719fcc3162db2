/*
 * Dialog click handler that ignores its constructor argument and does nothing when any button is
 * pressed.
 */
package app.forward.select;

import android.content.DialogInterface;

import com.lorvalix.view.selector.contact.ContactSelector;

public class NoOpClickListener implements DialogInterface.OnClickListener {

	public NoOpClickListener(ContactSelector.ContactAdapter cs) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		return;
	}
}
