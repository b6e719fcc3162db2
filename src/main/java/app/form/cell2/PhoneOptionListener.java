/*
 * Handles the choice made in PhoneCell's menu by index. 0 starts the contact selector activity, 1
 * opens the number selector with the current number, and 2 fills in the user's own number and
 * commits it. Any other index does nothing.
 */
package app.form.cell2;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.lorvalix.R;
import com.lorvalix.view.selector.phone.SelectorPhoneNumbers;

import app.contact.activity.ActionBarActivityBase;
import app.token.Token;
import app.ui.cell.CellPathBundles;
import app.ui.util.ActivityLauncher;

public class PhoneOptionListener implements DialogInterface.OnClickListener {
    public final PhoneCell owner;

    public PhoneOptionListener(PhoneCell owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
		if (which == 0) {
			int maxSelection = owner.cell.getSection().indexOfField(owner.cell.getOptions().formName, owner.cell.definition.getLabel());
			ActionBarActivityBase activity = owner.activity;
			Bundle cellPath = CellPathBundles.toBundle(owner.cell.getOptions());
			Resources resources = activity.getResources();
			Intent next = new Intent(activity, SelectorPhoneNumbers.class);
			next.putExtra("Title", resources.getString(R.string.str_select_contacts));
			// Single selection is requested when maxSelection from indexOfField is 1 or less, and
			// maxSelection is also passed on. The filter ids and the sync id are sent as null.
			next.putExtra("SingleSelect", maxSelection <= 1);
			ActivityLauncher.putTokensExtra(next, "FilterSingleIds", (Token[]) null);
			ActivityLauncher.putTokenExtra(next, "SyncId", (Token) null);
			next.putExtra("CellPath", cellPath);
			next.putExtra("maxSelection", maxSelection);
			activity.startActivityForResult(next, 1053);
		} else if (which == 1) {
			PhoneCell.openPhoneSelector(owner);
		} else if (which == 2) {
			PhoneCell.autoPickSelf(owner);
			owner.cell.commit();
		}
    }
}
