/*
 * Runs a bar of four icon tabs that sets the poll builder's type and keeps its option list in step
 * with that choice. Taps go through onClick to onTabClicked, which un-highlights the previous
 * icon, then either toggles the selection off (type 71) or calls selectTab to set the new type. It
 * then clears options where the switch requires it, notifies the option fragment and asks the
 * creator fragment to update its layout. refreshSelection re-highlights the tab from the stored
 * type without touching options. selectedIcon is the state these methods share.
 */
package app.creator.poll;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.AndroidUtils;

import com.lorvalix.R;

public class PollActionBar implements View.OnClickListener {
	public PollActionListener listener;
	public PollBuilder presenter;
	public PollOptionFragment optionsFragment;
	public View root;
	/**
	 * Currently highlighted icon, or null when no tab is selected;
	 * PollCreatorFragment.onDetailsResult also reads it.
	 */
	public ImageView selectedIcon;

	public PollActionBar(View root, PollBuilder presenter, PollOptionFragment optionsFragment, PollActionListener listener) {
		this.root = root;
		this.presenter = presenter;
		this.optionsFragment = optionsFragment;
		this.listener = listener;

		View labelPollTypeHint = root.findViewById(R.id.labelPollTypeHint);
		AndroidUtils.setLocaleTextDirection(labelPollTypeHint);

		root.findViewById(R.id.btnPlusOne).setOnClickListener(this);
		root.findViewById(R.id.btnMultiSelect).setOnClickListener(this);
		root.findViewById(R.id.btnSingleSelect).setOnClickListener(this);
		root.findViewById(R.id.btnInput).setOnClickListener(this);

		refreshSelection();
	}

	public final void refreshSelection() {
		if (presenter != null) {
			// Types 77 and 74 are highlighted only when the builder holds at least one option;
			// types missing from the switch, such as 71, highlight nothing.
			if ((presenter.state.pollType != 77 && presenter.state.pollType != 74) || presenter.getOptionCount() != 0) {
				switch (presenter.state.pollType) {
					case 72:
						selectTab(root.findViewById(R.id.btnPlusOne));
						break;
					case 74:
						selectTab(root.findViewById(R.id.btnSingleSelect));
						break;
					case 77:
						selectTab(root.findViewById(R.id.btnMultiSelect));
						break;
					case 76:
					case 78:
						selectTab(root.findViewById(R.id.btnInput));
						break;
				}
			}
		}
	}

	public final void onTabClicked(View tab) {
		if (listener != null) {
			((PollCreatorFragment) listener).pollBuilder.state.snapshotOptions();
		}

		((TextView) root.findViewById(R.id.labelPollTypeHint)).setText(R.string.str_actions);

		if (selectedIcon != null) {
			ViewGroup tabParentContainer = (ViewGroup) selectedIcon.getParent();
			tabParentContainer.setBackgroundDrawable(null);
			ImageView imageView = selectedIcon;
			imageView.setColorFilter(root.getResources().getColor(R.color.syncapp_action_2));
			// Tapping the already-selected icon toggles it off: options are cleared, the type
			// becomes 71, and the method returns before selectTab runs.
			if (tab.equals(imageView)) {
				optionsFragment.reset();
				presenter.clearOptions();
				presenter.state.pollType = 71;
				selectedIcon = null;
				if (listener != null) {
					((PollCreatorFragment) listener).updateActionVisibility();
				}
				return;
			}
		}

		// Captured before selectTab overwrites the type, because every step below compares the old
		// and new values.
		byte previousPollType = presenter.state.pollType;
		selectTab(tab);

		// Options survive a switch from 77 to 74 or from 74 to 77, or any switch to type 79; every
		// other change empties them.
		if ((previousPollType != 77 || presenter.state.pollType != 74) && (previousPollType != 74 || presenter.state.pollType != 77) && presenter.state.pollType != 79) {
			presenter.clearOptions();
		}

		optionsFragment.dispatchAction(previousPollType, presenter.state.pollType);

		// Leaving type 76 or 78 keeps the builder's current defaults.
		if (previousPollType != 76 && previousPollType != 78) {
			presenter.resetDefaults();
		}

		if (previousPollType == 70) {
			presenter.removeSettingOfType((byte) 97);
		}

		if (listener != null) {
			((PollCreatorFragment) listener).updateActionVisibility();
		}
	}

	@Override
	public void onClick(View v) {
		onTabClicked(v);
	}

	/**
	 * Paints only the new selection; callers holding a previous selection reset its background and
	 * tint first.
	 */
	public final void selectTab(View tab) {
		selectedIcon = (ImageView) tab;
		selectedIcon.setColorFilter(root.getResources().getColor(R.color.color_primary));
		ViewGroup parentContainer = (ViewGroup) selectedIcon.getParent();
		parentContainer.setBackgroundResource(R.drawable.bkg_poll_tab);

		switch (tab.getId()) {
			case R.id.btnPlusOne:
				presenter.state.pollType = 72;
				break;
			case R.id.btnMultiSelect:
				presenter.state.pollType = 77;
				break;
			case R.id.btnSingleSelect:
				presenter.state.pollType = 74;
				break;
			case R.id.btnInput:
				// btnInput keeps type 78 if it is already set and otherwise uses 76, so
				// refreshSelection maps both types back to this tab.
				if (presenter.state.pollType != 78) {
					presenter.state.pollType = 76;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Routes through onTabClicked, so options and defaults change as on a real tap. If the
	 * matching tab is already selected, the call deselects it. Types other than the four listed
	 * are ignored.
	 */
	public void selectTabForType(int type) {
		switch (type) {
			case 72:
				onTabClicked(root.findViewById(R.id.btnPlusOne));
				break;
			case 74:
				onTabClicked(root.findViewById(R.id.btnSingleSelect));
				break;
			case 76:
				onTabClicked(root.findViewById(R.id.btnInput));
				break;
			case 77:
				onTabClicked(root.findViewById(R.id.btnMultiSelect));
				break;
		}
	}

	public interface PollActionListener {
	}
}
