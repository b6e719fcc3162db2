/*
 * Runnable that finds the option text field under the given root view, puts the cursor after its
 * last character, focuses it and then opens the soft keyboard for it.
 */
package app.creator.poll;

import android.view.View;

import app.ui.AndroidUtils;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiEditText;

public class FocusOptionTask implements Runnable
{
    public final View rootView;

    public FocusOptionTask(OptionLinesHolder holder, View view)
    {
        rootView = view;
    }

    @Override
    public void run()
    {
        EmojiEditText editText = (EmojiEditText) rootView.findViewById(R.id.textOption);
        editText.setSelection(editText.length());
        editText.requestFocus();
        AndroidUtils.showSoftKeyboard(editText);
    }
}
