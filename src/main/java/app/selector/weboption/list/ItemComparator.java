/*
 * Orders cluster items for the sort dialog by lowercased title in modes 0 and 1, or by lowercased
 * description in modes 2 and 3, where a null description counts as empty.
 */
package app.selector.weboption.list;

import app.core.model.web.ClusterItem;
import app.util.Utils;

import com.lorvalix.view.selector.weboption.SelectorWebOption;

import java.util.Comparator;

public class ItemComparator implements Comparator {
	public final int sortMode;

	public ItemComparator(SelectorWebOption selectorWebOption, int sortMode) {
		this.sortMode = sortMode;
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		ClusterItem i1 = (ClusterItem)lhs;
		ClusterItem i2 = (ClusterItem)rhs;
		int comp = 0;
		// A null item on either side makes the pair compare equal.
		if (i1 != null && i2 != null) {
			String t1 = sortMode == 0 || sortMode == 1 ? i1.title.toLowerCase() : (i1.desc == null ? "" : i1.desc.toLowerCase());
			String t2 = sortMode == 0 || sortMode == 1 ? i2.title.toLowerCase() : (i2.desc == null ? "" : i2.desc.toLowerCase());
			// Modes 1 and 3 swap the arguments to reverse the order; for example, mode 1 compares
			// titles "b" and "a" as ("a", "b").
			comp = Utils.compareStrings(sortMode == 0 || sortMode == 2 ? t1 : t2, sortMode == 0 || sortMode == 2 ? t2 : t1);
		}
		return comp;
	}
}
