/*
 * Provides a base activity that builds a toolbar, owns one local broadcast receiver, manages
 * alert, progress and working dialogs and toasts, and turns activity results into send items or
 * sync tasks. onCreate builds an IntentFilter, lets subclasses add actions through registerActions
 * and registerExtraActions, creates the toolbar, then registers the receiver; onDestroy
 * unregisters it and recycles cached bitmaps. Received intents go either to the StartActivity
 * relay or through onBroadcast, handleAction and onAfterBroadcast in that order. RPC progress
 * events are routed to ApiRequest handlers registered per endpoint, and subclasses receive
 * outcomes through empty hooks such as onTaskResult, onNetworkConnected and onLocalCallResult.
 */
package app.contact.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import contact.DataInput;
import app.token.Token;
import app.util.Utils;
import app.dialog.EmptyClickListenerOne;
import app.dialog.Tooltip;
import app.dialog.UpgradeClickListener;
import app.chat.send.AttachmentMessage;
import app.chat.send.DocumentItem;
import app.chat.send.GalleryBatch;
import app.chat.send.ImageItem;
import app.chat.send.LocationItem;
import app.chat.send.MessageSender;
import app.chat.send.PollItem;
import app.chat.send.VideoItem;
import app.chat.forward.ApiRequest;
import app.gallery.album.FileSelection;
import app.ui.util.ActivityLauncher;
import app.sync.model.SyncConstants;
import app.media.ComparablePlayable;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.sync2.TaskExecutor;
import app.util.asyncresult.AsyncResult;
import app.location.LocationManager;
import app.task.core.Task;
import app.task.send.PhoneDirQueryTask;
import app.sync.request.CachedResult;
import app.sync.request.FacetTransferAdminRequest;
import app.sync.task.SendPostTask;
import app.sync.task.UpdateValuesTask;
import app.ui.AndroidUtils;
import app.ui.AppLogger;

import com.lorvalix.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base activity with a custom toolbar, local broadcast handling, dialogs and
 * shared activity-result processing.
 */
@SuppressLint("Registered")
public class ActionBarActivityBase extends PermissionActivity implements
        ActionToolbar.ToolbarCallbacks {

    /**
     * Shared immutable sentinel; registerPageHandler compares pageHandlers to it by identity and
     * swaps in a private HashMap on first registration, so lookups before any registration just
     * return null.
     */
    public static Map<String, ApiRequest> emptyPages = Collections.emptyMap();

    /**
     * Created in onCreate through createToolbar; null before that.
     */
    public ActionToolbar toolbar;

    // Listens for local broadcasts such as login, network and RPC progress events
    public BroadcastReceiver receiver;

    // Last shown toast; reused to avoid stacking up identical messages.
    public Toast toast;
    /**
     * Set when an unauthorized status code arrives; from then on the receiver drops every
     * broadcast while the logout redirect runs.
     */
    public boolean loggedOut;
    /**
     * Optional; when null, menu clicks report unhandled and navigation clicks finish the activity.
     */
    public BaseMenuHandler menuHandler;
    /**
     * Tracks the confirm dialog on screen; handleAction and handleUnauthorized only show a new one
     * while this is null, and dismissAlertDialog clears it.
     */
    public AlertDialog alertDialog;
    /**
     * Non-cancelable dialog from showWorkingDialog, kept apart from progressDialog and not
     * dismissed in onStop.
     */
    public ProgressDialog workingDialog;
    /**
     * True between onResume and onPause; the StartActivity relay launches only while this is true.
     */
    public boolean resumed = false;
    /**
     * Filled by getBitmap2, one bitmap per icon; every bitmap is recycled in onDestroy.
     */
    public Map<AndroidUtils.TintedIcon, Bitmap> bitmapCache = new LinkedHashMap<>();
    public Tooltip flowController;
    /**
     * Camera output from createCameraUri; saved to instance state as an absolute path so it
     * survives recreation, and consumed by handleActivityResult.
     */
    public File photoFile;
    /**
     * Created by showProgress and reused to update its message while showing.
     */
    public ProgressDialog progressDialog;
    /**
     * Created lazily by putExtra; null means no extras have been stored.
     */
    public Map<String, Object> extras;
    /**
     * Class of the busy task in flight; while non-null startBusyTaskWithMessage refuses new tasks.
     */
    public Class pendingTaskClass;
    public ChatLauncher eventHandler = new ChatLauncher(this);
    /**
     * Maps an RPC endpoint name to its ApiRequest for progress dispatch.
     */
    public Map<String, ApiRequest> pageHandlers = emptyPages;
    /**
     * Set at the start of onDestroy.
     */
    public boolean destroyed;

    public ActionBarActivityBase() {
        new AsyncResult<Integer>() {
            @Override
            public void deliver(Integer value, Throwable err) {
                AndroidUtils.assertMainThread();
                findViewById(-1).setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * Returns false when either the single user id or the device id is missing. Otherwise shows a
     * confirm dialog and returns true when the upgrade marker is set, or else when the cached
     * phone number is invalid; the upgrade case wins when both hold.
     */
    public boolean checkUpgradeRequired() {
        if (ActivityLauncher.getSingleUserId() == null || ActivityLauncher.getDeviceId() == null) {
            return false;
        }
        if (SyncService.INSTANCE.upgradeMarker.upgraded) {
            this.alertDialog = ActivityLauncher.showConfirmDialog(this,
                    R.string.str_upgrade_version_advice,
                    new UpgradeClickListener(this,
                            R.string.str_upgrade_version_advice));
            return true;
        } else if (!ActivityLauncher.getFavoriteCache().getPhoneNumber().isValid()) {
            this.alertDialog = ActivityLauncher.showConfirmDialog(this,
                    R.string.str_update_your_phone_number_to_unlock_usage,
                    new UpgradeClickListener(this,
                            R.string.str_update_your_phone_number_to_unlock_usage));
            return true;
        }
        return false;
    }

    /**
     * Offline, shows a toast naming airplane mode when it is on and a generic connection message
     * otherwise, and returns false.
     */
    public boolean checkConnected() {
        if (!AndroidUtils.isNetworkAvailable()) {
            int msgId = AndroidUtils.isAirplaneModeOn() ? R.string.str_airplane_mode_is_on
                    : R.string.str_could_not_connect_to_internet;
            showToast(getString(msgId));
            return false;
        }
        return true;
    }

    /**
     * Any throwable from dismiss is logged and ignored; the field is cleared only after a dismiss
     * that returns normally.
     */
    public void dismissAlertDialog() {
        try {
            if (this.alertDialog != null) {
                this.alertDialog.dismiss();
                this.alertDialog = null;
            }
        } catch (Throwable t) {
            AppLogger.logIgnored(t);
        }
    }

    public void dismissProgressDialog() {
        try {
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }
        } catch (Throwable t) {
            AppLogger.logIgnored(t);
        }
    }

    /**
     * Unlike the other two dismiss methods, this one does not catch exceptions from dismiss.
     */
    public final void dismissWorkingDialog() {
        if (this.workingDialog != null) {
            this.workingDialog.dismiss();
            this.workingDialog = null;
        }
    }

    /**
     * Returns null when the container holds no fragment.
     */
    public final Fragment getContentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public void setMenuHandler(BaseMenuHandler menuHandler) {
        this.menuHandler = menuHandler;
    }

    public BaseMenuHandler getMenuHandler() {
        return this.menuHandler;
    }

    /**
     * Formats the string resource with args. If a progress dialog is already showing, only its
     * message changes; otherwise a new dialog replaces the field and is shown. Failures, including
     * a bad resource id, are logged and ignored.
     */
    public void showProgress(int resId, Object... args) {
        try {
            String message = getString(resId, args);

            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.setMessage(message);
            } else {
                this.progressDialog = ActivityLauncher.createProgressDialog(this, message);
                this.progressDialog.show();
            }
        } catch (Throwable t) {
            AppLogger.logIgnored(t);
        }
    }

    /**
     * Returns -1 when there is no handler or the handler has no menu id; onCreate passes this to
     * createToolbar.
     */
    public int getMenuId() {
        if (menuHandler != null && menuHandler.menuId != null) {
            return menuHandler.menuId;
        }
        return -1;
    }

    /**
     * Reads the ErrorCode byte, defaulting to 0. Status-type codes mark the activity logged out,
     * which silences the receiver, and post a LogoutRedirect on the main handler. Code 5 shows an
     * upgrade confirm only when no alert dialog is tracked; any other code is ignored.
     */
    public void handleUnauthorized(Intent intent) {
        byte errorCode = intent.getByteExtra("ErrorCode", (byte) 0);
        if (SyncConstants.isStatusType(errorCode)) {
            loggedOut = true;
            AndroidUtils.mainHandler
                    .post(new LogoutRedirect(this));
        } else if (errorCode == 5
                && this.alertDialog == null) {
            this.alertDialog = ActivityLauncher.showConfirmDialog(this,
                    R.string.str_upgrade_version_advice, new PostRefreshListener(this));
        }
    }

    public void createToolbar(int menuId) {
        // The activity serves as both the callbacks and the second argument of the toolbar, which
        // is attached to R.id.toolbarRoot.
        this.toolbar = new ActionToolbar((FrameLayout) findViewById(R.id.toolbarRoot), menuId, this, this);
    }

    public ActionToolbar getToolbar() {
        return this.toolbar;
    }

    /**
     * The cast is unchecked, so the caller picks T and a mismatch surfaces as ClassCastException
     * at the call site. Returns null when no extras exist or the key is absent.
     */
    @SuppressWarnings("unchecked")
    public <T> T getExtra(String key) {
        if (this.extras == null) {
            return null;
        }
        return (T) this.extras.get(key);
    }

    /**
     * Creates a uniquely named temporary .jpg in the public Pictures directory, making the
     * directory when missing, stores it in photoFile and returns a uri from
     * AndroidUtils.getFileUri. An IOException is logged and yields null, as does a file that does
     * not exist after creation.
     */
    public Uri createCameraUri() {
        File path;
        try {
            path = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!path.exists()) {
                path.mkdir();
            }

            this.photoFile = File.createTempFile(AndroidUtils.generateRandomId(), ".jpg", path);
            if (this.photoFile.exists()) {
                return AndroidUtils.getFileUri(this, this.photoFile);
            }
        } catch (IOException ex) {
            AppLogger.logError(ex, "Cannot create new camera file");
        }
        return null;
    }

    /**
     * Keys are prefixed with the runtime simple class name, so each subclass gets its own
     * namespace: a subclass FooActivity reading key "recent" reads "FooActivity.recent".
     */
    public List<String> getStringList(String key) {
        return ActivityLauncher.getPrefStore().getStringList(
                getClass().getSimpleName() + "." + key);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Runs on the UI thread. If the previous toast is still shown with the same text it is kept,
     * so repeated messages do not stack; otherwise the previous toast is cancelled and a new
     * centered toast is made and stored.
     */
    public void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean foundSame = false;
                Toast duplicate = toast;
                Utils.assertTrue(AndroidUtils.isOnMainThread());
                if (duplicate != null) {
                    try {
                        // Assumes the toast view is a LinearLayout whose first child is a
                        // TextView; any exception while reading it counts as a different message.
                        if (duplicate.getView().isShown()
                                && ((TextView) ((LinearLayout) duplicate.getView()).getChildAt(0)).getText()
                                .toString().equals(msg)) {
                            foundSame = true;
                        }
                    } catch (Exception ignore) {
                    }
                    if (!foundSame) {
                        duplicate.cancel();
                    }
                }

                if (!foundSame) {
                    duplicate = AndroidUtils.makeCenteredToast(msg);
                }

                toast = duplicate;
            }
        });
    }

    /**
     * Dismisses any existing working dialog first so only one exists; it is non-cancelable and
     * stays until dismissWorkingDialog.
     */
    public final void showWorkingDialog() {
        dismissWorkingDialog();
        this.workingDialog = new ProgressDialog(this);
        this.workingDialog.setCancelable(false);
        this.workingDialog.setMessage(getResources().getString(R.string.str_working));
        this.workingDialog.show();
    }

    /**
     * Final: results other than RESULT_OK, including cancellations, are dropped here, so
     * handleActivityResult sees only successful results.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        handleActivityResult(requestCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back goes to default handling only when the container is empty or holds a
        // BaseToolbarFragment that hides the toolbar; any other fragment makes the press do
        // nothing here.
        Fragment innerView = getSupportFragmentManager().findFragmentById(getFragmentContainerId());
        if (innerView == null
                || innerView instanceof BaseToolbarFragment && !((BaseToolbarFragment) innerView).shouldShowToolbar()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AndroidUtils.updateScreenMetrics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only leaf items go to the menu handler, with a "not implemented" toast when unhandled;
        // true is returned in every case, so the item always counts as consumed.
        if (item.getSubMenu() == null) {
            boolean handled = menuHandler != null && menuHandler.handleMenuItem(item);
            if (!handled) {
                showToast(getString(R.string.str_not_implemented));
            }
        }
        return true;
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        // Clears the tracked flag set in onCreateContextMenu.
        if (menuHandler != null) {
            menuHandler.tracked = false;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public final void onCreate(android.os.Bundle savedInstanceState) {
        // Screen capture blocking is applied to the window before super.onCreate runs.
        if (ActivityLauncher.getPrefStore().isBlockScreenCapture()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        super.onCreate(savedInstanceState);

        // Base actions handled by handleAction, plus the two StartActivity actions handled by the
        // relay in the receiver.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("LoginUnauthorized");
        intentFilter.addAction("NetworkConnected");
        intentFilter.addAction("NetworkDisconnected");
        intentFilter.addAction("RefreshSingle");
        intentFilter.addAction("RpcProgressStart");
        intentFilter.addAction("RpcProgressEnd");
        intentFilter.addAction("ProfilePhotoUploadComplete");
        intentFilter.addAction("LocalCallStart");
        intentFilter.addAction("LocalCallEnd");
        intentFilter.addAction("StartActivity");
        intentFilter.addAction("StartActivityResult");

        // Subclasses add their own actions here; the second hook also sees the saved state.
        registerActions(intentFilter);
        registerExtraActions(intentFilter, savedInstanceState);

        createToolbar(getMenuId());
        this.flowController = new Tooltip(this);
        this.receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Checked first so nothing runs once a logout is under way.
                if (loggedOut) {
                    return;
                }

                // isDestroyed exists only from API 17, hence the version guard.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                        && isDestroyed()) {
                    return;
                }

                // Relay intents carry a target class in argToActivity and an inner intent in
                // localCallResultIntent. The launch happens only while resumed, and only in the
                // activity whose id equals localCallCallerId, or in any resumed activity when the
                // inner intent sets IgnoreCallerId.
                if ("StartActivity".equals(intent.getAction())
                        || "StartActivityResult".equals(intent.getAction())) {
                    long callerId = intent.getLongExtra("localCallCallerId", 0L);
                    try {
                        // A missing inner intent makes getBooleanExtra throw, which lands in the
                        // catch below and is logged.
                        Intent intentMutant = intent.getParcelableExtra("localCallResultIntent");
                        boolean fromModal = intentMutant.getBooleanExtra("IgnoreCallerId", false);
                        if ((getActivityId() == callerId
                                || fromModal)
                                && resumed) {
                            Class targetActivity = (Class) intent
                                    .getSerializableExtra("argToActivity");
                            Intent realTarget = new Intent(context, targetActivity);

                            // All extras of the inner intent are copied onto the intent that is
                            // actually started.
                            realTarget.putExtras(intentMutant);
                            if ("StartActivity".equals(intent.getAction())) {
                                startActivity(realTarget);
                            } else if ("StartActivityResult".equals(intent.getAction())) {
                                // Request code defaults to 0 when the extra is absent.
                                int requestCode = intent.getIntExtra("RequestCode", 0);
                                startActivityForResult(realTarget, requestCode);
                            }
                        }
                    } catch (Exception ex) {
                        AppLogger.logError(ex,
                                "ActionBarActivityBase.onReceive.StartActivity");
                    }
                } else {
                    try {
                        // Order matters: onBroadcast sees every non-relay intent before
                        // handleAction, and onAfterBroadcast runs after both.
                        // IllegalStateException is logged as ignored; any other exception is
                        // logged and shows the oops toast.
                        onBroadcast(intent);

                        handleAction(intent);

                        onAfterBroadcast();
                    } catch (IllegalStateException ignore) {
                        AppLogger.logIgnored(ignore);
                    } catch (Exception ex) {
                        AppLogger.logError(ex, "ActionBarActivityBase.onReceive, intent = " + intent);
                        showToastRes(R.string.str_oops);
                    }
                }
            }
        };

        onPrepareReceivers();
        // Registered only after the receiver, toolbar and onPrepareReceivers are set up, so no
        // broadcast reaches a half-built activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, intentFilter);

        // Restores the camera file path written by onSaveInstanceState.
        if (savedInstanceState != null) {
            String photoFilePath = savedInstanceState.getString("photoFile");
            if (photoFilePath != null) {
                this.photoFile = new File(photoFilePath);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        if (menuHandler != null) {
            // tracked stays true while the menu is open and is reset at once if the handler added
            // no items.
            menuHandler.tracked = true;
            menuHandler.onCreateContextMenu(menu, view, menuInfo);
            if (menu.size() <= 0) {
                menuHandler.tracked = false;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Bitmaps are recycled here, so nothing may draw from bitmapCache after destruction.
        this.destroyed = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
        for (Bitmap bitmap : bitmapCache.values()) {
            bitmap.recycle();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With debug reports enabled in preferences, volume-down opens a flush-log confirmation
        // with a dashboard button and consumes the key; otherwise the key gets default handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN

                && ActivityLauncher.getPrefStore().isDebugReportEnabled()) {

            AlertDialog.OnClickListener positiveDismiss = new ConfirmDismissListener(this);
            AlertDialog.OnClickListener negativeDismiss = new SimpleDismissListener(this);
            AlertDialog.OnDismissListener neutralDismiss = new DismissDialogListener(this);

            AlertDialog.OnClickListener clickNeutral = new DebugDashboardListener(this);

            ActivityLauncher.showAlertWithNeutral(this, getString(R.string.str_flush_log_confirmation),
                    positiveDismiss, negativeDismiss, neutralDismiss,
                    getString(R.string.str_dashboard), clickNeutral
            );
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns false without a handler, and unlike onContextItemSelected shows no toast in that
        // case.
        boolean handled = false;
        if (menuHandler != null) {
            handled = menuHandler.handleMenuItem(item);
            if (!handled) {
                showToast(getString(R.string.str_not_implemented));
            }
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // With the default true, every resume requests base permissions with request code 1;
        // onPermissionsHandled then finishes on denial or calls showDialog(1).
        boolean shouldRefresh = shouldRefreshOnResume();
        if (shouldRefresh) {
            requestBasePermissions(1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore at the end of onCreate.
        if (photoFile != null) {
            outState.putString("photoFile", photoFile.getAbsolutePath());
        }
    }

    @Override
    public void onStop() {
        // Cancels the toast and dismisses the alert and progress dialogs; the working dialog is
        // left as it is.
        if (this.toast != null) {
            this.toast.cancel();
        }
        dismissAlertDialog();
        dismissProgressDialog();

        super.onStop();
    }

    @Override
    public void onTitleClick() {
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // When no activity handles the intent, a dialog explains this, but only on the main
        // thread; off it the exception is swallowed.
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException ex) {
            if (AndroidUtils.isOnMainThread()) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.str_no_activity_found_to_handle_intent))
                        .setNegativeButton(getString(R.string.str_cancel), new EmptyClickListenerOne()).
                        show();
            }
        }
    }

    /**
     * A null value removes the key, so getExtra returns null for both absent and removed keys.
     */
    public void putExtra(String key, Object value) {
        if (this.extras == null) {
            this.extras = new HashMap<>();
        }

        if (value == null) {
            this.extras.remove(key);
        } else {
            this.extras.put(key, value);
        }
    }

    /**
     * Empty hook for adding actions to the receiver's filter before registration.
     */
    public void registerActions(IntentFilter filter) {
    }

    public void registerExtraActions(IntentFilter filter, Bundle savedInstanceState) {
    }

    public void handleAction(Intent intent) {
        // LocalCallStart and LocalCallEnd are acted on only when localCallCallerId, default 0,
        // equals this activity's id. Actions not listed here, such as ones subclasses register,
        // fall through and are left to onBroadcast.
        switch (intent.getAction()) {
            case "NetworkConnected":
                onNetworkConnected();
                break;
            case "NetworkDisconnected":
                onNetworkDisconnected();
                break;
            case "LocalCallStart": {
                if (intent.getLongExtra("localCallCallerId", 0L) == getActivityId()) {
                    onLocalCallStart();
                }
                break;
            }
            case "LocalCallEnd": {
                if (intent.getLongExtra("localCallCallerId", 0L) == getActivityId()) {
                    onLocalCallResult(intent
                            .getParcelableExtra("localCallResultIntent"));
                }
                break;
            }
            // Ends the busy task tracking: clearing pendingTaskClass lets startBusyTaskWithMessage
            // accept new tasks.
            case "ProfilePhotoUploadComplete":
                pendingTaskClass = null;
                dismissProgressDialog();
                break;
            case "RefreshSingle":
                // Prompts about an invalid phone number only when no alert dialog is already
                // tracked, so repeated refreshes do not stack dialogs.
                if (!ActivityLauncher.getFavoriteCache().getPhoneNumber().isValid()
                        && alertDialog == null) {
                    alertDialog = ActivityLauncher.showConfirmDialog(this,
                            R.string.str_update_your_phone_number_to_unlock_usage,
                            new PostRefreshListener(this));
                }
                break;
            case "LoginUnauthorized":
                handleUnauthorized(intent);
                break;
            case "RpcProgressStart": {
                // Caller id defaults to 0; both RPC events use Rpc as the endpoint name and
                // RpcProgressId as the token.
                long progressCallerId = intent.getLongExtra("RpcCallerId", 0L);
                String endpoint = intent.getStringExtra("Rpc");
                String token = intent.getStringExtra("RpcProgressId");
                onRpcProgressStart(progressCallerId, endpoint, token);
                break;
            }
            case "RpcProgressEnd": {
                long progressCallerId = intent.getLongExtra("RpcCallerId", 0L);
                String endpoint = intent.getStringExtra("Rpc");
                String token = intent.getStringExtra("RpcProgressId");
                String result = intent.getStringExtra("RpcComplete");
                onRpcProgressEnd(progressCallerId, endpoint, token, result, intent);
                break;
            }
        }
    }

    public void onNetworkConnected() {
    }

    public void onNetworkDisconnected() {
    }

    @Override
    public void onDismiss() {

    }

    /**
     * Called before handleAction for every broadcast except the StartActivity relays.
     */
    public void onBroadcast(Intent intent) {
    }

    @Override
    public void onMenuRefreshed(Menu menu) {
    }

    /**
     * Called after handleAction returns without throwing.
     */
    public void onAfterBroadcast() {
    }

    /**
     * Called just before the receiver is registered.
     */
    public void onPrepareReceivers() {
    }

    public void onLocalCallStart() {
    }

    public void onLocalCallResult(Intent intent) {
    }

    @Override
    public void onPermissionsHandled(int requestCode, Set<String> denied) {
        super.onPermissionsHandled(requestCode, denied);
        // Runs for every permission result, whether or not anything was denied.
        SyncCentral.ensureDeviceDetails();
        // Any denial for request code 1, the onResume request, shows a settings hint and finishes
        // the activity; denials for other codes are ignored. With nothing denied, the request code
        // goes to showDialog with no arguments.
        if (!denied.isEmpty()) {
            if (requestCode == 1) {
                AndroidUtils.showToastResource(R.string.str_provide_permissions_through_settings);
                finish();
            }
        } else {
            showDialog(requestCode, new Object[0]);
        }
    }

    @Override
    public void onNavigationClick() {
        // The handler receives android.R.id.home; without a handler the activity finishes.
        if (this.menuHandler != null) {
            if (!this.menuHandler.handleItemId(android.R.id.home)) {
                showToast(getString(R.string.str_not_implemented));
            }
        } else {
            finish();
        }
    }

    /**
     * Dispatches in stages. Code 1075 only enqueues a phone directory query. The camera codes
     * 1070/1076 and 1001/1003 are handled next even when data is null, using photoFile as the
     * capture output. Only after that does null data stop processing, and the switch maps
     * remaining codes to send items for onTaskResult, sync tasks or launcher calls.
     */
    public void handleActivityResult(int requestCode, Intent data) {
        if (requestCode == 1075) {
            SyncService.INSTANCE.downloadQueue.enqueue(new PhoneDirQueryTask(true));
            return;
        }

        // Null unless a subclass overrides getSendOptions; passed into every send item built
        // below.
        final ComparablePlayable sendOptions = getSendOptions();

        // A non-empty FileSelection wins and its first file is sent as an image. Without a
        // selection, 1076 sends photoFile directly and keeps the field, while 1070 clears it and
        // opens the media collector with that photo. An empty selection, or no selection and no
        // photoFile, falls through, so 1076 can still reach the GalleryBatch case below.
        if (requestCode == 1070
                || requestCode == 1076) {
            FileSelection response = null;
            if (data != null) {
                response = data.getParcelableExtra("Selection");
            }

            if (response != null) {
                if (response.size() > 0) {
                    onTaskResult(new ImageItem(Uri.fromFile(response.getFile(0)), sendOptions), null);
                    return;
                }
            } else if (this.photoFile != null) {
                File fileSave = this.photoFile;
                if (requestCode == 1076) {
                    onTaskResult(new ImageItem(Uri.fromFile(fileSave), sendOptions), null);
                    return;
                }

                this.photoFile = null;
                response = new FileSelection(true);
                response.files.add(fileSave);
                ActivityLauncher.openMediaCollector(this, "", requestCode, response);
                return;
            }
        }

        // 1001 sends the captured photo; 1003 makes it the profile image, taking argBundleExtras
        // from the launching intent when the result carries no data. photoFile is cleared first so
        // a repeated result cannot reuse it; neither code matches the switch below.
        if (requestCode == 1001
                || requestCode == 1003) {
            if (this.photoFile != null) {
                File fileSave = this.photoFile;
                this.photoFile = null;
                if (requestCode == 1001) {
                    onTaskResult(new ImageItem(Uri.fromFile(fileSave), sendOptions), null);
                } else {
                    if (data == null) {
                        data = getIntent();
                    }
                    acceptProfileImage(fileSave, data != null ? data.getBundleExtra("argBundleExtras") : null);
                }
            }
        }

        // Every case below reads extras, so a result without data ends here.
        if (data == null) {
            return;
        }

        switch (requestCode) {
            case 1002:
            case 1048:
                // The profile photo is the first picked picture.
                acceptProfileImage(new GalleryBatch(data, sendOptions)
                        .getFirstFile(), data.getBundleExtra("argBundleExtras"));
                return;
            case 1016:
            case 1039:
                onTaskResult(new PollItem(data, sendOptions), data);
                return;
            case 1045:
                // Each of the three string extras is parsed to a token before the shared post is
                // handled.
                ActivityLauncher.handleSharedPost(this,
                        ActivityLauncher.pollIdFromString(data.getStringExtra("EvraLioId")),
                        ActivityLauncher.pollIdFromString(data.getStringExtra("ChatId")),
                        ActivityLauncher.pollIdFromString(data.getStringExtra("Selection")), null);
                return;
            case 1058: {
                // Only the first selected id becomes the new admin; the request is skipped when
                // either parse yields null.
                Token[] adminIds = ActivityLauncher.parseIds(data
                        .getStringArrayExtra("Selection"));
                Token groupId = ActivityLauncher.pollIdFromString(data
                        .getStringExtra("FacetId"));
                if (adminIds != null && groupId != null) {
                    new FacetTransferAdminRequest(getActivityId(), groupId, adminIds[0]).send();
                }
                return;
            }
            case 1005:
            case 1026:
            case 1064:
            case 1076:
                onTaskResult(new GalleryBatch(data, sendOptions), null);
                return;
            case 1010:
            case 1011:
            case 1040: {
                // With a PollId, the votes are applied to that poll; without one, the same extras
                // describe a post sent together with its votes through SendPostTask.
                Token id = ActivityLauncher.pollIdFromString(data.getStringExtra("PollId"));
                int[] indexes = data.getIntArrayExtra("IndexList");
                String[] selectedMixes = data.getStringArrayExtra("FieldValueMixList");
                String[] pollMixes = data.getStringArrayExtra("FieldValueMixDirtyFields");
                Token[] toSubscribers = ActivityLauncher.parseIds(data
                        .getStringArrayExtra("SyncIds"));
                if (id != null) {
                    // A locked vote needs location access before it can be changed
                    if (SyncService.INSTANCE.visibilityFacade.channelVisibility.isRestrictedFor(id)
                            && !LocationManager.checkLocationSettings(this)
                            && !LocationManager.hasValidLocation()) {
                        return;
                    }
                    if (indexes != null) {
                        // Only 1040 reaches this branch: it toggles all vote mixes in one
                        // background task. 1010 and 1011 update votes one by one below.
                        if (requestCode != 1010 && requestCode != 1011) {
                            TaskExecutor.execute("PollUtils.togglePollVoteMix",
                                    new UpdateValuesTask(id, indexes, selectedMixes, pollMixes),
                                    TaskExecutor.Priority.NORMAL
                            );
                            return;
                        }
                        // Pairs indexes[i] with selectedMixes[i]: indexes {2, 5} with mixes {"a",
                        // "b"} gives updatePollVote(id, 2, "a") then updatePollVote(id, 5, "b"),
                        // so selectedMixes must be at least as long as indexes.
                        for (int i = 0; i < indexes.length; i++) {
                            ActivityLauncher.updatePollVote(id, indexes[i], selectedMixes[i]);
                        }
                    }
                    return;
                }
                Token artId = ActivityLauncher.pollIdFromString(data
                        .getStringExtra("EvraLioId"));
                Token facetId = ActivityLauncher.pollIdFromString(data
                        .getStringExtra("ChatId"));
                Token msgFacetId = ActivityLauncher.pollIdFromString(data
                        .getStringExtra("msgFacetToSingleId"));

                SyncService.postNormal(
                        "EvraLioUtils.sendPollWithVote",
                        new SendPostTask(artId, indexes, selectedMixes, facetId,
                                msgFacetId, toSubscribers));
                return;
            }
            case 1022:
                onTaskResult(new LocationItem(data, sendOptions), null);
                return;
            case 1023:
                onTaskResult(new AttachmentMessage(data.getData(), sendOptions), null);
                return;
            case 1025:
                onTaskResult(new DocumentItem(data.getData(), sendOptions), null);
                return;
            case 1031:
            case 1032: {
                String outputPath = data.getStringExtra("outputPath");
                File file = new File(outputPath);
                byte mediaType = data.getByteExtra("requestCode", (byte) -1);
                // The media type travels in the requestCode byte extra: 36 sends outputPath as an
                // image, 35 as a video, and any other value, including the default -1, is dropped.
                if (mediaType == 36) {
                    onTaskResult(new ImageItem(Uri.fromFile(file), sendOptions), null);
                    return;
                }
                if (mediaType == 35) {
                    onTaskResult(new VideoItem(file, sendOptions), null);
                }
                return;
            }
            case 1063: {
                Token pollId = ActivityLauncher.pollIdFromString(data.getStringExtra("PollId"));
                Token[] selection = ActivityLauncher.parseIds(data.getStringArrayExtra("Selection"));
                // The message is forwarded to the first selected id only; a null selection does
                // nothing.
                if (selection != null) {
                    SyncService.INSTANCE.visibilityFacade.channelVisibility.forwardMessage(this, data, pollId, selection[0]);
                }
                return;
            }
            case 1004:
                onTaskResult(new VideoItem(data.getData(), sendOptions), null);
                return;
            case 1006:
            case 1007: {
                Token[] selection = ActivityLauncher.parseIds(data.getStringArrayExtra("Selection"));
                if (selection != null) {
                    // 1006 maps to action 61 and 1007 to 62, sent with this activity's id.
                    int action = requestCode == 1006 ? 61 : 62;
                    ActivityLauncher.sendSelection(getActivityId(), (byte) action, selection, null);
                }
                return;
            }
            default:
                return;
        }
    }

    public void showToastRes(final int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Resource ids of 0 or below show nothing, so callers can pass -1 for no message.
                if (resId > 0) {
                    showToast(getResources().getString(resId));
                }
            }
        });
    }

    public final void onRpcProgressStart(long progressCallerId, String name, String progressId) {
        ApiRequest page = pageHandlers.get(name);
        // Only the handler registered for this endpoint reacts, and only to calls made by this
        // activity.
        if (page != null && progressCallerId == getActivityId()) {
            page.markWorking(progressId);
        }
    }

    public final void onRpcProgressEnd(long progressCallerId, String name, String progressId, String result, Intent intent) {
        ApiRequest page = pageHandlers.get(name);
        if (page != null && progressCallerId == getActivityId()) {
            // page.callback was set to this activity by registerPageHandler, so this dismisses
            // this activity's progress dialog.
            page.callback.dismissProgressDialog();
            // On success the cached response for the endpoint and progressId is taken from the RPC
            // manager: none calls handle with null input, a successful one calls handle with its
            // value, and a failed one goes to handleResult.
            if ("success".equals(result)) {
                CachedResult cached = SyncService.INSTANCE.rpcManager.takeResponse(page.endpoint, progressId);
                if (cached == null) {
                    page.handle(intent, (DataInput) null);
                } else if (cached.success) {
                    page.handle(intent, (DataInput) cached.value);
                } else {
                    page.handleResult(intent, cached);
                }
            } else {
                // Automatic calls skip the toast. Airplane mode takes precedence over the result
                // text; "timeout" and "noInternet" have their own messages and anything else gets
                // a generic one. onRetry runs whether or not a toast was shown.
                if (!intent.getBooleanExtra("Auto", false)) {
                    int resId = -1;
                    if (AndroidUtils.isAirplaneModeOn()) {
                        resId = R.string.str_airplane_mode_is_on;
                    } else {
                        switch (result) {
                            case "timeout":
                                resId = R.string.str_connection_time_out_please_try_again;
                                break;
                            case "noInternet":
                                resId = R.string.str_could_not_connect_to_internet;
                                break;
                            default:
                                resId = R.string.str_service_not_reachable_please_try_later;
                                break;
                        }
                    }
                    AndroidUtils.showToast(resId);
                }
                page.onRetry();
            }
        }
    }

    /**
     * Posts an ImageAttachTask to the sync service; CropLauncher holds the activity only through a
     * weak reference, so the pending callback does not keep it reachable.
     */
    public void acceptProfileImage(File selectedMedia, Bundle extras) {
        ImageAttachTask task = new ImageAttachTask(selectedMedia);
        WeakReference<ActionBarActivityBase> view = new WeakReference<ActionBarActivityBase>(this);
        SyncService.postWithCallback("ActionBarActivityBase.onAcceptProfileImage", task, new CropLauncher(view, task, extras));
    }

    public void showDialog(int requestCode, Object... args) {
        ActivityLauncher.launchForRequest(this, requestCode, args);
    }

    public void putStringList(String key, Collection<String> values) {
        // Uses the same class-name-prefixed key scheme as getStringList.
        ActivityLauncher.getPrefStore().putStringList(getClass().getSimpleName() + "." + key, values);
    }

    /**
     * Caches one tinted bitmap per icon for the activity's lifetime; returned bitmaps are recycled
     * in onDestroy.
     */
    public Bitmap getBitmap2(AndroidUtils.TintedIcon icon) {
        Bitmap bitmap = bitmapCache.get(icon);
        if (bitmap == null) {
            bitmap = AndroidUtils.getTintedBitmapFromIcon(getResources(), icon);
            bitmapCache.put(icon, bitmap);
        }
        return bitmap;
    }

    public void startBusyTask(Task task) {
        startBusyTaskWithMessage(R.string.str_working, task);
    }

    public void startBusyTaskWithMessage(int stringId, Task task) {
        // Refused silently while another busy task is pending and with a toast when offline.
        // Otherwise the task's class is recorded, progress is shown and the task is enqueued; in
        // this class only ProfilePhotoUploadComplete clears the record.
        if (this.pendingTaskClass == null && checkConnected()) {
            this.pendingTaskClass = task.getClass();
            showProgress(stringId);
            SyncService.INSTANCE.downloadQueue.enqueue(task);
        }
    }

    /**
     * Receives each send item built by handleActivityResult; the intent is non-null only for poll
     * items, codes 1016 and 1039.
     */
    public void onTaskResult(MessageSender items, Intent intent) {
    }

    public ComparablePlayable getSendOptions() {
        return null;
    }

    public void showFragment(BaseToolbarFragment f, boolean wrapBackstack) {
        // Clears the back stack before adding, and uses the class name as the tag.
        commitFragment(R.id.fragment_container, f, f.getClass().getName(), wrapBackstack, true);
    }

    public void addFragment(int containerId, BaseToolbarFragment f, String tag) {
        // Adds without clearing and without a back stack entry.
        commitFragment(containerId, f, tag, false, false);
    }

    /**
     * Commit to a target fragment container.
     */
    public void commitFragment(int containerId, BaseToolbarFragment f, String tag, boolean wrapBackstack, boolean clearEntries) {
        FragmentManager fm = getSupportFragmentManager();
        if (clearEntries) {
            // pop all back-stack
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // add rather than replace, so fragments already in the container stay underneath the new
        // one.
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(containerId, f, tag);
        List<Fragment> fragments = fm.getFragments();
        int count = fragments == null ? 0 : fragments.size();
        // With wrapBackstack, the transaction goes on the back stack only when the manager already
        // holds fragments, so the first fragment is never placed there.
        if (wrapBackstack && count > 0) {
            // add to the back stack unless it is the first fragment
            ft.addToBackStack(tag);
        }
        ft.commit();
        // Runs the commit synchronously, so the fragment is attached when this method returns.
        fm.executePendingTransactions();
    }

    public void registerPageHandler(ApiRequest page) {
        // The immutable sentinel cannot take entries, so a HashMap replaces it on first
        // registration.
        if (this.pageHandlers == emptyPages) {
            this.pageHandlers = new HashMap<>();
        }
        page.callback = this;
        // A second handler for the same endpoint replaces the first.
        this.pageHandlers.put(page.endpoint, page);
    }

    public boolean shouldRefreshOnResume() {
        // Default makes every resume request base permissions.
        return true;
    }

    /**
     * Returns the fragment container id used as the default place for fragments.
     */
    public int getFragmentContainerId() {
        // onBackPressed looks up this id, while getContentFragment and showFragment always use
        // R.id.fragment_container, so an override changes only back handling.
        return R.id.fragment_container;
    }

}
