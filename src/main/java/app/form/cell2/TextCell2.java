/*
 * Base text cell with two views over one slot: a multi-line EmojiEditText and a single-line
 * EmojiTextView that opens an input dialog on tap. setSingleLine2 picks which one getView returns
 * and which one refresh fills. Every text change in the edit text goes through saveValue, and
 * commits happen on the keyboard's done action or in the dialog listeners. Subclasses reshape
 * input by overriding applyFilters, applyInputType and saveValue.
 */
package app.form.cell2;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.contact.activity.ActionBarActivityBase;
import app.form.state.ValueSlot;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiEditText;
import com.lorvalix.view.base.emoji.EmojiTextView;

public class TextCell2 extends FormCell implements TextWatcher {
    /**
     * Set each time the text view is tapped; the dialog listeners read its edit text and dismiss
     * it.
     */
    public Dialog dialog;
    public EmojiEditText editText;
    public EmojiTextView textView;
    /**
     * Chooses the active view; false by default, so the edit text is used until
     * setSingleLine2(true).
     */
    public boolean singleLine;


    public TextCell2(final ActionBarActivityBase activity, ValueSlot cell) {
        super(activity, cell);
        editText = (EmojiEditText) activity.getLayoutInflater().inflate(R.layout.form_cell_edittext, null, false);
        String hint = this.getHint();
        editText.setHint(hint);
        editText.setSingleLine(true);
        // These overridable hooks run inside the constructor, before any subclass field
        // initialisers, so overrides must rely only on state set by FormCell.
        applyFilters();
        applyInputType();
        editText.addTextChangedListener(this);
        editText.setGravity(AndroidUtils.isRtlLayout() ? Gravity.END : (Gravity.START | Gravity.CENTER_VERTICAL));
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done only leaves the field, closes the keyboard and commits. The value itself
                // was already stored by afterTextChanged.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    editText.clearFocus();
                    AndroidUtils.hideKeyboard((Activity) activity);
                    TextCell2.this.cell.commit();
                    return true;
                }
                return false;
            }
        });
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Passing false leaves the parent free to intercept, so the form can still scroll.
                // Returning false lets the edit text handle the touch as usual.
                v.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        textView = (EmojiTextView) activity.getLayoutInflater().inflate(R.layout.form_cell_selectable, null, false);
        textView.setHint(this.getHint());
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = textView.getText().toString();
                InputFilter[] inputFilters = editText.getFilters();
                TextWatcher textWatcher = TextCell2.this.getTextWatcher();
                // The dialog gets the edit text's filters and input type and this cell as text
                // watcher, so subclass rules such as DecimalInputFilter also apply there.
                dialog = ActivityLauncher.showInputDialog(TextCell2.this.activity, TextCell2.this.cell.definition.getLabel(),
                        text, TextCell2.this.getHint(), !TextCell2.this.cell.isEditable(), text.length(),
                        editText.getInputType(), inputFilters, textWatcher, true,
                        new TextDialogConfirmListener(TextCell2.this),
                        new TextDialogClearListener(TextCell2.this), false);
            }
        });
        textView.setMaxLines(4);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        AndroidUtils.setLocaleTextDirection(textView);
        AndroidUtils.disableSelectionMenuText(textView);
        // Both views are enabled exactly when isEditable() returns false, the same condition
        // passed to applyColors in refresh.
        boolean disabled = !this.cell.isEditable();
        textView.setEnabled(disabled);
        editText.setEnabled(disabled);
    }


    @Override
    public void setMinHeight2(int minHeight) {
        editText.setMinHeight(minHeight);
        textView.setMinHeight(minHeight);
    }


    @Override
    public void afterTextChanged(Editable editable) {
        String text = editable.toString();
        // Runs on every keystroke, and on setText in refresh, so each change reaches the slot
        // without a commit.
        saveValue(text);
    }


    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }


    @Override
    public View getView() {
        return singleLine ? textView : editText;
    }


    @Override
    public void setWidth(int width) {
        editText.setWidth(width);
        textView.setWidth(width);
    }


    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }


    public String getHint() {
        return cell.definition.getLabel();
    }


    public void applyFilters() {
        // Default limit of 1000 characters; DecimalCell replaces it with its own pattern filter.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
    }


    public void applyInputType() {
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
    }


    @Override
    public void setVisibility(int visibility) {
        editText.setVisibility(visibility);
        textView.setVisibility(visibility);
    }


    @Override
    public void setSingleLine2(boolean singleLine) {
        this.singleLine = singleLine;
        this.editText.setSingleLine(singleLine);
        this.textView.setSingleLine(singleLine);
    }


    @Override
    public void refresh() {
        String displayText = null;
        // A null model shows as empty text; otherwise the slot's display text is shown, not the
        // raw value.
        if (cell.model != null) {
            displayText = cell.getDisplayText();
        } else {
            displayText = "";
        }
        if (singleLine) {
            textView.setText(displayText);
        } else {
            // Setting the edit text fires afterTextChanged, so the display text is passed back
            // through saveValue.
            editText.setText(displayText);
        }
        boolean disabled = !cell.isEditable();
        applyColors(disabled, editText);
        applyColors(disabled, textView);
    }


    /**
     * Stores the string unchanged; subclasses convert here, for example DecimalCell turns "12.5"
     * into 1250.
     */
    public void saveValue(String value) {
        cell.setValue(value);
    }


    public TextWatcher getTextWatcher() {
        return this;
    }
}
