/*
 * Filter dialog for a packing value that passes applied values and clear requests to an optional
 * PackingDialogListener, ignoring both when the listener is null.
 */
package app.sort.dialog;

import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.dialog.FilterDialog;
import app.util.SetMap;
import app.util.TextUtils2;

import com.lorvalix.R;

public class PackingDialog extends FilterDialog {

    public PackingDialog(final ActionBarActivityBase activity, String label, String packingFilter, String currentValue, final PackingDialogListener listener) {
        // A null or empty label falls back to the packing string resource; the filter text is
        // wrapped in a SetMap, and the current value is passed through unchanged.
        super(activity, TextUtils2.isNullOrEmpty(label) ? activity.getResources().getString(R.string.str_packing) : label,
                new SetMap(packingFilter), currentValue,
                false,
                "3",
                new FilterDialog.FilterListener() {
                    @Override
                    public boolean canApply(String newValue) {
                        // Every new value is accepted, so applying is never blocked here.
                        return true;
                    }

                    @Override
                    public void onApply(String newValue) {
                        if(listener != null) {
                            listener.onSubmit(newValue);
                        }
                    }
                },
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onClearRequested();
                        }
                    }
                });
    }

    public interface PackingDialogListener {
        void onSubmit(String packingString);
        void onClearRequested();
    }
}
