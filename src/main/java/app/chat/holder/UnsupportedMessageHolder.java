package app.chat.holder;

import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;

import app.chat.action.ChatListFragment;
import app.dialog.UpgradeClickListener;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

public class UnsupportedMessageHolder extends TextItemHolder {
  public UnsupportedMessageHolder(ViewGroup parent, ChatListFragment fragment) {
    super(parent, fragment);
    // The content text uses the special click mode, so a tap reaches handleExtraClick, which offers
    // the upgrade.
    onVisibilityChanged(contentView, true);
  }

  @Override public boolean handleExtraClick(View view) {
    if (view.getId() == contentView.getId()) {
      // The tap offers the store page, the same upgrade advice the screens show.
      ActivityLauncher.showConfirmDialog(getActivity(), R.string.str_upgrade_version_advice,
          new UpgradeClickListener(getActivity(), R.string.str_upgrade_version_advice));
      return true;
    }
    return false;
  }

  @Override public void bindContent() {
    EmojiTextView text = (EmojiTextView)contentView;
    // The width is reset to WRAP_CONTENT because a recycled text holder may carry a fixed width.
    text.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
    // The payload is never shown; the row always shows a fixed prompt to update the app.
    String s = getResources2().getString(R.string.str_update_your_app_to_read_message);
    setFormattedText(dateView, text, new SpannableStringBuilder(s), true,
        EmojiTextView.SizeMode.NORMAL);
  }
}
