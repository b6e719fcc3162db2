/*
 * Button handler that dismisses the dialog; the InviteLinkActivity passed to the constructor is
 * not kept.
 */
package app.ui.invite;

import android.content.DialogInterface;

import com.lorvalix.view.acceptor.invite.InviteLinkActivity;

public class InviteDismissListener implements DialogInterface.OnClickListener {

    public InviteDismissListener(InviteLinkActivity inviteLinkActivity) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
