/*
 * Wraps a header row whose inflated root view is itself the TextView that shows the date text.
 */
package app.browser.media.section.grid;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public class TextHeaderHolder extends RecyclerView.ViewHolder {

	public TextView label;
	
	public TextHeaderHolder(View itemView) {
		super(itemView);
		this.label = (TextView) itemView;
	}

}
