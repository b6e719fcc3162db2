/*
 * Runs phone registration in a single fragment container: phone entry, code verification,
 * device-conflict resolution, profile details and an optional list of pending enterprises, then
 * login and the home deep link. Fragments call back through RegistrationListener. The SMS code
 * request runs on a background thread and reports failure as a local "RegEvent" broadcast, which
 * receiver2 hands to handleRegisterEvent. The pending country code and national number in the poll
 * store decide, on start, whether verification resumes. They are cleared when the user goes back
 * to phone entry and when action 2 arrives. Subclasses change the flow only through
 * isFirstRegistration.
 */
package com.lorvalix.view.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;

import app.sync.model.ActionBarConfig;
import app.sync.model.ChatItem;
import app.ui.util.ActivityLauncher;
import app.sync2.FlushTask;
import app.sync2.SyncService;
import app.sync2.TaskExecutor;
import app.endpoint.Endpoints;
import app.facet.db.FacetCentral;
import app.contact.activity.ActionBarActivityBase;
import app.browser.viewholder.SelectableAdapter;
import app.core.view.picker.result.FileResultHelper;
import app.onboarding.EnterpriseListFragment;
import app.onboarding.PhoneRegistrationFragment;
import app.onboarding.PhoneVerificationFragment;
import app.onboarding.ProfileDetailFragment;
import app.onboarding.RegistrationListener;
import app.onboarding.ResolveDeviceConflictFragment;
import app.onboarding.ResultListener;
import app.onboarding.RetrieverFailureListener;
import app.onboarding.RetrieverSuccessListener;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import contact.DataInput;
import app.http.HttpClient;
import app.token.Token;
import app.binary.ByteReader;
import app.binary.PacketBuilder;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.lorvalix.R;
import com.lorvalix.service.network.rpc.HttpException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class RegisterActivity extends ActionBarActivityBase implements RegistrationListener {

    /**
     * Set false on the verification and conflict steps; onBackPressed then ignores back unless
     * isFirstRegistration is true.
     */
    public boolean backAllowed = true;
    /**
     * Holds at most one working dialog, because showWorkingDialog2 dismisses any showing one
     * before creating another.
     */
    public ProgressDialog progressDialog2;
    /**
     * Registered in registerExtraActions and unregistered in onDestroy, so the two must stay
     * paired.
     */
    public BroadcastReceiver receiver2;
    /**
     * Copied from the poll store in requestStartupPermissions before those keys are removed, then
     * passed to ProfileDetailFragment. It is 0 until that runs in this instance.
     */
    public int countryCode;

    @Override
    public ActionBarConfig getActionBarConfig() {
        // Only first-registration mode keeps the base action bar config; otherwise null is
        // returned.
        if (isFirstRegistration()) {
            return super.getActionBarConfig();
        }
        return null;
    }

    /**
     * Replace the fragment layout
     *
     */
    public final void replaceFragment(Fragment _fragment) {
        // Each fragment is tagged with its class name. commitAllowingStateLoss lets calls from
        // background callbacks (via runOnUiThread) or after state is saved go through without an
        // exception, at the cost of possibly losing that change.
        FragmentTransaction rt = getSupportFragmentManager().beginTransaction();
        rt.replace(R.id.fragment_container, _fragment, _fragment.getClass().getName());
        rt.commitAllowingStateLoss();
    }

    @Override
    public void onSendCode(int _countryCode, long _nationalNumber) {
        onSendCodeRequest(_countryCode, _nationalNumber);

    }

    @Override
    public void onSendCodeRequest(int countryCode, long nationalNumber) {
        // Clearing both stored keys means a later restoreState shows phone entry rather than
        // resuming verification.
        backAllowed = true;
        ActivityLauncher.getPollStore().remove2("RegisterCountryCode");
        ActivityLauncher.getPollStore().remove2("RegisterNationalNumber");
        replaceFragment(PhoneRegistrationFragment.newInstance(countryCode,
                nationalNumber, isFirstRegistration()));

    }

    /**
     * Sends the sms code to phone user has entered
     *
     * @param countryCode    country code for the phone sim
     * @param nationalNumber number of the phone sim
     */
    public static void sendSmsCode(final Context context, final int countryCode,
                                   final long nationalNumber) {

        // Network work runs on a named thread. The packet is an int country code, a long national
        // number and a byte 1, posted to v1/smsPhoneCode.
        AndroidUtils.startNamedThread("sendSmsPhoneCode", new Runnable() {
            @Override
            public void run() {
                try {
                    PacketBuilder requester = new PacketBuilder();
                    requester.appendInt(countryCode);
                    requester.appendLong(nationalNumber);
                    requester.appendByte((byte) 1);
                    // The response is not read; on success only the SMS retriever is started.
                    HttpClient.requestWithTiming(Endpoints.getLoginEndpoint(), "v1/smsPhoneCode", null, requester);

                    setupRpcClient();
                } catch (HttpException ex) {
                    String msg = ex.getMessage();
                    // Action 5 reaches handleRegisterEvent through the RegEvent receiver and
                    // dismisses the working dialog there.
                    broadcastRegInfoEvent(context, 5, msg, countryCode, nationalNumber);
                }
            }
        });
    }

    public static void setupRpcClient() {
        // Uses the service context rather than the caller's, so it does not depend on this
        // activity still being alive. Failures are delivered on the main thread.
        Task<Void> rpcClient = SmsRetriever.getClient(SyncService.INSTANCE.context).startSmsRetriever();
        rpcClient.addOnSuccessListener(new RetrieverSuccessListener());
        RetrieverFailureListener listener = new RetrieverFailureListener();
        rpcClient.addOnFailureListener(TaskExecutors.MAIN_THREAD, listener);
    }

    @Override
    public void onCallVerify(final int countryCode, final long nationalNumber) {
        // Back is blocked before the verification screen appears. The code request starts right
        // after, so the screen does not wait on the network.
        backAllowed = false;
        replaceFragment(PhoneVerificationFragment.newInstance(countryCode,
                nationalNumber, isFirstRegistration()));

        sendSmsCode(getApplicationContext(), countryCode, nationalNumber);
    }

    @Override
    public void onResendCode(int _countryCode, long _nationalNumber) {
        // Only shows the working dialog; no code request is sent from this method.
        showWorkingDialog2();
    }

    @Override
    public void onVerifyCodeRequested() {
        showWorkingDialog2();
    }

    @Override
    public void onRegistrationStarted() {
        showWorkingDialog2();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void registerExtraActions(IntentFilter lastFilter, Bundle savedInstanceState) {
        // These three actions are handled in onBroadcast.
        lastFilter.addAction("RefreshFacet");
        lastFilter.addAction("RefreshFacets");
        lastFilter.addAction("LaunchMainActivity");

        hideKeyboard();
        setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
        // The layout must be set before restoreState, which puts fragments into
        // R.id.fragment_container.
        setContentView(R.layout.register_activity);
        restoreState(savedInstanceState);
        // Bridges RegEvent broadcasts from background threads back to this instance through
        // forwardIntent.
        receiver2 = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                RegisterActivity.forwardIntent(RegisterActivity.this, intent);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver2,
                new IntentFilter("RegEvent"));
    }

    /**
     * Defaults to false; ChangePhoneNumberActivity returns true.
     */
    public boolean isFirstRegistration() {
        return false;
    }

    /**
     * Restores prior state
     *
     */
    public final void restoreState(Bundle _savedInstanceState) {

        boolean firstRegistration = isFirstRegistration();
        // Phone steps apply when there is no session or in first-registration mode. Example: a
        // stored country code with national number 0 counts as no pending number, so phone entry
        // opens with that country code.
        if (!ActivityLauncher.isSessionReady() || firstRegistration) {
            int countryCode = ActivityLauncher.getPollStore().getRegisterCountryCode();
            long nationalNumber = ActivityLauncher.getPollStore().getRegisterNationalNumber();
            if (countryCode != 0 && nationalNumber != 0) {
                backAllowed = false;
                // A null Bundle means a fresh start, so verification is shown and the SMS is
                // requested again. With saved state the restored screen stays and no SMS is
                // resent.
                if (_savedInstanceState == null) {
                    replaceFragment(PhoneVerificationFragment.newInstance(countryCode, nationalNumber, firstRegistration));
                    sendSmsCode(getApplicationContext(), countryCode, nationalNumber);
                }
            } else if (_savedInstanceState == null) {
                replaceFragment(PhoneRegistrationFragment.newInstance(countryCode,
                        nationalNumber, firstRegistration));
            }
            return;
        }
        // With saved state the fragment manager restores the profile or conflict screen, so it
        // stays; the enterprise list saves no enterprises, so it is left to the steps below.
        if (_savedInstanceState != null && !(getContentFragment() instanceof EnterpriseListFragment)) {
            return;
        }

        // With a ready session, an empty or null cache name leads to the profile step; otherwise
        // login proceeds at once.
        String cacheName = ActivityLauncher.getFavoriteCache().getCacheName();
        if (cacheName == null || cacheName.isEmpty()) {
            // Uses the field countryCode, which is still 0 here unless requestStartupPermissions
            // has run in this instance.
            replaceFragment(ProfileDetailFragment.newInstance(countryCode));
        } else {
            resetAndGoHome();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A non null Bundle stops restoreState from replacing fragments (but the enterprise list)
        // or resending the SMS on rotation.
        restoreState(new Bundle());
    }

    @Override
    public void onDestroy() {
        // Matches the registration in registerExtraActions.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver2);
        super.onDestroy();
    }

    /**
     * Forwards registration events to the activity
     *
     * @param _intent registration event
     */
    public static void forwardIntent(RegisterActivity _registerActivity, Intent _intent) {
        _registerActivity.handleRegisterEvent(_intent);
    }

    /**
     * Handles registration events
     *
     */
    public final void handleRegisterEvent(Intent _intent) {
        // Missing extras default to -1. A content fragment that implements ResultListener sees
        // every event first, including unknown actions.
        int action = _intent.getIntExtra("Action", -1);
        String errorCode = _intent.getStringExtra("ErrorCode");
        int countryCode = _intent.getIntExtra("CountryCode", -1);
        long nationalNumber = _intent.getLongExtra("NationalNumber", -1);
        if (getContentFragment() instanceof ResultListener) {
            ((ResultListener) getContentFragment()).onResult(action, errorCode);
        }
        switch (action) {
            // Action 5 is what sendSmsCode broadcasts when the code request fails.
            case 5:
                onRetryNeeded();
                break;

            case 1:
                showInvalidCode();
                break;

            case 3:
                showVerificationFragment(countryCode, nationalNumber);
                break;

            // Action 2 ends verification: pending keys are cleared and startup permissions are
            // requested.
            case 2:
                requestStartupPermissions();
                break;

            case 4:
                onRegistrationError(errorCode);
                break;

            default:
                // no op
                break;
        }
    }

    public void onRegistrationError(String errorCode) {
        dismissWorkingDialog2();
        // A null error code only dismisses the dialog, so showLoginError never receives null from
        // here.
        if (errorCode != null) {
            showLoginError(errorCode);
        }
    }

    /**
     * Shows a registration error in a dialog; an empty message falls back to the generic retry
     * text.
     */
    public void showLoginError(String message) {
        if (message.isEmpty()) {
            message = getString(R.string.str_oops_please_try_later);
        }
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    @Override
    public void onRegisterResult(Context context, int countryCode, long nationalNumber) {
        // Requests a new SMS using the caller's context.
        sendSmsCode(context, countryCode, nationalNumber);
    }

    /**
     * Called when requesting the sms code failed
     *
     */
    public void onRetryNeeded() {
        dismissWorkingDialog2();
    }

    /**
     * Displays the device conflict fragment
     *
     * @param _countryCode    country code of user phone sim
     * @param _nationalNumber national number of  user phone sim
     */
    public void showVerificationFragment(int _countryCode, long _nationalNumber) {
        // Opens the device-conflict screen with the number and the first-registration flag as
        // arguments. Back is blocked while it is shown.
        dismissWorkingDialog2();
        AndroidUtils.hideKeyboard((Activity) this);
        backAllowed = false;
        boolean firstRegistration = isFirstRegistration();
        ResolveDeviceConflictFragment conflictFragment = new ResolveDeviceConflictFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("countryCode", _countryCode);
        bundle.putLong("nationalNumber", _nationalNumber);
        bundle.putBoolean("isFirstRegistration", firstRegistration);
        conflictFragment.setArguments(bundle);
        replaceFragment(conflictFragment);
    }

    public void hideKeyboard() {
        AndroidUtils.hideKeyboard(this);
    }

    /**
     * Shows invalid code message
     */
    public void showInvalidCode() {
        dismissWorkingDialog2();
        AndroidUtils.showToast(R.string.str_verification_code_is_incorrect);
    }

    /**
     * Shows the working dialog
     */
    public final void showWorkingDialog2() {
        // Dismissing first keeps repeated calls from leaving an earlier dialog on screen.
        dismissWorkingDialog2();
        progressDialog2 = ActivityLauncher.createProgressDialog(this, getString(R.string.str_working));
        progressDialog2.show();
    }

    /**
     * Dismiss working dialog used during server waits
     */
    public final void dismissWorkingDialog2() {
        // The reference is cleared only when the dialog was showing; a hidden dialog object is
        // kept.
        if (progressDialog2 != null && progressDialog2.isShowing()) {
            progressDialog2.dismiss();
            progressDialog2 = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissed on pause so the dialog is not left attached while the activity is in the
        // background.
        dismissWorkingDialog2();
    }

    @Override
    public void onBackPressed() {
        if (backAllowed || isFirstRegistration()) {
            super.onBackPressed();
        }
    }

    public void requestStartupPermissions() {
        dismissWorkingDialog2();
        // Must run before the removals below, or the country code for the profile step would be
        // lost.
        countryCode = ActivityLauncher.getPollStore().getRegisterCountryCode();
        ActivityLauncher.getPollStore().remove2("RegisterCountryCode");
        ActivityLauncher.getPollStore().remove2("RegisterNationalNumber");
        ActivityLauncher.getPrefStore().putLong2("PrefDeviceRegisterTime", System.currentTimeMillis());
        AndroidUtils.reportUserToCrashlytics();
        // Request code 0 is handled in onPermissionsHandled whatever the outcome.
        ActivityCompat.requestPermissions(this,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_CONTACTS"}, 0);
    }

    @Override
    public void onPermissionsHandled(int requestCode, Set<String> permissions) {
        // Code 1 comes from requestBasePermissions(1) in resetAndGoHome. An empty set continues
        // with the enterprise fetch; otherwise a toast is shown and the activity closes.
        if (requestCode == 1) {
            if (permissions.isEmpty()) {
                startPendingEnterpriseFetch();
            } else {
                AndroidUtils.showToastResource(R.string.str_provide_permissions_through_settings);
                finish();
            }
        } else if (requestCode == 0) {
            // Code 0 continues even if permissions were refused. The conflict screen with
            // unhandled false fetches enterprises; every other case goes to the profile step with
            // the saved countryCode.
            SyncService.INSTANCE.attachmentCache.initDirectories();
            // Pending enterprises are fetched only from the conflict fragment
            boolean isConflictFragment = getContentFragment() instanceof ResolveDeviceConflictFragment;
            if (isConflictFragment && !((ResolveDeviceConflictFragment) getContentFragment()).unhandled) {
                startPendingEnterpriseFetch();
            } else {
                Fragment fragment = new ProfileDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("countryCode", countryCode);
                fragment.setArguments(bundle);
                replaceFragment(fragment);
            }
        } else if (permissions.isEmpty() && requestCode == 1003) {
            // Code 1003 resumes its request only when the returned set is empty.
            resumeRequest(requestCode);
        }
    }

    public void startPendingEnterpriseFetch() {
        AndroidUtils.hideKeyboard((Activity) this);
        AndroidUtils.startNamedThread("getPendingEnterprise", new Runnable() {
            @Override
            public void run() {
                try {
                    // Sends the signed-in user's id and reads an int count followed by that many
                    // buffers, each turned into a ChatItem. For example, count 2 gives two
                    // enterprises, while a null response or a count of 0 or less gives an empty
                    // list.
                    Token poll = ActivityLauncher.getSingleUserId();
                    PacketBuilder writer = new PacketBuilder();
                    writer.appendId(poll);
                    DataInput response = HttpClient.requestWithTiming(Endpoints.getLoginEndpoint(), "v1/facetGetProposal", null, writer);
                    List<ChatItem> enterprises;
                    if (response != null) {
                        ByteReader reader = (ByteReader) response;
                        int count = reader.readInt();
                        if (count > 0) {
                            enterprises = new ArrayList<>(count);
                            for (int i = 0; i < count; i++) {
                                enterprises.add(FacetCentral.createFacet(reader.readBuffer()));
                            }
                        } else {
                            enterprises = Collections.emptyList();
                        }
                    } else {
                        enterprises = Collections.emptyList();
                    }
                    // The list or the home screen is opened on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A non-empty list opens the enterprise list; an empty one goes
                            // straight to login and home.
                            if (enterprises.size() > 0) {
                                EnterpriseListFragment listFragment = new EnterpriseListFragment();
                                Bundle bundle = new Bundle();
                                listFragment.setArguments(bundle);
                                listFragment.enterprises = enterprises;
                                replaceFragmentOf(RegisterActivity.this, listFragment);
                            } else {
                                resetAndGoHome();
                            }
                        }
                    });
                } catch (HttpException ex) {
                    // An HTTP failure is logged and treated like an empty list.
                    AppLogger.logIgnored(ex);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetAndGoHome();
                        }
                    });
                }
            }
        });
    }

    public static void replaceFragmentOf(RegisterActivity activity, Fragment listFragment) {
        activity.replaceFragment(listFragment);
    }

    public void resetAndGoHome() {
        // Login, the flush task, the home deep link and finish run only when
        // requestBasePermissions returns true. Otherwise nothing happens here and the code-1
        // branch of onPermissionsHandled continues.
        if (requestBasePermissions(1)) {
            AppLogger.startTrace();
            AppLogger.logInfo("SyncCentral.login");
            SyncService.INSTANCE.login();
            TaskExecutor.execute("SyncCentral.login", new FlushTask(), TaskExecutor.Priority.NORMAL);

            AndroidUtils.hideKeyboard((Activity) this);
            ActivityLauncher.openDeepLink(this, null);
            finish();
        }
    }

    public static void broadcastRegInfoEvent(Context context, int _action, String _errorCode,
                                         int _countryCode, long _nationalNumber) {
        // The extra keys must match what handleRegisterEvent reads. The broadcast is local, so
        // only receivers in this app get it.
        Intent intent = new Intent("RegEvent");
        intent.putExtra("Action", _action);
        intent.putExtra("ErrorCode", _errorCode);
        intent.putExtra("CountryCode", _countryCode);
        intent.putExtra("NationalNumber", _nationalNumber);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onBroadcast(Intent intent) {
        String action = intent.getAction();
        if ("RefreshFacet".equals(action)
                || "RefreshFacets".equals(action)) {
            // A refresh applies only while the enterprise list is the content fragment and its
            // adapter exists.
            Fragment fragment = getContentFragment();
            if (fragment instanceof EnterpriseListFragment) {
                EnterpriseListFragment listFragment = (EnterpriseListFragment) fragment;
                SelectableAdapter adapter = listFragment.adapter;
                if (adapter != null) {
                    adapter.refreshOnIdle();
                }
            }
        } else if ("LaunchMainActivity".equals(action)
                && ActivityLauncher.getPrefStore().getBoolean2("PrefRegUserDetail")) {
            // The chat socket opens as soon as the device is registered; registration is left
            // only once the profile step is done.
            ActivityLauncher.openDeepLink(this, null);
            finish();
        }
    }

    @Override
    public void handleActivityResult(int requestCode, Intent data) {
        super.handleActivityResult(requestCode, data);
        switch (requestCode) {
            case 1020:
                // Request 1020 carries a country ISO code from the picker, applied to the phone
                // entry screen if it is showing.
                String isoCode = data.getStringExtra("Selection");
                if (isoCode != null) {
                    if (getContentFragment() != null) {
                        if (getContentFragment() instanceof PhoneRegistrationFragment) {
                            ((PhoneRegistrationFragment) getContentFragment()).phoneSelector.setCountry(isoCode);
                        }
                    }
                }
                break;

            case 6709:
                // Request 6709 returns a picked photo file. Its name is committed under CachePhoto
                // even when the profile screen is not the one showing it.
                File output = FileResultHelper.fromIntent(data);
                if (output != null) {
                    ActivityLauncher.getFavoriteCache().putStringCommit("CachePhoto", output.getName());
                    Fragment fragment = getContentFragment();
                    if (fragment instanceof ProfileDetailFragment) {
                        ((ProfileDetailFragment) fragment).showPhoto(output);
                    }
                }
                break;

        }
    }

    @Override
    public boolean shouldRefreshOnResume() {
        return false;
    }
}
