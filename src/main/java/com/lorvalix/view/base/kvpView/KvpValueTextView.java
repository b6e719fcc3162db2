/*
 * Lets the base class filter at any text length, because enoughToFilter always returns true, and
 * skips the filter call when no adapter is set. Together the two overrides make a row list its
 * suggestions even with no text typed, and keep a row that has no suggestions from filtering at
 * all.
 */
package com.lorvalix.view.base.kvpView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * Value field of a key/value row: a text field with suggestions that the row filters itself, also
 * for an empty text, so every suggestion can be listed on focus.
 */
public class KvpValueTextView extends AutoCompleteTextView {

    public KvpValueTextView(Context context) {
        super(context);
    }

    public KvpValueTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KvpValueTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Suggestions are offered from the first character on, and for an empty text too.
     */
    @Override
    public boolean enoughToFilter() {
        // Any length passes, zero included. Without this override the base class waits for its
        // threshold number of characters before it filters.
        return true;
    }

    /**
     * A row without suggestions has no adapter (and no filter): nothing to filter then.
     */
    @Override
    public void performFiltering(CharSequence text, int keyCode) {
        if (getAdapter() != null) {
            super.performFiltering(text, keyCode);
        }
    }
}
