/*
 * Contract for the creator's poll pages. isSelectionAllowed reports whether a page allows
 * selection. The nested Host gives pages the shared PollBuilder and PollSession, plus calls to
 * toggle input, bind emoji fields, show another fragment, dismiss and go back.
 */
package app.creator.poll;

import android.support.v4.app.Fragment;
import android.view.View;

import app.contact.activity.ActionToolbar;

import com.lorvalix.view.base.emoji.EmojiEditText;

public interface PollFragmentCallbacks {
    boolean isSelectionAllowed();

    interface Host {
        PollBuilder getPollState();

        PollSession getPollDraft();

        void setInputEnabled(boolean enabled);

        void attachView(View view, ActionToolbar toolbar);

        void bindEmojiText(EmojiEditText editText);

        void unbindEmojiText(EmojiEditText editText);

        void showFragment(Fragment fragment);

        void dismiss();

        void popBack();
    }
}
