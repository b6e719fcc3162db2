/*
 * Click handler that hands every click on its view to the static phone options routine for the
 * held phone cell.
 */
package app.form.cell2;

import android.view.View;

public class CellClickListener implements View.OnClickListener {

    public final PhoneCell cell;

    public CellClickListener(PhoneCell cell) {
        this.cell = cell;
    }

    @Override
    public void onClick(View v) {
        PhoneCell.showPhoneOptions(cell);
    }
}
