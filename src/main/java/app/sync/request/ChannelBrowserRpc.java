/*
 * Offline-capable request with no body whose response buffer is passed directly to the shared
 * ChannelBrowser for loading.
 */
package app.sync.request;

import app.browser.channels.ChannelBrowser;
import contact.DataInput;

public class ChannelBrowserRpc extends Rpc implements Rpc.RpcWritable {
    public ChannelBrowserRpc(long rpcId) {
        super(rpcId, "v1/channelBrowser", "v1/channelBrowser");
    }

    @Override
    public void onResponse(DataInput buffer) {
        ChannelBrowser.getInstance().loadChannels(buffer);
    }
}
