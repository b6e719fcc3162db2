/*
 * Form item built from a Template alone: its token comes from getKeys, its values are sized by the
 * template, and it is never required. It passes no chat or poll tokens to its FormController. It
 * reports itself as a web filter form, so createIntent sets that flag to true.
 */
package app.selector.form.item;

import app.form.logic.Marker;
import app.form.logic.Template;
import app.form.state.FormController;
import app.selector.form.FormItem;

public class PlainItem extends FormItem {
    public PlainItem(Marker marker) {
        super(((Template) marker).getKeys(), (Template) marker, null, true, 0);
    }

    @Override
    public FormController createRequest(FormController.Owner callback) {
        Template temp = (Template) this.source;
        return new FormController(callback, temp.getFlags(), null, null);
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
    public boolean isWebFilterForm() {
        return true;
    }
}
