/*
 * Vertical linear layout manager that catches any IndexOutOfBoundsException raised while laying
 * out children, so that layout pass ends without passing the exception on.
 */
package app.browser.viewholder;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class SafeLayoutManager extends LinearLayoutManager {

    public SafeLayoutManager(SelectableAdapter host, Context context) {
        super(context, LinearLayoutManager.VERTICAL, false);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {}
    }
}
