/*
 * Handles Done in the channel poll search dialog. It passes the adapter's selected document
 * references to the adapter's host activity, which must implement PollSelectionListener, or shows
 * a toast when nothing is selected. The dialog is finished in both cases, so an empty selection
 * closes it too.
 */
package selector.search.poll;

import android.view.View;

import app.cart.view.DocumentRef;
import app.selector.poll.adapter.PollSelectorAdapter;
import app.ui.AndroidUtils;

import com.lorvalix.R;
import com.lorvalix.view.selector.search.list.SearchChannelPollListDialog;

import java.util.ArrayList;

public class PollDoneClickListener implements View.OnClickListener {
	public final SearchChannelPollListDialog dialog;

	public PollDoneClickListener(SearchChannelPollListDialog searchChannelPollListDialog) {
		this.dialog = searchChannelPollListDialog;
	}

	@Override
	public void onClick(View v) {
		PollSelectorAdapter adapter = dialog.adapter;
		ArrayList<DocumentRef> listSyncId = adapter.getSelectedItems();
		if (!listSyncId.isEmpty()) {
			PollSelectorAdapter.PollSelectionListener listener =
					(PollSelectorAdapter.PollSelectionListener) adapter.hostActivity;
			listener.onItemsSelected(listSyncId);
		} else {
			AndroidUtils.showToast(R.string.str_no_post_selected);
		}
		dialog.finish();
	}
}
