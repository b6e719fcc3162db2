/*
 * A fragment for editing one text value. onCreate reads the text, title, hint, limits and input
 * type from the arguments. onCreateView then sets up an EditText for emoji text, e-mail, number or
 * multi-line input, and adds min/max info, a counter of remaining characters, and a length or
 * range filter. The host activity must implement TextInputHost: it supplies the keyboard
 * configuration and gets onDoneEditing when done or enter is pressed in an input that is not emoji
 * text. setupInputView assigns editText, so it must run before anything else touches that field.
 */
package selector.text.input;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.contact.activity.FocusEditTextClick;
import app.dialog.RangeInputFilter;
import app.emoji.TextLengthUtils;
import app.keyboard.panel.KeyboardCallback;
import app.ui.AndroidUtils;
import app.ui.font.MaxLengthFilter;
import app.ui.util.ActivityLauncher;
import app.util.Utils;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiEditText;
import com.lorvalix.view.base.emoji.EmojiTextView;

public class TextInputFragment extends Fragment {
	/**
	 * Null until setupInputView has run inside onCreateView.
	 */
	public EditText editText;
	public TextView counter;

	public String title;
	public String hint;
	public String initialText;
	public String inputType;

	public boolean paragraph;
	/**
	 * Set to -1 when the argument is absent, which hides the counter and gives a single max line.
	 */
	public int maxChars;
	/**
	 * The min and max bounds are read only when the hint equals the enter-value string, and
	 * otherwise stay 0.
	 */
	public int pollMinValue;
	public int pollMaxValue;

	public interface TextInputHost {
		KeyboardCallback getInputConfig();

		void onDoneEditing(TextInputFragment f);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initialText = getArguments().getString("Text");
		title = getArguments().getString("Title");
		hint = getArguments().getString("Hint");
		// The hint argument must be present, because equals is called on it directly.
		if (hint.equals(getResources().getString(R.string.str_enter_value))) {
			pollMinValue = getArguments().getInt("PollMinValue");
			pollMaxValue = getArguments().getInt("PollMaxValue");
		}
		paragraph = getArguments().getBoolean("Paragraph", false);
		maxChars = getArguments().getInt("MaxChars", -1);
		inputType = getArguments().getString("InputType");

		if (inputType == null) {
			// A missing input type falls back to emoji text, which also turns off the done-key
			// handling below.
			inputType = "EmojiText";
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final TextInputHost activity = (TextInputHost) getActivity();
		final KeyboardCallback config = activity.getInputConfig();

		final boolean isEmojiText = Utils.equalsSafe(inputType, "EmojiText");
		final View root = inflater.inflate(R.layout.base_text_selector, container, false);
		final View wrapper = root.findViewById(R.id.base_text_wrapper);

		if (hint.equals(getResources().getString(R.string.str_enter_value))) {
			EmojiTextView minMaxInfo = (EmojiTextView) root.findViewById(R.id.textMinMaxInfo);
			minMaxInfo.setVisibility(View.VISIBLE);
			String info = "";
			// A bound above 0 counts as set and a 0 bound as absent. For example, min 2 and max 10
			// give the between message, while min 2 and max 0 give the at-least message.
			if (pollMinValue > 0 && pollMaxValue > 0) {
				info = String.format(getResources().getString(R.string.arg_arg_value_should_be_between_and),
						pollMinValue, pollMaxValue);
			} else if (pollMinValue > 0) {
				info = String.format(getResources().getString(R.string.arg_value_should_be_more_than_or_equals_to),
						pollMinValue);
			} else if (pollMaxValue > 0) {
				info = String.format(getResources().getString(R.string.arg_value_should_be_less_than_or_equals_to),
						pollMaxValue);
			}
			minMaxInfo.setText(info);
		}

		setupInputView(wrapper, config, inputType, paragraph);
		counter = (TextView) wrapper.findViewById(R.id.counter);
		if (maxChars < 0) {
			counter.setVisibility(View.GONE);
		}

		final EditText edt = editText;
		// Max lines grow by one per 25 allowed characters, from 1 up to 5. maxChars 60 gives 2
		// lines, 200 gives 8 capped to 5, and -1 gives 0, so 1.
		int value = maxChars / 25;
		edt.setMaxLines(Math.min(Math.abs(value) > 0 ? Math.abs(value) : 1, 5));

		InputFilter inputFilter;
		// A number input with a max bound gets a 0-to-max range filter instead of a length limit,
		// and its counter is hidden. setFilters replaces any earlier filters on the field.
		if (inputType.equals("Number") && pollMaxValue != 0) {
			inputFilter = new RangeInputFilter(0, pollMaxValue);
			counter.setVisibility(View.GONE);
		} else {
			inputFilter = new MaxLengthFilter(maxChars);
		}
		edt.setFilters(new InputFilter[]{inputFilter});
		if (paragraph) {
			// In paragraph mode a zero height with weight 1 lets the wrapper fill the remaining
			// vertical space; the cast needs a LinearLayout parent.
			final LinearLayout.LayoutParams lp0 = (LinearLayout.LayoutParams) wrapper.getLayoutParams();
			lp0.height = 0;
			lp0.weight = 1f;
		} else {
			final LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) wrapper.getLayoutParams();
			lp1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}

		wrapper.setBackgroundColor(getResources().getColor(R.color.bkg_primary));

		editText.setHint(hint);

		if (editText instanceof EmojiEditText) {
			// Only an EmojiEditText is bound to the keyboard configuration.
			config.bindEditText((EmojiEditText) editText);
		}

		if (paragraph) {
			root.findViewById(R.id.spacer).setVisibility(View.GONE);
		}

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {
				// The counter shows maxChars minus the length from TextLengthUtils.countEmoji, so
				// 140 allowed and a length of 10 show 130; nothing is computed while the counter
				// is hidden.
				if (counter.getVisibility() == View.VISIBLE) {
					final int length = TextLengthUtils.countEmoji(sequence.toString());
					counter.setText(String.valueOf(maxChars - length));
					counter.invalidate();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Status and description titles get markup applied again on every change; the cast
				// needs the editable to be a SpannableStringBuilder.
				if (title != null) {
					if (title.equals(getResources().getString(R.string.str_status)))
						ActivityLauncher.applyMarkup((SpannableStringBuilder) editText.getEditableText(), false);
					else if (title.equals(getResources().getString(R.string.str_description)))
						ActivityLauncher.applyMarkup((SpannableStringBuilder) editText.getEditableText(), false);
				}
				if (inputType.equals("EmojiText")) {
					// For emoji input, any change while the panel is closed marks it open and
					// shows the soft keyboard.
					if (!config.isPanelOpen()) {
						config.setPanelOpen(true);
						AndroidUtils.showSoftKeyboard(editText);
					}
				}
			}
		});

		// The text is set after the watcher is added, so the watcher also runs for the initial
		// text: the counter starts filled in and emoji input may open the panel.
		editText.setText(initialText);

		// Only inputs that are not emoji text report done or enter to the host.
		if (!isEmojiText) {
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

					// capture the done key
					if ((actionId == 6) || (event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						activity.onDoneEditing(TextInputFragment.this);
						// Returning true consumes the action so it is not handled further.
						return true;
					}
					return false;
				}
			});
		}

		if (!paragraph) {
			// A single-line input starts fully selected, so typing replaces the initial text.
			editText.selectAll();
		}
		return root;
	}

	/**
	 * Shows the emoji picker only for emoji text, sets the e-mail or number input type otherwise,
	 * and adds the multi-line flag for paragraphs. It assigns editText, which onCreateView uses
	 * straight after this call.
	 */
	void setupInputView(View container, KeyboardCallback config, String inputType, boolean paragraph) {
		boolean isEmojiText = Utils.equalsSafe(inputType, "EmojiText");

		final View emojiTextView = container.findViewById(R.id.emojiEditText);
		final View pickerView = container.findViewById(R.id.emojiPicker);

		if (isEmojiText) {
			pickerView.setVisibility(View.VISIBLE);

			final View picker = container.findViewById(R.id.emojiPicker);
			// A tap on the picker goes to FocusEditTextClick with the edit text and the keyboard
			// config.
			picker.setOnClickListener(new FocusEditTextClick((EditText) emojiTextView, config));
			picker.setVisibility(View.VISIBLE);
		} else {
			pickerView.setVisibility(View.GONE);
			if (Utils.equalsSafe(inputType, "Email")) {
				// the result is not used; the web e-mail input type is always applied
				AndroidUtils.isApiSupported();
				((EditText) emojiTextView).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
			} else if (Utils.equalsSafe(inputType, "Number")) {
				((EditText) emojiTextView).setInputType(InputType.TYPE_CLASS_NUMBER);
			}
		}

		// The multi-line flag is OR-ed onto the current input type, so the e-mail or number class
		// set above is kept.
		if (paragraph) {
			((EditText) emojiTextView).setInputType(((EditText) emojiTextView).getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		}

		EditText myEditText = (EditText) emojiTextView;

		editText = myEditText;
	}
}
