/*
 * Wires a form's page toolbar, which holds a page counter that opens a picker of the visible
 * pages, previous and next arrows, and a view-type button. Each control changes the current index
 * or layout held by the FormController's navigator, then calls resetPage or a rebuild on the
 * owning SelectorFormBridge. refresh redraws the counter, the arrow states and the view-type icon
 * from that shared state.
 */
package app.form.page;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvalix.R;

import c.h.f.b.q0.picker.PickerDialog;
import app.form.state.FormController;
import app.form.state.FormNavigator;
import app.form.state.RowGroup;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;

import java.util.List;

public class PageNavigator {

	public FormController model;
	public SelectorFormBridge host;
	public TextView pageCounter;
	public ImageView previousButton;
	public ImageView nextButton;
	public ImageView viewTypeButton;

	/**
	 * The layout in viewHost must contain pageCounter, customToolbar, btnPrevious, btnNext and
	 * btnViewType, and host.selectorModel must already be set.
	 */
	public PageNavigator(final SelectorFormBridge host, View viewHost) {
		this.host = host;
		model = host.selectorModel;

		pageCounter = (TextView) viewHost.findViewById(R.id.pageCounter);
		pageCounter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Captured before the picker opens, so a pick of the page already shown changes
				// nothing and fires no resetPage.
				final int currentIndex;
				AndroidUtils.hideKeyboard((Activity) host.form);

				final FormNavigator navigator = model.navigator;
				List<RowGroup> groups = navigator.getVisibleForms();
				final String[] items = new String[groups.size()];

				int num = 1;
				for (RowGroup rowGroup : groups) {
					String name = rowGroup.getName();
					// Labels are 1-based while picker positions stay 0-based, so the first group
					// "A" shows as "1. A" and selecting it sets currentIndex to 0.
					items[num - 1] = num + ". " + name;
					num++;
				}

				currentIndex = navigator.currentIndex;
				PickerDialog.OnSelectListener listener = new PickerDialog.OnSelectListener() {
					@Override
					public void onSelect(int which) {
						if (currentIndex != which) {
							navigator.currentIndex = which;
							FormController.Owner callback = navigator.owner.owner;
							if (callback != null) {
								((SelectorFormBridge) callback).resetPage();
							}
						}
					}
				};
				// The current index is passed as the preselected entry of the choice dialog, which
				// is titled from host.manager.
				ActivityLauncher.showChoiceDialog(host.form,host.manager.getTitle(),items, currentIndex, false, listener, null);
			}
		});

		View toolbar = viewHost.findViewById(R.id.customToolbar);
		boolean menuEnabled = host.isMenuEnabled();
		// The toolbar is hidden only when there is a single form and the menu is disabled, so one
		// form with the menu enabled keeps it visible.
		boolean onlyOneNode = host.selectorModel.getFormCount() == 1 && !menuEnabled;
		toolbar.setVisibility(onlyOneNode ? View.GONE : View.VISIBLE);

		previousButton = (ImageView) viewHost.findViewById(R.id.btnPrevious);
		nextButton = (ImageView) viewHost.findViewById(R.id.btnNext);
		viewTypeButton = (ImageView) viewHost.findViewById(R.id.btnViewType);

		previousButton.setOnClickListener(new PrevClickListener(this));
		nextButton.setOnClickListener(new NextClickListener(this));
		// The view-type button starts invisible, and refresh fades it in only when the current
		// group has more than two items.
		viewTypeButton.setVisibility(View.INVISIBLE);
		viewTypeButton.setOnClickListener(new ViewTypeClickListener(this));

		viewTypeButton.setClickable(false);
	}

	/**
	 * Redraws the toolbar from the navigator's state. With zero or one visible form, the counter
	 * and both arrows are hidden; otherwise index 2 of five pages reads "3 / 5".
	 */
	public void refresh() {
		boolean showComma;
		StringBuilder builder = new StringBuilder();

		FormNavigator navigator = model.navigator;
		List<RowGroup> items = navigator.getVisibleForms();
		int count = items.size();

		if (count <= 1) {
			previousButton.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
			pageCounter.setVisibility(View.GONE);

		} else {
			// Show the current page index and total number of pages.
			builder.append(navigator.currentIndex + 1);
			builder.append(" / ");
			builder.append(count);
			String pageText = builder.toString();

			pageCounter.setVisibility(View.VISIBLE);
			pageCounter.setText(pageText);
			styleButton(previousButton, navigator.currentIndex > 0);
			styleButton(nextButton, navigator.hasNext());
		}

		RowGroup group = model.getCurrentForm();
		// The view-type button applies only to groups with more than two items, so a group of
		// exactly two hides it.
		showComma = (group.items.length > 2);

		if (showComma) {
			Resources res = host.form.getResources();
			// A collapsed group shows the list icon and an expanded group shows the grid icon.
			if (group.collapsed) {
				viewTypeButton.setImageDrawable(res.getDrawable(R.drawable.ic_list));
			} else {
				viewTypeButton.setImageDrawable(res.getDrawable(R.drawable.ic_recent_grid));
			}
			// Fade the button in only if it is not visible.
			if (viewTypeButton.getVisibility() != View.VISIBLE) {
				AndroidUtils.fadeInDelayed(viewTypeButton, View.VISIBLE, 100);
			}

		} else {
			// Fade the button out only if it is visible.
			if (viewTypeButton.getVisibility() == View.VISIBLE) {
				AndroidUtils.fadeOutWithCallback(viewTypeButton, 100, null);
			}
		}
	}

	/**
	 * Keeps the arrow visible but tints and disables it when condition is false, for example the
	 * previous arrow on the first page.
	 */
	public final void styleButton(ImageView button, boolean condition) {
		Resources res = host.form.getResources();
		button.setVisibility(View.VISIBLE);
		button.setColorFilter(res.getColor(condition ? R.color.color_primary : R.color.syncapp_action_2));
		button.setEnabled(condition);
	}
}
