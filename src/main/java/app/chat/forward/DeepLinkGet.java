/*
 * Reads a deep-link reply. When it carries a title, caches that title in SessionCache.recentNames
 * under the token from the SyncId extra, then tells the host screen the link is ready. onRetry
 * reaches only screens implementing DeepLinkFailureListener.
 */
package app.chat.forward;

import android.content.Intent;

import app.binary.ByteReader;
import app.chat.menu.SessionCache;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.DataInput;

public class DeepLinkGet extends ApiRequest {

    public DeepLinkGet() {
        super("v1/getDeepLink");
    }

    @Override
    public void handle(Intent intent, DataInput in) {
        // A null reply neither caches a title nor notifies the screen.
        if (in != null) {
            ByteReader r = (ByteReader) in;
            // Reply layout: a boolean flag, then a title string that is present only when the flag
            // is true.
            if (r.readBoolean()) {
                String title = r.readString();
                Token contactHandle = ActivityLauncher.pollIdFromString(intent.getStringExtra("SyncId"));
                SessionCache.recentNames.put(contactHandle, title);
            }
            ((DeepLinkListener) this.callback).notifyReady();
        }
    }

    /**
     * A request that failed tells screens that cannot go on without the link.
     */
    @Override
    public void onRetry() {
        if (this.callback instanceof DeepLinkFailureListener) {
            ((DeepLinkFailureListener) this.callback).onDeepLinkFailed();
        }
    }

    public interface DeepLinkListener {
        void notifyReady();
    }

    public interface DeepLinkFailureListener {
        void onDeepLinkFailed();
    }
}
