/*
 * Derives a field's cached boolean state once, at construction, by testing the base field against
 * the name sets the descriptor supplies. Required, visible, read-only, expanded, checked, filled
 * and hidden each come from one set. Disabled combines a numeric field, a read-only field with no
 * previous value, or a match in the aspects set, and editable holds when either disabled or
 * readOnly does.
 */
package app.form.state;

import app.form.field.BaseField;
import app.form.logic.Field2;

import java.util.Set;

public class FieldRules // Cached field state
{
    public boolean disabled;
    public boolean readOnly;
    public boolean required;
    public boolean visible;
    public boolean expanded;
    public boolean checked;
    public boolean filled;
    public boolean hidden;
    /**
     * Set when the cell cannot be written (disabled or read-only); write access clears it.
     */
    public boolean editable;

    public FieldRules(Field2 descriptor, BaseField base, Object prevValue)
    {
        Set<String> requiredBy = descriptor.getRequiredBy();
        Set<String> owners = descriptor.getOwners();
        Set<String> aspects = descriptor.getAspects();
        Set<String> parents = descriptor.getParents();
        Set<String> listeners = descriptor.getListeners();
        Set<String> options = descriptor.getOptions();
        Set<String> roles = descriptor.getRoles();
        Set<String> includes = descriptor.getIncludes();

        boolean isNumeric = base.isNumeric();
        required = base.matchesAny(requiredBy);
        visible = base.matchesAny(owners);
        readOnly = base.matchesAny(parents);

        // Example: a read-only field whose previous value is null is disabled, while the same
        // field with a previous value stays enabled unless it is numeric or matches aspects.
        disabled = isNumeric
                || (readOnly && prevValue == null)
                || base.matchesAny(aspects);

        expanded = base.matchesAny(listeners);
        checked = base.matchesAny(options);
        filled = base.matchesAny(roles);
        hidden = base.matchesAny(includes);
        // Assigned last because it reads both disabled and readOnly, which must already be set.
        editable = disabled || readOnly;
    }

    public boolean getRequired()
    {
        return required;
    }

    public boolean getVisible()
    {
        return visible;
    }

    public boolean getExpanded()
    {
        return expanded;
    }
}
