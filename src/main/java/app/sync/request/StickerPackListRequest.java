/*
 * Requests the sticker pack shop list and hands the response input, unread, to
 * stickerPackManager.acceptShopList.
 */
package app.sync.request;

import app.sync2.SyncService;
import contact.DataInput;

public class StickerPackListRequest extends Rpc implements Rpc.RpcWritable {
    public StickerPackListRequest(long rpcId) {
        super(rpcId, "v1/getStickerPackList", "v1/getStickerPackList");
    }

    @Override
    public void onResponse(DataInput dataInput) {
        SyncService.INSTANCE.stickerPackManager.acceptShopList(dataInput);
    }
}
