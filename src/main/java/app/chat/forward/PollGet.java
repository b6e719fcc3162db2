/*
 * Looks up the poll named by the SyncId extra in the poll cache, ignoring the reply data, and
 * gives it with the CellPath bundle to a host screen implementing PollGetListener. A cache miss
 * shows an error toast.
 */
package app.chat.forward;

import android.content.Intent;
import android.os.Bundle;

import app.poll.vote.PollStateView;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import com.lorvalix.R;
import contact.DataInput;

public class PollGet extends ApiRequest {

    public PollGet() {
        super("v1/pollGet2");
    }

    @Override
    public void handle(Intent i, DataInput in) {
        Token uid = ActivityLauncher.pollIdFromString(i.getStringExtra("SyncId"));
        Bundle cellPath = i.getBundleExtra("CellPath");
        PollStateView state = SyncService.INSTANCE.cacheManager.pollCache.getPoll(uid);
        // The poll must already be in the cache; this handler only reads from it.
        if (state != null) {
            ((PollGetListener) this.callback).deliver(state, cellPath);
        } else {
            AndroidUtils.showToast(R.string.str_oops, new Object[0]);
        }
    }

    public interface PollGetListener {
        void deliver(PollStateView state, Bundle cellPath);
    }
}
