/*
 * Fetches the sticker ids of a pack named by id and hash. The reply holds a nested buffer with a
 * count and that many strings. The strings read are cached under the pack id and hash when the
 * cache manager exists. A StickerPackDownloadTask for those ids is queued either way.
 */
package app.sync.request;

import app.sync2.SyncService;
import app.cache.store.DiskCaches;
import app.sync.task2.StickerPackDownloadTask;
import contact.DataInput;
import contact.ProtocolMarker;
import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class StickerPackInfoRequest extends Rpc implements Rpc.RpcWritable {
    public final String packHash;
    public final String packId;

    public StickerPackInfoRequest(long rpcId, String packId, String packHash) {
        super(rpcId, "v1/getStickerPackInfo", StringUtils.concat(packId, "/", packHash));
        this.packId = packId;
        this.packHash = packHash;
    }

    @Override
    public boolean writeRequest(ProtocolMarker marker) {
        PacketBuilder builder = (PacketBuilder) marker;
        builder.appendString(this.packId);
        builder.appendString(this.packHash);
        return true;
    }

    @Override
    public void onResponse(DataInput dataInput) {
        if (dataInput != null) {
            DataInput bufferAsReader = ((ByteReader) dataInput).readBuffer();
            if (bufferAsReader != null && ((ByteReader) bufferAsReader).hasRemaining()) {
                // A negative count ends handling, with nothing cached or queued.
                int count = ((ByteReader) bufferAsReader).readInt();
                if (count < 0) {
                    return;
                }
                List<String> entries = new ArrayList<>();
                // The loop also stops when the buffer runs out. So a count of 5 with 3 strings
                // left gives 3 entries, and a count of 0 gives an empty array.
                for (int i = 0; i < count && ((ByteReader) bufferAsReader).hasRemaining(); i++) {
                    entries.add(((ByteReader) bufferAsReader).readString());
                }
                String[] stickerPackInfo = entries.toArray(new String[0]);
                DiskCaches diskCaches = SyncService.INSTANCE.cacheManager;
                if (diskCaches != null) {
                    diskCaches.followersCounts.putStickerIds(this.packId, this.packHash, stickerPackInfo);
                }
                SyncService.INSTANCE.downloadQueue.enqueue(new StickerPackDownloadTask(this.packId, this.packHash, stickerPackInfo, false));
            }
        }
    }
}
