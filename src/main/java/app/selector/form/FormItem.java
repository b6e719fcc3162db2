/*
 * Base for an entry a selector can open as a form. It keeps the entry's token, its source Marker,
 * one value slot per field and display settings. Subclasses decide how a FormController is built
 * with createRequest and then filled with applyRequest, and supply the title and required flag.
 * createIntent packs the token and the web-filter flag as intent extras.
 */
package app.selector.form;

import android.content.Intent;

import app.form.logic.Marker;
import app.form.logic.Template;
import app.form.state.FormController;
import app.token.Token;
import app.ui.cell.FormMetrics;
import app.ui.util.ActivityLauncher;

import java.util.Arrays;

public abstract class FormItem {
    public final Token artId;
    public final Marker source;
    public final String[] values;
    public final FormMetrics settings;
    public final Options options = new Options();
    public int position;
    /** Set once the form was sent and stays open (a dashboard's filter form while its dashboard runs). */
    public boolean submitted;

    public FormItem(Token artId, Marker source, String[] values, boolean single, int position) {
        // Without given values the source must be a Template. One null slot is made per child of
        // its group, so a group of 4 children gives an array of 4 nulls.
        if (values == null) {
            Template template = (Template) source;
            values = new String[template.group.countChildren()];
            Arrays.fill(values, null);
        }
        this.artId = artId;
        this.source = source;
        this.values = values;
        this.settings = new FormMetrics(single);
        this.position = position;
        // Forced on after the metrics are built, whatever the FormMetrics constructor set.
        settings.expanded = true;
    }

    public abstract FormController createRequest(FormController.Owner callback);
    public abstract void applyRequest(FormController request);

    public abstract String getTitle();
    public abstract boolean isRequired();
    public boolean isLocked() { return false; }
    public boolean isSubmitted() { return submitted; }
    public boolean isWebFilterForm() { return false; }
    public boolean isDashboard() { return false; }

    public Intent createIntent() {
        Intent intent = new Intent();
        ActivityLauncher.putEncodedUserExtra(intent, "EvraLioId", this.artId);
        intent.putExtra("isWebFilterForm", this.isWebFilterForm());
        return intent;
    }

    /** How the form screen treats the item: confirmDiscard asks before back drops changed fields. */
    public static class Options {
        public boolean confirmDiscard = true;
    }
}
