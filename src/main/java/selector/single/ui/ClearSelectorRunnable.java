/*
 * A runnable that removes every view from the single selector's container and hides its scroll
 * view when it runs.
 */
package selector.single.ui;

import android.view.View;

import com.lorvalix.view.selector.single.SelectorSingle;

public class ClearSelectorRunnable implements Runnable {
	public final SelectorSingle selector;
	public ClearSelectorRunnable(SelectorSingle selector) {
		this.selector = selector;
	}

	@Override
	public void run() {
		selector.selectorContainer.removeAllViews();
		selector.selectorScrollView.setVisibility(View.GONE);
	}
}
