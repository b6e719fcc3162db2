/*
 * Runs one SendTask for one recipient: it encodes the payload and dispatches it only when encoding
 * returns non-null.
 */
package app.chat.send;

import app.token.Token;

public class SendRunnable implements Runnable
{
    public final MessageSender.SendTask task;
    public final Token recipient;

    public SendRunnable(MessageSender.SendTask task, Token recipient)
    {
        this.task = task;
        this.recipient = recipient;
    }

    @Override
    public void run()
    {
        byte[] payload = task.encodePayload(this.recipient);

        if (payload != null)
        {
            task.dispatchPayload(recipient, payload);
        }
    }
}
