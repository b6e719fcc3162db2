/*
 * Shows a modal form with one EditText row per field name, using the name as hint and prefilled
 * from values. OK collects each row's hint and text in row order and passes them to the listener's
 * onSubmit, dismissing only if it returns true. Cancel stops the owning WebTask with failure and
 * then dismisses. Listener has no methods; onClick casts it to DialogCallback, so a supplied
 * listener must be one.
 */
package app.ui.dialog;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.contact.activity.ActionBarActivityBase;
import app.oauth.OAuthHandler.InputRequest.DialogCallback;
import app.serialization.JsonObject;
import app.sync.task2.WebTask;
import app.util.TextUtils2;

import com.lorvalix.R;

public class InputDialog extends AlertDialog implements View.OnClickListener
{
    public interface Listener
    {
    }

    public Listener listener;

    public LinearLayout rowContainer;

    public InputDialog(
            ActionBarActivityBase parent,
            String title,
            String message,
            String highlightMessage,
            String[] fields,
            JsonObject values,
            Listener listener)
    {
        super(parent);

        this.listener = listener;

        // Only the OK and Cancel buttons can close the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setTitle(title);

        LayoutInflater inflater = getLayoutInflater();

        View root = inflater.inflate(R.layout.layout_custom_input_dialog, null);

        rowContainer = (LinearLayout) root.findViewById(R.id.rowContainer);

        for (String name : fields)
        {
            View row = parent.getLayoutInflater().inflate(R.layout.layout_custom_input_dialog_row, null);

            rowContainer.addView(row);

            EditText input = (EditText) row.findViewById(R.id.edtValue);

            input.setHint(name);

            // values may be null, and a name missing from it leaves that row empty.
            if (values != null)
            {
                String value = values.getString(name);

                if (value != null)
                {
                    input.setText(value);
                }
            }
        }

        // The hint is shown if either text is non-empty; the highlight message wins and switches
        // the color.
        if (!TextUtils2.isNullOrEmpty(message) || !TextUtils2.isNullOrEmpty(highlightMessage))
        {
            TextView txtHint = (TextView) root.findViewById(R.id.txtHint);

            txtHint.setVisibility(View.VISIBLE);

            boolean highlighted = !TextUtils2.isNullOrEmpty(highlightMessage);

            txtHint.setText(highlighted ? highlightMessage : message);

            txtHint.setTextColor(getContext().getResources().getColor(highlighted
                    ? R.color.syncapp_highlight
                    : R.color.syncapp_text_5));
        }

        Button btnOk = (Button) root.findViewById(R.id.btnOk);
        Button btnCancel = (Button) root.findViewById(R.id.btnCancel);

        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        setView(root);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
        case R.id.btnOk:
        {
            boolean result;

            // With no listener, OK simply dismisses.
            if (listener == null)
            {
                result = true;
            }
            else
            {
                int count = rowContainer.getChildCount();

                String[] fields = new String[count];
                String[] values = new String[count];

                for (int i = 0; i < count; i++)
                {
                    View row = rowContainer.getChildAt(i);

                    EditText txtValue = (EditText) row
                            .findViewById(R.id.edtValue);

                    // The hint doubles as the field name, so fields echoes the constructor's names
                    // in the same order.
                    fields[i] = txtValue.getHint().toString();
                    values[i] = txtValue.getText().toString();
                }

                result = ((DialogCallback) listener).onSubmit(fields, values);
            }

            // A false result keeps the dialog open so the user can correct the input.
            if (result)
            {
                dismiss();
            }
        }
        break;

        case R.id.btnCancel:
        {
            if (listener != null)
            {
                // Cancel fails the web task behind the callback before the dialog closes.
                WebTask task =
                        ((DialogCallback) listener).parent.owner.task;

                task.stopWithFailure();
            }

            dismiss();
        }
        break;
        }
    }
}
