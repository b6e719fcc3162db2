/*
 * A text cell that watches its own text view: typed text that differs from the cell's display text
 * is parsed and committed. refresh() and clicks open a CategoryPathView editor over the text view.
 */
package app.form.cell2;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.form.state.ValueSlot;
import app.tree.IndentedTree;
import app.tree.path.CategoryPathView;
import app.ui.AndroidUtils;
import app.util.Utils;

import com.lorvalix.R;

/** Edit field.
 */
public class EditTextCell extends SelectableCell implements TextWatcher
{
	public EditTextCell(ActionBarActivityBase context, ValueSlot cell)
	{
		super(context, cell, false);
		// Registers this cell as its own watcher, so refreshText() also triggers
		// afterTextChanged().
		textView.addTextChangedListener(this);
		textView.setHorizontallyScrolling(false);
		textView.setVerticalScrollBarEnabled(false);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable editable)
	{
		String displayText = cell.getDisplayText();
		String text = textView.getText().toString();
		// The check makes text set from the cell's own display text a no-op, so only real edits
		// are parsed and committed.
		if (!Utils.equalsSafe(displayText, text)) {
			IndentedTree parser = new IndentedTree(text);
			setValue(parser);
			cell.commit();
		}
	}

	@Override
	public void refresh()
	{
		String displayText = cell.getDisplayText();
		refreshText();
		// The editor opens on every refresh whose display text is not empty.
		if (!displayText.isEmpty()) {
			openEditor();
		}
	}

	public final void openEditor()
	{
		AndroidUtils.disableSelectionMenuText(textView);
		String text = textView.getText().toString();
		// Empty text passes a null label to the editor.
		String label = text.isEmpty() ? null : text;
		new CategoryPathView(activity, cell, label, textView);
	}

	@Override
	public void onClick(View view)
	{
		// Only clicks on the text view are handled, and the editor opens only when isEditable()
		// returns false.
		if (view.getId() == R.id.textView) {
			AndroidUtils.hideKeyboard((Activity)activity);
			if (!cell.isEditable()) {
				openEditor();
			}
		}
	}
}
