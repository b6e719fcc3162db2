/*
 * Picks which RowGroups of a FormController are shown and tracks the current group by its position
 * in that filtered list. The list is built on first use and reused while visibleCache stays set.
 */
package app.form.state;

import java.util.ArrayList;
import java.util.List;

public class FormNavigator {
    public final FormController owner;
    public int currentIndex;
    public List<RowGroup> visibleCache;

    public FormNavigator(FormController owner) {
        this.owner = owner;
    }

    /**
     * Maps a group level to its position among the visible groups, falling back to 0 when that
     * level is hidden or absent; e.g. levels 0, 1 and 2 with 1 hidden give [0, 2], and
     * selectIndex(2) sets currentIndex to 1.
     */
    public void selectIndex(int index) {
        List<RowGroup> list = getVisibleForms();
        int size = list.size();
        currentIndex = 0;
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                if (list.get(i).level == index) {
                    currentIndex = i;
                    break;
                }
            }
        }
    }

    public boolean hasNext() {
        return currentIndex < getVisibleForms().size() - 1;
    }

    public boolean hasPrevious() {
        return currentIndex > 0;
    }

    public List<RowGroup> getVisibleForms() {
        if (visibleCache == null) {
            int length;
            visibleCache = new ArrayList<RowGroup>(length = owner.forms.length);
            for (int i = 0; i < length; i++) {
                RowGroup group = owner.forms[i];
                // A group is dropped outright when every item is read-only, and a group with no
                // items counts as all read-only.
                boolean allHidden = true;

                for (FormField test : group.items) {
                    if (!test.isReadOnly()) {
                        allHidden = false;
                        break;
                    }
                }

                if (!allHidden) {
                    // shown when an item is usable or a sibling form already has a value
                    boolean visible = false;
                    for (int j = 0; j < group.items.length; j++) {
                        FormField test = group.items[j];
                        // A skipped item, or a required item without a value, does not by itself
                        // make the group visible.
                        if (test.skipped || test.required && !test.hasValue()) continue;
                        visible = true;
                        break;
                    }

                    Siblings temp;
                    if (!visible && (temp = group.getGroup()) != null &&
                            (temp.previous != null && temp.previous.hasValue() ||
                                    temp.next != null && temp.next.hasValue())) {
                        visible = true;
                    }

                    if (visible) visibleCache.add(group);
                }
            }
        }
        return visibleCache;
    }
}
