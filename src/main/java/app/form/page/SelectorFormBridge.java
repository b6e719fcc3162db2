/*
 * Connects a SelectorForm and its FormItem to the FormController that holds the form's pages, and
 * supplies the data that SelectorFormFragment submits. The constructor asks the item to create and
 * apply the controller, then sets each page group's collapsed state. The three selection getters
 * walk the same field list with the same hasInvalidCell filter, so their results line up index by
 * index. The page helpers need fragment to be assigned and work through its pager and controls.
 */
package app.form.page;

import app.ui.AndroidUtils;
import app.sync2.SyncService;
import app.enterprise.EnterpriseFacet;
import app.selector.form.FormItem;
import contact.ListSerializer;
import app.contact.model.ContactRecord;
import app.form.state.FormController;
import app.form.state.FormField;
import app.form.state.RowGroup;
import app.form.field.RecordValue;
import app.util.ArrayUtils;

import com.lorvalix.view.selector.form.SelectorForm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectorFormBridge implements FormController.Owner {
    public final FormController selectorModel;
    public final SelectorForm form;
    public final FormItem manager;
    public SelectorFormFragment fragment;

    public SelectorFormBridge(SelectorForm parentForm, FormItem controller) {
        this.form = parentForm;
        this.manager = controller;
        this.selectorModel = controller.createRequest(this);
        controller.applyRequest(this.selectorModel);
        RowGroup[] groups = this.selectorModel.forms;
        int count = groups.length;

        for (int index = 0; index < count; ++index) {
            RowGroup rowGroup = groups[index];
            boolean shouldCollapse;
            if (rowGroup.isRepeating()) {
                FormField first = rowGroup.items[0];
                // Repeating groups collapse when their owner has a visibility checker or their
                // first field has at most 15 cells, so a 16-cell group with no checker stays
                // expanded; items[0] requires a repeating group to hold at least one field.
                shouldCollapse = rowGroup.owner.visibilityChecker != null || first.getCellNames().size() <= 15L;
            } else {
                shouldCollapse = false;
            }

            rowGroup.setCollapsed(shouldCollapse);
        }

    }

    public String[] getSelectedValues() {
        List<String> results = new ArrayList<>();
        Iterator<FormField> iterator = this.getItems().iterator();

        while (iterator.hasNext()) {
            FormField record = iterator.next();
            if (record.hasInvalidCell()) {
                // Each matching field yields one string holding one boolean per cell, in
                // getCellNames order, true where that cell has changed.
                String[] names = record.getCellNames().toArray(new String[record.getCellNames().size()]);
                ListSerializer writer = new ListSerializer();

                for (String key : names) {
                    writer.appendBoolean(record.cells.get(key).hasChanged());
                }

                results.add(writer.toString());
            }
        }

        return results.toArray(new String[results.size()]);
    }

    /**
     * Returns the formIndex of each field that passes the same filter as getSelectedValues, in the
     * same order; the array is empty, not null, when none pass.
     */
    public int[] getSelectedIds() {
        List<Integer> ids = new ArrayList<>();
        Iterator<FormField> iterator = this.getItems().iterator();

        while (iterator.hasNext()) {
            FormField entry = iterator.next();
            if (entry.hasInvalidCell()) {
                ids.add(entry.formIndex);
            }
        }

        int[] result = new int[ids.size()];

        for (int x = 0; x < ids.size(); ++x) {
            result[x] = ids.get(x);
        }

        return result;
    }

    public final List<FormField> getItems() {
        return this.selectorModel.getForms();
    }

    public List<RecordValue> getSelectedRecords() {
        List<RecordValue> results = new ArrayList<>();
        Iterator<FormField> iterator = this.getItems().iterator();

        while (iterator.hasNext()) {
            FormField row = iterator.next();
            if (row.hasInvalidCell()) {
                RecordValue converted = row.buildFilteredRecord(false, false);
                // A record without values is stored as null rather than dropped, which keeps this
                // list as long as the arrays from getSelectedValues and getSelectedIds.
                if (!converted.hasValues()) {
                    converted = null;
                }

                results.add(converted);
            }
        }

        return results;
    }

    public boolean isMenuEnabled() {
        // The result is true only when a current session exists, carries enterprise info, and its
        // settings items contain the menu flag string; a missing link at any step gives false.
        EnterpriseFacet session = SyncService.INSTANCE.visibilityFacade.channelVisibility.getCurrentSession();
        boolean result = false;
        if (session != null) {
            ContactRecord contact = session.enterpriseInfo;
            if (contact != null && ArrayUtils.containsSortedElement(contact.settings.items, "Show selector form menu", true)) {
                result = true;
            }
        }

        return result;
    }

    public void reloadCurrentPage() {
        // pages stays null until the fragment has built its view, so a reload before then does
        // nothing.
        if (this.fragment.pages != null) {
            SelectorFragment current = this.fragment.pages.get(this.fragment.pager.getCurrentItem());
            current.refresh();
        }

    }

    public void resetPage() {
        AndroidUtils.hideKeyboard(this.form);
        this.fragment.controls.refresh();
        // Moves the pager without animation to the navigator's currentIndex, so the navigator
        // decides which page is shown.
        this.fragment.pager.setCurrentItem(this.fragment.bridge.selectorModel.navigator.currentIndex, false);
    }
}
