/*
 * Filled by BoundField.checkRequired during FormField.applyError; a set form, cell or error type
 * counts as an error.
 */
package app.form.state;

import app.form.field.BaseField;

public class ValidationError {
    public enum ErrorType {
        REQUIRED_MISSING,
        EMAIL_INVALID
    }

    public FormField form;
    public BaseField cell;
    public ErrorType errorType;

    public String describe() {
        return new StringBuilder().append(form.name).append("/").append(cell.getLabel()).toString();
    }

    public boolean hasError() {
        return form != null || cell != null || errorType != null;
    }
}
