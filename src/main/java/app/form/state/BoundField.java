/*
 * Binds one field definition to the value it holds inside a form, and tracks whether that value
 * changed and what text it shows. The value lives either directly in value or, once slot is set,
 * in that ValueSlot's model. setValue, setModel and getModel route to whichever is active, and
 * hasChanged checks both the changed flag and whether the slot model differs from the wrapped
 * local value. collectOptions resolves each parameter of a descriptor against other forms of the
 * owning controller, giving either one display text, an array of title, label and value records,
 * or the resolved entry name itself.
 */
package app.form.state;

import app.form.field.BaseField;
import app.form.field.FieldDescriptor;
import app.form.field.FieldSpec;
import app.form.field.FieldValue;
import app.serialization.JsonArray;
import app.serialization.JsonObject;
import app.util.TextUtils2;
import app.util.Utils;

import java.util.Map;

public class BoundField implements CellReference
{
    public final FormField owner;
    public final BaseField definition;
    public final FieldRules rules;

    public Object value; // untyped underlying value

    public boolean changed;
    public boolean pending;
    public ValueSlot slot;
    public CellPath snapshot;

    public BoundField(BaseField definition, Object value, FormField owner, FieldRules rules)
    {
        this.definition = definition;
        this.value = value;
        this.owner = owner;
        this.rules = rules;
        // owner must be non-null here, and definition must already be assigned because getName
        // reads it.
        this.snapshot = new CellPath(owner.name, getName());
    }

    /**
     * Records a missing-required error only for a field that is neither read-only nor disabled and
     * whose shown text is null or empty. When the field passes, into is left untouched.
     */
    public final void checkRequired(ValidationError into)
    {
        if (!rules.readOnly && !rules.disabled && TextUtils2.isNullOrEmpty(getDisplayText()))
        {
            into.cell = this.definition;
            into.errorType = ValidationError.ErrorType.REQUIRED_MISSING;
        }
    }

    public final void updateValue(Object valueObject)
    {
        // Empty text is stored as null, so clearing a field and a field that was never set compare
        // equal and do not count as a change.
        if (valueObject instanceof String)
        {
            String text = (String) valueObject;
            if (TextUtils2.isNullOrEmpty(text))
            {
                valueObject = null;
            }
        }

        // Null-safe comparison, so storing null over null is not a change.
        if (!Utils.equalsSafe(value, valueObject))
        {
            value = valueObject;
            // Web-view fields take the new value but never raise changed.
            if (!this.definition.isWebView())
                changed = true;
        }
    }

    public String getName()
    {
        return this.definition.getLabel();
    }

    public boolean hasChanged()
    {
        // Web-view fields never report a change. Otherwise the result is true if updateValue
        // raised changed, or if a slot exists and its model differs from the local value wrapped
        // by the definition.
        if (this.definition.isWebView())
            return false;

        FieldValue fieldValue = definition.wrap(value);

        if (changed)
            return true;

        if  (this.slot != null && !Utils.equalsSafe(this.slot.model, fieldValue))
            return true;

        return false;
    }

    public void setModel(FieldValue nextValue)
    {
        // Without a slot the model is unwrapped and stored locally through updateValue. With a
        // slot, the slot takes it and the local value and changed flag stay as they were.
        if (this.slot == null)
        {
            this.updateValue(this.definition.unwrapValue(nextValue));
        }
        else
        {
            this.slot.setValue(this.definition.unwrapValue(nextValue));
        }
        // Both paths clear pending.
        this.pending = false;
    }

    public FieldValue getModel()
    {
        // When a slot exists, its model takes precedence over the local value.
        if (this.slot != null)
        {
            return this.slot.model;
        }

        return this.definition.wrap(value);
    }

    public void setValue(Object value) {
        if (this.slot == null)
        {
            this.updateValue(value);
        }
        else
        {
            this.slot.setValue(value);
        }
        this.pending = false;
    }

    public String getDisplayText()
    {
        FieldValue model = getModel();

        // A null model shows as an empty string, which checkRequired treats as missing.
        if (model == null)
            return "";

        return this.definition.formatValue(model);
    }


    /**
     * For each parameter in schema, $sec in the spec's name and label is replaced by this field's
     * form name. The resolved value is stored under the parameter name, so the result has one key
     * per parameter.
     */
    public JsonObject collectOptions(FieldDescriptor schema) {
        Map<String, FieldSpec> sourceParams = schema.params;
        JsonObject optionSet = new JsonObject();

        FormController controller = owner.owner;
        String formName = owner.name;

        for (Map.Entry<String, FieldSpec> param: sourceParams.entrySet())
        {
            String optionName = param.getKey();
            Object cascade = null;

            FieldSpec sourceInfo = param.getValue();
            String entryName = FieldSpec.replaceToken(sourceInfo.name, "$sec", formName);
            String fieldName = FieldSpec.replaceToken(sourceInfo.label, "$sec", formName);
            String[] options = sourceInfo.options;

            if (fieldName != null)
            {
                String fieldValue = null;
                // First tries an exact match: a form with the entry name that holds a cell with
                // the field name gives that cell's display text.
                FormField sourceForm = controller.findFormByName(entryName);

                if (sourceForm != null)
                {
                    CellReference sourceField = sourceForm.cells.get(fieldName);

                    if (sourceField != null)
                    {
                        // Assumes every cell in a form's cells map is a BoundField.
                        BoundField field = (BoundField) sourceField;
                        fieldValue = field.getDisplayText();
                    }
                }

                // Without an exact match, both names act as prefixes. For example, entry Addr and
                // label City collect every field starting with City in forms Addr1 and Addr2, and
                // no match at all gives an empty array.
                if (fieldValue == null)
                {
                    // no single match: collect every matching field of every matching form
                    JsonArray arr = new JsonArray();
                    for (FormField form: controller.getForms())
                    {
                        String formTitle = form.name;
                        if (formTitle.startsWith(entryName))
                        {
                            for (BoundField bf: form.getCells())
                            {
                                String fieldTitle = bf.getName();
                                if (fieldTitle.startsWith(fieldName))
                                {
                                    String text = bf.getDisplayText();
                                    if (text != null)
                                    {
                                        com.google.gson.JsonObject record = new com.google.gson.JsonObject();
                                        record.addProperty("title", formTitle);
                                        record.addProperty("label", fieldTitle);
                                        record.addProperty("value", text);
                                        arr.add(record);
                                    }
                                }
                            }
                        }
                    }
                    cascade = arr;
                }
                else
                {
                    cascade = fieldValue;
                }

            }
            else
            {
                // With no label, the parameter resolves to the entry name itself.
                cascade = entryName;
            }

            optionSet.put(optionName, cascade);
        }

        return optionSet;
    }
}
