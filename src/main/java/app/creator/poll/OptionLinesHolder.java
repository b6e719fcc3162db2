/*
 * Editable option list that tracks one selected line and lets the user add, delete and reorder
 * lines and use emoji input in the selected field. selectedLine is the shared state. Focus changes
 * and taps on a line's bullet set it through selectLine, and the add, move and delete buttons all
 * act relative to it. Every change to the lines goes back through onLinesChanged, which decides
 * which of the add, delete and move buttons can be used. save copies the non-empty lines, top to
 * bottom, into the presenter's poll options.
 */
package app.creator.poll;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.form.logic.Field2;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiEditText;

public class OptionLinesHolder extends OptionListHolder implements  View.OnFocusChangeListener
{

    /**
     * Line currently highlighted; null until a line's field first gains focus or its bullet is
     * tapped.
     */
    public ViewGroup selectedLine;

    /**
     * The base constructor already builds the lines, so the overridden onLinesChanged runs before
     * this body; showMoveButtons then makes both move buttons visible and routes their taps to
     * onClick.
     */
    public OptionLinesHolder(View root, PollBuilder presenter, PollOptionController.Listener listener) {
        super(root, presenter, listener, true);

        showMoveButtons();
    }

    @Override
    public void save()
    {
        // Options are rebuilt from scratch, so a cleared line drops out and the stored order
        // follows the view order. The emptiness test uses the displayed text, while the stored
        // value comes from getOriginal.
        presenter.clearOptions();

        for (int c = 0; c < optionLines.getChildCount(); c++) {

            View row = optionLines.getChildAt(c);
            EmojiEditText plain = (EmojiEditText) row.findViewById(R.id.textOption);

            if (!plain.getText().toString().isEmpty()) {
                Field2 field = new Field2((byte) 32, plain.getOriginal());
                presenter.state.dirty = true;
                presenter.state.pollOptions.add(field);
            }
        }
        presenter.state.snapshotOptions();
    }

    /**
     * Highlights the line, focuses its field, binds that field for emoji input, tints its bullet
     * and shows its emoji button. The previous line is not reset here; that happens in
     * onFocusChange when the old field loses focus.
     */
    public final void selectLine(ViewGroup line)
    {
        selectedLine = line;
        selectedLine.setSelected(true);

        EmojiEditText plain = (EmojiEditText) selectedLine.findViewById(R.id.textOption);
        plain.requestFocus();
        listener.bindEmojiText(plain);

        ImageView edge = (ImageView) selectedLine.findViewById(R.id.leftEdgeBtn);
        edge.setColorFilter(selectedLine.getResources().getColor(R.color.color_primary));
        edge.setSelected(true);

        ImageView emoji = (ImageView) line.findViewById(R.id.btnEmoji);
        emoji.setVisibility(View.VISIBLE);
        emoji.setOnClickListener(this);
    }

    @Override
    public void onLinesChanged()
    {
        super.onLinesChanged();

        // Ten lines is the cap: at 10 the add button is hidden and disabled.
        if (optionLines.getChildCount() < 10) {
            addButton.setVisibility(View.VISIBLE);
            addButton.setEnabled(true);
        } else {
            addButton.setVisibility(View.INVISIBLE);
            addButton.setEnabled(false);
        }

        // At or below minOptions (1 or 2) deleting is not offered.
        if (optionLines.getChildCount() <= minOptions) {
            deleteButton.setVisibility(View.INVISIBLE);
            deleteButton.setEnabled(false);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setEnabled(true);
        }

        if (optionLines.getChildCount() <= 1) {
            root.findViewById(R.id.btnMoveUp).setVisibility(View.GONE);
            root.findViewById(R.id.btnMoveDown).setVisibility(View.GONE);
        } else {
            showMoveButtons();
        }
    }

    public final void showMoveButtons() {
        View btnMoveUp = root.findViewById(R.id.btnMoveUp);
        btnMoveUp.setVisibility(View.VISIBLE);
        btnMoveUp.setOnClickListener(this);

        View btnMoveDown = root.findViewById(R.id.btnMoveDown);
        btnMoveDown.setVisibility(View.VISIBLE);
        btnMoveDown.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {

            case R.id.btnAdd: {
                // With no selection, indexOfChild returns -1 and the new line goes to position 0.
                // Otherwise it goes right after the selection, e.g. selected index 1 gives index
                // 2.
                int pos = optionLines.indexOfChild(selectedLine);
                addLineAt("", pos+1).requestFocus();
                break;
            }
            case R.id.btnMoveUp: {
                ViewGroup line = selectedLine;
                int pos = optionLines.indexOfChild(line);
                // For lines A, B, C with C selected, C is removed from 2 and added at 1, giving A,
                // C, B; selectLine then restores focus and highlight on the moved line.
                if (pos > 0 ) {
                    optionLines.removeViewAt(pos);
                    optionLines.addView(line, pos-1);
                    selectLine(line);
                }
                break;
            }
            case R.id.btnMoveDown: {
                ViewGroup line = selectedLine;
                int pos = optionLines.indexOfChild(line);
                // pos > -1 skips a selection that is not in the list; the upper bound leaves the
                // last line in place.
                if (pos > -1 && pos < optionLines.getChildCount()-1) {
                    optionLines.removeViewAt(pos);
                    optionLines.addView(line, pos+1);
                    selectLine(line);
                }
                break;
            }
            case R.id.btnDelete:
            {
                ViewGroup toRemove = selectedLine;
                int pos = optionLines.indexOfChild(toRemove);
                // Select the next line, or the previous one when the last line is removed.
                if (pos >= optionLines.getChildCount() - 1)
                {
                    pos--;
                }
                else
                {
                    pos++;
                }
                // Delete is only offered with more lines than minOptions, so at least two lines
                // exist here. E.g. deleting index 2 of 3 picks index 1, and deleting index 0 also
                // picks index 1.
                ViewGroup selectMe = (ViewGroup) optionLines.getChildAt(pos);
                optionLines.removeView(toRemove);
                // The neighbour's index is looked up again because it drops by one when the
                // deleted line was above it; the neighbour is then removed and re-added at that
                // same index before being selected.
                int selPos = optionLines.indexOfChild(selectMe);
                optionLines.removeViewAt(selPos);
                optionLines.addView(selectMe, selPos);
                selectLine(selectMe);
                onLinesChanged();
                break;
            }
            case R.id.btnEmoji: {
                ViewGroup row = (ViewGroup) v.getParent();
                EmojiEditText plain = (EmojiEditText) row.findViewById(R.id.textOption);
                listener.unbindEmojiText(plain);
                break;
            }
            case R.id.leftEdgeBtn: {
                ViewGroup line = (ViewGroup) v.getParent();
                selectLine(line);
                break;
            }
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus)
    {
        if (hasFocus) {
            ViewGroup line = (ViewGroup) view.getParent();
            selectLine(line);
        }
        else {
            ViewGroup line = (ViewGroup) view.getParent();
            // Clears the selected flag on selectedLine, but resets the bullet and emoji button of
            // the line whose field lost focus, found through the view's parent.
            if (selectedLine != null) {
                selectedLine.setSelected(false);

                ImageView circle = (ImageView) line.findViewById(R.id.leftEdgeBtn);

                circle.setColorFilter(line.getResources().getColor(R.color.syncapp_action_2));
                circle.setSelected(false);
                ImageView emoji = (ImageView) line.findViewById(R.id.btnEmoji);

                emoji.setVisibility(View.GONE);
                emoji.setOnClickListener(null);
            }
        }
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public View.OnFocusChangeListener getFocusListener() {
        // Returning this makes addLineAt attach this listener to every line's text field, which is
        // how focus drives selection.
        return this;
    }
}
