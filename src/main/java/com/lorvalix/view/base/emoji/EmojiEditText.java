/*
 * Adds emoji drawing to FontEditText by registering a text watcher in every constructor. On each
 * change, the watcher re-applies emoji spans over the whole text once the emoji trie is loaded.
 * setTextQuiet raises quietMode for the length of its setText, so watchers can skip that change.
 * Emoji insertion, backspace and the back key are routed through insertText, deleteBackward and
 * onKeyPreIme.
 */
package com.lorvalix.view.base.emoji;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;

import app.emoji.TextLengthUtils;
import app.ui.font.FontEditText;

/**
 * An edit text that draws the emoji it holds as images. The text itself keeps the emoji code
 * points, so getOriginal gives what the user typed.
 */
public class EmojiEditText extends FontEditText {

    /**
     * Hears the back key before the input method does. Returning true consumes it.
     */
    public interface OnBackKeyListener {
        boolean onBackKey();
    }

    public OnBackKeyListener keyPreImeListener;

    /**
     * True while setTextQuiet runs, so text watchers can tell a programmatic change from typing.
     */
    public boolean quietMode;

    public EmojiEditText(Context context) {
        super(context);
        watchEmoji();
    }

    public EmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        watchEmoji();
    }

    public EmojiEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        watchEmoji();
    }

    /**
     * final, so a subclass cannot change what the constructors call.
     */
    public final void watchEmoji() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only spans change here, so this does not call the watchers again.
                if (TextLengthUtils.trie.nodes != null)
                    TextLengthUtils.applySpans(getContext(), s, 0, getLineHeight(), false);
            }
        });
    }

    public String getOriginal() {
        return getText().toString();
    }

    public boolean isQuietMode() {
        return quietMode;
    }

    /**
     * Sets the text without it counting as typing, and puts the cursor at its end.
     */
    public void setTextQuiet(String text) {
        quietMode = true;
        try {
            setText(text);
            // The cursor is put at the end of the new text.
            setSelection(length());
        } finally {
            // Resets even if setText or setSelection throws, so later changes never look quiet.
            quietMode = false;
        }
    }

    /**
     * Replaces the selection (or inserts at the cursor) with the text.
     */
    public void insertText(String text) {
        Editable editable = getText();
        // A selection can be reversed, and the cursor can be -1. min, max and 0 handle both cases.
        // For example, a selection from 5 back to 2 replaces 2..5.
        int start = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
        int end = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
        editable.replace(start, end, text);
    }

    /**
     * Deletes as the delete key does, so an emoji made of several code points goes at once.
     */
    public void deleteBackward() {
        // A down and up pair, as from a hardware key, lets the editor's own delete handling decide
        // how much goes.
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Acts only on the key-up, so the down still reaches the input method. The listener
        // returning true stops the key there.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && keyPreImeListener != null && keyPreImeListener.onBackKey())
            return true;
        return super.onKeyPreIme(keyCode, event);
    }
}
