/*
 * Holds one template field as an ordered map of BoundField cells keyed by cell name, created by
 * FormController.loadFields and grouped by addForm. Its methods read and write those cells in
 * several shapes: JSON export and save, a filtered RecordValue, lookups by label, swapping and
 * clearing of models, and attachment collection for FormController.focusField. isReadOnly caches
 * its answer in cachedEmpty, which addCell clears. Methods that reach the UI go through
 * owner.owner and cast it to SelectorFormBridge.
 */
package app.form.state;

import app.aliases.ColumnAliases;
import app.form.field.BaseField;
import app.form.field.FieldList;
import app.form.field.FieldValue;
import app.form.field.RecordValue;
import app.form.field.SecureField;
import app.form.field.WebTextField;
import app.form.logic.Field2;
import app.form.page.SelectorFormBridge;
import app.form.page.SelectorFormFragment;
import app.form.page.SelectorFragment;
import app.serialization.JsonObject;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;
import app.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FormField implements FieldProvider.ExtendedFieldProvider {
    /**
     * Set by FormController.addForm and null until then, which notifyChanged and scrollToPage
     * check before use.
     */
    public FormController owner;
    /**
     * Position of the source field among the template's children, as passed in by loadFields.
     */
    public final int formIndex;
    /**
     * Insertion order drives iteration, getFirstCell and mergeKey's pairwise comparison; a
     * repeated name replaces the cell but keeps its first position.
     */
    public final Map<String, BoundField> cells = new LinkedHashMap<String, BoundField>(1);
    public int index;
    public final String name;
    public String label;
    /**
     * Parsed from the field's help text; null when the help is missing or empty.
     */
    public final Integer maxLength;
    public final boolean required;
    public boolean expanded = true;
    public int pageIndex;
    public boolean dirty;
    /**
     * Cache for isReadOnly; null means not computed since the last addCell.
     */
    public Boolean cachedEmpty;
    /**
     * Reset to false by loadFields; FormNavigator ignores skipped forms when deciding whether a
     * group is visible.
     */
    public boolean skipped;

    public FormField(int formIndex, Field2 field) {
        this.formIndex = formIndex;
        this.name = field.getPlain();
        this.label = field.getLabel();
        String help = field.getHelp();
        this.maxLength = help == null || help.isEmpty() ? null : ActivityLauncher.jsonLogger.parseColor(help);
        this.required = field.isLocked();
    }

    public void addCell(BaseField definition, Object value, FieldRules rules) {
        BoundField cell = new BoundField(definition, value, this, rules);
        cells.put(cell.getName(), cell);
        cachedEmpty = null;
    }

    public Collection<BoundField> getCells() {
        return cells.values();
    }

    public Set<String> getCellNames() {
        return cells.keySet();
    }

    /**
     * True when any cell shows non-empty text; a form with no cells has no value.
     */
    public boolean hasValue() {
        for (BoundField view : getCells()) {
            String text = view.getDisplayText();
            if (text != null && !text.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public CellReference getCellByName(String cellName) {
        return cells.get(cellName);
    }

    public boolean hasInvalidCell() {
        for (BoundField cell : getCells()) {
            if (cell.hasChanged()) return true;
        }
        return false;
    }

    /**
     * Judged by the first cell's definition alone; false for a form with no cells.
     */
    public boolean isMultiValued() {
        BaseField first = getFirstCell();
        return (first != null && first.isReadOnlyText());
    }

    /**
     * When the controller has an owner, that owner must be a SelectorFormBridge, since it is cast
     * without a check.
     */
    public void notifyChanged() {
        if (owner != null && owner.owner != null) {
            ((SelectorFormBridge) owner.owner).reloadCurrentPage();
        }
    }

    @Override
    public BaseField getAttribute(String name) {
        // Expects an existing cell name, because the lookup result is dereferenced directly.
        return cells.get(name).definition;
    }

    @Override
    public Set<String> getAllowedValues(String cellName) {
        return null;
    }

    /**
     * Read-only when every cell is of the twelve type or disabled, so a form with no cells counts
     * as read-only; the answer stays in cachedEmpty until addCell resets it.
     */
    public boolean isReadOnly() {
        if (cachedEmpty == null) {
            boolean result = true;
            for (BoundField cell : getCells()) {
                if (!cell.definition.isTwelveType() && !cell.rules.disabled) {
                    result = false;
                    break;
                }
            }
            cachedEmpty = result;
        }
        return cachedEmpty;
    }

    /**
     * Stores raw values and leaves out nulls, but always writes an object under the form's name,
     * which is empty when no cell has a value.
     */
    public void exportValues(JsonObject result) {
        JsonObject object = new JsonObject();
        for (BoundField cell : getCells()) {
            Object value = cell.value;
            if (value != null) object.put(cell.getName(), value);
        }
        result.put(this.name, object);
    }

    public List<BoundField> getCellsByType(String type) {
        List<BoundField> result = new ArrayList<BoundField>();
        for (BoundField cell : getCells()) {
            if (cell.definition.getLabel().equalsIgnoreCase(type)) result.add(cell);
        }
        return result;
    }

    /**
     * The display text of the cell with this label, or null when there is no such cell.
     */
    public String getProperty(String label, boolean ignoreCase) {
        // The first matching cell in insertion order wins.
        for (BoundField cell : getCells()) {
            String name = cell.definition.getLabel();
            if (ignoreCase ? name.equalsIgnoreCase(label) : name.equals(label)) {
                return cell.getDisplayText();
            }
        }
        return null;
    }

    public ValueSlot getCellAdapter(String cellName) {
        return cells.get(cellName).slot;
    }

    /**
     * Only cells whose rules require a value are checked, and the loop stops after the first cell
     * that leaves result reporting an error.
     */
    public void applyError(ValidationError result) {
        for (BoundField cell : getCells()) {
            if (cell.rules.getRequired()) cell.checkRequired(result);
            if (result.hasError()) return;
        }
    }

    public BaseField getFirstCell() {
        for (BoundField cell : cells.values()) {
            return cell.definition;
        }
        return null;
    }

    /**
     * Both passes must pick the same cells in the same order, so that index matches each
     * definition's position in list. With neither flag every cell is kept; onlyFilled keeps cells
     * not marked filled; onlyEditable keeps cells not marked editable; with both, either condition
     * keeps a cell. E.g. onlyFilled with a filled cell a and an unfilled cell b gives one value,
     * b's model at index 0.
     */
    public RecordValue buildFilteredRecord(boolean onlyFilled, boolean onlyEditable) {
        FieldList list = new FieldList();
        for (BoundField cell : getCells()) {
            if (!onlyFilled && !onlyEditable) {
                list.append(cell.definition);
            } else if (onlyFilled && !cell.rules.filled) {
                list.append(cell.definition);
            } else if (onlyEditable && !cell.rules.editable) {
                list.append(cell.definition);
            }
        }

        RecordValue result = new RecordValue(list, (String) null);
        int index = 0;
        for (BoundField cell : getCells()) {
            if (!onlyFilled && !onlyEditable) {
                result.setValue(index, cell.getModel());
            } else if (onlyFilled && !cell.rules.filled) {
                result.setValue(index, cell.getModel());
            } else if (!onlyEditable || cell.rules.editable) {
                continue;
            } else {
                result.setValue(index, cell.getModel());
            }
            index++;
        }
        return result;
    }

    /**
     * Null when the forms cannot share a group: different cell counts, different cell names at any
     * position, or, with checkTypes, different types. For an unlabelled form the key is the
     * trimmed common prefix of both names and must not be empty; for a labelled one it is the
     * empty string. addForm only tests it against null.
     */
    public String mergeKey(FormField next, boolean checkTypes) {
        if (cells.size() != next.cells.size()) return null;
        String prefix = "";
        if (label == null) {
            prefix = TextUtils2.commonPrefix(new String[]{name, next.name}).trim();
            if (TextUtils2.isNullOrEmpty(prefix)) return null;
        }
        Iterator<Map.Entry<String, BoundField>> left = cells.entrySet().iterator();
        Iterator<Map.Entry<String, BoundField>> right = next.cells.entrySet().iterator();
        while (left.hasNext() && right.hasNext()) {
            Map.Entry<String, BoundField> a = left.next();
            Map.Entry<String, BoundField> b = right.next();
            if (!Utils.equalsSafe(a.getKey(), b.getKey())) return null;
            if (checkTypes && !Utils.equalsSafe(a.getValue().definition.type, b.getValue().definition.type)) return null;
        }
        return prefix;
    }

    /**
     * With preserveFilled true every cell is cleared; with false only cells whose rules are not
     * checked are cleared.
     */
    public void clearValues(boolean preserveFilled) {
        for (BoundField cell : getCells()) {
            if (preserveFilled || !cell.rules.checked) {
                cell.setModel(null);
            }
        }
    }

    /**
     * Labels are lowercased for the alias lookup but returned as defined; the flag picks which
     * cell kinds qualify, and the first match wins.
     */
    public String findMatchingName(ColumnAliases aliases, boolean useZipMatching) {
        for (BoundField cell : getCells()) {
            String label = cell.definition.getLabel().toLowerCase();
            if (!useZipMatching) {
                if ((cell.definition.isFifteenType() || cell.definition.isZeroType()) && aliases.hasAlias(label)) {
                    return cell.definition.getLabel();
                }
            } else if ((cell.definition.isCheckType() || cell.definition.isDecimal() ||
                    cell.definition.isQuantity() || cell.definition.isUnit()) && aliases.hasAlias(label)) {
                return cell.definition.getLabel();
            }
        }
        return null;
    }

    /**
     * In the expanded section list each page takes two positions, so pageIndex is doubled; the
     * collapsed table list uses it unchanged.
     */
    public void scrollToPage(int pageIndex) {
        if (owner != null && owner.owner != null) {
            SelectorFormFragment fragment = ((SelectorFormBridge) owner.owner).fragment;
            if (fragment.pages != null) {
                SelectorFragment page = fragment.pages.get(fragment.pager.getCurrentItem());
                if (!page.section.collapsed) {
                    page.sectionList.scrollToPosition(pageIndex * 2);
                } else page.tableRowList.scrollToPosition(pageIndex);
            }
        }
    }

    /**
     * Exchanges models rather than copying them, so source ends up with this form's former values.
     * Each counterpart is looked up in source by this cell's label, and source must have one.
     */
    public void copyValuesFrom(FormField source) {
        for (BoundField cell : getCells()) {
            BoundField otherCell = source.cells.get(cell.definition.getLabel());
            FieldValue temp = cell.getModel();
            cell.setModel(otherCell.getModel());
            otherCell.setModel(temp);
        }
    }

    @Override
    public Object getDefault(String name) {
        return null;
    }

    @Override
    public String normalize(String label) {
        return label;
    }

    /**
     * Each model passes through the definition's normalize first; date types are unwrapped by the
     * definition's self(), others by the definition itself, and null results are left out.
     */
    public void saveValues(JsonObject result) {
        JsonObject object = new JsonObject();
        for (BoundField cell : getCells()) {
            FieldValue model = cell.definition.normalize(cell.getModel());
            BaseField type = cell.definition.self();
            Object value = model == null ? null : type.isDateType() ? type.unwrapValue(model) :
                    cell.definition.unwrapValue(model);
            if (value != null) object.put(cell.getName(), value);
        }
        result.put(this.name, object);
    }

    /**
     * Cells whose definition reports isEleven are treated as SecureField; the first value is
     * parsed into a token and compared null-safely with the given one.
     */
    public BoundField findCellByVisibility(Token token) {
        for (BoundField cell : getCells()) {
            BaseField definition = cell.definition;
            if (definition.isEleven() && Token.equalsNullSafe(Token.parseTokenOrNull(((SecureField) definition).values[0]), token)) {
                return cell;
            }
        }
        return null;
    }

    /**
     * result and cells grow in step, so the same position in each refers to one attachment; a
     * definition equal to one already in result is skipped. Unique-id definitions are cast to
     * WebTextField as well.
     */
    public void collectAttachments(List<WebTextField> result, List<BoundField> cells) {
        for (BoundField cell : getCells()) {
            if (cell.definition.isWebText() || cell.definition.isUniqueId()) {
                WebTextField test = (WebTextField) cell.definition;
                if (!test.containsEqual(result)) {
                    result.add(test);
                    cells.add(cell);
                }
            }
        }
    }
}
