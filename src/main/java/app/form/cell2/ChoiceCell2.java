/*
 * Shows a form cell whose choices come from a formula. A click resolves candidate values through
 * ValueResolver.resolveValues and opens a picker, option list or edit dialog chosen by the field's
 * type name, or shows a toast when nothing applies. refresh shows the current value and formats
 * date2 values with DateCell. For a read-only date2 cell with a relative-date formula key, refresh
 * runs onClick itself so the date is computed at once. indicesOf maps the comma-separated text in
 * textView back to positions in a value array, so pickers can preselect the current entries.
 */
package app.form.cell2;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.form.field.Assignment;
import app.form.field.ExpressionField;
import app.form.field.FieldSpec;
import app.form.state.BoundField;
import app.form.state.FormController;
import app.form.state.ValueSlot;
import app.form.value.resolver.RelativeDateResolver;
import app.form.value.resolver.ValueResolver;
import app.ui.AndroidUtils;
import app.util.ArrayUtils;
import app.util.SetMap;
import app.util.TextUtils2;

import com.lorvalix.R;

public class ChoiceCell2 extends SelectableCell {

    public ChoiceCell2(ActionBarActivityBase activity, ValueSlot cell) {
        super(activity, cell, false);
    }

    /**
     * Returns indices of values (if present).
     */
    public final int[] indicesOf(String[] values) {
        // Each comma-separated token of the displayed text is trimmed and looked up; unknown
        // tokens are skipped and repeated tokens add repeated indices. Example: text "b, x, c"
        // with values {"a","b","c"} gives {1, 2}, and empty text gives an empty array.
        int[] indices = {};
        String value = textView.getText().toString();
        if (!TextUtils2.isNullOrEmpty(value)) {
            int pos;
            for (String part : TextUtils2.tokenize(value, ",")) {
                if ((pos = ArrayUtils.indexOfElement(values, part.trim())) != -1) {
                    indices = ArrayUtils.appendInt(indices, pos);
                }
            }
        }
        return indices;
    }

    @Override
    public void refresh() {
        ExpressionField expr = (ExpressionField) cell.definition;
        String type = expr.getTypeName();
        // special handling for date formula cells
        if (cell.model == null && !cell.isEditable() && type.equals("date2")) {
            Assignment r = expr.getFormula();
            if (r != null) {
                String formName = r.key.name;
                if (formName != null && RelativeDateResolver.RELATIVE_WORDS.contains(formName.toLowerCase())) {
                    onClick(textView);
                    BoundField field = (BoundField) cell.handler;
                    field.pending = true;
                }
            }
        }
        // Date values are normalized by the field and shown through DateCell.formatDate; every
        // other cell shows its display text.
        if ("date2".equals(type) && cell.model != null) {
            setTextValue(DateCell.formatDate(expr.normalize(cell.model)), false);
            return;
        }
        setTextValue(cell.getDisplayText(), false);
    }

    @Override
    public void onClick(View v) {
        AndroidUtils.hideKeyboard((Activity) activity);
        // Editable cells are typed into directly, so a click opens nothing for them.
        if (cell.isEditable()) {
            return;
        }
        ExpressionField expr = (ExpressionField) cell.definition;
        String type = expr.getTypeName();
        Assignment r = expr.getFormula();
        String[] values;
        if (r != null) {
            String formName = r.key.name;
            // Once a relative-date cell holds a value, a click opens a date picker to change it
            // instead of resolving again.
            if (type.equals("date2") && formName != null && cell.model != null
                    && RelativeDateResolver.RELATIVE_WORDS.contains(formName.toLowerCase())) {
                // value has been entered, open date picker on click
                DateCell.showDatePicker(this);
                return;
            }
            String fieldName = r.key.label;
            FormController section = cell.getSection();
            FieldSpec value = r.value;
            values = ValueResolver.resolveValues(section, type, r.key);
            // role lookups always offer "$Public"
            if ("Role".equalsIgnoreCase(fieldName)) {
                boolean replaced = false;
                for (int i = 0; i < values.length; i++) {
                    if ("$Public".equalsIgnoreCase(values[i])) {
                        replaced = true;
                        values[i] = "$Public";
                        break;
                    }
                }
                if (!replaced) {
                    values = ArrayUtils.appendElement(values, "$Public");
                }
            }
            int index = -1;
            if (value == null) { // plain list of values
                // A chooser is offered only when there is something to choose or a current value
                // to show.
                if (values.length != 0 || cell.model != null) {
                    switch (type) {
                        // Type 10 allows several choices and preselects every entry currently in
                        // the text.
                        case "10":
                            ChoiceCell.showChoices(this, values, indicesOf(values),
                                    new ValueSelectListener(this));
                            return;
                        case "3":
                            // Type 3 picks a single option; the first matching entry is
                            // preselected, or none (-1) when the text matches nothing.
                            int[] indices = indicesOf(values);
                            if (indices.length > 0) {
                                index = indices[0];
                            }

                            OptionCell.showOptions(activity, cell, false, values, index,
                                    new ItemSelectListener(this, values));
                            return;
                        case "mapping":
                            showEditDialog(new SetMap(values), "3");
                            return;
                        case "date2":
                            // With no resolved date the switch breaks out, and the toast at the
                            // end is shown.
                            if (values.length == 0) {
                                break;
                            }
                            setValue(values[0]);
                            return;
                    }
                }
            } else { // pair each value with the values of the second field
                switch (type) {
                    case "10":
                    case "3":
                        String[] values2 = ValueResolver.resolveValues(section, type, value);
                        // Shown when both lists have values or a value already exists. Each
                        // first-field value is paired with all second-field values joined by
                        // commas: {"a","b"} and {"x","y"} give {"a=x,y","b=x,y"}.
                        if (values.length != 0 && values2.length != 0 || cell.model != null) {
                            String v2 = TextUtils.join(",", values2);
                            String[] items = new String[values.length];
                            for (int i = 0; i < items.length; i++) {
                                items[i] = values[i] + "=" + v2;
                            }
                            showEditDialog(new SetMap(items), type);
                            return;
                        }
                }
            }
        }
        // Reached when there is no formula, nothing was resolved, or the type has no handler
        // above.
        AndroidUtils.showToast(R.string.str_nothing_to_see);
    }

}
