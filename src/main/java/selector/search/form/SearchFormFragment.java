/*
 * Fragment for the advanced form search screen. onCreate reads the sync token, the table list, the
 * selection limit and the field label from the arguments. onCreateView then inflates the poll
 * selector layout and has SearchFormController build the search form in its toolbar. The Done
 * button hands the adapter's selected items to the host activity, or shows a toast when nothing is
 * selected. onCreate must run first, because onCreateView reads the fields it sets.
 */
package selector.search.form;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.chat.forward.BrowseChannel;
import app.cart.view.DocumentRef;
import app.contact.activity.BaseToolbarFragment;
import app.selector.poll.adapter.PollSelectorAdapter;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.poll.vote.PollStateView;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;
import com.lorvalix.view.selector.search.advance.SelectorFormSearchAdvance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchFormFragment extends BaseToolbarFragment {
	public Token syncId;
	public PollSelectorAdapter selectorView;
	public EmojiTextView emptyView;
	public View bottomBar;

	public List<PollStateView> selectedItems = Collections.emptyList();

	public List<BrowseChannel.FormData> tables;
	public String fieldLabel;
	public int maxSelection;
	public TextView selectedCountView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		syncId = ActivityLauncher.getIdFromBundle(getArguments(), "SyncId");
		// The element type is not checked at this cast; a list holding anything but FormData fails
		// only when the controller reads its first element.
		tables = (List<BrowseChannel.FormData>) getArguments().getSerializable("tableList");
		// A missing key gives 0, since Bundle.getInt defaults to 0.
		maxSelection = getArguments().getInt("maxSelection");
		fieldLabel = getArguments().getString("fieldLabel");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host must be a SelectorFormSearchAdvance; the controller and its listeners use it
		// for hiding the keyboard, for back presses and for the activity id.
		SelectorFormSearchAdvance activity = (SelectorFormSearchAdvance) getActivity();

		selectorView = new PollSelectorAdapter(activity, R.layout.selector_form_search_meta, maxSelection, fieldLabel);
		View root = selectorView.inflateView();

		final View toolbar = root.findViewById(R.id.toolbar);
		// The controller is not kept in a field; it stays reachable through the listeners it sets
		// on the toolbar's buttons.
		SearchFormController controller = new SearchFormController(activity, toolbar, syncId, tables);

		emptyView = (EmojiTextView) root.findViewById(R.id.emptyView);
		// The empty view starts hidden.
		emptyView.setVisibility(View.GONE);
		bottomBar = root.findViewById(R.id.bottomBar);
		selectedCountView = (TextView) root.findViewById(R.id.numberOfPostSelected);

		root.findViewById(R.id.btnDone)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ArrayList<DocumentRef> listSyncId = selectorView.getSelectedItems();
						// A non-empty selection goes to the host activity, which must implement
						// PollSelectionListener or this cast throws.
						if (!listSyncId.isEmpty()) {
							PollSelectorAdapter.PollSelectionListener listener =
									(PollSelectorAdapter.PollSelectionListener) SearchFormFragment.this.getActivity();
							listener.onItemsSelected(listSyncId);
						} else {
							AndroidUtils.showToast(R.string.str_no_post_selected);
						}
					}
				});
		return root;
	}
}
