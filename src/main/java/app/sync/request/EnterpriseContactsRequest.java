/*
 * Requests all contacts of an enterprise filtered by a set of roles from
 * v1/enterpriseGetAllContacts. The body carries only the enterprise id and roles. The display
 * flags, event code, cell path and optional poll vote details travel only as intent extras.
 */
package app.sync.request;

import android.content.Intent;
import android.os.Bundle;

import app.chat.store.ChatMessage;
import app.media.ComparablePlayable;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.util.SortedStringSet;
import contact.ProtocolMarker;

public class EnterpriseContactsRequest extends Rpc.RpcBase implements Rpc.ReplayableRpc {

    public final boolean ignoreInactive;
    public final int eventCode;
    public final Bundle cellPath;
    public final ComparablePlayable pollVoteInfo;
    public Token enterpriseId;
    public String[] roles;

    public EnterpriseContactsRequest(long id, Token enterpriseId, int eventCode, SortedStringSet roles, boolean ignoreInactive, Bundle cellPath, ComparablePlayable pollVoteInfo) {
        // The key uses only the enterprise and the role set's string form. Two requests that
        // differ only in flags, event code, cellPath or vote info therefore share a key.
        super(id, "v1/enterpriseGetAllContacts", enterpriseId + "_" + roles.toString());

        this.enterpriseId = enterpriseId;
        // Keeps the set's items array, which is both written to the server and placed in the
        // intent.
        this.roles = roles.items;
        this.cellPath = cellPath;
        this.ignoreInactive = ignoreInactive;
        this.pollVoteInfo = pollVoteInfo;
        this.eventCode = eventCode;
    }

    @Override
    public boolean writeRequest(ProtocolMarker out) {
        // The body is the enterprise id followed by the roles array.
        out.appendId(enterpriseId);
        out.appendStrings(roles);
        return true;
    }

    @Override
    public void putExtras(Intent intent) {
        intent.putExtra("ignoreInactive", ignoreInactive);
        intent.putExtra("EventCode", eventCode);
        intent.putExtra("roles", roles);
        ActivityLauncher.putTokenExtra(intent, "enterpriseId", enterpriseId);
        intent.putExtra("CellPath", cellPath);
        // Poll extras are added only when vote info was given, and each access casts it to
        // ChatMessage. The message's contentKey becomes PollId, content becomes DeviceId, size
        // becomes FromMsgId and extra becomes MessageForwardSet.
        if (pollVoteInfo != null) {
            ActivityLauncher.putTokenExtra(intent, "PollId", Token.parseTokenOrNull(((ChatMessage) pollVoteInfo).contentKey));
            intent.putExtra("DeviceId", ((ChatMessage) pollVoteInfo).content);
            intent.putExtra("FromMsgId", ((ChatMessage) pollVoteInfo).size);
            intent.putExtra("MessageForwardSet", ((ChatMessage) pollVoteInfo).extra);
        }
    }
}
