/*
 * Forwards the reply to a message sent to phones or emails to the host screen, which must
 * implement SendMessageListener since the cast is not checked.
 */
package app.chat.forward;

import android.content.Intent;

import contact.DataInput;

public class SendMessageToContacts extends ApiRequest {

    public SendMessageToContacts() {
        super("v1/sendMessageToPhonesOrEmails");
    }

    @Override
    public void handle(Intent i, DataInput in) {
        ((SendMessageListener) this.callback).deliver(this, i, in);
    }

    public interface SendMessageListener {
        void deliver(SendMessageToContacts request, Intent i, DataInput in);
    }
}
