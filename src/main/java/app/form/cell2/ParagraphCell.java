/*
 * Multi-line text cell with two views over one slot. The inline editor writes each edit straight
 * to the slot. The text view is truncated and shown in single-line mode, and a quick tap on it
 * opens a full input dialog. setSingleLine2 decides which view getView returns and which one
 * refresh fills; width, height and visibility changes go to both. The dialog's confirm button
 * stores the typed text through setValue, and its clear button nulls the value and commits.
 */
package app.form.cell2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import app.ui.util.ActivityLauncher;
import app.contact.activity.ActionBarActivityBase;
import app.ui.AndroidUtils;
import app.form.state.ValueSlot;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiEditText;
import com.lorvalix.view.base.emoji.EmojiTextView;

public class ParagraphCell extends FormCell implements TextWatcher {
    public EmojiEditText editText;
    public EmojiTextView textView;
    /**
     * Time of the last touch down on the text view, compared with the following touch up to spot a
     * tap.
     */
    public long lastTapTime;
    /**
     * Kept so the dialog's button handlers can find its editor and dismiss it.
     */
    public Dialog inputDialog;
    /**
     * Set only by setSingleLine2; false means the editor is the view in use.
     */
    public boolean singleLine;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every change fires this, including the setText calls in refresh, so the slot value is
        // rewritten each time without a commit.
        String val = s.toString();
        cell.setValue(val);
    }

    @SuppressLint("ClickableViewAccessibility")
    public ParagraphCell(final ActionBarActivityBase activity, final ValueSlot cell) {
        super(activity, cell);
        editText = (EmojiEditText) activity.getLayoutInflater().inflate(R.layout.form_cell_paragraph, null, false);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with height fitted to the
        // content.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, -2);
        editText.setLayoutParams(params);
        editText.setSingleLine(false);
        editText.setHint(getHint());
        editText.addTextChangedListener(this);
        // Keeps the soft keyboard out of full-screen extract mode while editing.
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Lets the parent keep intercepting touches; returning false leaves the editor's
                // normal touch handling in place.
                v.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        textView = (EmojiTextView) activity.getLayoutInflater().inflate(R.layout.form_cell_selectable, null, false);
        textView.setHint(getHint());
        textView.setMaxLines(4);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        AndroidUtils.setLocaleTextDirection(textView);
        AndroidUtils.disableSelectionMenuText(textView);
        // Both views are enabled exactly when isEditable returns false, the same flag refresh
        // passes to applyColors.
        boolean enable = !this.cell.isEditable();
        textView.setEnabled(enable);
        editText.setEnabled(enable);

        // A quick tap opens the input dialog with the cursor at the tapped character
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTapTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        // A tap is a down and an up less than 300 ms apart: down at 1000 ms and up
                        // at 1250 ms opens the dialog, but an up at 1350 ms does not.
                        if (System.currentTimeMillis() - lastTapTime < 300) {
                            TextView textView = (TextView) v;
                            Layout layout = textView.getLayout();
                            int x = (int) event.getX();
                            int y = (int) event.getY();
                            if (layout != null) {
                                // The touch point becomes a line and then a character offset,
                                // which the dialog uses as its starting selection; with no layout
                                // yet, nothing opens.
                                int line = layout.getLineForVertical(y);
                                int offset = layout.getOffsetForHorizontal(line, x);
                                getLineLimit();
                                isSingleLineMode();
                                // Instruction 1 gives the dialog a 1000-character limit, and
                                // editMode is false.
                                showInputDialog(activity, offset, 1, false);
                            }
                        }
                        break;
                }
                // Every event is consumed, so the view's own click and selection handling never
                // runs.
                return true;
            }
        });

    }

    @Override
    public void setMinHeight2(int pixels) {
        editText.setMinHeight(pixels);
        textView.setMinHeight(pixels);
    }

    @Override
    public View getView() {
        // Only one of the two views is handed out, picked by the single-line flag.
        return singleLine ? textView : editText;
    }

    @Override
    public void setWidth(int width) {
        editText.setWidth(width);
        textView.setWidth(width);
    }

    public String getText() {
        // Seeds the dialog; refresh only updates this view in single-line mode.
        return textView.getText().toString();
    }

    public String getHint() {
        // The slot text serves as the hint for both views and for the dialog.
        return cell.getText();
    }

    @Override
    public void setVisibility(int gone) {
        editText.setVisibility(gone);
        textView.setVisibility(gone);
    }

    @Override
    public void setSingleLine2(boolean truncate) {
        // Only the text view's line mode changes; the editor stays multi-line.
        this.singleLine = truncate;
        textView.setSingleLine(truncate);
    }

    @Override
    public void refresh() {
        // The editor's line cap is recomputed from the form layout on each refresh, for example 16
        // for the last text field of a small single-section form.
        editText.setMaxLines(getMaxLines());
        // Only the view chosen by singleLine is filled; a null model clears that view.
        if (cell.model != null) {
            String val = cell.getDisplayText();
            if (singleLine) {
                textView.setText(val);
            } else {
                editText.setText(val);
            }
        } else {
            if (singleLine) {
                textView.setText("");
            } else {
                editText.setText("");
            }
        }
        boolean enabled = !cell.isEditable();
        applyColors(enabled, editText);
        applyColors(enabled, textView);
    }

    /**
     * Fixed values; the tap handler calls this and isSingleLineMode but does not use the results.
     */
    public int getLineLimit() {
        return 1;
    }

    public boolean isSingleLineMode() {
        return false;
    }

    public void showInputDialog(final ActionBarActivityBase activity, int selectionStartIndex, int instruction, boolean editMode) {
        // Instruction 2 caps input at 18 characters and any other value at 1000. The slot's
        // negated isEditable flag is passed through to the dialog.
        int length = instruction == 2 ? 18 : 1000;
        InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(length)};
        inputDialog = ActivityLauncher.showInputDialog(activity, cell.definition.getLabel(), getText(), getHint(),
                !cell.isEditable(), selectionStartIndex, instruction, filters, null, editMode, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EmojiEditText emojiEditText = (EmojiEditText) inputDialog.findViewById(R.id.emojiEditText);
                        String val = emojiEditText.getText().toString();
                        // Confirm stores the text through setValue, which turns a blank entry into
                        // null and refreshes, but does not commit the slot.
                        setValue(val);
                        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputManager != null) {
                            // The keyboard is hidden using the dialog editor's window token before
                            // the dialog is dismissed.
                            inputManager.hideSoftInputFromWindow(emojiEditText.getWindowToken(), 0);
                        }
                        inputDialog.dismiss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EmojiEditText emojiEditText = (EmojiEditText) inputDialog.findViewById(R.id.emojiEditText);
                        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputManager != null) {
                            inputManager.hideSoftInputFromWindow(emojiEditText.getWindowToken(), 0);
                        }
                        // Clear stores null and commits at once, unlike confirm.
                        setValue(null);
                        cell.commit();
                        inputDialog.dismiss();
                    }
                }, false);
    }
}
