package app.model;

import app.form.field.BaseField;
import app.form.logic.Index;
import app.form.logic.LogicGraph;
import app.sync.model.FormattedText;
import app.token.Token;

/**
 * The platform object as the form logic uses it.
 */
public interface FormContext {

    void logError(Throwable ex, String messageFormat, Object... args);

    FormattedText wrapText(String text);

    FormattedText resolveAlias(String text);

    /**
     * False for a role-based field (one the index lists) when the user holds none of its roles.
     */
    boolean canAccess(BaseField field, Index index);

    /**
     * True when one of the user's roles in the enterprise gives the field the access flag
     * ("Invisible", "Read", "Write", "Write once").
     */
    boolean canAccessTable(Token enterpriseId, BaseField field, LogicGraph mapping, String flag);
}
