/*
 * Handles a choice from the file cell's menu by position in the item array that FileCell.onClick
 * builds.
 */
package app.form.cell2;

import android.content.DialogInterface;

public class ItemChoiceListener implements DialogInterface.OnClickListener {
    public final FileCell owner;


    public ItemChoiceListener(FileCell owner) {
        this.owner = owner;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                FileCell.openAttachment(owner);
                break;

            case 1:
                FileCell.requestCellPicker(owner);
                break;

            case 2:
                // Remove clears the value and commits it at once.
                owner.setValue(null);
                owner.cell.commit();
                break;
        }
    }
}
