/*
 * Base for reacting to a mute change. applyMute posts a PreloadTask with the mute settings to
 * SyncService, then calls the subclass's onApplied right after posting. The constructor's listener
 * is not kept.
 */
package app.contact.activity;

import app.token.Token;
import app.sync2.PreloadTask;
import app.sync2.SyncService;

public abstract class MuteAction {
    public MuteAction(MuteMenuItemListener listener) {
    }

    public abstract void onApplied();

    public final void applyMute(Token conversation, boolean remail, int i) {
        SyncService.postNormal("SyncCentral.addMuteConfig", new PreloadTask(conversation, remail, i));
        onApplied();
    }
}
