/*
 * Dialog button listener that holds the selection arrays captured when it was created. On click it
 * passes them unchanged to the form's submitSelection and then dismisses the dialog.
 */
package app.selector.form;

import android.content.DialogInterface;

import app.token.Token;

import com.lorvalix.view.selector.form.SelectorForm;

import java.util.List;

public final class SelectorSubmitListener implements DialogInterface.OnClickListener {
    public final SelectorForm form;
    public final String[] titles;
    public final List items;
    public final int[] indexes;
    public final Token[] artIds;

    public SelectorSubmitListener(SelectorForm form, String[] titles, List items, int[] indexes, Token[] artIds) {
        this.form = form;
        this.titles = titles;
        this.items = items;
        this.indexes = indexes;
        this.artIds = artIds;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Submission comes first, so the dialog stays up until submitSelection returns.
        form.submitSelection(titles, items, indexes, artIds);
        dialog.dismiss();
    }
}
