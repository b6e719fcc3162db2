package app.creator.poll;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lorvalix.R;

/**
 * Base for option panels. It shows the panel wrapper, hides the template, and fills the option and
 * action slots with views from subclasses.
 */
public abstract class PollOptionPanel implements PollOptionController {
	public View root;
	public PollOptionController.Listener listener;
	public PollBuilder presenter;
	public LayoutInflater inflater;

	public PollOptionPanel(View root, PollBuilder presenter, PollOptionController.Listener listener) {
		this.presenter = presenter;
		this.listener = listener;
		this.root = root;
		this.inflater = (LayoutInflater) root.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		root.findViewById(R.id.wrapperRoot).setVisibility(View.VISIBLE);
		root.findViewById(R.id.wrapperTemplate).setVisibility(View.GONE);

		FrameLayout wrapperOption = (FrameLayout) root.findViewById(R.id.wrapperOption);
		// Slots are emptied before filling so that building a new panel on the same root replaces
		// the old views instead of stacking them.
		wrapperOption.removeAllViews();
		// This abstract method is called from the constructor, so subclass fields are not yet
		// initialised when it runs.
		View optionView = createOptionView(wrapperOption);
		if (optionView != null) {
			wrapperOption.addView(optionView);
		}

		FrameLayout wrapperOptionAction = (FrameLayout) root.findViewById(R.id.wrapperOptionAction);
		wrapperOptionAction.removeAllViews();
		View optionActionView = createActionView(wrapperOptionAction);
		if (optionActionView != null) {
			wrapperOptionAction.addView(optionActionView);
		}
	}

	/**
	 * Create and setup the option view.
	 * This view will contain UI for populating this pollOption panel.
	 * It is added to the option wrapper unless null is returned.
	 */
	public abstract View createOptionView(ViewGroup root);

	/**
	 * Create and setup a custom action view.
	 * It is added to the option action wrapper unless null is returned.
	 */
	public abstract View createActionView(ViewGroup root);

	/**
	 * Does nothing by default; subclasses that keep input override it.
	 */
	@Override
	public void save() {

	}
}
