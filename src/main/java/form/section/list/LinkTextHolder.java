/*
 * Builds and holds the row view for tip entries. The view is an inflated selectable text view
 * whose text gets clickable links for email addresses, phone numbers, map addresses and web URLs.
 */
package form.section.list;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.ui.AndroidUtils;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

public class LinkTextHolder extends RecyclerView.ViewHolder {
  /**
   * At bind time, tips whose background differs from this opaque white get padding; white ones get
   * none.
   */
  public static final int WHITE_COLOR = Color.parseColor("#FFFFFF");
  public LinkTextHolder(View itemView) {
    super(itemView);
  }

  public static EmojiTextView createLinkableView(ActionBarActivityBase context) {
    int mask = Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS |
        Linkify.MAP_ADDRESSES | Linkify.WEB_URLS;
    EmojiTextView cell = (EmojiTextView) context.getLayoutInflater().inflate(
        R.layout.form_cell_selectable, null, false);
    cell.setBackgroundDrawable(null);
    cell.setAutoLinkMask(mask);
    cell.setLinksClickable(true);
    AndroidUtils.setLocaleTextDirection(cell);
    return cell;
  }
}
