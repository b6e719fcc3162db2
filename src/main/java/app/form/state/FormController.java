/*
 * Builds and holds the form model for one template. loadFields turns each template child into a
 * FormField with per-cell rules, then sends it either into the grouped layout through addForm or
 * into one of two FormLinker sections, depending on whether its name appears in the template's
 * names or tags. addForm places consecutive mergeable forms in one RowGroup. FormNavigator filters
 * those groups for display and tracks the current one, which several lookups start from. getForms
 * caches the combined list that export, loading and error checks iterate, and addForm resets that
 * cache. focusField pushes changes to the selector UI when the owner is a SelectorFormBridge.
 */
package app.form.state;

import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.PermissionActivity;
import app.form.adapter.ItemChangeListener;
import app.form.cell2.FormCell;
import app.form.field.BaseField;
import app.form.field.FieldList;
import app.form.field.RecordValue;
import app.form.field.WebTextField;
import app.form.logic.Field2;
import app.form.logic.Index;
import app.form.logic.LogicGraph;
import app.form.logic.Marker;
import app.form.logic.Template;
import app.form.page.SelectorFormBridge;
import app.form.page.SelectorFormFragment;
import app.form.page.SelectorFragment;
import app.model.FormContext;
import app.serialization.JsonObject;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.util.ArrayUtils;
import app.util.TextUtils2;

import com.lorvalix.view.selector.form.SelectorForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FormController {
    /**
     * Host of the controller; focusField acts only when it is a SelectorFormBridge, and FormField
     * casts it to that type for UI updates.
     */
    public interface Owner {

    }

    public final Owner owner;
    public final Token visibilityChecker;
    public final Token readChecker;
    public final Token writeChecker;
    /**
     * Groups of ordinary forms in creation order; each group's level equals its index here, which
     * FormNavigator.selectIndex matches against.
     */
    public RowGroup[] forms = new RowGroup[0];
    /**
     * A later form with the same name replaces the earlier entry here, while both stay in
     * formList.
     */
    public Map<String, FormField> formsByName = new LinkedHashMap<String, FormField>();
    public List<FormField> formList = new ArrayList<FormField>();
    /**
     * Filled at the end of loadFields: tagged forms go to the linker built with true, name-listed
     * forms to the one built with false.
     */
    public FormLinker requiredFields = new FormLinker(true);
    public FormLinker optionalFields = new FormLinker(false);
    public final FormNavigator navigator;
    /**
     * Built lazily by getForms and set back to null by addForm.
     */
    public List<FormField> visibleForms;

    public FormController(Owner owner, Token canSee, Token canRead, Token canWrite) {
        this.owner = owner;
        this.visibilityChecker = canSee;
        this.readChecker = canRead;
        this.writeChecker = canWrite;
        navigator = new FormNavigator(this);
    }

    /**
     * tags, when not null, is read in parallel with the template's children, so it needs at least
     * as many entries as there are children.
     */
    public void loadFields(Marker marker, String[] tags, boolean hasAccessField) {
        Field2[] fields = ((Template) marker).group.getChildren();
        Map<String, FormField> separatedForms = new LinkedHashMap<String, FormField>(1);
        Map<String, FormField> tagForms = new LinkedHashMap<String, FormField>(1);
        for (int i = 0; i < fields.length; i++) {
            FieldList values = ((Template) marker).getSubtree(i);
            String tag = tags == null ? null : tags[i];
            RecordValue value = new RecordValue(values, tag);

            Field2 field = ((Template) marker).group.getChildren()[i];
            FormField form = createFormField(i, field);
            for (int j = 0; j < values.fields.length; j++) {
                BaseField cell = values.fields[j];
                // value.values[j] pairs with values.fields[j]; the unwrapped object is what both
                // the rules and the bound cell receive.
                Object cellValue = cell.unwrapValue(value.values[j]);

                FieldRules rules = new FieldRules(field, cell, cellValue);
                // Without hasAccessField the rules stay as FieldRules derived them from the field,
                // cell and value.
                if (hasAccessField) {
                    Token key = ((Template) marker).getKeys();
                    Index index = field.getIndex();
                    LogicGraph mapping = field.getMapping();
                    boolean modifiable = cell.isNumeric();
                    FormContext service = ActivityLauncher.jsonLogger;
                    // Only a cell not yet disabled is tested: it becomes disabled when the context
                    // denies access to it or its table marks it Invisible.
                    if (!rules.disabled)
                        rules.disabled = !service.canAccess(cell, index) ||
                                service.canAccessTable(key, cell, mapping, "Invisible");

                    if (!rules.readOnly)
                        rules.readOnly = service.canAccessTable(key, cell, mapping, "Read");

                    // Numeric cells skip the write checks and keep the flags set above.
                    if (!modifiable) {
                        boolean canWrite = service.canAccessTable(key, cell, mapping, "Write");
                        boolean canWriteOnce = service.canAccessTable(key, cell, mapping, "Write once");
                        // The else branch runs when the cell is writable, or is write-once and
                        // still empty; e.g. write-once with a null value clears all four flags.
                        // With neither permission the flags are left unchanged.
                        if (!canWrite && (!canWriteOnce || cellValue != null)) {
                            // a write-once cell that already holds a value becomes read-only
                            if (canWriteOnce) {
                                rules.readOnly = true;
                                rules.disabled = false;
                            }
                        } else {
                            rules.readOnly = false;
                            rules.disabled = false;
                            rules.checked = false;
                            rules.editable = false;
                        }
                    }
                }
                form.addCell(cell, cellValue, rules);
            }

            // Routing by name: names listed in the template's names go to separatedForms, those in
            // its tags go to tagForms, and the rest join the grouped layout.
            String key = form.name;
            form.skipped = false;
            if (((Template) marker).getNames().hasValue(key)) {
                separatedForms.put(key, form);
            } else if (((Template) marker).getTags().hasValue(key)) {
                tagForms.put(key, form);
            } else {
                addForm(form);
            }
        }
        // Linking happens only if at least one form went through addForm, so a template whose
        // forms are all named or tagged gets no linked sections.
        if (getFormCount() > 0) {
            requiredFields.linkSection(this, ((Template) marker).getTags().getValueMap(), tagForms);
            optionalFields.linkSection(this, ((Template) marker).getNames().getValueMap(), separatedForms);
        }
    }

    /**
     * Null when no ordinary or linked form has that name; otherwise whatever the form holds under
     * the cell name.
     */
    public CellReference findField(CellPath path) {
        FormField form = findFormByName(path.formName);
        return form == null ? null : form.getCellByName(path.cellName);
    }

    public int getFormCount() {
        return formList.size();
    }

    /**
     * A fresh map is built on each call; groups with a null name are left out, and groups sharing
     * a name are appended in their order within forms.
     */
    public Map<String, RowGroup[]> getFormsByName() {
        Map<String, RowGroup[]> formsByName = new HashMap<String, RowGroup[]>(forms.length);
        for (RowGroup form : forms) {
            String name = form.getName();
            if (name != null) {
                RowGroup[] list = formsByName.get(name);
                formsByName.put(name, list == null ? new RowGroup[]{form} :
                        ArrayUtils.appendElement(list, form));
            }
        }
        return formsByName;
    }

    /**
     * Duplicates are looked for only among groups that share one name. Within them, each expanded
     * cell with non-empty text is recorded under its label, mapped from its text to the name of
     * its form.
     */
    public DuplicateCheck findDuplicate() {
        DuplicateCheck result = new DuplicateCheck();
        for (RowGroup[] forms : getFormsByName().values()) {
            // Cleared for each name, so the same text under two different group names never
            // conflicts.
            result.valuesByField.clear();
            for (RowGroup form : forms) {
                for (FormField formField : form.items) {
                    for (BoundField cell : formField.getCells()) {
                        if (cell.rules.getExpanded()) {
                            String displayText = cell.getDisplayText();
                            if (!TextUtils2.isNullOrEmpty(displayText)) {
                                String value = cell.owner.name;
                                String label = cell.definition.getLabel();
                                if (result.hasConflict()) continue;
                                Map<String, String> valuesByText = result.valuesByField.get(label);
                                if (valuesByText == null) {
                                    valuesByText = new HashMap<String, String>();
                                    result.valuesByField.put(label, valuesByText);
                                }
                                String existing = valuesByText.get(displayText);
                                // Text already seen under the same form name is accepted. E.g.
                                // label Email with text a@b is seen first in form A and then again
                                // in form B: this records conflictKey A, conflictValue B and
                                // conflictName Email.
                                if (existing == null || existing.equals(value)) {
                                    valuesByText.put(displayText, value);
                                    continue;
                                }
                                result.conflictKey = existing;
                                result.conflictValue = value;
                                result.conflictName = label;
                            }
                        }
                    }
                }
                if (result.hasConflict()) break;
            }
            if (result.hasConflict()) break;
        }
        // Null rather than an empty result when nothing conflicts.
        return result.hasConflict() ? result : null;
    }

    /**
     * True as soon as any form, linked ones included, has a cell whose hasChanged is true.
     */
    public boolean hasErrors() {
        for (FormField form : getForms()) {
            if (form.hasInvalidCell()) return true;
        }
        return false;
    }

    /**
     * True only when neither linker holds a form and every ordinary form has at most four cells.
     */
    public boolean canSkipValidation() {
        if (!optionalFields.linksByName.isEmpty()) return false;
        if (!requiredFields.linksByName.isEmpty()) return false;
        for (FormField form : formList) {
            if (form.cells.size() > 4) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes each form's normalized, unwrapped values under its name through saveValues;
     * exportAllValues writes the raw stored values instead.
     */
    public JsonObject exportValues() {
        JsonObject values = new JsonObject();
        for (FormField form : getForms()) {
            form.saveValues(values);
        }
        return values;
    }

    public JsonObject exportAllValues() {
        JsonObject result = new JsonObject();
        for (FormField form : getForms()) {
            form.exportValues(result);
        }
        return result;
    }

    /**
     * Resolves through the controller that owns the current visible group; expects the path to
     * name an existing form and cell, because neither lookup result is checked for null.
     */
    public ValueSlot getFieldAdapter(CellPath path) {
        RowGroup form = getCurrentForm();
        return form.owner.findFormByName(path.formName).cells.get(path.cellName).slot;
    }

    /**
     * Relies on the navigator's visible list and its currentIndex, so at least one group must be
     * visible.
     */
    public RowGroup getCurrentForm() {
        return navigator.getVisibleForms().get(navigator.currentIndex);
    }

    public FormField createFormField(int index, Field2 field) {
        return new FormField(index, field);
    }

    public void addForm(FormField form) {
        // The first call creates group level 0, so there is always a last group to compare with
        // and append to.
        if (forms.length == 0) {
            RowGroup group = new RowGroup(this);
            group.level = forms.length;
            forms = ArrayUtils.appendElement(forms, group);
        }
        FormField[] items = forms[forms.length - 1].items;
        FormField last = items.length == 0 ? null : items[items.length - 1];
        // a form that cannot be merged with the previous one starts a new group
        boolean expanded = last != null &&
                ((last.label == null ) ? last.mergeKey(form, true) == null :
                        !last.label.equals(form.label) || last.mergeKey(form, false) == null);
        if (expanded) {
            RowGroup group = new RowGroup(this);
            group.level = forms.length;
            forms = ArrayUtils.appendElement(forms, group);
        }
        forms[forms.length - 1].addItem(form);
        // Back-reference that FormField uses for notifyChanged and scrollToPage.
        form.owner = this;

        formList.add(form);
        formsByName.put(form.name, form);
        // Forces getForms to rebuild, so the new form is included.
        visibleForms = null;
    }

    /**
     * Order: ordinary forms, then the optional linker's forms, then the required linker's.
     */
    public List<FormField> getForms() {
        if (visibleForms == null) {
            visibleForms = new ArrayList<FormField>(formList.size() + optionalFields.linksByName.size() + requiredFields.linksByName.size());
            visibleForms.addAll(formList);
            visibleForms.addAll(optionalFields.linksByName.values());
            visibleForms.addAll(requiredFields.linksByName.values());
        }
        return visibleForms;
    }

    /**
     * Search order differs from getForms: ordinary forms, then the required linker, then the
     * optional one, and the first hit wins.
     */
    public FormField findFormByName(String formName) {
        FormField formField = formsByName.get(formName);
        if (formField == null) {
            formField = requiredFields.linksByName.get(formName);
        }
        if (formField == null) {
            formField = optionalFields.linksByName.get(formName);
        }
        return formField;
    }

    /**
     * Indexes ordinary forms only, in the order they were added.
     */
    public FormField getFormAt(int index) {
        return formList.get(index);
    }

    /**
     * Both this method and addFieldOptions start at the named form's position inside the current
     * group.
     */
    public int indexOfField(String formName, String cellName) {
        RowGroup currentForm = getCurrentForm();
        return currentForm.countMatches(currentForm.indexOf(formName), cellName);
    }

    public void addFieldOptions(String formName, String cellName, List<String> result) {
        RowGroup currentForm = getCurrentForm();
        currentForm.collectDisplayed(currentForm.indexOf(formName), cellName, result);
    }

    /**
     * The display texts of the cells that addFieldOptions would fill: those labelled cellName, from
     * the named form on, then in the linked forms. Empty texts are left out.
     */
    public List<String> getFieldOptions(String formName, String cellName) {
        RowGroup currentForm = getCurrentForm();
        List<BoundField> cells = new ArrayList<BoundField>();
        // Forms placed before formName in the group are not searched; getCellsByType compares
        // labels ignoring case.
        for (int j = currentForm.indexOf(formName); j < currentForm.items.length; j++) {
            cells.addAll(currentForm.items[j].getCellsByType(cellName));
        }
        Siblings sub = currentForm.getGroup();
        // Adds the group's neighbouring linked forms when they exist.
        if (sub.previous != null) cells.addAll(sub.previous.getCellsByType(cellName));
        if (sub.next != null) cells.addAll(sub.next.getCellsByType(cellName));
        List<String> result = new ArrayList<String>(cells.size());
        for (BoundField cell : cells) {
            String text = cell.getDisplayText();
            if (!TextUtils2.isNullOrEmpty(text)) result.add(text);
        }
        return result;
    }

    /**
     * The cell is found through the fragment's selector model, not through this controller.
     */
    public void focusField(CellPath path) {
        if (owner instanceof SelectorFormBridge) {
            SelectorFormFragment form = ((SelectorFormBridge) owner).fragment;
            BoundField cell = (BoundField) form.bridge.selectorModel.findField(path);
            FormField owner = cell.owner;

            BaseField baseField = cell.definition;
            // Only cells that are neither web text nor unique id clear attachments and send
            // events; the page refresh below runs in every case.
            if (!baseField.isWebText() && !baseField.isUniqueId()) {
                ActionBarActivityBase activity = (ActionBarActivityBase) form.getActivity();
                if (activity != null) {
                    long id = activity.getActivityId();
                    List<BoundField> cells = new LinkedList<BoundField>();
                    List<WebTextField> fields = new LinkedList<WebTextField>();
                    // Collects distinct attachment definitions, with their cells in the same
                    // order, from the cell's form and from the neighbours of its controller's
                    // current group.
                    owner.collectAttachments(fields, cells);

                    FormController siblings = owner.owner;
                    Siblings sibling = siblings.getCurrentForm().getGroup();

                    if (sibling.previous != null) sibling.previous.collectAttachments(fields, cells);
                    if (sibling.next != null) sibling.next.collectAttachments(fields, cells);

                    int formCount = siblings.getFormCount();
                    // Clears the model of each web-text cell in the ordinary forms whose
                    // definition equals one of the collected definitions.
                    for (int i = 0; i < formCount; i++) {
                        FormField iterated = siblings.getFormAt(i);
                        for (BoundField field : iterated.getCells()) {
                            if ((baseField = field.definition).isWebText() &&
                                    ((WebTextField) baseField).containsEqual(fields)) {
                                field.setModel(null);
                            }
                        }
                    }
                    // Sends one event per collected cell, tagged with the activity's id.
                    for (BoundField field : cells) {
                        FormCell.sendCellEvent(id, field);
                    }
                }
            }
            // After the change the current page is refreshed: focus is cleared first, then the
            // adapter is told which path changed, then the form, renderer and headers are redrawn.
            if (form.pager != null) {
                SelectorFragment fragment = form.pages.get(form.pager.getCurrentItem());
                if (fragment.adapter != null) {
                    fragment.sectionList.clearFocus();
                    ((ItemChangeListener) fragment.adapter).onItemChanged(path);
                    ((SelectorForm) fragment.env).refreshForm();
                    fragment.refreshRenderer();
                    fragment.headers.refresh();
                }
            }
        }
    }

    /**
     * Reads one object per form name and, for each cell whose name is present in it, parses the
     * stored string through the cell's definition.
     */
    public void loadValues(JsonObject values) {
        for (FormField form : getForms()) {
            JsonObject jsonObject = values.getObject(form.name);
            String name;
            if (jsonObject != null) {
                for (BoundField cell : form.getCells()) {
                    if (jsonObject.has(name = cell.getName())) {
                        String value = jsonObject.getString(name);
                        BaseField definition = cell.definition;
                        try {
                            cell.setModel(definition.parseString(value));
                            // pending is set only after a successful parse; on failure the error
                            // is logged, the cell keeps its previous model and the loop continues.
                            cell.pending = true;
                        } catch (Exception e) {
                            ActivityLauncher.jsonLogger.logError(e, "createFieldValue failed");
                        }
                    }
                }
            }
        }
    }
}
