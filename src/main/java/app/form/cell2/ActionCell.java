/*
 * A link cell that is always forced and asks for its value through a cell event when it has none.
 */
package app.form.cell2;

import android.app.Activity;
import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.form.state.ValueSlot;
import app.ui.AndroidUtils;

/**
 * Action cell container.
 */
public class ActionCell extends LinkCell
{
	public ActionCell(ActionBarActivityBase context, ValueSlot cell)
	{
		super(context, cell);
		// Set after the superclass constructor, so it holds regardless of what that constructor
		// did.
		cell.forced = true;
	}

	/**
	 * Refresh action cells.
	 */
	@Override
	public void refresh()
	{
		if (cell.model == null) {
			// Asks for the value by sending a cell event with the activity id and the handler. The
			// text is then refreshed with whatever the model holds now.
			FormCell.sendCellEvent(activity.getActivityId(), cell.handler);
		}
		refreshText();
	}

	@Override
	public void onClick(View view)
	{
		Activity context = (Activity)activity;
		AndroidUtils.hideKeyboard(context);
	}
}
