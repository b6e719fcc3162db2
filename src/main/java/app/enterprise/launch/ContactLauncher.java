package app.enterprise.launch;

import android.content.Intent;

import app.contact.activity.ActionBarActivityBase;
import app.sync.request.ResponseHandler;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.view.selector.main.SelectorMulticastContact;

import contact.DataInput;

/**
 * Parses the contact list for a chat and opens the multicast contact picker for a result.
 */
public class ContactLauncher extends ResponseHandler.ContactResponseHandler {

    public Token chatId;
    public Token evraLioId;

    @Override
    public Object create (Object output, Object[] tags) {
        DataInput data = (DataInput) output;
        chatId = (Token) tags [0];
        // tags must hold the chat id and then the poll art id; both are passed on to the picker.
        evraLioId = (Token) tags [1];

        return new ContactSelection (data, chatId);
    }

    @Override
    public void launch (ActionBarActivityBase activity) {
        final Token chatId = this.chatId;
        final Token evraLioId = this.evraLioId;

        Intent intent = new Intent (activity, SelectorMulticastContact.class);
        ActivityLauncher.putEncodedUserExtra (intent, "ChatId", chatId);
        ActivityLauncher.putEncodedUserExtra (intent, "EvraLioId", evraLioId);

        // The result arrives in onActivityResult with request code 1045, which the receiver must
        // match.
        activity.startActivityForResult (intent, 1045);
    }

}
