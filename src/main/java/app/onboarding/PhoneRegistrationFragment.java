/*
 * Collects a phone number through a child PhoneNumberSelectorView, prefilled from the fragment
 * arguments, and submits it from the next button or the selector's done action. Submission parses
 * the number, stores its two parts in the poll store, hides the keyboard and calls the host's
 * onCallVerify. The host activity must implement RegistrationListener. isFirstRegistration
 * switches the title between changing and entering a number, and the toolbar between primary and
 * secondary style.
 */
package app.onboarding;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.contact.activity.ActionToolbar;
import app.contact.activity.BaseToolbarFragment;
import app.contact.activity.ThrottledClickListener;
import app.model.ref.Version;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.selector.phone.PhoneNumberSelectorView;

/**
 * First registration step: the user picks a country and types a phone number. A valid number is
 * stored as RegisterCountryCode and RegisterNationalNumber, which verification and a restarted
 * registration read back, and the host is asked to send the code.
 */
public class PhoneRegistrationFragment extends BaseToolbarFragment implements PhoneNumberSelectorView.PhoneNumberListener {

    public PhoneNumberSelectorView phoneSelector;
    public RegistrationListener listener;
    public int countryCode;
    public long nationalNumber;
    /**
     * True selects the change-number title and the primary toolbar style, and stops the phone's
     * own number from being offered.
     */
    public boolean isFirstRegistration = false;

    /**
     * A country code and number of 0 leave the fields to the phone's own number, when it can be
     * read.
     */
    public static PhoneRegistrationFragment newInstance(int countryCode, long nationalNumber, boolean isFirstRegistration) {
        // The arguments are read back in onCreate, so they survive the fragment being recreated.
        PhoneRegistrationFragment fragment = new PhoneRegistrationFragment();
        Bundle args = new Bundle();
        args.putInt("countryCode", countryCode);
        args.putLong("nationalNumber", nationalNumber);
        args.putBoolean("isFirstRegistration", isFirstRegistration);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAttach(Context context) {
        super.onAttach(context);
        // Checked at attach, so a wrong host fails at once rather than at the first submit.
        if (context instanceof RegistrationListener) {
            listener = (RegistrationListener) context;
        } else {
            throw new ClassCastException("Activity must implement RegistrationListener");
        }
    }

    @Override
    public void onDetach() {
        // Cleared so that a submit after detach skips the callback instead of reaching a detached
        // host.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields stay 0, 0 and false, the same as a new registration with no
        // number.
        if (getArguments() != null) {
            countryCode = getArguments().getInt("countryCode");
            nationalNumber = getArguments().getLong("nationalNumber");
            isFirstRegistration = getArguments().getBoolean("isFirstRegistration");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_phone_registration, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        phoneSelector = (PhoneNumberSelectorView) getChildFragmentManager().findFragmentById(R.id.phoneSelector);
        // 1020 is the country picker's request code; RegisterActivity hands its result back to
        // phoneSelector. The phone's own number is offered only on a new registration.
        phoneSelector.setupView(!isFirstRegistration && countryCode == 0, 0, 1020);
        phoneSelector.setListener(this);
        // Prefills only on first creation, so a restored selector keeps what the user typed.
        // Example: countryCode 44 and nationalNumber 0 select the country and leave the number
        // field empty.
        if (savedInstanceState == null && countryCode != 0) {
            phoneSelector.selectCountryByCode(countryCode);
            if (nationalNumber != 0) {
                phoneSelector.setPhoneText(String.valueOf(nationalNumber));
            }
        }
        // This button and onDone both go through submitPhoneNumber.
        view.findViewById(R.id.nextBtn).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onClicked(View v) {
                submitPhoneNumber();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        toolbar.setTitle(getString(isFirstRegistration ? R.string.str_change_phone_number : R.string.str_enter_your_phone_number));
    }

    @Override
    public void createToolbar(int menuId) {
        super.createToolbar(menuId);
        toolbar.applyStyle(isFirstRegistration ? ActionToolbar.ToolbarStyle.PRIMARY : ActionToolbar.ToolbarStyle.SECONDARY);
    }

    @Override
    public void onDone() {
        submitPhoneNumber();
    }

    /**
     * An invalid number only shows a toast; a valid one is stored before the host sends the code,
     * so verification finds it after a restart.
     */
    public final void submitPhoneNumber() {
        Version phone = phoneSelector.parsePhoneNumber();
        if (phone == null) {
            AndroidUtils.showToastResource(R.string.str_phone_number_is_invalid);
            return;
        }
        // major holds the country code and minor the national number, as the two stored keys show.
        countryCode = phone.major;
        nationalNumber = phone.minor;
        // Written before the callback, so the stored number is in place whatever the host does
        // next.
        ActivityLauncher.getPollStore().putInt2("RegisterCountryCode", countryCode);
        ActivityLauncher.getPollStore().putLong2("RegisterNationalNumber", nationalNumber);
        AndroidUtils.hideKeyboard((Activity) getActivity());
        if (listener != null) {
            listener.onCallVerify(countryCode, nationalNumber);
        }
    }
}
