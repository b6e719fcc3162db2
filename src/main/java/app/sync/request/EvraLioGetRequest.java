package app.sync.request;

import app.form.logic.Marker;
import app.form.logic.Tagged;
import app.image.BitmapFrameMarker;
import app.image.BitmapFrames;
import app.sync.task.UpsertEvraLioTask;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.DataInput;
import contact.ProtocolMarker;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Fetches one poll art by id and hands the result to onEvraLioLoaded, which releases the load
 * tracker entries whether or not anything was found.
 */
public class EvraLioGetRequest extends Rpc implements Rpc.DedupRpc {

    /**
     * Ids the server answered false for; a later request for one of them is never written. Entries
     * are never removed here, so the set only grows.
     */
    public static final Set<Token> skippedEvraLioIds = new LinkedHashSet<>();

    public final Token evraLioId;
    public final Token ownerId;

    public EvraLioGetRequest(long id, Token evraLioId, Token ownerId) {
        super(id, "v1/pollArtGet", String.valueOf(evraLioId));
        this.evraLioId = evraLioId;
        this.ownerId = ownerId;
    }

    @Override
    public boolean writeRequest(ProtocolMarker out) {
        // Returning false writes nothing for an id already known to be skipped.
        if (skippedEvraLioIds.contains(evraLioId)) return false;
        out.appendId(evraLioId);
        return true;
    }

    @Override
    public void onResponse(DataInput in) {
        Marker templateDefinition = null;
        Tagged metaPackage = null;
        // An empty or null response still reaches onEvraLioLoaded with nulls, so the tracker is
        // always released.
        if (in != null && in.hasRemaining()) {
            if (in.readBoolean()) {
                DataInput dataInput = in.readBuffer();
                Token evraLioId = dataInput.readId();
                String name = dataInput.readString();
                String json = dataInput.readString();
                byte[] imageBytes = dataInput.readBytes();
                byte[] thumbBytes = dataInput.readBytes();
                long updatedAt = dataInput.readLong();

                Marker def = ActivityLauncher.parseEvraLioSafe(json);
                Tagged meta = ActivityLauncher.jsonLogger.newSessionStore();
                ((BitmapFrames) meta).setFrames(imageBytes);
                ((BitmapFrames) meta).setThumbnails(thumbBytes);

                // When the definition fails to parse, nothing is stored and both values stay null.
                if (def != null) {
                    SyncService.runOrPostNormal("EvraLioUtils.upsertEvraLio", new UpsertEvraLioTask(evraLioId, def, name, meta, "enterprise", updatedAt, ownerId));
                    templateDefinition = def;
                    metaPackage = meta;
                }
            } else {
                // A false flag means the server has no art for this id; remember it so it is not
                // asked for again.
                skippedEvraLioIds.add(evraLioId);
            }
        }
        onEvraLioLoaded(templateDefinition, metaPackage);
    }

    /**
     * Subclasses that override this must call super, or the tracker entries for evraLioId and
     * ownerId stay held.
     */
    public void onEvraLioLoaded(Marker templateDefinition, Tagged metaPackage) {
        SyncService.INSTANCE.loadTracker.broadcastEvraLioRefresh(evraLioId);
        if (ownerId != null) {
            SyncService.INSTANCE.loadTracker.broadcastContactRefresh(ownerId);
        }
    }
}
