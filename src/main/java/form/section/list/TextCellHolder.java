/*
 * Builds and holds the plain text row used for twelve-type fields. It uses the same selectable
 * layout as tip rows, but with normal style, a text color from a resource and no autolinking.
 */
package form.section.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.ui.AndroidUtils;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

public class TextCellHolder extends RecyclerView.ViewHolder {
  public TextCellHolder(View itemView) {
    super(itemView);
  }

  public static EmojiTextView createTextView(ActionBarActivityBase context) {
    EmojiTextView cell = (EmojiTextView) context.getLayoutInflater().inflate(
        R.layout.form_cell_selectable, null, false);
    cell.useNormalStyle();
    cell.setBackgroundDrawable(null);
    int color = context.getResources().getColor(R.color.syncapp_text_2);
    cell.setTextColor(color);
    // Text direction follows the locale, as in tip rows.
    AndroidUtils.setLocaleTextDirection(cell);
    return cell;
  }
}
