/*
 * Click handler that confirms a choice: it returns the activity's own intent as an OK result and
 * then finishes the activity.
 */
package app.selector.weboption.list;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lorvalix.view.selector.weboption.SelectorWebOption;

public class ConfirmClickListener implements View.OnClickListener {
	public final SelectorWebOption option;

	public ConfirmClickListener(SelectorWebOption selectorWebOption) {
		this.option = selectorWebOption;
	}

	@Override
	public void onClick(View view) {
		// Whatever extras are on that intent at click time go back to the caller.
		Intent intent = option.getIntent();
		option.setResult(Activity.RESULT_OK, intent);
		option.finish();
	}
}
