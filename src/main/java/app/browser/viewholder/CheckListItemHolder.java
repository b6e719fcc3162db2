/*
 * List row variant that adds a checkbox, a refresh image, a switch and a hideable photo container
 * to the full list item layout. setSelectedState keeps the checkbox in step with the holder's
 * selection before passing the state up to the base class. The switch forwards its taps through
 * CheckToggleClickListener.
 */
package app.browser.viewholder;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.lorvalix.R;

import app.ui.AndroidUtils;

public class CheckListItemHolder extends ListItemHolder {

	public final CheckBox checkBox;
	public final ImageView refreshButton;
	public View checkRootView;
	public View photoContainer;
	public final SwitchCompat switchButton;

	public CheckListItemHolder(ViewGroup parent, SelectableAdapter host) {
		super(AndroidUtils.inflateLayout(parent, R.layout.base_list_item_full_check), host);
		View view = itemView;

		checkBox = (CheckBox) view.findViewById(R.id.checkbox);
		refreshButton = (ImageView) view.findViewById(R.id.refreshFollowersButton);
		checkRootView = view.findViewById(R.id.fullCheckRootView);

		photoContainer = view.findViewById(R.id.photoContainer);
		switchButton = view.findViewById(R.id.switchButton);
		// The switch does not toggle the selection itself; its listener calls back into this
		// holder's handleClick.
		switchButton.setOnClickListener(new CheckToggleClickListener(this));
	}

	@Override
	public void setSelectedState(boolean selected) {
		// The checkbox is only written when checking is enabled and not suppressed, the box is
		// visible, and its state actually differs. A matching state is never set a second time.
		if (!suppressCheck && checkable && checkBox.getVisibility() == View.VISIBLE && checkBox.isChecked() != selected)
			checkBox.setChecked(selected);
		super.setSelectedState(selected);
	}

	/**
	 * When set, setSelectedState leaves the checkbox untouched while the selection state still
	 * changes.
	 */
	public boolean suppressCheck;
	public boolean checkable = true;

	/**
	 * Also swaps the row tag from the PhotoDivider set by ListItemHolder to NoPhotoDivider,
	 * matching the hidden photo.
	 */
	public void hidePhoto() {
		photoContainer.setVisibility(View.GONE);
		itemView.setTag("NoPhotoDivider");
	}
}
