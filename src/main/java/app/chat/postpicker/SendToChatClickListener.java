/*
 * Send-to-chat action of the preview popup. When the host activity is a ChatActivity, it sends a
 * ChannelFollowersSyncRequest with the activity id, the current chat id and the post token given
 * at construction. The popup is then dismissed whatever the activity type, so the post list fades
 * back.
 */
package app.chat.postpicker;

import android.view.View;

import app.sync.request.ChannelFollowersSyncRequest;
import app.contact.activity.ActionBarActivityBase;
import app.token.Token;

import com.lorvalix.view.chat.ChatActivity;

public class SendToChatClickListener implements View.OnClickListener
{
    public final PostSelectAdapter adapter;
    public final Token chat;

    public SendToChatClickListener( PostSelectAdapter adapter, Token chat )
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
            long activityId = chatActivity.getActivityId();
        	Token chatId = chatActivity.getCurrentChatId();
			new ChannelFollowersSyncRequest( activityId, chatId, chat ).send();
        }
        adapter.popupWindow.dismiss();
    }
}
