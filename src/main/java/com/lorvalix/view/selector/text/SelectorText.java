/*
 * Hosts a TextInputFragment and turns its finished text into the activity result. registerActions
 * inflates the layout, sets up the keyboard layout and adds the fragment only when none is in the
 * container yet. The fragment reaches the activity through TextInputHost: getInputConfig hands it
 * the keyboard, and onDoneEditing builds the result. The toolbar's done action goes through the
 * same onDoneEditing, so both ways of finishing give the same result.
 */
package com.lorvalix.view.selector.text;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import app.contact.activity.ActionToolbar;
import app.form.field.FieldValue;
import app.form.field.LongValue;
import app.form.field.StringValue;
import app.keyboard.panel.KeyboardCallback;
import app.ui.selector.BaseActivity;
import app.util.TextUtils2;
import selector.text.input.TextInputFragment;

import com.lorvalix.R;
import com.lorvalix.view.base.keyboard.FancyKeyboardLayout;

/**
 * Edits one text value in a TextInputFragment, which takes the launch extras as its arguments
 * (Text, Title, Hint, Paragraph, MaxChars, InputType, PollMinValue, PollMaxValue). The result
 * carries the edited text under "Text". When the text answers a poll ("PollId" extra), the result
 * also holds the answer as the vote update of index 0: "IndexList" and "FieldValueMixList", a
 * number for the "Number" input type and text otherwise; an empty text clears the answer.
 */
public class SelectorText extends BaseActivity implements TextInputFragment.TextInputHost, ActionToolbar.DoneAction {

    public FancyKeyboardLayout keyboard;
    public TextInputFragment inputFragment;

    @Override
    public void registerActions(IntentFilter filter) {
        setContentView(R.layout.selector_text);
        keyboard = (FancyKeyboardLayout) findViewById(R.id.rootView);
        keyboard.setup(this, null);

        // After a recreation the fragment manager already holds the fragment, so it is reused
        // rather than added a second time.
        inputFragment = (TextInputFragment) getSupportFragmentManager().findFragmentById(R.id.textInputContainer);
        if (inputFragment == null) {
            inputFragment = new TextInputFragment();
            Bundle args = getIntent().getExtras();
            // The fragment gets its own copy of the extras, or an empty Bundle when the launch had
            // none, so it never sees null arguments.
            inputFragment.setArguments(args == null ? new Bundle() : new Bundle(args));
            getSupportFragmentManager().beginTransaction().add(R.id.textInputContainer, inputFragment).commit();
        }
    }

    @Override
    public void createToolbar(int menuId) {
        super.createToolbar(menuId);
        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
    }

    @Override
    public KeyboardCallback getInputConfig() {
        return keyboard;
    }

    @Override
    public void onDoneEditing(TextInputFragment f) {
        String text = f.editText.getText().toString();
        Intent result = new Intent();
        result.putExtra("Text", text);

        String pollId = getIntent().getStringExtra("PollId");
        if (pollId != null) {
            FieldValue answer = null;
            // The trimmed text only decides whether there is an answer and feeds the number parse;
            // a text answer keeps the untrimmed text.
            String value = text.trim();
            if (!TextUtils2.isNullOrEmpty(value)) {
                if ("Number".equals(f.inputType)) {
                    try {
                        // A value that does not parse shows a toast and returns before setResult,
                        // so the screen stays open for a correction.
                        answer = new LongValue(value);
                    } catch (NumberFormatException e) {
                        showToastRes(R.string.str_enter_value);
                        return;
                    }
                } else {
                    answer = new StringValue(text);
                }
            }
            result.putExtra("PollId", pollId);
            result.putExtra("IndexList", new int[]{0});
            // With no answer the single entry is null, which clears the vote at index 0.
            result.putExtra("FieldValueMixList", new String[]{answer == null ? null : answer.toString()});
        }
        // The keyboard is hidden before the result is set and the activity finishes.
        hideKeyboard();
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void done() {
        // This does nothing until the fragment and its edit text exist, because onDoneEditing
        // reads the edit text directly.
        if (inputFragment != null && inputFragment.editText != null) {
            onDoneEditing(inputFragment);
        }
    }
}
