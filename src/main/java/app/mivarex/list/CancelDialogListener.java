/*
 * Dialog button handler that only dismisses the dialog; it serves as the cancel choice of the
 * delete-pack alert.
 */
package app.mivarex.list;

import android.content.DialogInterface;

public class CancelDialogListener implements DialogInterface.OnClickListener {
    public CancelDialogListener(StickerPackViewHolder holder) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
