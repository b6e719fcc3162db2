/*
 * Confirm-button handler for a mute dialog. It passes the conversation, the checkbox state and a
 * selection to the MuteAction, then cancels the dialog; with no MuteAction it only cancels.
 */
package app.contact.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import app.token.Token;
import app.ui.ThemeColorHelper;

public final class MuteConfirmListener implements DialogInterface.OnClickListener {
    public final MuteAction muteAction;
    public final Token conversation;
    public final CheckBox muteCheckBox;

    public MuteConfirmListener(MuteAction muteAction, Token conversation, CheckBox muteCheckBox) {
        this.muteAction = muteAction;
        this.conversation = conversation;
        this.muteCheckBox = muteCheckBox;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (muteAction != null) {
            // When the conversation's string form equals ThemeColorHelper.themeKey, the selection
            // is fixed at 1; otherwise it is the dialog list's checked position, which is
            // ListView.INVALID_POSITION (-1) when nothing is checked.
            int selection = ThemeColorHelper.themeKey.equals(conversation.toString()) ?
                        1 : ((AlertDialog) dialog).getListView().getCheckedItemPosition();
            muteAction.applyMute(conversation, muteCheckBox.isChecked(), selection);
        }
        dialog.cancel();
    }
}
