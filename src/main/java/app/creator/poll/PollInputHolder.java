/*
 * Panel for free-answer polls, where voters enter either a number (poll type 76) or text (type
 * 78). An optional numeric range is kept in presenter.state.settings as entries of kind 94 for the
 * minimum and 84 for the maximum. With isInput set, the panel shows the type picker and range
 * fields, loaded from those settings. Otherwise it shows a sentence describing the allowed input,
 * along with clear and customize actions. selectedOption records which type icon is highlighted,
 * and onClick, onFocusChange, isValid and save all branch on it. isValid has to pass before save,
 * since save parses the range fields without catching errors.
 */
package app.creator.poll;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.util.ByteStringEntry;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiEditText;
import com.lorvalix.view.base.emoji.EmojiTextView;

public class PollInputHolder extends PollOptionPanel implements PollOptionController, View.OnClickListener, View.OnFocusChangeListener
{
    public ImageView inputIcon;
    public EmojiTextView customizeText;
    public EmojiTextView clearText;

    public ImageView numberOption;
    /**
     * Highlighted type icon; starts as numberOption and changes only through selectInputType.
     */
    public ImageView selectedOption;
    public ImageView textOption;
    public View disableView;

    public PollInputHolder(View view, PollBuilder builder, PollOptionController.Listener listener, boolean isInput)
    {
        super(view, builder, listener);

        inputIcon = (ImageView) root.findViewById(R.id.inputIcon);
        inputIcon.setOnClickListener(this);

        customizeText = (EmojiTextView) root.findViewById(R.id.textCustomize);
        customizeText.setOnClickListener(this);

        clearText = (EmojiTextView) root.findViewById(R.id.textClear);
        clearText.setOnClickListener(this);

        root.findViewById(R.id.optionNumberContainer).setOnClickListener(this);
        root.findViewById(R.id.optionTextContainer).setOnClickListener(this);

        root.findViewById(R.id.textMin).setOnFocusChangeListener(this);

        EmojiEditText editText = (EmojiEditText) root.findViewById(R.id.textMax);
        editText.setOnFocusChangeListener(this);
        // Done on the keyboard, or Enter in the max field, saves the poll and consumes the event;
        // any other action falls through.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                    PollInputHolder.this.listener.onSave();
                    return true;
                }

                return false;
            }
        });

        numberOption = (ImageView) root.findViewById(R.id.optionNumber);
        textOption = (ImageView) root.findViewById(R.id.optionText);
        disableView = root.findViewById(R.id.disableView);

        numberOption.setColorFilter(root.getResources().getColor(R.color.color_primary));
        numberOption.setSelected(true);
        AndroidUtils.setLocaleTextDirection(root.findViewById(R.id.labelNumber));
        AndroidUtils.setLocaleTextDirection(root.findViewById(R.id.labelText));

        selectedOption = numberOption;
        numberOption.setOnClickListener(this);
        textOption.setOnClickListener(this);

        if (isInput) {

            root.findViewById(R.id.wrapperOptionInput).setVisibility(View.VISIBLE);
            root.findViewById(R.id.wrapperOptionInputMessage).setVisibility(View.GONE);

            // When a kind appears more than once, the last entry wins; an empty value leaves its
            // field as it is.
            if (!presenter.state.settings.isEmpty()) {
                String min = null;
                String max = null;
                // Setting kind 94 holds the minimum, 84 the maximum
                for (ByteStringEntry key : presenter.state.settings) {
                    if (key.kind == 94) {
                        min = key.getValue();
                    } else if (key.kind == 84) {
                        max = key.getValue();
                    }
                }
                if (min != null && !min.isEmpty())
                    ((EditText) root.findViewById(R.id.textMin)).setText(min);
                if (max != null && !max.isEmpty())
                    ((EditText) root.findViewById(R.id.textMax)).setText(max);
            }
            // Poll type 76 takes numbers, 78 takes text
            byte filter = presenter.state.pollType;
            // Other poll types keep the number icon highlighted and leave the disable overlay
            // unchanged.
            if (filter == 76) {

                selectInputType(numberOption);
                setDisableVisible(false);
            }
            else if (filter == 78) {

                selectInputType(textOption);
                setDisableVisible(true);
            }

        } else {

            root.findViewById(R.id.wrapperOptionInput).setVisibility(View.GONE);
            root.findViewById(R.id.wrapperOptionInputMessage).setVisibility(View.VISIBLE);
            ((ViewGroup) root.findViewById(R.id.wrapperOptionAction)).removeAllViews();

            // Summary mode removes the action row and tints the input icon as active.
            inputIcon.setColorFilter(root.getResources().getColor(R.color.color_primary));
            EmojiTextView textRange = (EmojiTextView) root.findViewById(R.id.textInputRange);
            if (!presenter.state.settings.isEmpty()) {
                String min = "";
                String max = "";
                String msg = "";
                for (ByteStringEntry key : presenter.state.settings) {
                    if (key.kind == 94) {
                        min = key.getValue();
                    } else if (key.kind == 84) {
                        max = key.getValue();
                    }
                }

                // Stored values are parsed back to ints for the message, e.g. min "5" and max "10"
                // give the between sentence with 5 and 10; a value that is not an int throws here.
                if (!min.isEmpty() && !max.isEmpty()) {
                    msg = String.format(SyncService.getResources().getString(R.string.arg_arg_users_can_enter_number_between_and), Integer.parseInt(min), Integer.parseInt(max));
                } else if (!min.isEmpty()) {
                    msg = String.format(SyncService.getResources().getString(R.string.arg_users_can_enter_number_more_than_or_equals_to), Integer.parseInt(min));
                } else if (!max.isEmpty()) {
                    msg = String.format(SyncService.getResources().getString(R.string.arg_users_can_not_enter_number_more_than), Integer.parseInt(max));
                }

                // If the settings hold neither bound, msg stays empty and the text and actions are
                // left as they were.
                if (!min.isEmpty() || !max.isEmpty()) {
                    textRange.setText(msg);
                    setActionsVisible(true);
                }

            } else {
                String text = "";
                if (presenter.state.pollType == 78) {

                    text = SyncService.getResources().getString(R.string.str_users_can_enter_any_text);
                    setActionsVisible(true);
                }
                else if (presenter.state.pollType == 76) {

                    text = SyncService.getResources().getString(R.string.str_users_can_enter_any_number);
                    setActionsVisible(true);
                }
                else {
                    text = SyncService.getResources().getString(R.string.str_users_can_enter_any_value);
                    setActionsVisible(false);
                }
                textRange.setText(text);
            }
        }
    }

    @Override
    public View createActionView(ViewGroup root) {
        return inflater.inflate(R.layout.layout_creator_poll_input_action, root, false);
    }

    public final void setActionsVisible(boolean isSet) {

        // The input icon is always shown in the opposite state to clear and customize.
        clearText.setVisibility(isSet ? View.VISIBLE : View.GONE);
        customizeText.setVisibility(isSet ? View.VISIBLE : View.GONE);
        inputIcon.setVisibility(isSet ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v)
    {
        // Only the two type icons can match selectedOption's id. A tap on the icon already chosen
        // is ignored, while a tap on its container applies the same choice again.
        if (selectedOption.getId() == v.getId()) {
            return;
        }

        switch (v.getId())
        {
            case R.id.optionNumber:
            case R.id.optionNumberContainer: {
                setDisableVisible(false);
                presenter.state.pollType = 76;
                selectInputType(numberOption);
                break;
            }
            case R.id.optionText:
            case R.id.optionTextContainer: {

                // Focus leaves both range fields so that a later tap into either one gains focus
                // again, which onFocusChange turns back into a number selection.
                root.findViewById(R.id.textMin).clearFocus();
                root.findViewById(R.id.textMax).clearFocus();

                if (listener != null) {
                    listener.onHostDetached();
                }

                // The disable overlay is shown for text answers and hidden for numbers.
                setDisableVisible(true);
                presenter.state.pollType = 78;
                selectInputType(textOption);
                break;
            }
            case R.id.textCustomize:
                listener.onOptionChanged(presenter.state.pollType, -1, false);
                break;

            case R.id.textClear:
                setActionsVisible(false);

                // Clearing drops back to defaults and the number type, and shows the any-value
                // sentence.
                presenter.resetDefaults();
                presenter.state.pollType = 76;

                String text = SyncService.getResources().getString(R.string.str_users_can_enter_any_value);
                EmojiTextView textRange = (EmojiTextView) root.findViewById(R.id.textInputRange);
                textRange.setText(text);
                break;

            case R.id.inputIcon:
                // Any type other than number or text is coerced to number before the listener is
                // told of the change with index -1.
                if (presenter.state.pollType != 76 && presenter.state.pollType != 78) {
                    presenter.state.pollType = 76;
                }

                inputIcon.setColorFilter(root.getResources().getColor(R.color.color_primary));
                listener.onOptionChanged(presenter.state.pollType, -1, false);
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // Registered on both range fields: entering a bound while text is chosen switches back to
        // number, type 76.
        if (hasFocus && selectedOption.getId() != R.id.optionNumber) {
            setDisableVisible(false);
            presenter.state.pollType = 76;
            selectInputType((ImageView)root.findViewById(R.id.optionNumber));
        }
    }

    @Override
    public boolean isValid()
    {
        // Only number mode with at least one bound filled is checked; text mode and empty fields
        // always pass.
        if (selectedOption.getId() == R.id.optionNumber)
        {
            EditText editMin = (EditText)root.findViewById(R.id.textMin);
            EditText editMax = (EditText)root.findViewById(R.id.textMax);
            if (!editMin.getText().toString().isEmpty() || !editMax.getText().toString().isEmpty())
            {
                int min;
                try {
                    // An empty side means no limit: e.g. min "7" with an empty max compares 7 with
                    // Integer.MAX_VALUE and passes. A non-integer or out-of-range entry fails to
                    // parse and shows its toast.
                    min = editMin.getText().toString().isEmpty() ? Integer.MIN_VALUE : Integer.parseInt(editMin.getText().toString());
                } catch (Exception e) {
                    AndroidUtils.showToast(R.string.str_invalid_min_value);
                    return false;
                }
                int max;
                try {
                    max = editMax.getText().toString().isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(editMax.getText().toString());
                } catch (Exception e) {
                    AndroidUtils.showToast(R.string.str_invalid_max_value);
                    return false;
                }
                // Equal bounds pass, e.g. 5 and 5; min 9 with max 3 fails.
                if (min > max)
                {
                    AndroidUtils.showToast(R.string.str_invalid_range);
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public View createOptionView(ViewGroup root)
    {
        return inflater.inflate(R.layout.layout_creator_poll_input, root, false);
    }

    @Override
    public void save()
    {
        Integer min = null;
        Integer max = null;
        EditText editMin = (EditText)root.findViewById(R.id.textMin);
        EditText editMax = (EditText)root.findViewById(R.id.textMax);

        // resetDefaults runs first; after that, only bounds present in the fields are added.
        presenter.resetDefaults();

        switch(selectedOption.getId()) {

            case R.id.optionNumber:
                min = TextUtils.isEmpty(editMin.getText()) ? null : Integer.parseInt(editMin.getText().toString());
                max = TextUtils.isEmpty(editMax.getText()) ? null : Integer.parseInt(editMax.getText().toString());
                break;
            // Text mode leaves both bounds null, so no range entries are written.
            case R.id.optionText:
                break;
        }

        if (max != null) {
            ByteStringEntry key = new ByteStringEntry((byte) 84, String.valueOf(max));
            presenter.state.settings.add(key);
        }

        if (min != null) {
            // The minimum is kept only when it is below the maximum. With min 5 and max 5, only
            // max "5" is stored and the max field is emptied, although its entry was already added
            // above.
            if (max == null || max > min) {
                ByteStringEntry key = new ByteStringEntry((byte) 94, String.valueOf(min));
                presenter.state.settings.add(key);
            }
            else {
                editMax.setText("");
            }
        }
    }

    public final void setDisableVisible(boolean isVisible) {

        disableView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public final void selectInputType(ImageView option) {

        // The old icon is greyed and deselected before the new one is tinted, so exactly one icon
        // appears selected; the argument then becomes selectedOption.
        selectedOption.setColorFilter(root.getResources().getColor(R.color.syncapp_action_2));
        selectedOption.setSelected(false);
        option.setColorFilter(root.getResources().getColor(R.color.color_primary));
        option.setSelected(true);
        selectedOption = option;
    }

}
