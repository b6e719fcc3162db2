/*
 * Writes the chat id, the form name, then the field names and the values as two separate string
 * lists; the progress id joins chat and form with an underscore.
 */
package app.sync.request;

import app.token.Token;
import contact.ProtocolMarker;

/**
 * Searches the posts of a chat by form field values; the "v1/inboxSearchResult" handler turns the
 * answer into polls.
 */
public class InboxSearchRequest extends Rpc.RpcBase {
    public final Token syncId;
    public final String formName;
    public final String[] fields;
    public final String[] values;

    /**
     * fields and values are parallel: values[i] is searched in fields[i].
     */
    public InboxSearchRequest(long rpcId, Token syncId, String formName, String[] fields, String[] values) {
        super(rpcId, "v1/inboxSearchResult", syncId + "_" + formName);
        this.syncId = syncId;
        this.formName = formName;
        this.fields = fields;
        this.values = values;
    }

    @Override
    public boolean writeRequest(ProtocolMarker output) {
        output.appendId(this.syncId);
        output.appendString(this.formName);
        // The two arrays are sent whole and one after the other, so their pairing rests only on
        // position and equal length.
        output.appendStrings(this.fields);
        output.appendStrings(this.values);
        return true;
    }
}
