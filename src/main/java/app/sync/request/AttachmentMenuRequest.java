/*
 * Requests the attachment menu for a chat and applies the answer. The request carries the chat id,
 * the contact id and a version. When the response holds a nested buffer, its JSON is parsed into a
 * snapshot whose times go to ActivityLauncher.resolvePollArticles. The snapshot is then cached and
 * broadcast as a group refresh. With no nested buffer, the cached entry is only touched.
 */
package app.sync.request;

import app.sync2.SyncService;
import app.cache.store.DiskCacheChannelEvraLioIds;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import contact.DataInput;
import contact.ProtocolMarker;
import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.token.Token;
import com.weltatix.gson.GsonException;

public class AttachmentMenuRequest extends Rpc {
    public final Token chatId;
    public final Token contactId;
    public final long version;

    public AttachmentMenuRequest(Token chatIdArg, Token contactId, long version) {
        // The id comes from RpcManager.allocateId, so callers never pass one. The third argument
        // is the chat id as text, or "null" when chatIdArg is null.
        super(RpcManager.allocateId(), "v1/getAttachmentMenu", String.valueOf(chatIdArg));
        this.chatId = chatIdArg;
        this.contactId = contactId;
        this.version = version;
    }

    @Override
    public boolean writeRequest(ProtocolMarker marker) {
        PacketBuilder builder = (PacketBuilder) marker;
        // Fields go out in the order chat id, contact id, version; changing that order changes the
        // packet layout.
        builder.appendId(this.chatId);
        builder.appendId(this.contactId);
        builder.appendLong(this.version);
        return true;
    }

    @Override
    public void onResponse(DataInput dataInput) {
        // A null input, or one with no bytes left, is ignored, so the cache is left as it was.
        if (dataInput != null && ((ByteReader) dataInput).hasRemaining()) {
            DataInput bufferAsReader = ((ByteReader) dataInput).readBuffer();
            if (bufferAsReader != null) {
                String jsonArg = ((ByteReader) bufferAsReader).readString();
                try {
                    DiskCacheChannelEvraLioIds.EvraLioIdsSnapshot evraLioIdsSnapshot = new DiskCacheChannelEvraLioIds.EvraLioIdsSnapshot(jsonArg);
                    ActivityLauncher.resolvePollArticles(this.chatId, contactId, evraLioIdsSnapshot.evraLioTimes);
                    // The wallpaper is optional; its file is fetched only when one is set.
                    if (evraLioIdsSnapshot.wallpaper != null) {
                        SyncService.INSTANCE.attachmentCache.fetchProfileFile(this.chatId, evraLioIdsSnapshot.wallpaper.value);
                    }
                    // The raw JSON is cached with the parsed snapshot before the refresh
                    // broadcast, so anything reacting to the broadcast can already find the new
                    // entry.
                    SyncService.INSTANCE.cacheManager.evraLioIdsCache.putEvraLioIds(this.chatId, jsonArg, evraLioIdsSnapshot);
                    SyncService.INSTANCE.loadTracker.broadcastGroupRefresh(this.chatId);
                } catch (GsonException jsonException) {
                    // If parsing throws, the steps after it in the try are skipped and the error
                    // is only logged.
                    AppLogger.logError(jsonException, "FnChannelGetDetails.handleResponse parsing error");
                }
            } else {
                // A null nested buffer leads only to a touch of the cached entry, with no parse
                // and no broadcast.
                SyncService.INSTANCE.cacheManager.evraLioIdsCache.touchEvraLioIds(this.chatId);
            }
        }
    }
}
