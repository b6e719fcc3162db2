/*
 * Runs the SMS code step of registration for the country code and national number passed in the
 * arguments. A six-character code goes through verifyCode, which tells the host's
 * RegistrationListener and starts VerifyCodeTask on a background thread; the code can be typed,
 * filled in by the local "VerificationSmsCode" broadcast, or sent with the verify button, and
 * outcomes come back through onResult. A resend countdown shares timerEndMillis, timerInitialized,
 * timerHandler and timerTask with CountdownTask and is saved across recreation; startTimer needs
 * the views bound first. The host must be an ActionBarActivityBase implementing
 * RegistrationListener, or bindHost throws.
 */
package app.onboarding;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ActionToolbar;
import app.contact.activity.BaseToolbarFragment;
import app.contact.activity.ThrottledClickListener;
import app.http.ResponseStatus;
import app.sync.model.SyncConstants;
import app.sync2.SyncService;
import app.util.StringUtils;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import app.util.Utils;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiEditText;
import com.lorvalix.view.login.RegisterActivity;

import contact.ListSerializer;

public class PhoneVerificationFragment extends BaseToolbarFragment implements View.OnClickListener, ResultListener {

    public EmojiEditText codeInput;
    public LinearLayout counterLayout;
    public TextView timerText;
    /**
     * Wall-clock time in milliseconds at which the resend countdown ends; startTimer computes it
     * only while timerInitialized is false, and it is saved under "SMS_TIMER" so a recreated view
     * resumes the same countdown.
     */
    public long timerEndMillis;
    /**
     * True once an end time has been set, so startTimer keeps timerEndMillis; onClick resets it to
     * false to force a fresh countdown.
     */
    public boolean timerInitialized = false;


    public int countryCode;
    public long nationalNumber;
    /**
     * Set from the host in bindHost and cleared in onDetach; the change-number link and the
     * success branch of onResult check it for null.
     */
    public RegistrationListener listener;
    public boolean isFirstRegistration = false;
    public ActionBarActivityBase activity;

    public static PhoneVerificationFragment newInstance(int countryCode, long nationalNumber, boolean isFirstRegistration) {
        PhoneVerificationFragment fragment = new PhoneVerificationFragment();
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
        this.bindHost(context);
    }

    @Override
    public void onNavigationClick() {
        activity.onBackPressed();
    }

    /**
     * Non-null only while a countdown is scheduled; CountdownTask reposts only if both this and
     * timerTask are set, and startTimer reuses an existing handler.
     */
    public Handler timerHandler;
    /**
     * Holds the pending CountdownTask; startTimer posts a new one only when this is null, which
     * keeps a single tick chain running.
     */
    public Runnable timerTask;

    /**
     * Puts the "VerificationCode" extra into the code box; setText fires the TextWatcher, so a
     * six-character code is verified without a tap.
     */
    public BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String code = intent.getStringExtra("VerificationCode");
            codeInput.setText(code);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            countryCode = getArguments().getInt("countryCode");
            nationalNumber = getArguments().getLong("nationalNumber");
            isFirstRegistration = getArguments().getBoolean("isFirstRegistration");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_number_validation, container, false);
        return v;
    }

    @Override
    public void onDestroyView() {
        // Cancels pending ticks before the view goes, since CountdownTask writes to timerText and
        // counterLayout of this view.
        stopTimer();
        super.onDestroyView();
    }


    @Override
    public void onDetach() {
        // Host references are dropped and the countdown stopped again; repeated stopTimer calls
        // find null fields and just re-assign null.
        listener = null;
        activity = null;
        stopTimer();
        super.onDetach();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so each registration has one matching
        // unregistration.
        LocalBroadcastManager.getInstance(activity).registerReceiver(smsReceiver, new IntentFilter("VerificationSmsCode"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onViewCreated can restore them before startTimer, which then continues the old
        // countdown instead of starting a new one.
        outState.putLong("SMS_TIMER", timerEndMillis);
        outState.putBoolean("TIMER_INIT", timerInitialized);
    }

    @Override
    public void onStop() {
        // activity is still bound here because it is cleared only in onDetach, which comes after
        // onStop.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(smsReceiver);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // set toolbar title
        toolbar.setTitle(getString(R.string.str_verify_your_mobile_number));
        // Restoring before startTimer below matters: with timerInitialized true it keeps the saved
        // end time, e.g. a countdown with 20 s left resumes at 20 s after rotation.
        if (savedInstanceState != null) {
            timerInitialized = savedInstanceState.getBoolean("TIMER_INIT");
            timerEndMillis = savedInstanceState.getLong("SMS_TIMER");
        }
        codeInput = view.findViewById(R.id.textCode);
        counterLayout = view.findViewById(R.id.lnrSmsCounter);
        timerText = view.findViewById(R.id.topLineTimer);
        TextView verifyText = view.findViewById(R.id.textPhoneVerifyPrompt);
        // The resend row starts disabled, and startTimer below also greys it out until the
        // countdown ends.
        counterLayout.setEnabled(false);
        counterLayout.setOnClickListener(this);
        startTimer();
        // Country code and national number are formatted as plain decimals; the number is a long,
        // so any leading zeros are not shown.
        String verifyMessage1 = getResources().getString(R.string.arg_we_have_sent_a_6_digit_verification_code_to, String.valueOf(countryCode), String.valueOf(nationalNumber));
        if (isFirstRegistration) {
            verifyText.setTextColor(getResources().getColor(R.color.syncapp_text_5));
            verifyText.setText(verifyMessage1);
            this.toolbar.setTitle(getResources().getString(R.string.str_change_phone_number));
        } else {
            final String changeNumber = getResources().getString(R.string.str_change_number);
            String promptMessage = StringUtils.concat(verifyMessage1, " ", changeNumber);
            // The link runs from the first occurrence of the change-number text to the end of the
            // prompt, which is where StringUtils.concat put it.
            int textMarker = promptMessage.indexOf(changeNumber);
            final int textEndMarker = promptMessage.length();
            // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
            verifyText.setMovementMethod(LinkMovementMethod.getInstance());

            Spannable spannable = new SpannableString(promptMessage);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    // listener is null after onDetach; when it is set, the tap asks the host to
                    // send the code again for the same number.
                    if (listener != null) {
                        listener.onSendCode(countryCode, nationalNumber);
                    }
                }
            };
            spannable.setSpan(clickableSpan, textMarker, textEndMarker, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), textMarker, textEndMarker, 0);
            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.syncapp_action_3)), textMarker, textEndMarker,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            verifyText.setText(spannable, TextView.BufferType.SPANNABLE);
        }
        // Capping the input at six characters makes six the only length at which afterTextChanged
        // starts a verification.
        codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});

        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit that brings the text to exactly six characters starts a new request,
                // e.g. deleting the last digit and typing it again sends the code a second time.
                if (s.length() == 6) {
                    verifyCode(PhoneVerificationFragment.this, countryCode, nationalNumber, s.toString());
                    AndroidUtils.hideKeyboard((Activity) activity);
                }
            }
        });

        FrameLayout verifyButton = view.findViewById(R.id.verifyBtn);
        verifyButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onClicked(View view) {
                // The button repeats the six-character check so a short entry shows a toast
                // instead of sending a request.
                if (codeInput.getText().length() == 6) {
                    verifyCode(PhoneVerificationFragment.this, countryCode, nationalNumber, codeInput.getOriginal());

                } else {
                    AndroidUtils.showToast(R.string.str_enter_valid_6_digit_code);
                }
            }
        });
        codeInput.setVisibility(View.VISIBLE);
        counterLayout.setVisibility(View.VISIBLE);
        verifyText.setVisibility(View.VISIBLE);
        // For first registration the host activity's toolbar shows the app name with the
        // change-number subtitle.
        if (isFirstRegistration) {
            ActionToolbar toolbar = ((ActionBarActivityBase) this.getActivity()).getToolbar();
            toolbar.setTitle(getResources().getString(R.string.app_name));
            toolbar.setSubtitle(getResources().getString(R.string.str_change_phone_number));
        }
    }

    @Override
    public void onClick(View v) {
        // counterLayout is the only view this class gives this listener, so a tap here means
        // resend.
        if (v.getId() == R.id.lnrSmsCounter) {
            // user started resend timer. we calculate the expected end time.
            timerInitialized = false;
            // startTimer sees the reset flag and sets a new end time; the old entry is then
            // cleared and the host is asked to register the number again.
            startTimer();
            codeInput.getText().clear();
            listener.onRegisterResult(SyncService.INSTANCE.context, countryCode, nationalNumber);
        }
    }

    /**
     * stop UI updates from timer.
     */
    public final void stopTimer() {
        // Removing the callback and nulling both fields means a CountdownTask that is mid-run sees
        // null and does not repost.
        if (timerHandler != null && timerTask != null) {
            timerHandler.removeCallbacks(timerTask);
        }
        timerHandler = null;
        timerTask = null;
    }

    /**
     * Update UI to show the remaining time.
     */
    public final void startTimer() {
        if (!timerInitialized) {
            // A new countdown ends MIN_INTERVAL milliseconds from now; e.g. if started at time T,
            // the row unlocks once the clock passes T + MIN_INTERVAL.
            timerEndMillis = System.currentTimeMillis() + SyncConstants.MIN_INTERVAL;
            timerInitialized = true;
        }
        if (timerHandler == null) {
            timerHandler = new Handler();
        }
        // A tick is posted only when none is pending, so two startTimer calls in a row still give
        // one update per second.
        if (timerTask == null) {
            timerTask = new CountdownTask(this);
            timerHandler.post(timerTask);
        }
        // The resend row stays disabled and the timer visible until CountdownTask or onResult case
        // 5 re-enables it.
        setGroupEnabled(counterLayout, false);
        timerText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        bindHost(activity);
    }


    @Override
    public void createToolbar(int rootView) {
        super.createToolbar(rootView);
        // First registration gets the primary toolbar style; otherwise the fragment's own toolbar
        // is made invisible, which keeps its layout space.
        if (isFirstRegistration) {
            toolbar.applyStyle(ActionToolbar.ToolbarStyle.PRIMARY);
        } else {
            toolbar.toolbar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The activity cast throws ClassCastException if the host is not an ActionBarActivityBase; the
     * listener check tests the passed context itself, so it throws even when activity was taken
     * from getActivity().
     */
    public void bindHost(Context context) {
        if (context instanceof Activity) {
            this.activity = (ActionBarActivityBase) context;
        } else {
            this.activity = (ActionBarActivityBase) getActivity();
        }
        if (context instanceof RegistrationListener) {
            listener = (RegistrationListener) context;
        } else {
            throw new ClassCastException("Activity must implement RegistrationListener");
        }
    }

    /**
     * Notifies the listener before the network call, then starts VerifyCodeTask on a thread named
     * "verifyPhoneCode" with SyncService's context rather than the fragment's host.
     */
    public static void verifyCode(PhoneVerificationFragment fragment, int countryCode, long nationalNumber, String code) {

        fragment.listener.onVerifyCodeRequested();
        Context applicationContext = SyncService.INSTANCE.context;
        AndroidUtils.startNamedThread("verifyPhoneCode", new VerifyCodeTask(countryCode, nationalNumber, code, applicationContext));
    }

    /**
     * Greys out or restores the resend row: the layout and its direct children are enabled or
     * disabled, image children get a colour filter and text children a text colour (color_primary
     * when enabled, syncapp_action_2 when disabled); other child types only change state, and a
     * null layout is ignored.
     */
    public void setGroupEnabled(ViewGroup layout, boolean enabled) {
        if (layout == null) {
            return;
        }
        int color = 0, textColor = 0;
        Context context = layout.getContext();
        if (enabled) {
            color = context.getResources().getColor(R.color.color_primary);
            textColor = context.getResources().getColor(R.color.color_primary);
        } else {
            color = context.getResources().getColor(R.color.syncapp_action_2);
            textColor = context.getResources().getColor(R.color.syncapp_action_2);
        }
        layout.setEnabled(enabled);
        for (int i = 0; i < layout.getChildCount(); ++i) {
            layout.getChildAt(i).setEnabled(enabled);

            if (layout.getChildAt(i) instanceof ImageView) {
                ((ImageView) layout.getChildAt(i)).setColorFilter(color);
            } else if (layout.getChildAt(i) instanceof TextView) {
                ((TextView) layout.getChildAt(i)).setTextColor(textColor);
            }
        }
    }

    @Override
    public void onResult(int resultType, String reason) {
        // Handles the values VerifyCodeTask broadcasts: 0 when the server's reply reads true, 1
        // when it does not, 5 on an HttpException; other values are ignored.
        switch (resultType) {
            case 0:
                if (isFirstRegistration) {
                    // First registration sends command byte 15 with the serialized country code
                    // and number to the host activity's id; otherwise registration runs in
                    // RegisterTask on a "registerOnServer" thread.
                    ListSerializer buffer = new ListSerializer();
                    buffer.appendInt(countryCode);
                    buffer.appendLong(nationalNumber);
                    ActivityLauncher.enqueueByteCommand(((ActionBarActivityBase) getActivity()).getActivityId(), (byte) 15, buffer.toString(), false);
                } else {
                    if (listener != null) {
                        listener.onRegistrationStarted();
                    }
                    Context applicationContext = SyncService.INSTANCE.context;
                    AndroidUtils.startNamedThread("registerOnServer", new RegisterTask(countryCode, nationalNumber, applicationContext));
                }
                break;
            case 1:
                // A rejected code is cleared so the next six characters trigger a fresh
                // verification.
                codeInput.getText().clear();
                break;
            case 5:
                // On a network failure the countdown stops and the resend row is unlocked at once;
                // the view updates are guarded because the result may arrive after detach.
                stopTimer();
                int res = (AndroidUtils.isAirplaneModeOn() ? R.string.str_airplane_mode_is_on : R.string.str_service_not_reachable_please_try_later);
                AndroidUtils.showToast(res);
                if (activity != null && isAdded()) {
                    setGroupEnabled(counterLayout, true);
                    timerText.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Maps a registration response to a RegisterActivity event by the ordinal of ResponseStatus,
     * so reordering that enum's constants changes which branch runs: ordinal 2 with body "Already
     * registered" gives event 3, other ordinal-2 bodies event 4 with an upgrade or generic
     * message, ordinal 4 event 4 with no message, ordinal 5 event 2, and anything else is logged
     * and gives event 4 with the generic message.
     */
    public static void handleRegisterResult(Context context, ResponseStatus responseStatus, String responseBody, int countryCode, long nationalNumber) {
        switch (responseStatus.ordinal()) {
            case 2:
                if (Utils.equalsSafe((Object) responseBody, (Object) "Already registered")) {
                    RegisterActivity.broadcastRegInfoEvent(context, 3, "", countryCode, nationalNumber);
                } else {
                    AppLogger.logErrorWithMessage("Register conflict. RegisterCode = %s, Reason = %s", responseStatus.name(), responseBody);
                    if (Utils.equalsSafe((Object) responseBody, (Object) "Upgrade version")) {
                        String errorMessage = context.getResources().getString(R.string.str_upgrade_version_advice);
                        RegisterActivity.broadcastRegInfoEvent(context, 4, errorMessage, countryCode, nationalNumber);
                    } else {
                        String errorMessage = context.getResources().getString(R.string.str_oops_please_try_later);
                        RegisterActivity.broadcastRegInfoEvent(context, 4, errorMessage, countryCode, nationalNumber);
                    }
                }
                break;
            case 4:
                RegisterActivity.broadcastRegInfoEvent(context, 4, "", countryCode, nationalNumber);
                break;
            case 5:
                RegisterActivity.broadcastRegInfoEvent(context, 2, "", countryCode, nationalNumber);
                break;
            default:
                AppLogger.logErrorWithMessage("Register failed. RegisterCode = %s", responseStatus.name());
                String errorMessage = context.getResources().getString(R.string.str_oops_please_try_later);
                RegisterActivity.broadcastRegInfoEvent(context, 4, errorMessage, countryCode, nationalNumber);
                break;
        }
    }
}
