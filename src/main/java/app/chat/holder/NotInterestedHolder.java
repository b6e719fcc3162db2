/*
 * A text row that, after the normal text binding, puts a tinted not-interested icon at the start
 * of the text with a half-gap of padding.
 */
package app.chat.holder;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import app.chat.action.ChatListFragment;

import com.lorvalix.R;

public class NotInterestedHolder extends TextItemHolder {
  public NotInterestedHolder(ViewGroup parent, ChatListFragment fragment) {
    super(parent, fragment);
  }

  @Override public void bindContent() {
    super.bindContent();
    Drawable icon = getResources2().getDrawable(R.drawable.ic_not_interested);
    // SRC_ATOP colours the icon's opaque pixels with the text colour and keeps its shape.
    icon.setColorFilter(getResources2().getColor(R.color.syncapp_text_5), PorterDuff.Mode.SRC_ATOP);
    // Bounds must be set here because setCompoundDrawables uses the drawable's current bounds,
    // unlike the intrinsic-bounds variant.
    icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
    int dp12 = (int)getResources2().getDimension(R.dimen.default_half_gap);
    textView.setCompoundDrawablePadding(dp12);
    textView.setCompoundDrawables(icon, null, null, null);
    // A layout pass is requested so the added drawable and padding take effect.
    textView.requestLayout();
  }
}
