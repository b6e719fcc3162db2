/*
 * Steps the RowGroup selection back one item and copies that item's values into the current field.
 * It then always refreshes the previous/next buttons, whether or not the selection moved.
 */
package app.form.adapter;

import android.view.View;
import android.widget.ImageView;

import app.contact.activity.ActionBarActivityBase;
import app.form.state.FormField;
import app.form.state.RowGroup;
import app.ui.util.ActivityLauncher;

public final class PreviousClickListener implements View.OnClickListener {
    public final RowGroup list;
    public final ActionBarActivityBase form;
    public final ImageView prevButton;
    public final ImageView nextButton;

    public PreviousClickListener(RowGroup list, ActionBarActivityBase form, ImageView prevBtn, ImageView nextBtn){
        this.list = list;
        this.form = form;
        this.prevButton = prevBtn;
        this.nextButton = nextBtn;
    }

    @Override
    public void onClick(View v) {
        // Nothing moves at index 0. From selectedIndex 3 the source is items[2], and the new index
        // is looked up again by that item's name, which gives 2 when names are unique.
        boolean hasPrev = list.selectedIndex > 0;
        if (hasPrev) {
            FormField current = list.getCurrent();
            FormField prevCell = list.items[list.selectedIndex - 1];
            current.copyValuesFrom(prevCell);

            int index = list.indexOf(prevCell.name);
            list.selectedIndex = index;
            list.select(index);
            current.notifyChanged();
            current.scrollToPage(index);
        }

        ActivityLauncher.updateVoteButtons(this.form, this.list, this.prevButton, this.nextButton);
    }
}
