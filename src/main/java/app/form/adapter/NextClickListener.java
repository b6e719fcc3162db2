/*
 * Moves the RowGroup's selection one item forward and copies the next item's values into the
 * current field. It always refreshes the previous/next buttons afterwards, so their state matches
 * the group even when nothing moved.
 */
package app.form.adapter;

import android.view.View;
import android.widget.ImageView;

import app.contact.activity.ActionBarActivityBase;
import app.form.state.FormField;
import app.form.state.RowGroup;
import app.ui.util.ActivityLauncher;

public final class NextClickListener implements View.OnClickListener {
    public final RowGroup list;
    public final ActionBarActivityBase form;
    public final ImageView prevButton;
    public final ImageView nextButton;

    public NextClickListener(RowGroup list, ActionBarActivityBase form, ImageView prevBtn, ImageView nextBtn){
        this.list = list;
        this.form = form;
        this.prevButton = prevBtn;
        this.nextButton = nextBtn;
    }

    @Override
    public void onClick(View v) {
        if (list.hasNext()) {
            FormField current = list.getCurrent();
            FormField nextCell = list.nextItem();
            current.copyValuesFrom(nextCell);

            // The new index is looked up by the next item's name. That index is written to
            // selectedIndex, passed to select, and then drives the page scroll.
            int index = list.indexOf(nextCell.name);
            list.selectedIndex = index;
            list.select(index);
            current.notifyChanged();
            current.scrollToPage(index);
        }

        ActivityLauncher.updateVoteButtons(this.form, this.list, this.prevButton, this.nextButton);
    }
}
