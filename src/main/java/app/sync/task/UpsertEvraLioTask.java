/*
 * Replaces one art entry in the sync service's art store by removing the id and adding the fresh
 * data. It then broadcasts a refresh for that id.
 */
package app.sync.task;

import app.form.logic.Marker;
import app.form.logic.Tagged;
import app.sync2.SyncService;
import app.token.Token;

/**
 * Stores fetched poll art (its definition, name and images) in the local art store and tells the
 * screens showing it.
 */
public final class UpsertEvraLioTask implements Runnable {
    public final Token evraLioId;
    public final Marker definition;
    public final String name;
    public final Tagged meta;
    public final String searchKey;
    public final long updateTime;
    public final Token ownerId;

    public UpsertEvraLioTask(Token evraLioId, Marker definition, String name, Tagged meta, String searchKey,
                             long updateTime, Token ownerId) {
        this.evraLioId = evraLioId;
        this.definition = definition;
        this.name = name;
        this.meta = meta;
        this.searchKey = searchKey;
        this.updateTime = updateTime;
        this.ownerId = ownerId;
    }

    @Override
    public void run() {
        // A newer version of art already stored replaces it (the store's id is unique).
        SyncService.INSTANCE.evraLioCentral.remove(this.evraLioId);
        // The add comes after the remove, so the store never holds the old and new entries
        // together.
        SyncService.INSTANCE.evraLioCentral.addEvraLio(this.name, this.definition, this.meta, this.searchKey,
                this.updateTime, this.ownerId);
        // The broadcast comes last, so screens that reload on the refresh read the data just
        // stored.
        SyncService.INSTANCE.loadTracker.broadcastEvraLioRefresh(this.evraLioId);
    }
}
