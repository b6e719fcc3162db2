/*
 * Base for cells shown as one clickable text view. The constructor inflates and sets up the view
 * and registers the subclass as its click listener, so subclasses supply onClick. setTextValue
 * applies normal or read-only colors and then writes the text. refreshText shows the slot's
 * display text through that same path.
 */
package app.form.cell2;

import android.text.TextUtils;
import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.ui.AndroidUtils;
import app.model.ref.OverrideMap;
import app.form.state.ValueSlot;
import app.util.TextUtils2;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

public abstract class SelectableCell extends FormCell implements View.OnClickListener {
    public EmojiTextView textView;

    public SelectableCell(ActionBarActivityBase activity, ValueSlot cell, boolean enableMarkup) {
        super(activity, cell);
        textView = (EmojiTextView) activity.getLayoutInflater().inflate(R.layout.form_cell_selectable, null, false);
        // The hint is set only when the slot text is not null.
        String hint = cell.getText();
        if (hint != null) {
            textView.setHint(hint);
        }
        textView.setOnClickListener(this);
        textView.setMaxLines(4);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        if (enableMarkup) {
            textView.enableMarkup();
        }
        AndroidUtils.setLocaleTextDirection(textView);
        AndroidUtils.disableSelectionMenuText(textView);
        // Editable slots lose the view's background drawable.
        if (this.cell.isEditable()) {
            textView.setBackgroundDrawable(null);
        }
    }

    @Override
    public void setMinHeight2(int pixels) {
        textView.setMinHeight(pixels);
    }

    @Override
    public View getView() {
        return textView;
    }

    @Override
    public void setWidth(int width) {
        textView.setWidth(width);
    }

    public void refreshText() {
        String val = cell.getDisplayText();
        // The display text is shown with markup off, so it skips the OverrideMap lookup.
        setTextValue(val, false);
    }

    @Override
    public void setSingleLine2(boolean truncate) {
        textView.setSingleLine(truncate);
    }

    @Override
    public void setVisibility(int gone) {
        textView.setVisibility(gone);
    }

    /**
     * Colors are applied first in every case. A null or empty value clears the text; with markup
     * on, a non-empty value is replaced by its OverrideMap lookup before it is shown.
     */
    public void setTextValue(String value, boolean markup) {
        boolean enabled = !cell.isEditable();
        applyColors(enabled, textView);
        if (TextUtils2.isNullOrEmpty(value)) {
            textView.setText("");
        } else {
            if (markup) {
                value = OverrideMap.lookup(value);
            }
            textView.setText(value);
        }
    }
}
