/*
 * Shows a rating as text and edits it in a dialog holding a five-star RatingBar. The value is a
 * LongValue, and zero or null shows as empty text. The dialog's OK button stores the whole-star
 * rating and commits. Remove stores null and commits. Cancel only closes the dialog.
 */
package app.form.cell2;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import app.contact.activity.ActionBarActivityBase;
import app.form.field.LongValue;
import app.form.state.ValueSlot;
import app.ui.AndroidUtils;

import com.lorvalix.R;

public class RatingCell extends SelectableCell {


public RatingCell(ActionBarActivityBase activity, ValueSlot cell) {
    super(activity, cell, false);
}


@Override
public View getView() {
    return this.textView;
}


@Override
public void refresh() {
    LongValue value = (LongValue) this.cell.model;
    long rating = value != null ? value.value : 0;
    // A rating of 0 counts as unset, so it shows as empty text rather than the display text.
    String dispText = rating != 0 ? this.cell.getDisplayText() : "";
    setTextValue(dispText, false);
}


@Override
public void onClick(View view) {
    AndroidUtils.hideKeyboard((Activity) this.activity);
    // The dialog only opens when isEditable() returns false.
    if (!this.cell.isEditable()) {
        AlertDialog dialog = new RatingDialog();
        // Taps outside do not close the dialog, but back still cancels it because
        // setCancelable(true).
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}


/**
 * Inner dialog bound to the enclosing cell; its buttons change the cell's slot directly.
 */
public class RatingDialog extends AlertDialog {
    public RatingDialog() {
        super(RatingCell.this.activity);
        setCancelable(true);
        setTitle(RatingCell.this.cell.definition.getLabel());
        final RatingBar ratingBar;
        LayoutInflater inflater = RatingCell.this.activity.getLayoutInflater();
        View content = inflater.inflate(R.layout.form_cell_rating_dialog, null);
        ratingBar = (RatingBar) content.findViewById(R.id.ratingBar);
        ratingBar.setMax(5);
        LongValue value = (LongValue) RatingCell.this.cell.model;
        long rating = value != null ? value.value : 0;
        ratingBar.setRating(rating);
        View btn = content.findViewById(R.id.btnRemove);
        // Remove is offered only when the slot's hasDefault flag is set.
        btn.setVisibility(RatingCell.this.cell.hasDefault ? View.VISIBLE : View.GONE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RatingCell.this.setValue(null);
                RatingCell.this.cell.commit();
                RatingDialog.this.dismiss();
            }
        });
        btn = content.findViewById(R.id.btnEdit);
        // The edit button is not used in this dialog.
        btn.setVisibility(View.GONE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RatingDialog.this.dismiss();
            }
        });
        btn = content.findViewById(R.id.btnCancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RatingDialog.this.dismiss();
            }
        });
        btn = content.findViewById(R.id.btnOk);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float rating = ratingBar.getRating();
                // The float rating is truncated, so 3.5 stars would be stored as 3.
                long num = (long) rating;
                RatingCell.this.setValue(Long.valueOf(num));
                RatingCell.this.cell.commit();
                RatingDialog.this.dismiss();
            }
        });
        setView(content);
    }
}


}
