/*
 * Barcode field cell built from a layout that holds an edit field, a text view and a camera
 * button. getView shows either the edit field or the text view, depending on the single-line flag.
 * Typing in the edit field writes the text to the cell on every change. A tap on the text view
 * opens an input dialog with submit and clear listeners. The camera button starts a zxing scan
 * with BarcodeScanActivity as the capture screen. refresh copies the display text into both views.
 */
package app.form.cell2;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;

import com.google.zxing.integration.android.IntentIntegrator;
import com.lorvalix.R;
import com.lorvalix.view.base.comps.barcode.BarcodeScanActivity;
import com.lorvalix.view.base.emoji.EmojiEditText;
import com.lorvalix.view.base.emoji.EmojiTextView;

import app.contact.activity.ActionBarActivityBase;
import app.form.state.ValueSlot;
import app.ui.AndroidUtils;
import app.ui.cell.CellPathBundles;
import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;

public class BarcodeCell extends FormCell
{
    public View    root;
    public boolean singleLine;

    public EmojiTextView textView;

    public EmojiEditText editText;

    public Dialog dialog;

    public BarcodeCell(ActionBarActivityBase activity,
                       ValueSlot cell)
    {
        super(activity, cell);

        root = activity.getLayoutInflater().inflate(R.layout.form_cell_barcode, null, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        root.setLayoutParams(params);

        editText = (EmojiEditText) root.findViewById(R.id.editText);
        textView = (EmojiTextView) root.findViewById(R.id.textView);


        // The 1000-character cap also reaches the input dialog, which receives editText's filters.
        editText.setFilters(new InputFilter[]{
            new InputFilter.LengthFilter(1000)});
        editText.setInputType(InputType.TYPE_CLASS_TEXT);

        editText.setHint(cell.getText());

        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // This also fires when refresh calls setText, so a refresh writes the display text
                // back into the cell value.
                cell.setValue(s.toString());
            }
        });

        // When isEditable() returns true, the edit field is disabled, the camera button is hidden
        // and, further down, the text view background is removed.
        editText.setEnabled(!this.cell.isEditable());

        View btnCamera = root.findViewById(R.id.btnCamera);

        btnCamera.setVisibility(this.cell.isEditable() ? View.GONE : View.VISIBLE);

        btnCamera.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The cell's options travel to the scan screen as a Bundle under the CellPath
                // extra.
                Bundle bundle = CellPathBundles.toBundle(cell.getOptions());

                IntentIntegrator integrator = new IntentIntegrator(activity);
                integrator.setOrientationLocked(true);
                integrator.setCaptureActivity(BarcodeScanActivity.class);
                integrator.setBeepEnabled(true);
                integrator.setBarcodeImageEnabled(false);
                integrator.addExtra("CellPath", bundle);
                integrator.initiateScan();
            }
        });

        textView.setHint(cell.getText());

        textView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String text = textView.getText().toString();
                InputFilter[] filters = editText.getFilters();

                // The dialog starts with the current text, a cursor position at its end, and the
                // edit field's input type and filters, so typed input and dialog input share the
                // same limits.
                dialog = ActivityLauncher.showInputDialog(activity, cell.definition.getLabel(), text, cell.getText(),
                                                          !cell.isEditable(), text.length(),
                                                          editText.getInputType(), filters, null, true,
                                                          new SubmitTextListener(BarcodeCell.this),
                                                          new ClearTextListener(BarcodeCell.this),false);
            }
        });

        textView.setEllipsize(TextUtils.TruncateAt.END);
        AndroidUtils.setLocaleTextDirection(textView);
        AndroidUtils.disableSelectionMenuText(textView);

        if (this.cell.isEditable())
            textView.setBackgroundDrawable(null);
    }

    @Override
    public void setMinHeight2(int minHeight)
    {
        editText.setMinHeight(minHeight);
        textView.setMinHeight(minHeight);
    }

    @Override
    public View getView()
    {
        // Exactly one of the two views is visible. setSingleLine2 only records the flag, so a
        // change shows on the next getView call.
        editText.setVisibility(singleLine ? View.GONE : View.VISIBLE);
        textView.setVisibility(singleLine ? View.VISIBLE : View.GONE);

        root.invalidate();

        return root;
    }

    @Override
    public void setWidth(int width)
    {
        root.getLayoutParams().width = width;
        root.invalidate();
    }

    @Override
    public void setSingleLine2(boolean bSingleLine)
    {
        editText.setSingleLine(bSingleLine);

        singleLine = bSingleLine;
    }

    @Override
    public void refresh()
    {
        String displayText = cell.getDisplayText();

        // Null display text and empty display text both clear the two views.
        if (TextUtils2.isNullOrEmpty(displayText))
        {
            editText.setText("");
            textView.setText("");
        }
        else
        {
            editText.setText(displayText);
            textView.setText(displayText);
        }

        // Colors are applied to both views on every refresh, whichever one is visible.
        applyColors(!cell.isEditable(), editText);
        applyColors(!cell.isEditable(), textView);
    }

    @Override
    public void setVisibility(int visibility)
    {
        root.setVisibility(visibility);
    }
}
