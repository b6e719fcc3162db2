package app.enterprise.launch;

import app.contact.activity.ActionBarActivityBase;
import app.sync.request.ResponseHandler;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.view.updater.extphns.UpdaterExtPhns;

import contact.DataInput;

/**
 * Turns a contact response into a ContactListParser and opens the updater screen.
 */
public class UpdaterLauncher extends ResponseHandler.ContactResponseHandler {

    @Override
    public Object create (Object output, Object[] tags) {
        DataInput data = (DataInput) output;
        Token systemId = (Token) tags [0];

        // tags[0] is cast but not used; parsing depends only on the response data.
        return new ContactListParser (data);
    }

    @Override
    public void launch (ActionBarActivityBase activity) {
        ActivityLauncher.openScreen (activity, UpdaterExtPhns.class, null);
    }
}
