/*
 * Forwards the link preview reply to the host screen, and on retry calls its joinByToken. Both
 * paths assume the screen implements PreviewByLinkListener, since neither cast is checked.
 */
package app.chat.forward;

import android.content.Intent;

import contact.DataInput;

public class PreviewByLinkGet extends ApiRequest {

    public PreviewByLinkGet() {
        super("v1/getPreviewByLink");
    }

    @Override
    public void handle(Intent i, DataInput in) {
        ((PreviewByLinkListener) this.callback).deliver(this, i, in);
    }

    /**
     * A lookup that failed is asked again by the screen.
     */
    @Override
    public void onRetry() {
        ((PreviewByLinkListener) this.callback).joinByToken();
    }

    public interface PreviewByLinkListener {
        void deliver(PreviewByLinkGet request, Intent i, DataInput in);

        /**
         * The hook that onRetry calls.
         */
        void joinByToken();
    }
}
