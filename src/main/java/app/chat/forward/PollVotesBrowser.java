/*
 * Passes the vote browser reply to the table query factory with a fixed 1, the IndexList array,
 * and the report view type and name from the intent.
 */
package app.chat.forward;

import android.content.Intent;

import app.sync2.SyncService;
import app.table.spec.LayoutKind;
import contact.DataInput;

public class PollVotesBrowser extends ApiRequest {

    public PollVotesBrowser() {
        super("v1/pollGetVotesBrowser");
    }

    @Override
    public void handle(Intent i, DataInput in) {
        LayoutKind viewType = (LayoutKind) i.getSerializableExtra("ArgReportViewType");
        String viewName = i.getStringExtra("ArgReportViewName");
        int[] indexList = i.getIntArrayExtra("IndexList");
        // The factory gets its arguments by position in this Object array, so the order 1,
        // indexList, viewType, viewName matters.
        SyncService.INSTANCE.tableQueryFactory.dispatch(this.callback, in, new Object[]{1, indexList, viewType, viewName});
    }
}
