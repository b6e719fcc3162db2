/*
 * A form cell that is only a plain TextView with no value slot. Refreshing and single-line changes
 * do nothing, and the minimum height sets an exact height.
 */
package app.form.cell2;

import android.view.View;
import android.widget.TextView;

import app.contact.activity.ActionBarActivityBase;
import app.ui.AndroidUtils;

/**
 * Plain text cell.
 */
public class PlainTextCell extends FormCell
{
	public TextView textView;

	public PlainTextCell(ActionBarActivityBase context)
	{
		// The ValueSlot passed up is null.
		super(context, null);
		textView = new TextView(context);
		AndroidUtils.disableSelectionMenuText(textView);
	}

	@Override
	public View getView()
	{
		return textView;
	}

	@Override
	public void setMinHeight2(int height)
	{
		// setHeight fixes the height outright rather than setting a minimum.
		textView.setHeight(height);
	}

	@Override
	public void setSingleLine2(boolean singleLine)
	{
	}

	@Override
	public void setVisibility(int visibility)
	{
		textView.setVisibility(visibility);
	}

	@Override
	public void refresh()
	{
	}

	@Override
	public void setWidth(int width)
	{
		textView.setWidth(width);
	}
}
