/*
 * Holds a section header row whose inflated root must itself be a TextView, because the
 * constructor casts the whole view.
 */
package app.selector.media.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public class TextSectionHolder extends RecyclerView.ViewHolder
{
	public TextView label; //a section label
	public TextSectionHolder(View textView)
	{
		super(textView);
		label = (TextView) textView;
	}
}
