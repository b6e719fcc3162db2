/*
 * Base for outgoing messages. sendTo wraps one token for dispatch, which clears cached chat state
 * for each recipient and refuses when SyncCentral reports an actionable recipient. It then shows
 * statusText as a toast if the sender recorded an error, and blocks if any recipient is pinned;
 * otherwise it calls sendAll. SendTask splits the sending: sendAll posts one SendRunnable per
 * recipient, which calls encodePayload and then dispatchPayload to store the message and pass it
 * to the chat client.
 */
package app.chat.send;

import app.chat.menu.ChatCache;
import app.chat.store.ChatMessage;
import app.chat.store.DbMessageCentral;
import app.chat.store.MediaRecord;
import app.media.ComparablePlayable;
import app.presence.state.BroadcastSender;
import app.sync.chat.SyncChatClient;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AndroidUtils;

import contact.ProtocolConstants;

import com.lorvalix.R;

import java.io.File;

public abstract class MessageSender
{
    /**
     * Selects the size limit in isSizeAllowed and the cache folder in getCacheFile.
     */
    public final byte messageType;
    /**
     * A non-null value marks the sender as unsendable; dispatch shows it instead of sending.
     */
    public String statusText;
    public ComparablePlayable message;

    public MessageSender(byte messageType)
    {
        this.messageType = messageType;
    }

    public byte[] getPayload()
    {
        // With no attached message the payload is null; otherwise the MediaRecord returned by
        // buildView is serialized.
        if (message != null)
        {
            ((ChatMessage) message).buildView();
            MediaRecord m = (MediaRecord) ((ChatMessage) message).buildView();

            return m.toBytes();
        }

        return null;
    }

    public String getExtension()
    {
        // Senders that create cache files must override this, as AttachmentMessage does.
        throw new UnsupportedOperationException("Extension not supported");
    }

    public File getCacheFile()
    {
        // The name is a random id plus the extension, e.g. "<id>.mp3", placed in the folder for
        // this message type.
        return SyncService.INSTANCE.attachmentCache.privateTypedFile(messageType, AndroidUtils.generateRandomId() + "." + getExtension());
    }

    public final boolean sendTo(Token to)
    {
        return dispatch(new Token[]{to});
    }

    public abstract boolean sendAll(Token[] recipients);

    public boolean isSizeAllowed(long size)
    {
        // Only sizes strictly above the limit fail; a size equal to the limit is allowed. The
        // status stays set, so a later dispatch refuses.
        if (size > ProtocolConstants.maxSizeFor(messageType))
        {
            setStatusFromResource(R.string.str_cannot_send_large_file);
            return false;
        }
        return true;
    }

    public boolean isBusy()
    {
        return false;
    }

    public final boolean dispatch(Token[] recipients)
    {
        if (recipients == null)
        {
            return false;
        }
        for (Token recipient : recipients)
        {
            // Cache removal and refresh broadcasts happen for every recipient, even when the send
            // is refused below.
            ChatCache.removeEntry(recipient);
            SyncService.INSTANCE.loadTracker.broadcastReplyMessageRefresh(recipient);
        }
        // An actionable recipient aborts with false and no toast.
        if (SyncCentral.anyActionable(recipients))
        {
            return false;
        }
        // Copied into a final local so the anonymous Runnable can read it.
        final String status = statusText;
        if (status == null)
        {
            boolean allowed = true;
            for (Token recipient : recipients)
            {
                // The flag limits the toast to the first pinned recipient; later iterations have
                // no effect.
                if (allowed && SyncCentral.isPinned(recipient))
                {
                    AndroidUtils.showToast(R.string.str_unblock_to_send_receive_message, new Object[0]);
                    allowed = false;
                }
            }
            if (allowed)
            {
                return sendAll(recipients);
            }
            return false;
        }
        Runnable toastRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                AndroidUtils.makeCenteredToast(status);
            }
        };
        // Posting to the main handler shows the toast on the UI thread whichever thread called
        // dispatch.
        AndroidUtils.mainHandler.post(toastRunnable);
        return false;
    }

    public void setStatusFromResource(int resId)
    {
        statusText = SyncService.INSTANCE.context.getString(resId);
    }

    public static abstract class SendTask extends MessageSender
    {
        /**
         * When true, dispatchPayload sends through the chat client at once; when false, it only
         * triggers SyncCentral.sendUnsentMessages.
         */
        public boolean persist = true;

        public SendTask(byte messageType)
        {
            super(messageType);
        }

        public SendTask(byte messageType, boolean persist)
        {
            super(messageType);
            this.persist = persist;
        }

        /**
         * Defaults for plain messages; subclasses override these to mark the stored message as a
         * reply or forward.
         */
        public Token getReplyTo()
        {
            return null;
        }

        public Token getForwardedFrom()
        {
            return null;
        }

        public abstract byte[] encodePayload(Token recipient);

        public final void dispatchPayload(Token to, byte[] payload)
        {
            SyncService service = SyncService.INSTANCE;
            SyncChatClient chatService = service.syncChatClient;
            DbMessageCentral db = service.messages;
            BroadcastSender broadcast = service.loadTracker;

            byte[] message = getPayload();

            // Stores the message first; a null result means nothing is broadcast or sent.
            ComparablePlayable chatMessage = db.createMessage(to, messageType, (byte) 0, payload, message, getForwardedFrom(), getReplyTo());

            if (chatMessage != null)
            {
                // The UI is told about the new message before it goes out on the network.
                broadcast.broadcastMessagesRefresh(to, "MessageNew");

                if (persist)
                {
                    ChatMessage chatMessage1 = (ChatMessage) chatMessage;
                    // Size, flags and the target, quote and forward ids come from the stored
                    // record, so the sent message matches what was saved.
                    chatService.sendMessage(to, chatMessage1.size, messageType, chatMessage1.flags, payload, message, chatMessage1.targetJid, chatMessage1.quoteJid, chatMessage1.forwardJid);
                }
                else
                {
                    SyncCentral.sendUnsentMessages();
                }
            }
        }

        @Override
        public boolean sendAll(Token[] recipients)
        {
            for (Token recipient : recipients)
            {
                // Each recipient gets its own posted runnable, so encoding runs once per
                // recipient.
                SyncService.postNormal("DocBase.reallySend", new SendRunnable(this, recipient));
            }

            return true;
        }
    }
}
