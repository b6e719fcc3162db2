/*
 * Adds no behaviour to MultiSelectCell and only forwards the activity and slot to it.
 */
package app.form.cell2;

import app.contact.activity.ActionBarActivityBase;
import app.form.state.ValueSlot;

public class PlainCell extends MultiSelectCell
{
    public PlainCell(ActionBarActivityBase activity,
                     ValueSlot cell)
    {
        super(activity, cell);
    }
}
