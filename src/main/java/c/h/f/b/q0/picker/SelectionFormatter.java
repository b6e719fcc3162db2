/*
 * Holds the checked options passed to OnConfirmListener and joins them into one string.
 */
package c.h.f.b.q0.picker;

import java.util.List;

public class SelectionFormatter {
    public final List<PickOption> options;

    public SelectionFormatter(List<PickOption> items) {
        this.options = items;
    }

    /**
     * i marks the first entry so separators go only between items. Labels join with ", " and
     * indexes with ",", so indexes 0 and 3 give "0,3"; an empty list gives an empty string.
     */
    public final String joinValues(boolean isLabel) {
        StringBuilder stringBuilder = new StringBuilder();
        int i = 1;
        for (PickOption option : options) {
            if (i != 0) {
                i = 0;
            } else {
                stringBuilder.append(isLabel ? ", " : ",");
            }
            stringBuilder.append(isLabel ? option.label : Integer.valueOf(option.index));
        }
        return stringBuilder.toString();
    }
}
