/*
 * Applies a mute setting for a Token through MuteConfigCentral, passing force and mode through
 * unchanged, then broadcasts a contact refresh for that Token after the change.
 */
package app.sync2;

import app.token.Token;

public final class PreloadTask implements Runnable {
    public final Token target;
    public final boolean force;
    public final int mode;

    public PreloadTask(Token target, boolean force, int mode) {
        this.target = target;
        this.force = force;
        this.mode = mode;
    }

    @Override
    public void run() {
        SyncService.INSTANCE.muteConfigCentral.setMute(this.target, this.force, this.mode);
        SyncService.INSTANCE.loadTracker.broadcastContactRefresh(this.target);
    }
}
