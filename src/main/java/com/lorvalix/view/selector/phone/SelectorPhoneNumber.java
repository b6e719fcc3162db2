/*
 * A dialog-style activity that edits one phone number through the PhoneNumberSelectorView fragment
 * in its layout. It returns the number as a one-element "phoneNumbers" array encoded by Version,
 * or a null array when Remove is pressed, and in both cases sends the caller's "CellPath" bundle
 * back. The country picker replies under request code 1250, which setupView hands to the fragment.
 */
package com.lorvalix.view.selector.phone;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import contact.ListSerializer;
import app.model.ref.Version;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.contact.activity.ActionToolbar;
import app.ui.selector.BaseActivity;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

public class SelectorPhoneNumber extends BaseActivity implements PhoneNumberSelectorView.PhoneNumberListener, View.OnClickListener {

    public PhoneNumberSelectorView phoneSelector;

    @Override
    public void registerActions(IntentFilter intentFilter) {
        try {
            // Failure to drop the title bar is logged and setup continues.
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            AppLogger.logError(e, "Dialog background set failed");
        }

        setContentView(R.layout.base_activity_phone_selector);
        ((EmojiTextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("Title"));

        View btnRemove = findViewById(R.id.btnRemove);
        btnRemove.setOnClickListener(this);
        // Remove stays hidden unless the caller passes an existing number below.
        btnRemove.setVisibility(View.GONE);

        findViewById(R.id.btnEdit).setVisibility(View.GONE);

        View view = findViewById(R.id.btnCancel);
        view.setOnClickListener(this);

        view = findViewById(R.id.btnOk);
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(this);

        phoneSelector = (PhoneNumberSelectorView) getSupportFragmentManager().findFragmentById(R.id.phoneSelector);
        // No autofill and no fade delay; 1250 must match the code checked in handleActivityResult.
        phoneSelector.setupView(false, 0, 1250);
        phoneSelector.applyTextColors(R.color.syncapp_text_1, R.color.syncapp_text_5);
        phoneSelector.setListener(this);

        // Fill view
        String[] phoneNumbers = getIntent().getStringArrayExtra("phoneNumbers");
        if (phoneNumbers != null && phoneNumbers.length > 0) {
            // Only the first entry is used: major becomes the dialing code and minor the national
            // number.
            Version phoneNumber = new Version(phoneNumbers[0]);

            phoneSelector.selectCountryByCode(phoneNumber.major);
            phoneSelector.setPhoneText(String.valueOf(phoneNumber.minor));

            btnRemove.setVisibility(View.VISIBLE);
        }
    }

    public void submitPhoneNumber() {
        hideKeyboard();
        Version phoneNumber = phoneSelector.parsePhoneNumber();

        // An invalid number shows a toast and keeps the dialog open for correction.
        if (phoneNumber == null) {
            AndroidUtils.showToastResource(R.string.str_phone_number_is_invalid);

        } else {
            String[] array = { phoneNumber.encode() };
            finishWithPhoneNumbers(array);
        }
    }



    @Override
    public void createToolbar(int themeResId) {
        super.createToolbar(themeResId);

        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
    }

    @Override
    public void onDone() {
        submitPhoneNumber();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                // Cancel closes without setting a result.
                finish();
                break;

            case R.id.btnOk:
                submitPhoneNumber();
                break;

            case R.id.btnRemove:
                // A null array signals removal, still returned with RESULT_OK.
                finishWithPhoneNumbers(null);
                break;
        }
    }

    @Override
    public void handleActivityResult(int requestCode, Intent data) {
        super.handleActivityResult(requestCode, data);

        if (requestCode == 1250) {
            // "Selection" holds a country name, which setCountry turns into a dialing code.
            String result = data.getStringExtra("Selection");

            if (result != null) {
                phoneSelector.setCountry(result);
            }
        }
    }

    public final void finishWithPhoneNumbers(String[] phoneNumbers) {
        Intent intent = new Intent();

        // The caller's "CellPath" bundle is passed back unchanged with every result.
        Bundle bundle = getIntent().getBundleExtra("CellPath");
        intent.putExtra("CellPath", bundle);

        intent.putExtra("phoneNumbers", phoneNumbers);

        setResult(RESULT_OK, intent);
        finish();
    }
}
