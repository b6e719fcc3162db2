/*
 * Base for the views that show one form value slot. Subclasses supply the view itself plus its
 * width, height, line mode and visibility. This class maps a field type string to a concrete cell,
 * applies normal or read-only colors, and derives a line limit from the form layout. Values flow
 * back through setValue, which writes the slot and then calls refresh so the view redraws. The
 * static sendCellEvent builds a web text request for a cell reference and queues it on the sync
 * service's download queue.
 */
package app.form.cell2;

import android.view.View;
import android.widget.TextView;

import app.sync.model.TableBridge;
import app.ui.util.ActivityLauncher;
import app.contact.activity.ActionBarActivityBase;
import app.dialog.FilterDialog;
import app.ui.cell.CellPathBundles;
import app.ui.cell.FormMetrics;
import app.sync2.SyncService;
import app.sync.task2.GetWebTextTask;
import app.ui.AppLogger;
import app.client.log.JsonLogger;
import app.form.field.BaseField;
import app.form.field.FieldValue;
import app.form.field.FieldDescriptor;
import app.form.field.WebTextField;
import app.form.state.BoundField;
import app.form.state.CellPath;
import app.form.state.CellReference;
import app.form.state.FormController;
import app.form.state.FormField;
import app.form.state.ValueSlot;
import app.serialization.JsonObject;
import app.token.Token;
import app.util.SetMap;
import app.util.TextUtils2;

import com.lorvalix.R;
import com.weltatix.gson.GsonException;

public abstract class FormCell {
    /**
     * The backing slot supplies the field definition, the current model value and commit; it is
     * fixed for the cell's lifetime.
     */
    public final ValueSlot cell;
    public ActionBarActivityBase activity;
    /**
     * When null, applyColors does nothing and the views keep their own colors.
     */
    public FormMetrics colors;
    public Boolean enabled;

    /**
     * Both labels are read once, at class load, from the sync service's context, so that context
     * must exist before this class is first used.
     */
    public static final String editLabel = SyncService.INSTANCE.context.getString(R.string.str_edit);
    public static final String removeLabel = SyncService.INSTANCE.context.getString(R.string.str_remove);

    /**
     * Opens a filter dialog prefilled with the model's string form, or an empty string when there
     * is no model. Apply always passes canApply and stores the typed value through setValue
     * without committing. The second listener clears the value and then commits the slot.
     */
    public void showEditDialog(SetMap additionalValues, String languageTag) {
        FieldValue current = cell.model;
        String value = current != null ? current.toString() : "";
        FilterDialog dialog = new FilterDialog(activity, cell.definition.getLabel(), additionalValues, value, false,
                languageTag, new FilterDialog.FilterListener() {
            @Override
            public boolean canApply(String value) {
                return true;
            }

            @Override
            public void onApply(String value) {
                setValue(value);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setValue(null);
                cell.commit();
            }
        });
        dialog.show();
    }

    public void setValue(Object value) {
        // Null or empty strings are stored as null, so a blank entry clears the slot.
        if (value instanceof String && TextUtils2.isNullOrEmpty((String) value))
            value = null;
        // Refresh runs after the slot update so the view shows the new value.
        cell.setValue(value);
        refresh();
    }

    public FormCell(ActionBarActivityBase activity, ValueSlot cell) {
        this.activity = activity;
        this.cell = cell;
    }

    public abstract View getView();

    public abstract void refresh();

    public abstract void setWidth(int width);

    /**
     * Returns 16 when the current form has one section whose last cell is a text field with this
     * cell's label and the section has fewer than 5 cells. That same case with 5 or more cells
     * gives 8. Every other case gives 4, including a slot with no controller. Example: a
     * one-section form of 3 cells ending in this text field gets 16.
     */
    public int getMaxLines() {
        FormController controller = cell.getSection();
        if (controller != null) {
            FormField[] sections = controller.getCurrentForm().items;
            if (sections.length == 1) {
                FormField lastSection = sections[0];
                BoundField lastCell = null;
                // The loop variable shadows the field; the loop only keeps the last value in the
                // map's iteration order, and an empty map leaves lastCell null.
                for (BoundField cell : lastSection.cells.values()) {
                    lastCell = cell;
                }
                if (lastCell != null) {
                    BaseField cellField = lastCell.definition;
                    // After the loop, cell again means this cell's slot, so the label of the last
                    // section cell is compared with this cell's own label.
                    if (cellField.isTextType() && cellField.getLabel().equals(cell.definition.getLabel())) {
                        if (lastSection.cells.size() < 5) {
                            return 16;
                        }
                        return 8;
                    }
                }
            }
        }
        return 4;
    }

    /**
     * The flag picks between the normal text and hint colors and the read-only ones.
     */
    public void applyColors(boolean enabled, TextView textView) {
        if (colors != null) {
            if (enabled) {
                textView.setTextColor(colors.textColor);
                textView.setHintTextColor(colors.hintColor);
            } else {
                textView.setTextColor(colors.readonlyColor);
                textView.setHintTextColor(colors.hintReadonlyColor);
            }
        }
    }

    /**
     * Always builds a StaticTextCell whatever the field type is.
     */
    public static FormCell createBasicCell(ActionBarActivityBase activity, ValueSlot cell, FormMetrics colors) {
        FormCell formCell = new StaticTextCell(activity, cell, cell.definition.getLabel());
        formCell.colors = colors;
        return formCell;
    }

    /**
     * Any construction failure is rethrown as a RuntimeException whose message includes the slot's
     * options.
     */
    public static FormCell createCellWithColors(ActionBarActivityBase activity, ValueSlot cell, FormMetrics colors) {
        try {
            FormCell formCell = createCell(activity, cell);
            formCell.colors = colors;
            return formCell;
        } catch (Exception e) {
            throw new RuntimeException("Cell path = " + cell.getOptions(), e);
        }
    }

    /**
     * Dispatches on the definition's type string. Several types share a class: "15", "17", "6" and
     * "sysText" all give PlainCell; "12" and "mapping" give ListPickerCell; "autoForward" and
     * "assignedTo" give TextCell. Any unlisted type falls back to ParagraphCell, the same as "0".
     */
    public static FormCell createCell(ActionBarActivityBase activity, ValueSlot cell) {
        BaseField definition = cell.definition;
        switch (definition.type) {
            case "0":
                return new ParagraphCell(activity, cell);
            case "1":
                return new NumberCell(activity, cell);
            case "3":
                return new OptionCell(activity, cell);
            case "10":
                return new ChoiceCell(activity, cell);
            case "4":
                return new DateCell(activity, cell);
            case "date2":
                return new PlainCell2(activity, cell);
            case "8":
                return new EditTextCell(activity, cell);
            case "9":
                return new SwitchCell(activity, cell);
            case "12":
                return new ListPickerCell(activity, cell);
            case "11":
                return new AttachmentCell(activity, cell);
            case "13":
                return new ImageCell(activity, cell);
            case "14":
                return new LinkCell2(activity, cell);
            case "15":
            case "17":
            case "6":
            case "sysText":
                return new PlainCell(activity, cell);
            case "email":
                return new EmailCell(activity, cell);
            case "phoneNumber":
                return new PhoneCell(activity, cell);
            case "expr":
                return new ChoiceCell2(activity, cell);
            case "mapping":
                return new ListPickerCell(activity, cell);
            case "decimal":
                return new DecimalCell(activity, cell);
            case "rating":
                return new RatingCell(activity, cell);
            case "signature":
                return new SignatureCell(activity, cell);
            case "barCode":
                return new BarcodeCell(activity, cell);
            case "camera":
                return new CropCell(activity, cell);
            case "tip":
                definition.getLabel();
                // The tip cell is built from the activity alone and does not receive the slot.
                return new PlainTextCell(activity);
            case "led":
                return new ColorCell(activity, cell);
            case "time":
                return new TimePickerCell(activity, cell);
            case "webView":
                return new ClickHereCell(activity, cell);
            case "webText":
                return new LinkCell(activity, cell);
            case "timeZone":
                return new TimeZoneCell(activity, cell);
            case "document":
                return new FileCell(activity, cell);
            case "category":
                return new FacetValueCell(activity, cell);
            case "contact":
                return new MultiSelectCell(activity, cell);
            case "audio":
                return new AudioCell(activity, cell);
            case "unit":
                return new AmountCell(activity, cell);
            case "html":
                return new HtmlTextCell(activity, cell);
            case "quantity":
                return new QuantityCell(activity, cell);
            case "location":
                return new LocationCell(activity, cell);
            case "uniqueId":
                return new ActionCell(activity, cell);
            case "webOption":
                return new LocationTextCell(activity, cell);
            case "autoForward":
                return new TextCell(activity, cell);
            case "readOnlyText":
                return new PlainTextCell2(activity, cell);
            case "assignedTo":
                return new TextCell(activity, cell);
            case "webFilter":
                return new ActionCell2(activity, cell);
            default:
                return new ParagraphCell(activity, cell);
        }
    }

    public abstract void setMinHeight2(int pixels);

    public abstract void setSingleLine2(boolean truncate);

    public abstract void setVisibility(int gone);

    /**
     * Builds and queues a web text request for a cell reference, which must be a BoundField whose
     * definition is a WebTextField. The link descriptor is picked with a key built from the
     * controller's visibility and read checkers. A null descriptor or a null link name returns
     * without queuing anything. Gson exceptions are logged and swallowed; any other exception
     * propagates to the caller.
     */
    public static void sendCellEvent(long requestId, CellReference ref) {
        try {
            BoundField cellRef = (BoundField) ref;
            // The second owner in the chain is the form controller that supplies the checkers and
            // the exported values.
            FormController controller = cellRef.owner.owner;
            Token token = controller.readChecker;
            String webTextKey = ActivityLauncher.buildWebTextKey(controller.visibilityChecker, controller.readChecker);
            BaseField baseField = cellRef.definition;
            FieldDescriptor link = ((WebTextField) baseField).toLines(webTextKey);
            if (link == null)
                return;
            String uri = link.name;
            if (uri == null)
                return;
            JsonLogger logger = ActivityLauncher.jsonLogger;
            Token parentToken = controller.writeChecker;
            JsonObject data = cellRef.collectOptions(link);
            CellPath cellPath = cellRef.snapshot;
            // The cell locator names the section and cell taken from the reference's snapshot
            // path.
            JsonObject cell = new JsonObject();
            cell.put("section", cellPath.formName);
            cell.put("cell", cellPath.cellName);
            // Both the current form's values and all values are exported and passed as separate
            // request parameters.
            JsonObject formValue = controller.exportValues();
            JsonObject allValues = controller.exportAllValues();

            // The shared JSON logger is cast to TableBridge to build the parameters, so at runtime
            // it must be that type.
            TableBridge bridge = (TableBridge) logger;
            JsonObject params = bridge.buildRequestParams(token, parentToken, uri, data, cell, formValue, allValues);
            // The queued task carries the caller's request id, the field type, the URI, the
            // serialized parameters and the cell path bundle.
            SyncService.INSTANCE.downloadQueue.enqueue(new GetWebTextTask(requestId, baseField.type, uri, params.toString(), CellPathBundles.toBundle(cellRef.snapshot)));
        } catch (GsonException ignore) {
            AppLogger.logIgnored(ignore);
        }
    }
}
