/*
 * Holds a field's wrapped model value and display flags, optionally tied back to a BoundField
 * through handler. Input is normalised and wrapped by the definition before it replaces the model.
 * The handler supplies the cell path and controller used to find the owning form and to move focus
 * on commit.
 */
package app.form.state;

import app.form.field.BaseField;
import app.form.field.DateTimeValue;
import app.form.field.FieldValue;
import app.form.field.ReadOnlyTextField;
import app.util.TextUtils2;
import app.util.Utils;

public class ValueSlot
{
    public final BaseField definition; // definition
    public FieldValue model; // model

    // Flags
    public boolean dirty;
    public boolean forced;
    public boolean hidden;
    public boolean required;
    public boolean editable;
    public boolean hasDefault;

    public CellReference handler; // associated cell

    public ValueSlot(BaseField definition)
    {
        this.definition = definition;
    }

    public void setValue(Object value)
    {
        if (value instanceof String)
        {
            String text = (String) value;
            // Empty text becomes null before wrapping, as in BoundField.updateValue.
            if (TextUtils2.isNullOrEmpty(text))
            {
                value = null;
            }
        }

        FieldValue nextModel = this.definition.wrap(value);

        // The model is replaced only when the wrapped value differs, so equal input keeps the
        // existing instance.
        if (this.isChanged(nextModel))
        {
            this.model = nextModel;
        }
    }

    public CellPath getOptions()
    {
        // Returns the handler's snapshot path, or null when no handler is attached.
        return this.handler == null ? null : ((BoundField) this.handler).snapshot;
    }

    public String getText()
    {
        return this.definition.getHint(this.isDisplayed());
    }

    public FormController getSection()
    {
        if (this.handler != null)
        {
            FormField sec = ((BoundField) this.handler).owner;
            return sec.owner;
        }
        return null;
    }

    public FormField getEntry()
    {
        FormController sec = this.getSection();
        CellPath options = this.getOptions();
        // Requires a handler; without one, sec and options are null and this throws.
        return sec.findFormByName(options.formName);
    }

    public Object getRawValue()
    {
        // A model that reports isNull is taken to be a DateTimeValue and yields its kind instead
        // of an unwrapped value.
        return (this.model != null && this.model.isNull()) ? ((DateTimeValue) this.model).kind : this.definition.unwrapValue(this.model);
    }

    public String getDisplayText()
    {
        if (this.model == null)
        {
            // With no model, read-only text definitions show their first value and other
            // definitions show an empty string.
            return this.definition.isReadOnlyText() ? ((ReadOnlyTextField) this.definition).firstValue() : "";
        }
        else
        {
            return this.model.isNull() ? this.model.toString() : this.definition.formatValue(this.model);
        }
    }

    public boolean isDisplayed()
    {
        // True when forced, or when no default applies.
        return this.forced || !this.hasDefault;
    }

    /**
     * True when the cell may not be changed: it is disabled or read-only by its rules, or the
     * whole form is shown read-only. Cells take input only when this is false.
     */
    public boolean isEditable()
    {
        // Same as isDisplayed, except that a required slot also returns true.
        return this.required || this.forced || !this.hasDefault;
    }

    public boolean isChanged(FieldValue otherModel)
    {
        boolean modelIsChanged = !Utils.equalsSafe(model, otherModel);
        return modelIsChanged;
    }

    public void commit()
    {
        FormController sec = this.getSection();
        // Does nothing without a handler, since getSection then returns null.
        if (sec != null)
            sec.focusField(this.getOptions());
    }




}
