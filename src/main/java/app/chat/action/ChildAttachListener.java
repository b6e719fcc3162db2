/*
 * Holds the chat fragment and implements the child attach and detach callbacks with empty bodies,
 * so they react to no view.
 */
package app.chat.action;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ChildAttachListener implements RecyclerView.OnChildAttachStateChangeListener {
    public final ChatListFragment host;
    public ChildAttachListener(ChatListFragment chatListFragment) {
        host = chatListFragment;
    }

    @Override public void onChildViewAttachedToWindow(View view) {
    }

    @Override public void onChildViewDetachedFromWindow(View view) {
    }
}
