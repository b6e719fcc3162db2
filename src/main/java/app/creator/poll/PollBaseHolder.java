/*
 * Builds the template row from an option list, marks the tapped label as selected, hands its text
 * to the subclass's applyTemplates, then asks the listener to refresh. Subclasses decide what the
 * options are and how picking, clearing and the first option change the PollBuilder.
 */
package app.creator.poll;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvalix.R;

/**
 * Option panel that offers ready-made options as a row of labels in the template area; picking
 * one applies it to the poll.
 */
public abstract class PollBaseHolder extends PollOptionPanel {

    public ViewGroup optionContainer;

    public PollBaseHolder(View root, PollBuilder presenter, PollOptionController.Listener listener) {
        super(root, presenter, listener);
    }

    /**
     * Puts the poll's options in place of what the user picked or typed.
     */
    public abstract void applyTemplates(String option);

    public abstract void clearSelection();

    public abstract void refresh();

    public abstract void selectFirstOption();

    /**
     * Shows one label per option in the template area.
     */
    public void setOptions(String[] options) {
        // Looked up again on each call; selectOption needs this to have run at least once, since
        // optionContainer is null before.
        optionContainer = (ViewGroup) root.findViewById(R.id.wrapperTemplate);
        // Earlier labels are dropped, so calling again replaces the row instead of adding to it.
        optionContainer.removeAllViews();
        for (String option : options) {
            TextView label = new TextView(root.getContext());
            int gap = (int) root.getResources().getDimension(R.dimen.default_half_gap);
            label.setPadding(gap, gap, gap, gap);
            label.setText(option);
            label.setOnClickListener(templateClickListener);
            optionContainer.addView(label);
        }
        optionContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Marks the label as the picked one.
     */
    public void selectOption(View option) {
        // Every label is cleared first so that exactly one stays selected.
        for (int i = 0; i < optionContainer.getChildCount(); i++) {
            optionContainer.getChildAt(i).setSelected(false);
        }
        option.setSelected(true);
    }

    public final View.OnClickListener templateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectOption(v);
            // The label's text is the option string it was built from, so the subclass gets the
            // same string setOptions was given.
            applyTemplates(((TextView) v).getText().toString());
            // Refresh comes last, after the template has been applied.
            listener.onRefresh();
        }
    };
}
