package app.form.cell2;

import android.text.Html;

import app.contact.activity.ActionBarActivityBase;
import app.form.state.ValueSlot;
import app.util.TextUtils2;

/**
 * Paragraph cell that renders its value as HTML in the text view while editing the raw markup.
 */
public class HtmlTextCell extends ParagraphCell {

    public HtmlTextCell(ActionBarActivityBase activity, ValueSlot cell) {
        super(activity, cell);
    }

    @Override
    public void refresh() {
        String html = cell.getDisplayText();
        if (TextUtils2.isNullOrEmpty(html)) {
            textView.setText("");
            editText.setText("");
        } else {
            textView.setText(Html.fromHtml(html));
            editText.setText(html);
        }
    }

    @Override
    public String getText() {
        // Returns the stored markup, not the rendered text.
        return cell.getRawValue() == null ? "" : cell.getRawValue().toString();
    }

}
