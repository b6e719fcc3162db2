/*
 * Handles the reply to a "v1/messageForward" request. It reads a success flag from the reply
 * bytes. On success it rebuilds the chat, device, message, sync and channel identifiers from the
 * extras of the originating intent and shows a toast naming the destination. It then queues a
 * DelayedSyncTask on the sync service with those identifiers. On failure it shows a retry toast,
 * and a null or empty reply produces no feedback at all.
 */
package app.chat.forward;

import android.content.Intent;

import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import contact.ContactId;
import contact.DataInput;
import app.binary.ByteReader;
import app.token.Token;
import app.util.TextUtils2;

import com.lorvalix.R;

public class MessageForward extends ApiRequest
{

    public MessageForward()
    {
        super( "v1/messageForward" );
    }

    @Override
    public void handle( final Intent i, final DataInput ud )
    {
        if (ud != null)
        {
            // The cast requires the DataInput passed here to be a ByteReader; any other
            // implementation throws ClassCastException.
            final ByteReader bb = (ByteReader) ud;
            if (bb.hasRemaining())
            {
                // Only the first value of the reply is read: true means the server accepted the
                // forward.
                final boolean res = bb.readBoolean();
                if (res)
                {
                    Token chatId = ActivityLauncher
                            .pollIdFromString( i.getStringExtra( "ChatId" ) );
                    ContactId deviceId = ContactId.of( i.getStringExtra( "DeviceId" ) );
                    // A missing FromMsgId extra yields 0 instead of failing.
                    long fromMsgId = i.getLongExtra( "FromMsgId", 0 );
                    Token syncId = ActivityLauncher
                            .pollIdFromString( i.getStringExtra( "SyncId" ) );
                    
                    Token channel = ActivityLauncher
                            .pollIdFromString( i.getStringExtra( "PollId" ) );
                    
                    String title = i.getStringExtra( "Title" );
                    // An absent or empty Title extra falls back to the display label of the sync
                    // id, so the toast always has a name to show.
                    if(TextUtils2.isNullOrEmpty( title ))
                    {
                        title = SyncCentral.getDisplayLabel( syncId );
                    }
                    String str = String.format(this.callback.getResources().getString(R.string.str_message_successfully_forwarded),title);
                    
                    AndroidUtils.showToastMessage( str );
                    
    				// The task is posted under the "ViewRpcMessageForward.updateForwardSet" key
    				// after the toast, so the user gets feedback before the forward set is
    				// updated.
    				SyncService.postNormal( "ViewRpcMessageForward.updateForwardSet", new DelayedSyncTask( chatId, deviceId, fromMsgId, syncId, channel ) );
                }
                else
                {
                    AndroidUtils.showToast( R.string.str_oops_please_try_later );
                }
            }
        }
    }

}
