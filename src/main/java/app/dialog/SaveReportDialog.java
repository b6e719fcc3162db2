/*
 * Dialog that asks for a report name, prefilled with the current one, and passes a non-empty name
 * to SaveListener.onSave. The constructor builds the padded single-line input and routes both
 * buttons to this class's onClick, which tells them apart by button index.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiEditText;

import app.ui.AndroidUtils;

public class SaveReportDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public EmojiEditText input;
    public SaveListener callback;

    public interface SaveListener {
        void onSave(String reportName);
    }

    public SaveReportDialog(Context context, String reportName, SaveListener callback) {
        super(context, 0);

        this.callback = callback;
        setCanceledOnTouchOutside(false);
        setTitle(context.getString(R.string.str_save_report));
        LinearLayout container = new LinearLayout(getContext());

        // get a layout param
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // then set a orientation
        container.setOrientation(LinearLayout.VERTICAL);

        // set layout params for view
        container.setLayoutParams(params);

        int padding = (int) getContext().getResources().getDimension(R.dimen.default_gap);
        container.setPadding(padding, padding, padding, padding);

        input = new EmojiEditText(getContext());
        input.setSingleLine(true);
        input.setText(reportName);
        // Puts the cursor at the end of the prefilled name.
        input.setSelection(input.getText().length());

        // Typed characters pass through the shared symbolFilter.
        input.setFilters(new InputFilter[]{AndroidUtils.symbolFilter});
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.addView(input, inputParams);
        String positiveText = container.getResources().getString(R.string.str_save);
        setButton(DialogInterface.BUTTON_POSITIVE, positiveText, this);
        String negativeText = container.getResources().getString(R.string.str_cancel);
        setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, this);

        setView(container);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Emptiness is checked without trimming, so a name of spaces passes. On empty
                // input a toast asks for a title, and the code skips both its dismiss call and
                // onSave.
                if (input.getText().toString().isEmpty()) {
                    AndroidUtils.makeCenteredToast(getContext().getResources().getString(R.string.str_enter_title));
                    break;
                }
                // The dialog is dismissed before the callback runs; a null callback just closes
                // it.
                dialog.dismiss();
                if (callback != null) {
                    callback.onSave(input.getText().toString());
                }

                break;

            // Negative and any other button only close the dialog.
            default:
                dialog.dismiss();
                break;
        }
    }
}
