/*
 * A fragment with three linked fields (country name, dialing code and national number) that
 * formats phone input as it is typed and validates it with libphonenumber. Both editable fields
 * send each text change through applyCountryFormat, which adds the "+", resolves the country name
 * from the code and rewrites the number in national format, while isFormatting blocks the re-entry
 * its own setText calls cause. Tapping the country name opens SelectorCountry for a result on the
 * host activity under requestCode, and the host passes the chosen name back through setCountry.
 * setupView or setRequestCodeAndDetect sets that code and prefills the dialing code from the SIM
 * line number or the SIM calling code.
 */
package com.lorvalix.view.selector.phone;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.util.TextUtils2;
import app.util.Utils;
import app.ui.util.ActivityLauncher;
import app.model.ref.Version;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.contact.activity.ThrottledClickListener;
import app.country.codes.CountryCodes;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiEditText;
import com.lorvalix.view.selector.country.SelectorCountry;

public class PhoneNumberSelectorView extends Fragment
{

    public EmojiEditText countryNameField;
    public EmojiEditText countryCodeField;

    public EmojiEditText phoneNumberField;

    /**
     * True while applyCountryFormat rewrites the fields; the watchers its setText calls fire then
     * return early.
     */
    public boolean isFormatting = false;

    public PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

    /**
     * Created on first use by getCountryList, because it needs the attached activity.
     */
    public CountryCodes countryCodeList;


    public int requestCode;
    public PhoneNumberListener listener;


    public void setListener(PhoneNumberListener listener)
    {
        this.listener = listener;
    }

    public interface PhoneNumberListener
    {
        public void onDone();
    }



    /* Data */

    public final int getCountryCode()
    {
        try
        {
            // Removes surrounding spaces and every "+", so "+44" gives 44; empty or non-numeric
            // text gives 0.
            return Integer.parseInt(countryCodeField.getOriginal().trim().replace("+", ""));
        } catch (NumberFormatException e)
        {
            return 0;
        }
    }

    public final long getPhoneNumber()
    {
        try
        {
            // Keeps digits only, so "(555) 123-4567" gives 5551234567; no digits, or a value
            // beyond long range, gives 0.
            return Long.parseLong(TextUtils2.digitsOnly(phoneNumberField.getOriginal().trim()));
        } catch (NumberFormatException e)
        {
            return 0;
        }
    }

    public final CountryCodes getCountryList()
    {
        if (countryCodeList == null)
        {
            countryCodeList = new CountryCodes(getActivity());
        }

        return countryCodeList;
    }

    /* View */

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.base_selector_phone_number, container, false);

        countryNameField = (EmojiEditText) view.findViewById(R.id.countryText);

        countryCodeField = (EmojiEditText) view.findViewById(R.id.countryCode);
        phoneNumberField = (EmojiEditText) view.findViewById(R.id.phoneText);

        countryCodeField.setGravity(AndroidUtils.isRtlLayout() ? Gravity.END : Gravity.START | Gravity.CENTER_VERTICAL);
        countryCodeField.setGravity(!AndroidUtils.isRtlLayout() ? Gravity.START | Gravity.CENTER_VERTICAL : Gravity.END);

        TextView.OnEditorActionListener listener = new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Reacts to the Done action or an Enter key; the event is consumed only when a
                // listener is set, otherwise default handling goes on.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {
                    if (PhoneNumberSelectorView.this.listener != null)
                    {
                        PhoneNumberSelectorView.this.listener.onDone();
                        return true;
                    }
                }

                return false;
            }
        };

        phoneNumberField.setOnEditorActionListener(listener);
        countryCodeField.setOnEditorActionListener(listener);

        AndroidUtils.disableSelectionMenu(phoneNumberField);
        AndroidUtils.disableSelectionMenu(countryNameField);
        AndroidUtils.disableSelectionMenu(countryCodeField);

        countryNameField.setOnClickListener(new ThrottledClickListener()
        {
            @Override
            public void onClicked(View v)
            {
                AndroidUtils.hideKeyboard(getActivity());

                Intent intent = new Intent(getActivity(), SelectorCountry.class);
                intent.putExtra("Title", "Select Country");
                // Started from the activity, so the result reaches the host activity, not this
                // fragment; requestCode must already be set by setupView or
                // setRequestCodeAndDetect.
                getActivity().startActivityForResult(intent, requestCode);
            }
        });

        countryCodeField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Both fields share one formatter, so editing either one reformats both.
                applyCountryFormat(PhoneNumberSelectorView.this);
            }
        });

        phoneNumberField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                applyCountryFormat(PhoneNumberSelectorView.this);
            }
        });

        return view;
    }

    public EmojiEditText getPhoneField()
    {
        return this.phoneNumberField;
    }

    public Version parsePhoneNumber()
    {
        int code = getCountryCode();
        long number = getPhoneNumber();

        Version phone = new Version(code, number);

        // Two checks must pass: Version's own isValid, then libphonenumber validity for the code
        // and number; if either fails the result is null.
        if (phone.isValid())
        {
            Phonenumber.PhoneNumber pn = new Phonenumber.PhoneNumber();
            pn.setCountryCode(code);
            pn.setNationalNumber(number);

            if (PhoneNumberUtil.getInstance().isValidNumber(pn))
            {
                return phone;
            }
        }

        return null;
    }


    public void focusPhoneField()
    {
        phoneNumberField.requestFocus();
    }

    public void setCountry(String country)
    {
        CountryCodes countryList = getCountryList();
        // Looked up by country name; an unknown name leaves all three fields unchanged.
        Integer dialNumbers = countryList.numbersByCountry.get(country);

        if (dialNumbers != null)
        {
            countryCodeField.setText("+" + String.valueOf(dialNumbers));
            countryNameField.setText(country);

            phoneNumberField.requestFocus();
            // Moves focus to the number field and puts the cursor after any digits already typed.
            phoneNumberField.setSelection(phoneNumberField.getText().length());
        }
    }

    public void setupView(boolean autoSetPhone, int fadeInDelay, int requestCode)
    {
        this.requestCode = requestCode;

        AndroidUtils.fadeInDelayed(getView(), 0, fadeInDelay);
        detectPhoneNumber(autoSetPhone);
    }

    public void setRequestCodeAndDetect(boolean autoSetPhone, int requestCode) {
        this.requestCode = requestCode;
        detectPhoneNumber(autoSetPhone);
    }

    public void selectCountryByCode(int code) {
        setCountry(getCountryList().getCountryName(code));
    }


    public void setPhoneText(String phoneText) {
        phoneNumberField.setText(phoneText);
        phoneNumberField.requestFocus();
    }




    /* logic */


    public static void applyCountryFormat(PhoneNumberSelectorView phoneNumberSelector)
    {
        // A single character other than "+" gets a "+" in front, so typing "4" becomes "+4" with
        // the cursor at the end; this step runs before the re-entry guard.
        if (phoneNumberSelector.countryCodeField.getOriginal().trim().length() == 1 && !phoneNumberSelector.countryCodeField.getOriginal().trim().equals("+"))
        {
            String text = "+" + phoneNumberSelector.countryCodeField.getOriginal();
            phoneNumberSelector.countryCodeField.setText(text);
            phoneNumberSelector.countryCodeField.setSelection(phoneNumberSelector.countryCodeField.getOriginal().length());
        }

        if (phoneNumberSelector.isFormatting)
        {
            return;
        }

        phoneNumberSelector.isFormatting = true;

        try
        {
            int code = phoneNumberSelector.getCountryCode();

            // An unknown code gives null and falls through to the invalid-country text.
            String country = phoneNumberSelector.getCountryList().getCountryName(code);
            if (country != null)
            {
                phoneNumberSelector.countryNameField.setText(country);

                // The number is reformatted only when it has at least one digit; an empty field
                // just gets the country name.
                if (!TextUtils2.digitsOnly(phoneNumberSelector.phoneNumberField.getOriginal().trim()).isEmpty())
                {
                    Phonenumber.PhoneNumber pn = new Phonenumber.PhoneNumber();
                    pn.setCountryCode(code);
                    pn.setNationalNumber(phoneNumberSelector.getPhoneNumber());

                    String formattedNumber = phoneNumberSelector.phoneUtil.format(pn,
                            PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

                    if (formattedNumber != null)
                    {
                        // Cut leading zeros
                        for (int i = 0; i < formattedNumber.length(); i++)
                        {
                            // For example "012 345" becomes "12 345"; text made only of zeros is
                            // left as it is.
                            if (formattedNumber.charAt(i) != '0')
                            {
                                formattedNumber = formattedNumber.substring(i);
                                break;
                            }
                        }

                        // This setText fires the watcher again; isFormatting makes that call
                        // return before reformatting.
                        phoneNumberSelector.phoneNumberField.setText(formattedNumber);
                        phoneNumberSelector.phoneNumberField.setSelection(formattedNumber.length());
                    }
                }

                // The success path clears the flag and returns before the invalid-country text is
                // set.
                phoneNumberSelector.isFormatting = false;
                return;
            }

        } catch (Exception e)
        {
        }

        // Reached for an unknown code or any exception during formatting, and clears the flag
        // either way.
        phoneNumberSelector.countryNameField.setText(R.string.str_invalid_country_code);
        phoneNumberSelector.isFormatting = false;
    }



    @SuppressLint({"SetTextI18n", "MissingPermission"})
    @SuppressWarnings("ConstantConditions")
    public final void detectPhoneNumber(boolean autoFill)
    {
        String number = null;

        try
        {
            // The line number is read only with autoFill and a granted READ_PHONE_STATE; any
            // failure is logged and number stays null.
            if (autoFill)
            {
                String[] permissions = new String[]{android.Manifest.permission.READ_PHONE_STATE};
                String[] missing = ActivityLauncher.getMissingPermissions(SyncService.INSTANCE.context, permissions);

                if (missing.length <= 0)
                {
                    TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                    number = tm != null ? tm.getLine1Number() : null;
                }
            }

        } catch (Exception e)
        {
            AppLogger.logIgnored(e);
        }

        if (number != null)
        {
            number = number.trim().toLowerCase();
            // Blank text, "," and "unknown" count as no number and go to the SIM fallback at the
            // end.
            if (!(number.isEmpty() || Utils.equalsSafe(number, ",") || Utils.equalsSafe(number, "unknown")))
            {
                try
                {
                    String simCountry = AndroidUtils.getSimCountryCode();
                    // The SIM country is the default region, so a number without "+" is read as a
                    // local number of that country.
                    Phonenumber.PhoneNumber pn = phoneUtil.parse(number, simCountry);

                    if (phoneUtil.isValidNumber(pn))
                    {
                        int code = pn.getCountryCode();
                        long nationalNumber = pn.getNationalNumber();

                        countryCodeField.setText("+" + Long.toString(code));
                        if (autoFill) phoneNumberField.setText(Long.toString(nationalNumber));

                        phoneNumberField.requestFocus();
                        return;
                    }

                    AndroidUtils.getSimCountryCode();

                    // A parsed but invalid number falls back to the calling code in AndroidUtils,
                    // used only when positive.
                    if (AndroidUtils.countryCallingCode > 0)
                    {
                        countryCodeField.setText("+" + Long.toString(AndroidUtils.countryCallingCode));
                        phoneNumberField.requestFocus();
                    }

                } catch (Exception e)
                {
                    AppLogger.logError(e, "Could not parse line1, " + number);
                }

                // Returns after any attempt on a real line number, so the fallback below never
                // runs a second time.
                return;
            }
        }

        AndroidUtils.getSimCountryCode();

        // With no usable line number, a positive SIM calling code fills the code and focuses the
        // number field; otherwise focus goes to the code field for manual entry.
        if (AndroidUtils.countryCallingCode > 0)
        {
            countryCodeField.setText("+" + Long.toString(AndroidUtils.countryCallingCode));
            phoneNumberField.requestFocus();
        } else
        {
            countryCodeField.requestFocus();
        }
    }

    /**
     * Takes color resource ids, each resolved through getResources() for all three fields.
     */
    public void applyTextColors(int primaryTextResId, int hintTextResId)
    {
        countryCodeField.setTextColor(getResources().getColor(primaryTextResId));
        countryCodeField.setHintTextColor(getResources().getColor(hintTextResId));

        phoneNumberField.setTextColor(getResources().getColor(primaryTextResId));
        phoneNumberField.setHintTextColor(getResources().getColor(hintTextResId));

        countryNameField.setTextColor(getResources().getColor(primaryTextResId));
        countryNameField.setHintTextColor(getResources().getColor(hintTextResId));
    }





}
