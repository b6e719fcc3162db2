/*
 * Shows the titles of the selected web options for a web text field. On tap, when isEditable
 * returns false, it starts a GetWebCellTask fetch that carries the field descriptor, the current
 * selection and snapshots of the owning form's values. With no stored value refresh shows an empty
 * string.
 */
package app.form.cell2;

import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.form.field.FieldDescriptor;
import app.form.field.FieldValue;
import app.form.field.WebOptionField;
import app.form.field.WebTextField;
import app.form.state.BoundField;
import app.form.state.CellPath;
import app.form.state.FormController;
import app.form.state.ValueSlot;

import app.sync.task2.GetWebCellTask;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;

import app.serialization.JsonObject;
import app.token.Token;

import com.lorvalix.R;
import com.weltatix.gson.GsonException;

import java.util.Map;

public class LocationTextCell extends SelectableCell {

    public LocationTextCell(ActionBarActivityBase activity, ValueSlot cell) {
        super(activity, cell, false);
    }

    @Override
    public void refresh() {
        FieldValue fieldValue = cell.model;
        if (fieldValue == null) {
            setTextValue("", false);
        } else {
            String title = WebOptionField.formatTitles(fieldValue, true);
            setTextValue(title, false);
        }
    }

    @Override
    public void onClick(View view) {
        AndroidUtils.hideKeyboard(activity);
        if (cell.isEditable()) {
            return;
        }
        try {
            WebTextField textField = (WebTextField) cell.definition;
            // The handler must be a BoundField, since the owning form controller is reached
            // through its owner's owner.
            BoundField boundField = (BoundField) cell.handler;
            FormController entry = boundField.owner.owner;
            // The key built from the form's visibility and read checkers goes to toLines, which
            // produces the field descriptor sent with the request.
            String entId = ActivityLauncher.buildWebTextKey(entry.visibilityChecker, entry.readChecker);
            FieldDescriptor template = textField.toLines(entId);

            // The ids of the options stored now go with the request. exportValues and
            // exportAllValues supply two separate JSON snapshots of the form.
            Token[] search = WebOptionField.extractIds(cell.model);
            CellPath options = cell.getOptions();
            JsonObject allFields = entry.exportValues();
            JsonObject currentFields = entry.exportAllValues();

            GetWebCellTask.fetchCells(activity, entry.readChecker, entry
                            .writeChecker, options, template, search,
                    allFields, currentFields);
        } catch (GsonException ignored) {
            AppLogger.logIgnored(ignored);
            AndroidUtils.showToast(R.string.str_oops_please_try_later);
        }
    }

}
