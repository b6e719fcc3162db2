/*
 * Send action of the preview popup. When the host activity is a ChatActivity, it passes the post
 * token given at construction and the current chat id to handleSharedPost, with null for the last
 * two arguments. The popup is dismissed for any host activity, which starts the delayed fade back
 * in PopupDismissListener.
 */
package app.chat.postpicker;

import android.view.View;

import app.ui.util.ActivityLauncher;
import app.contact.activity.ActionBarActivityBase;
import app.token.Token;

import com.lorvalix.view.chat.ChatActivity;

public class SendPostClickListener implements View.OnClickListener
{
    public final PostSelectAdapter adapter;
    public final Token chat;

    public SendPostClickListener( PostSelectAdapter adapter, Token chat )
    {
        this.adapter = adapter;
        this.chat = chat;
    }

    @Override
    public void onClick( View v )
    {
        ActionBarActivityBase activity = adapter.host.activity;
        if (activity instanceof ChatActivity)
        {
            ChatActivity chatActivity = (ChatActivity)activity;
            ActivityLauncher.handleSharedPost( chatActivity, chat, chatActivity.getCurrentChatId(), null, null );
        }
        adapter.popupWindow.dismiss();
    }
}
