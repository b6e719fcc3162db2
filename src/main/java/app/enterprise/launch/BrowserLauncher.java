package app.enterprise.launch;

import android.content.Intent;

import app.contact.activity.ActionBarActivityBase;
import app.sync.request.ResponseHandler;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.view.browser.follower.BrowserFollower;

import contact.DataInput;

/**
 * Parses a poll art selection for an enterprise and opens the browser screen for that enterprise.
 */
public class BrowserLauncher extends ResponseHandler.ContactResponseHandler {

    public EvraLioSelection selection;
    public Token enterpriseId;

    @Override
    public Object create (Object output, Object[] tags) {
        DataInput data = (DataInput) output;
        // Stored so launch can use the enterprise id after create has run.
        enterpriseId = (Token) tags [0];

        selection = new EvraLioSelection (data, enterpriseId);
        return selection;
    }

    @Override
    public void launch (ActionBarActivityBase activity) {
        final Token enterpriseId = this.enterpriseId;

        Intent intent = new Intent (activity, BrowserFollower.class);
        ActivityLauncher.putEncodedUserExtra (intent, "SyncId", enterpriseId);
        activity.startActivity (intent);
    }

    /**
     * Prefers the selection built in create; otherwise falls back to the base handler's stored
     * result.
     */
    synchronized public EvraLioSelection getCachedItem () {
        return selection != null ? selection : (EvraLioSelection) super.get ();
    }

}
