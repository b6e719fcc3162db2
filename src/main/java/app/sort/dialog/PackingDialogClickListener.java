package app.sort.dialog;

import android.view.View;

import app.contact.activity.ActionBarActivityBase;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

/**
 * Click listener that opens the packing dialog with the current text of the clicked view.
 */
public final class PackingDialogClickListener implements View.OnClickListener {
    public final ActionBarActivityBase activity;
    public final String label;
    public final PackingDialog.PackingDialogListener listener;
    public final String checkedText;

    public PackingDialogClickListener(ActionBarActivityBase activity, String label, PackingDialog.PackingDialogListener listener, String checkedText) {
        this.activity = activity;
        this.label = label;
        this.listener = listener;
        this.checkedText = checkedText;
    }

    @Override
    public void onClick(View v) {
        // The clicked view must be an EmojiTextView; any other view type throws ClassCastException
        // here.
        EmojiTextView textView = (EmojiTextView) v;
        String currValue = textView.getText().toString();
        // the default packing label shown as text means no value is set yet
        String value = currValue.equals(activity.getString(R.string.str_packing)) && currValue.equals(label) ? null : currValue;
        PackingDialog dialog = new PackingDialog(activity, label, checkedText, value, listener);
        dialog.show();
    }
}
