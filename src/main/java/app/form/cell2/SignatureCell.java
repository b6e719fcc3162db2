package app.form.cell2;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import app.contact.activity.ActionBarActivityBase;
import app.form.field.FieldValue;
import app.form.state.ValueSlot;
import app.ui.AndroidUtils;
import app.util.TextUtils2;

import com.lorvalix.R;
import com.lorvalix.view.base.comps.signature.PaintView;

/**
 * Shows whether a signature is present and edits it in a dialog with a PaintView. The signature is
 * stored as the string returned by PaintView.getStrokes and drawn back with loadStrokes. The
 * dialog's OK button saves the drawn strokes and commits. Remove sets null and commits. The edit
 * button is relabelled to clear the canvas.
 */
public class SignatureCell extends SelectableCell {


public SignatureCell(ActionBarActivityBase activity, ValueSlot cell) {
    super(activity, cell, false);
}


@Override
public View getView() {
    return this.textView;
}


@Override
public void refresh() {
    FieldValue value = this.cell.model;
    String sig = value != null ? value.toString() : null;
    // The displayed text comes from getDisplayText only when a value exists, and is empty
    // otherwise.
    String dispText = sig != null ? this.cell.getDisplayText() : "";
    setTextValue(dispText, false);
}


@Override
public void onClick(View view) {
    AndroidUtils.hideKeyboard((Activity) this.activity);
    // The dialog opens to show an existing signature, or to draw one when isEditable() returns
    // false.
    if (this.cell.model != null || !this.cell.isEditable()) {
        AlertDialog dialog = new SignatureDialog();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}


/**
 * Returns the model's string form, or null when nothing is stored.
 */
public static String getSignatureString(SignatureCell cell) {
    FieldValue value = cell.cell.model;
    return value != null ? value.toString() : null;
}


public class SignatureDialog extends AlertDialog {
    public SignatureDialog() {
        super(SignatureCell.this.activity);
        setCancelable(true);
        setTitle(SignatureCell.this.cell.definition.getLabel());
        final String signature;
        // Captured once, before the dialog is built, so the Remove check and the initial strokes
        // both see the same value.
        signature = SignatureCell.getSignatureString(SignatureCell.this);
        LayoutInflater inflater = SignatureCell.this.activity.getLayoutInflater();
        View content = inflater.inflate(R.layout.form_cell_signature_dialog, null);
        final PaintView paintView = (PaintView) content.findViewById(R.id.signatureView);
        // Drawing is blocked exactly when isEditable() returns true.
        paintView.setReadOnly(SignatureCell.this.cell.isEditable());
        // Loading is deferred with post until the view's message queue runs, after the content has
        // been attached.
        paintView.post(new Runnable() {
            @Override
            public void run() {
                paintView.loadStrokes(signature);
            }
        });
        View btn = content.findViewById(R.id.btnRemove);
        if (!SignatureCell.this.cell.isEditable()) {
            // Remove is shown only when the slot has a default and a non-empty signature is
            // stored.
            btn.setVisibility(SignatureCell.this.cell.hasDefault && !TextUtils2.isNullOrEmpty(signature) ? View.VISIBLE : View.GONE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SignatureCell.this.setValue(null);
                    SignatureCell.this.cell.commit();
                    SignatureDialog.this.dismiss();
                }
            });
        } else {
            btn.setVisibility(View.GONE);
        }
        Button btn2 = (Button) content.findViewById(R.id.btnEdit);
        if (!SignatureCell.this.cell.isEditable()) {
            btn2.setVisibility(View.VISIBLE);
            // The edit button is reused as a clear button that only wipes the canvas; nothing is
            // saved until OK.
            btn2.setText(SignatureCell.this.activity.getResources().getString(R.string.str_clear));
            btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    paintView.reset();
                }
            });
        } else {
            btn2.setVisibility(View.GONE);
        }
        btn = content.findViewById(R.id.btnCancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignatureDialog.this.dismiss();
            }
        });
        btn = content.findViewById(R.id.btnOk);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whatever is on the canvas is saved, including an empty drawing after a clear.
                String signature = paintView.getStrokes();
                SignatureCell.this.setValue(signature);
                SignatureCell.this.cell.commit();
                SignatureDialog.this.dismiss();
            }
        });
        setView(content);
    }
}


}
