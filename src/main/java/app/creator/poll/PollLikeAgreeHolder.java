/*
 * Holder for a poll whose answer is chosen from preset options built from the like and agree
 * labels; it has no option or action view of its own. The constructor fills the shared palette's
 * primary list with those labels and passes them to setOptions. Choosing a template stores it as
 * the poll's single option and plays the sound of the same name. refresh later highlights the
 * preset whose text matches that stored option.
 */
package app.creator.poll;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.form.logic.Field2;
import app.sync2.SyncService;
import app.ui.AndroidUtils;

import com.lorvalix.R;

public class PollLikeAgreeHolder extends PollBaseHolder implements PollOptionController
{
    public PollLikeAgreeHolder(View root, PollBuilder presenter, Listener listener)
    {
        super(root, presenter, listener);

        this.presenter = presenter;

        EmojiPalette palette = EmojiPalette.getInstance();
        // The palette is a shared singleton; clearing it here replaces any labels another holder
        // left in its primary list.
        palette.primaryEmojis.clear();
        palette.primaryEmojis.add(SyncService.getResources().getString(R.string.str_like));
        palette.primaryEmojis.add(SyncService.getResources().getString(R.string.str_agree));
        for (int c = 0; c < palette.getPrimaryEmojis().size(); c++) {
            palette.primaryEmojis.add(palette.getPrimaryEmojis().get(c));
        }
        setOptions(palette.primaryEmojis.toArray(new String[palette.primaryEmojis.size()]));
    }

    @Override
    public View createActionView(ViewGroup root) {
        return null;
    }

    @Override
    public View createOptionView(ViewGroup root) {
        return null;
    }

    @Override
    public void applyTemplates(String option)
    {
        // Clearing first keeps exactly one option, the chosen text.
        presenter.clearOptions();
        Field2 field = new Field2((byte) 32, option);
        presenter.state.dirty = true;
        presenter.state.pollOptions.add(field);
        AndroidUtils.playSoundByName(option);
    }

    @Override
    public void clearSelection() {
        presenter.clearOptions();
    }

    @Override
    public void refresh()
    {
        // With no options there is nothing to highlight. Otherwise the first option's plain text
        // is compared with each option view's text, and only the first match is selected.
        if (presenter.getOptionCount() == 0) {
            return;
        }
        Field2 selection = presenter.state.pollOptions.isEmpty() ? null : presenter.state.pollOptions.size() > 0 ? presenter.state.pollOptions.get(0) : null;
        String token = selection.getPlain();
        for (int c = 0; c < optionContainer.getChildCount(); c++) {
            TextView view = (TextView) optionContainer.getChildAt(c);
            if (view.getText().toString().equals(token)) {
                selectOption(view);
                break;
            }
        }
    }

    @Override
    public void selectFirstOption() {
        if (optionContainer != null && optionContainer.getChildCount() > 0) {
            selectOption(optionContainer.getChildAt(0));
        }
    }

    @Override
    public boolean isValid()
    {
        return true;
    }
}
