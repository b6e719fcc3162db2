/*
 * Keeps selection chips in step with one row's check box. A checked row whose item is already in
 * the adapter's selection gets a chip; a row not in the selection loses its chip and its token
 * from selectedItems.
 */
package app.selector.adapter;

import android.widget.CompoundButton;

import app.library.tree.SourcedItem;
import app.token.Token;

import java.util.Set;

public class SelectionChangeListener implements CompoundButton.OnCheckedChangeListener {

	public final SelectorAdapter adapter;
	public final SourcedItem item;
	public final Token entry;

	public SelectionChangeListener(SelectorAdapter adapter, SourcedItem item, Token entry) {
		this.adapter = adapter;
		this.item = item;
		this.entry = entry;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// An unchecked box whose item is still selected matches neither branch, while a checked
		// box whose item is not selected takes the removal branch.
		if (isChecked && adapter.selection.contains(item)) {
			adapter.selectorMain.addSelectedChip(entry, item);

		} else if (!adapter.selection.contains(item)) {
			Set<Token> selectedItems = adapter.selectedItems;
			if (selectedItems != null) {
				selectedItems.remove(entry);
			}
			adapter.selectorMain.removeSelectedChip(item);
		}
	}
}
