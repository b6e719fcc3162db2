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

    public interface PreviewByLinkListener {
        void deliver(PreviewByLinkGet request, Intent i, DataInput in);
    }
}
