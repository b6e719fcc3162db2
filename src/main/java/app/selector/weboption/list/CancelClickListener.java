/*
 * Click handler that finishes the selector activity it was given, setting no result first, unlike
 * the confirm handler.
 */
package app.selector.weboption.list;

import android.view.View;

import com.lorvalix.view.selector.weboption.SelectorWebOption;

public class CancelClickListener implements View.OnClickListener {
	public final SelectorWebOption selectorWebOption;

	public CancelClickListener(SelectorWebOption selectorWebOption) {
		this.selectorWebOption = selectorWebOption;
	}

	@Override
	public void onClick(View view) {
		selectorWebOption.finish();
	}
}
