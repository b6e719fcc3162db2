/*
 * Button handler that asks ActivityLauncher to fetch the invite link, passing the invite screen's
 * activity id, its chat id and true. It does not dismiss the dialog itself.
 */
package app.ui.invite;

import android.content.DialogInterface;

import app.ui.util.ActivityLauncher;
import com.lorvalix.view.acceptor.invite.InviteLinkActivity;

public class InviteConfirmListener implements DialogInterface.OnClickListener {
    public final InviteLinkActivity activity;

    public InviteConfirmListener(InviteLinkActivity inviteLinkActivity) {
        this.activity = inviteLinkActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActivityLauncher.fetchInviteLink(activity.getActivityId(), activity.chatId, true);
    }
}
