/*
 * Form item built from a Template alone, plus a name given by the caller. Its token comes from
 * getKeys, values are sized by the template, and it passes no chat or poll tokens to its
 * FormController. It is never required, always locked, and not a web filter form.
 */
package app.selector.form.item;

import app.form.logic.Marker;
import app.form.logic.Template;
import app.form.state.FormController;
import app.selector.form.FormItem;

public class PollItem extends FormItem {
    public final String name;

    public PollItem(Marker source, String name) {
        super(((Template) source).getKeys(), (Template) source, null, true, 0);
        this.name = name;
    }

    @Override
    public FormController createRequest(FormController.Owner callback) {
        Template source = (Template) this.source;
        return new FormController(callback, source.getFlags(), null, null);
    }

    @Override
    public void applyRequest(FormController request)
    {
        request.loadFields(this.source, this.values, true);
    }
    @Override

    public String getTitle() {
        return ((Template) this.source).getTitle();
    }

    @Override
    public boolean isRequired() {
        return false;
    }

    @Override
    public boolean isLocked() {
        return true;
    }
}
