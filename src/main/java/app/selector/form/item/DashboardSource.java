/*
 * A FormItem built from a Template marker that is never required and reports itself as a
 * dashboard. Its request is a FormController carrying the template's flags, which applyRequest
 * fills from the template and this item's values.
 */
package app.selector.form.item;

import app.form.logic.Marker;
import app.form.logic.Template;
import app.form.state.FormController;
import app.selector.form.FormItem;

/**
 * Filter form of an enterprise dashboard: its values are sent to the dashboard named by
 * dashboardCode instead of being posted.
 */
public class DashboardSource extends FormItem {
    public final String dashboardCode;

    public DashboardSource(Marker marker, String dashboardCode) {
        // The marker must be a Template, or these casts throw ClassCastException.
        super(((Template) marker).getKeys(), (Template) marker, null, true, 0);
        this.dashboardCode = dashboardCode;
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
    public boolean isDashboard() {
        return true;
    }
}
