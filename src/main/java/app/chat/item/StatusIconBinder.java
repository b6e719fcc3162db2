package app.chat.item;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import contact.ProtocolConstants;
import app.db.roster.RosterFilter;
import app.sync.model.Tagged;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AndroidUtils;
import app.util.DateUtils2;

import com.lorvalix.R;

public class StatusIconBinder {
    public final Token message;

    //the timestamp text, used for long press selection mode
    public final TextView timeText;

    public StatusIconBinder(Token message, TextView timeText) {
        this.message = message;
        this.timeText = timeText;
    }

    /**
     * Sets the time text and, for outgoing messages only, a status icon whose drawable level comes
     * from type. A null incoming is treated like incoming, so no icon is shown.
     */
    public void bindStatus(byte type, byte status, Boolean incoming, long receivedTimestamp, int visibility) {
        // Status 45 keeps the icon in place but fully transparent, so the width of the time text
        // does not change when it later shows.
        boolean pendingState = status == 45;

        this.timeText.setVisibility(visibility);
        //set and draw timestamps on the text view
        String sentTimeText = DateUtils2.formatShortTime(receivedTimestamp);
        this.timeText.setText(sentTimeText);
        //get the status indicator icon and paint it

        boolean statusShown = true;
        if(incoming == null || incoming) {
            this.timeText.setCompoundDrawables(null, null, null, null);
        } else {
            // Types above 4 get no icon unless the message is private or a group.
            if(type > 4
                    && !ProtocolConstants.isUserToken(message) && !ProtocolConstants.isGroupToken(message)) {
                this.timeText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else {
                if(ProtocolConstants.isGroupToken(message)){
                    //hide the status if the group has more than 50 users
                    Tagged obj = SyncService.INSTANCE.rosterGroupSingle.getFilter(message);

                    if(obj != RosterFilter.EMPTY) {
                        // Groups with more than 50 users show no status icon. Groups missing from
                        // the store still show it.
                        if(((RosterFilter)obj).getUsers().length > 50l)
                            statusShown = false;

                    } //else the group is not known, thus status can be shown
                }

                //outgoing
                android.content.res.Resources r = SyncService.getResources();

                //the status level drawable
                Drawable drawable = r.getDrawable(R.drawable.chat_msg_status_levels).mutate();
                drawable.setLevel(type);

                //set the drawable on the stack, align it properly
                Drawable dEnd = statusShown ? drawable : null;
                // The icon goes on the end side: left in RTL, right in LTR.
                if (AndroidUtils.isRtlLayout()) {
                    this.timeText.setCompoundDrawablesWithIntrinsicBounds(dEnd, null, null, null);
                } else {
                    this.timeText.setCompoundDrawablesWithIntrinsicBounds(null, null, dEnd, null);
                }
                if (dEnd != null) {
                    dEnd.setAlpha(pendingState ? 0 : 0xFF);
                }
            }
        }
    }
}
