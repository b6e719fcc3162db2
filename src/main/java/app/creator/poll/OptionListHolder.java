/*
 * Builds the list of poll option lines and keeps it in step with the presenter's poll options. The
 * constructor picks the minimum line count and bullet icon from the poll type, fills a shared
 * emoji palette list with preset labels, then builds the lines from the current options. addLineAt
 * is the one place where lines are created. It sets up each line either as an editable field or as
 * a read-only row whose overlay reports taps to the listener, and it ends by calling
 * onLinesChanged so subclasses can react. Subclasses supply the fields' focus listener through
 * getFocusListener.
 */
package app.creator.poll;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.form.logic.Field2;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiEditText;

public class OptionListHolder extends PollBaseHolder implements View.OnClickListener
{

    public LinearLayout optionLines;
    public View addButton;
    public View deleteButton;
    /**
     * 1 for poll type 77, otherwise 2; OptionLinesHolder hides the delete button at or below this
     * count.
     */
    public int minOptions;
    public int iconRes;
    /**
     * Array copy of the palette list taken in the constructor; later changes to the palette do not
     * reach it.
     */
    public String[] optionLabels;
    public boolean editable;

    public OptionListHolder(View root, PollBuilder presenter, PollOptionController.Listener listener, boolean editable) {
        super(root, presenter, listener);

        this.presenter = presenter;
        this.editable = editable;

        // Poll type 77 uses check boxes and needs only one line, the others radio buttons and two lines
        minOptions = presenter.state.pollType == 77 ? 1 : 2;
        if (minOptions == 1) {

            // The palette is a shared singleton, so clearing and refilling its list here replaces
            // whatever another holder put there.
            EmojiPalette palette = EmojiPalette.getInstance();
            palette.secondaryEmojis.clear();
            palette.secondaryEmojis.add(SyncService.getResources().getString(R.string.str_done));
            palette.secondaryEmojis.add(SyncService.getResources().getString(R.string.btn_ok));
            palette.secondaryEmojis.add(SyncService.getResources().getString(R.string.str_agree));
            palette.secondaryEmojis.add(SyncService.getResources().getString(R.string.str_accept_done));
            optionLabels = palette.secondaryEmojis.toArray(new String[palette.secondaryEmojis.size()]);
            iconRes = R.drawable.ic_check_box;
        }
        else {

            EmojiPalette palette = EmojiPalette.getInstance();
            palette.extraEmojis.clear();
            palette.extraEmojis.add(SyncService.getResources().getString(R.string.str_yes_no_maybe));
            optionLabels = palette.extraEmojis.toArray(new String[palette.extraEmojis.size()]);
            iconRes = R.drawable.ic_radio_button_unchecked;
        }

        rebuildLines();
    }

    @Override
    public View createActionView(ViewGroup root) {

        View view = inflater.inflate(R.layout.layout_creator_poll_selection_action, root, false);
        addButton = view.findViewById(R.id.btnAdd);
        addButton.setOnClickListener(this);
        // The add button starts hidden; a subclass's onLinesChanged decides when to show it.
        addButton.setVisibility(View.GONE);
        deleteButton = view.findViewById(R.id.btnDelete);
        deleteButton.setOnClickListener(this);
        return view;
    }

    @Override
    public View createOptionView(ViewGroup root) {

        View view = inflater.inflate(R.layout.layout_creator_poll_selection, root, false);
        optionLines = (LinearLayout) view.findViewById(R.id.wrapperOptionLine);
        return view;
    }

    @Override
    public void clearSelection()
    {
        // Options are cleared before the rebuild, so rebuildLines takes its empty-options branch
        // and lays down default lines before the listener refreshes.
        listener.onHostDetached();
        presenter.clearOptions();
        rebuildLines();
        listener.onRefresh();
    }

    @Override
    public void refresh() {
        rebuildLines();
    }

    public final void rebuildLines()
    {
        optionLines.removeAllViews();

        // With no options, a detail count of 2 or more seeds numbered options: e.g. 3 gives "1",
        // "2", "3" in both the poll state and the view. Otherwise two blank lines are shown and no
        // options are added.
        if (presenter.getOptionCount() == 0) {
            int read = presenter.getDetailCount();
            if (read >= 2) {
                for (int c = 1; c <= read; c += 1) {
                    Field2 field = new Field2((byte) 32, String.valueOf(c));
                    presenter.state.dirty = true;
                    presenter.state.pollOptions.add(field);
                    addLine(String.valueOf(c));
                }
            }
            else {
                addLineAt("", optionLines.getChildCount());
                addLineAt("", optionLines.getChildCount());
            }
        }
        else {
            for (Field2 field : presenter.state.pollOptions) {
                addLine(field.getText());
            }
        }
    }

    public void onLinesChanged() {
        listener.onRefresh();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Read-only lines report the tapped line's index with false; the add button reports
            // with true.
            case R.id.dummyView: {
                if (listener != null) {
                    listener.onOptionChanged(presenter.state.pollType, optionLines.indexOfChild((View) v.getParent()), false);
                }
                break;
            }
            case R.id.btnAdd:
                if (listener != null) {
                    listener.onOptionChanged(presenter.state.pollType, optionLines.indexOfChild((View) v.getParent()), true);
                }
                break;
        }
    }

    public final View addLine(String value) {
        return addLineAt(value, optionLines.getChildCount());
    }

    public final View addLineAt(String value, int where)
    {
        // Each line is inflated without being attached, so addView below can choose its position.
        View newLine = inflater.inflate(R.layout.fragment_creator_option_line, optionLines, false);
        ImageView bullet = (ImageView) newLine.findViewById(R.id.leftEdgeBtn);
        bullet.setImageBitmap(AndroidUtils.getTintedBitmap(iconRes, R.color.syncapp_action_2));
        EmojiEditText input = (EmojiEditText) newLine.findViewById(R.id.textOption);
        input.setTextAppearance(input.getContext(), R.style.SyncApp_Chat_Body1);
        // Read-only lines get the spannable with the flag set. Focus, touch focus and clicks all
        // follow editable, so read-only text cannot be edited.
        input.setText(ActivityLauncher.toSpannable(value, !editable));
        input.setFocusable(editable);
        input.setFocusableInTouchMode(editable);
        input.setClickable(editable);
        // Null here; OptionLinesHolder returns itself so that focus changes select lines.
        input.setOnFocusChangeListener(getFocusListener());
        // The conditional binds looser than |, so RTL layouts get END alone while other layouts
        // get START combined with CENTER_VERTICAL.
        input.setGravity(AndroidUtils.isRtlLayout() ? Gravity.END : Gravity.START | Gravity.CENTER_VERTICAL);

        if (!editable) {
            // The overlay takes the taps that a read-only field ignores and sends them to onClick.
            View dummy = newLine.findViewById(R.id.dummyView);
            dummy.setVisibility(View.VISIBLE);
            dummy.setClickable(true);
            dummy.setOnClickListener(this);
        }
        else {
            bullet.setOnClickListener(this);
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    // Markup is re-applied to the live text after each edit; an empty field is
                    // skipped.
                    if (input.length() > 0) {
                        ActivityLauncher.applyMarkup((SpannableStringBuilder)input.getEditableText(), false);
                    }
                }
            });
        }
        // A negative position is clamped to the top, e.g. -1 inserts at 0.
        if (where < 0)
        {
            where = 0;
        }

        optionLines.addView(newLine, where);
        // Every insertion notifies onLinesChanged, so building n lines triggers it n times.
        onLinesChanged();
        return newLine;
    }

    @Override
    public void applyTemplates(String value) {

        // Options and lines are both cleared before the split, so a value with no tokens throws
        // only after both are empty.
        presenter.clearOptions();
        optionLines.removeAllViews();
        String[] values = TextUtils2.splitTrimmed(value, "|");
        if (values.length == 0) {
            throw new IllegalArgumentException("empty tokens for poll apply templates");
        }
        // Each token becomes both a kind-32 option and a line, in the same order.
        for (String token : values) {
            Field2 field = new Field2((byte) 32, token);
            presenter.state.dirty = true;
            presenter.state.pollOptions.add(field);
            addLine(token);
        }
        listener.onSave();
        listener.onHostDetached();
    }

    @Override
    public boolean isValid() {

        return true;
    }

    @Override
    public void selectFirstOption() {

    }

    /**
     * Hook for subclasses; null leaves the line fields without a focus listener.
     */
    public View.OnFocusChangeListener getFocusListener() {
        return null;
    }
}
