/*
 * Click handler that reads the display text of the phone cell's value slot and opens a call
 * options menu for that number in the given activity.
 */
package app.form.cell2;

import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.ui.contact.ContactCallMenu;

/**
 * Holds the cell and activity given at construction; both are final, so one listener serves one
 * cell.
 */
public class ActionClickListener implements View.OnClickListener {
    public final PhoneCell cell;
    public final ActionBarActivityBase activity;

    public ActionClickListener(PhoneCell cell, ActionBarActivityBase activity) {
        this.cell = cell;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String contactPhoneNumber = cell.cell.getDisplayText();
        new ContactCallMenu(activity, contactPhoneNumber, null).showCallOptions();
    }
}
