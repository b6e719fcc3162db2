package app.ui.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.sync.request.GroupUpdateRequest;
import app.library.tree.ItemList;
import app.library.tree.SourceItem;
import app.aliases.ModuleIcons;
import app.db.roster.RosterFilter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.BrowserLauncher;
import app.contact.activity.ChatLauncher;
import app.contact.activity.MuteAction;
import app.contact.activity.MuteConfirmListener;
import app.contact.activity.PermissionActivity;
import app.db.roster.RosterBase;
import app.dialog.CheckBoxConfirmListener;
import app.dialog.CheckedCallback;
import app.dialog.DismissProgressRunnable;
import app.dialog.EmptyClickListenerOne;
import app.dialog.ShowProgressRunnable;
import app.emoji.TextLengthUtils;
import app.endpoint.Endpoints;
import app.form.logic.Marker;
import app.form.mapping.FormJsonParser;
import app.gallery.album.FileSelection;
import app.http.HttpClient;
import app.http.HttpResult;
import app.http.ResponseStatus;
import app.media.ComparablePlayable;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.serialization.JsonObject;
import app.sync.model.SyncConstants;
import app.sync.model.TableBridge;
import app.sync.model.Tagged;
import app.sync.request.BrowseChannelRpc;
import app.sync.request.ChannelBrowserRpc;
import app.sync.request.DeepLinkRequest;
import app.sync.request.EnterpriseContactsRequest;
import app.sync.request.GroupExitRpc;
import app.sync.request.PreviewByLinkRequest;
import app.sync.request.SingleUpdateRequest;
import app.sync.request.SingleUpdateRosterRequest;
import app.sync2.Module;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.util.SortedStringSet;
import contact.ContactId;
import contact.DataInput;

import c.h.f.b.q0.picker.MultiChoiceDialog;
import c.h.f.b.q0.picker.PickerDialog;
import c.h.f.b.q0.picker.SingleChoiceDialog;
import com.weltatix.model.enterprise.EnterpriseSetupException;

import com.lorvalix.R;
import com.lorvalix.service.network.rpc.HttpException;
import com.lorvalix.view.acceptor.invite.InviteLinkActivity;
import com.lorvalix.view.browser.media.image.BrowserImagePager;
import com.lorvalix.view.chat.receipts.ChatMessageInfoActivity;
import com.lorvalix.view.login.ChangePhoneNumberActivity;
import com.lorvalix.view.main.MainActivity;
import com.lorvalix.view.selector.camera.SelectorCamera;
import com.lorvalix.view.selector.contact.ContactSelector;
import com.lorvalix.view.selector.main.SelectorMain;
import com.lorvalix.view.selector.media.collector.SelectorMediaCollector;
import com.lorvalix.view.selector.media.gallery.SelectorMediaGallery;
import com.lorvalix.view.selector.single.SelectorSingle;

import java.io.BufferedReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.io.ByteArrayInputStream;
import contact.ListSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Static facade the screens and services reach the session, the stores, ids, permissions,
 * dialogs and the other screens through.
 *
 * Ids travel as text: a Token is written with Token.toText and read back with
 * Token.parseTokenOrNull, in intents, bundles, content values and preferences alike.
 */
public class ActivityLauncher {

    /**
     * The platform object, under the four names the code reads it by; TableBridge.install sets
     * them all to the same instance.
     */
    public static TableBridge jsonLogger;
    public static TableBridge jsonAdapter;
    public static TableBridge instance;
    public static TableBridge platform;

    /**
     * The form's open popup; whoever shows one stores it here so the next one can dismiss it.
     */
    public static PopupWindow popupWindow;


    /**
     * Texts and colours the form fields read; set from the resources by loadLabels when the app
     * starts.
     */
    public static String pollTitleKey;
    public static String pollSortKey;
    public static String pollFilterKey;
    public static String currentFilter;
    public static String webTextHint;
    public static String hintText;
    public static String alternateHintText;
    public static String lastPollId;
    public static String pollImageKey;
    public static int defaultPollLimit;
    public static int maxPollOptions;

    /**
     * Measures of the report table cells: a minimum width, a maximum width and the width of the
     * "more" icon. The table view holder sets them once its font and icon are known.
     */
    public static int pendingCount;
    public static int pendingCount2;
    public static int pollRefreshInterval;

    public static LocalPrefs prefStore;
    public static SelfPrefs selfPrefs;
    public static DevicePrefs devicePrefs;

    // region Session and stores

    /**
     * Settings and other local values of the app.
     */
    public static synchronized LocalPrefs getPrefStore() {
        if (prefStore == null) {
            prefStore = new LocalPrefs();
        }
        return prefStore;
    }

    /**
     * The signed-in user's own profile values.
     */
    public static synchronized SelfPrefs getFavoriteCache() {
        if (selfPrefs == null) {
            selfPrefs = new SelfPrefs();
        }
        return selfPrefs;
    }

    /**
     * Ids of this device's registration and the number being registered.
     */
    public static synchronized DevicePrefs getPollStore() {
        if (devicePrefs == null) {
            devicePrefs = new DevicePrefs();
        }
        return devicePrefs;
    }

    /**
     * Id of the signed-in user, saved at registration; null before it.
     */
    public static Token getSingleUserId() {
        return pollIdFromString(getPollStore().getString2("SingleId"));
    }

    /**
     * Same id as getSingleUserId: the user's own single id.
     */
    public static Token getMyId() {
        return getSingleUserId();
    }

    public static ContactId getDeviceId() {
        return ContactId.of(getPollStore().getString2("DeviceId"));
    }

    /**
     * True once registration has saved both the user id and the device id.
     */
    public static boolean isSessionReady() {
        return getSingleUserId() != null && getDeviceId() != null;
    }

    /**
     * Ends the session: the stored values of all three stores are erased and the stores are made
     * again on next use, so the registration that follows starts from nothing.
     */
    public static synchronized void clearCaches() {
        getPrefStore().clear2();
        getFavoriteCache().clear2();
        getPollStore().clear2();
        prefStore = null;
        selfPrefs = null;
        devicePrefs = null;
    }

    // endregion

    // region Ids

    public static Token pollIdFromString(String text) {
        return Token.parseTokenOrNull(text);
    }

    public static Token getIdFromString(String text) {
        return Token.parseTokenOrNull(text);
    }

    public static Token parseJid(String text) {
        return Token.parseTokenOrNull(text);
    }

    /**
     * An id kept as a file name (as the cache files are named) is its text.
     */
    public static Token jidFromFile(String fileName) {
        return Token.parseTokenOrNull(fileName);
    }

    public static String getPollKey(Token id) {
        return Token.toText(id);
    }

    /**
     * A null array gives null; null or empty entries stay null.
     */
    public static Token[] parseIds(String[] texts) {
        if (texts == null) {
            return null;
        }
        Token[] ids = new Token[texts.length];
        for (int i = 0; i < texts.length; i++) {
            ids[i] = Token.parseTokenOrNull(texts[i]);
        }
        return ids;
    }

    public static String[] toIdStrings(Token[] ids) {
        if (ids == null) {
            return null;
        }
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            texts[i] = Token.toText(ids[i]);
        }
        return texts;
    }

    public static Token parseJidExtra(Intent intent, String key) {
        return Token.parseTokenOrNull(intent.getStringExtra(key));
    }

    public static Token[] getPollIdsExtra(Intent intent, String key) {
        return parseIds(intent.getStringArrayExtra(key));
    }

    public static Token getIdFromBundle(Bundle bundle, String key) {
        return bundle == null ? null : Token.parseTokenOrNull(bundle.getString(key));
    }

    public static void putEncodedUserExtra(Intent intent, String key, Token id) {
        intent.putExtra(key, Token.toText(id));
    }

    public static void putTokenExtra(Intent intent, String key, Token id) {
        intent.putExtra(key, Token.toText(id));
    }

    public static void putIdToIntent(Intent intent, String key, Token id) {
        intent.putExtra(key, Token.toText(id));
    }

    public static void putEncodedUsersExtra(Intent intent, String key, Token[] ids) {
        intent.putExtra(key, toIdStrings(ids));
    }

    public static void putTokensExtra(Intent intent, String key, Token[] ids) {
        intent.putExtra(key, toIdStrings(ids));
    }

    public static void putEncodedUser(Bundle bundle, String key, Token id) {
        bundle.putString(key, Token.toText(id));
    }

    public static void putIdToBundle(Bundle bundle, String key, Token id) {
        bundle.putString(key, Token.toText(id));
    }

    public static void putJid(Bundle bundle, String key, Token id) {
        bundle.putString(key, Token.toText(id));
    }

    public static void putJid(ContentValues values, String column, Token id) {
        values.put(column, Token.toText(id));
    }

    public static void putToken(ContentValues values, String column, Token id) {
        values.put(column, Token.toText(id));
    }

    // endregion

    // region Byte data

    /**
     * Reader over the packet format PacketBuilder writes.
     */
    public static ByteReader readBuffer(byte[] bytes) {
        return new ByteReader(ByteBuffer.wrap(bytes));
    }

    public static DataInput newReader(byte[] bytes) {
        return readBuffer(bytes);
    }

    /**
     * The text as UTF-8, gzip compressed; null for null.
     */
    public static byte[] gzipCompress(String text) throws IOException {
        if (text == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        gzip.write(text.getBytes(StandardCharsets.UTF_8));
        gzip.close();
        return bytes.toByteArray();
    }

    /**
     * Reverse of gzipCompress over a ListSerializer list: the list's items.
     */
    public static String[] splitGzipLines(byte[] gzipped) throws IOException {
        if (gzipped == null) {
            return null;
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzipped));
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            text.write(buffer, 0, n);
        }
        in.close();
        List<String> lines = ListSerializer.parseList(new String(text.toByteArray(), StandardCharsets.UTF_8));
        return lines.toArray(new String[0]);
    }

    // endregion

    // region Permissions

    /**
     * Runtime permissions each request code needs; the codes are the ones PermissionDialog explains.
     * 1 is the set every screen checks on resume.
     */
    public static String[] permissionsFor(int requestCode) {
        switch (requestCode) {
            case 1027:
                return new String[]{Manifest.permission.READ_CONTACTS};
            case 1001:
            case 1003:
            case 1070:
            case 1076:
                return new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            case 1004:
            case 1032:
                return new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
            case 1022:
            case 1038:
            case 1067:
                return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            case 1024:
                return new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            case 1069:
            case 1079:
                return new String[]{Manifest.permission.CALL_PHONE};
            case 1002:
            case 1005:
            case 1023:
            case 1025:
            case 1026:
            case 1028:
            case 1034:
            case 1048:
            case 1072:
            case 1:
                return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            default:
                return new String[0];
        }
    }

    public static String[] getMissingPermissions(Context context, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    /**
     * Only checks; nothing is asked.
     */
    public static boolean checkPermissions(int requestCode) {
        return getMissingPermissions(platformContext(), permissionsFor(requestCode)).length == 0;
    }

    public static boolean hasPermission(int requestCode) {
        return checkPermissions(requestCode);
    }

    /**
     * True when the request code's permissions are granted. Otherwise Android is asked for them
     * and false is returned; the screen hears the answer in onPermissionsHandled under the same
     * request code.
     */
    public static boolean ensureGranted(Activity activity, int requestCode) {
        if (activity instanceof PermissionActivity) {
            return ((PermissionActivity) activity).requestBasePermissions(requestCode);
        }
        String[] missing = getMissingPermissions(activity, permissionsFor(requestCode));
        if (missing.length == 0) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing, requestCode);
        return false;
    }

    public static boolean checkPermission(Activity activity, int requestCode) {
        return ensureGranted(activity, requestCode);
    }

    // endregion

    // region Dialogs

    public static AlertDialog showAlert(Activity activity, String message, DialogInterface.OnClickListener positive,
                                        DialogInterface.OnClickListener negative, DialogInterface.OnDismissListener dismiss) {
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positive)
                .setNegativeButton(R.string.str_cancel, negative)
                .setOnDismissListener(dismiss)
                .show();
    }

    /**
     * As showAlert, with a third button labelled neutralText.
     */
    public static AlertDialog showAlertWithNeutral(Activity activity, String message, DialogInterface.OnClickListener positive,
                                                   DialogInterface.OnClickListener negative, DialogInterface.OnDismissListener dismiss,
                                                   String neutralText, DialogInterface.OnClickListener neutral) {
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positive)
                .setNegativeButton(R.string.str_cancel, negative)
                .setNeutralButton(neutralText, neutral)
                .setOnDismissListener(dismiss)
                .show();
    }

    /**
     * Message with OK and Cancel; only OK runs the listener.
     */
    public static AlertDialog showConfirmDialog(Activity activity, int messageRes, DialogInterface.OnClickListener positive) {
        return new AlertDialog.Builder(activity)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, positive)
                .setNegativeButton(R.string.str_cancel, new EmptyClickListenerOne())
                .show();
    }

    /**
     * Delete confirmation with a "delete for everyone" check box, shown when showCheckBox is set
     * and usable when enabled is; the callback receives its state on OK.
     */
    public static AlertDialog showConfirmDialog(Activity activity, int titleRes, boolean showCheckBox, boolean enabled,
                                                CheckedCallback callback) {
        CheckBox checkBox = new CheckBox(activity);
        checkBox.setText(R.string.str_delete_for_everyone);
        checkBox.setEnabled(enabled);
        checkBox.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
        int gap = (int) activity.getResources().getDimension(R.dimen.default_gap);
        FrameLayout frame = new FrameLayout(activity);
        frame.setPadding(gap, gap, gap, 0);
        frame.addView(checkBox);
        return new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setView(frame)
                .setPositiveButton(android.R.string.ok, new CheckBoxConfirmListener(callback, checkBox))
                .setNegativeButton(R.string.str_cancel, new EmptyClickListenerOne())
                .show();
    }

    public static AlertDialog showStringDialog(Activity activity, int messageRes, DialogInterface.OnClickListener positive) {
        return showConfirmDialog(activity, messageRes, positive);
    }

    public static AlertDialog showStringDialog(Activity activity, String message, DialogInterface.OnClickListener positive) {
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positive)
                .setNegativeButton(R.string.str_cancel, new EmptyClickListenerOne())
                .show();
    }

    /**
     * A plain list; the listener gets the index tapped.
     */
    public static AlertDialog showItemsDialog(Activity activity, String title, String[] items, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(items, listener)
                .show();
    }

    public static PickerDialog showChoiceDialog(ActionBarActivityBase activity, String title, String[] items, int checkedIndex,
                                                boolean cancelableOutside, PickerDialog.OnSelectListener selectListener,
                                                PickerDialog.OnRemoveListener removeListener) {
        PickerDialog dialog = new SingleChoiceDialog(activity, title, items, checkedIndex, cancelableOutside, selectListener, removeListener);
        dialog.show();
        return dialog;
    }

    /**
     * As showChoiceDialog, with the title and the choices given as string resources.
     */
    public static PickerDialog showIndexedChoice(ActionBarActivityBase activity, int titleRes, int[] itemRes, int checkedIndex,
                                                 PickerDialog.OnSelectListener selectListener) {
        String[] items = new String[itemRes.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = activity.getString(itemRes[i]);
        }
        return showChoiceDialog(activity, activity.getString(titleRes), items, checkedIndex, true, selectListener, null);
    }

    public static PickerDialog showMultiChoiceDialog(Activity activity, String title, String header, String[] items, int[] checkedIndexes,
                                                     boolean cancelableOutside, PickerDialog.OnRemoveListener removeListener,
                                                     PickerDialog.OnConfirmListener confirmListener) {
        PickerDialog dialog = new MultiChoiceDialog(activity, title, header, items, checkedIndexes, cancelableOutside, removeListener, confirmListener);
        dialog.show();
        return dialog;
    }

    /**
     * Made but not shown; a null message gives a dialog without one.
     */
    public static ProgressDialog createProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(message);
        return dialog;
    }

    /**
     * Runs the task on the service thread. A progress dialog appears only if the task is still
     * running after delayMs, and goes away when it ends.
     */
    public static void showCancellableProgress(FragmentActivity activity, Runnable task, int delayMs) {
        ProgressDialog dialog = createProgressDialog(activity, activity.getString(R.string.str_working));
        WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
        WeakReference<ProgressDialog> dialogRef = new WeakReference<>(dialog);
        Runnable showProgress = new ShowProgressRunnable(activityRef, dialogRef);
        AndroidUtils.mainHandler.postDelayed(showProgress, delayMs);
        SyncService.postHigh("ActivityLauncher.showCancellableProgress", new DismissProgressRunnable(
                new WeakReference<>(task), new WeakReference<>(AndroidUtils.mainHandler),
                new WeakReference<>(showProgress), activityRef, dialogRef));
    }

    /**
     * Toast naming the enterprise error code, followed by its arguments.
     */
    public static void showEnterpriseError(int code, String... args) {
        for (EnterpriseSetupException.ErrorCode errorCode : EnterpriseSetupException.ErrorCode.values()) {
            if (errorCode.code == code) {
                AndroidUtils.showToastMessage(new EnterpriseSetupException(errorCode, args).getMessage());
                return;
            }
        }
        AndroidUtils.showToast(R.string.str_oops_please_try_later);
    }

    /**
     * Asks for how long to mute the conversation (the RECENT_TIME_LABELS choices) and whether its
     * notifications still show; OK hands both to the mute action.
     */
    public static AlertDialog showMuteDialog(Activity activity, Token conversation, MuteAction muteAction) {
        String[] labels = new String[SyncConstants.RECENT_TIME_LABELS.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = activity.getString(SyncConstants.RECENT_TIME_LABELS[i]);
        }
        CheckBox checkBox = new CheckBox(activity);
        checkBox.setText(R.string.str_show_notifications);
        int gap = (int) activity.getResources().getDimension(R.dimen.default_gap);
        FrameLayout frame = new FrameLayout(activity);
        frame.setPadding(gap, 0, gap, 0);
        frame.addView(checkBox);
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.str_mute)
                .setSingleChoiceItems(labels, 0, null)
                .setView(frame)
                .setPositiveButton(android.R.string.ok, new MuteConfirmListener(muteAction, conversation, checkBox))
                .setNegativeButton(R.string.str_cancel, new EmptyClickListenerOne())
                .show();
    }

    /**
     * The mute item offers the opposite of the conversation's current state.
     */
    public static void updateMuteMenuItem(Token conversation, MenuItem item) {
        if (item != null) {
            item.setTitle(SyncCentral.isMuted(conversation) ? R.string.str_unmute : R.string.str_mute);
        }
    }

    // endregion

    // region Views

    /**
     * A mutable copy of the drawable tinted with the colour resource; null stays null.
     */
    public static Drawable tintDrawable(Drawable drawable, int colorRes, Context context) {
        if (drawable == null) {
            return null;
        }
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tinted, ContextCompat.getColor(context, colorRes));
        return tinted;
    }

    public static Drawable getTintedDrawable(int drawableRes, int colorRes, Context context) {
        return tintDrawable(ContextCompat.getDrawable(context, drawableRes), colorRes, context);
    }

    /**
     * Text laid out from the start side of the locale, so right-to-left text lines up on the right.
     */
    public static void setRtlTextDirection(TextView view) {
        if (view != null) {
            view.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
    }

    public static void setViewMargins(View view, int start, int top, int end, int bottom) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(start, top, end, bottom);
        params.setMarginStart(start);
        params.setMarginEnd(end);
        view.setLayoutParams(params);
    }

    public static View setPaddingStart(View view, int padding) {
        return AndroidUtils.setPaddingStart(view, padding);
    }

    /**
     * Same padding at the start and the end; top and bottom are kept.
     */
    public static void applyHorizontalPadding(View view, int padding) {
        view.setPaddingRelative(padding, view.getPaddingTop(), padding, view.getPaddingBottom());
    }

    /**
     * Same padding on all four sides.
     */
    public static void applyTextPadding(View view, int padding) {
        view.setPadding(padding, padding, padding, padding);
    }

    /**
     * Adds one page indicator dot of the given size to the row and returns it; a selected dot is
     * shown disabled, the others enabled.
     */
    public static ImageView addBulletCircle(int size, LinearLayout row) {
        ImageView dot = new ImageView(row.getContext());
        GradientDrawable enabled = new GradientDrawable();
        enabled.setShape(GradientDrawable.OVAL);
        enabled.setColor(ContextCompat.getColor(row.getContext(), R.color.bkg_transparent_3));
        GradientDrawable disabled = new GradientDrawable();
        disabled.setShape(GradientDrawable.OVAL);
        disabled.setColor(ContextCompat.getColor(row.getContext(), R.color.color_primary));
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_enabled}, enabled);
        states.addState(new int[0], disabled);
        dot.setImageDrawable(states);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(size / 2, 0, size / 2, 0);
        row.addView(dot, params);
        return dot;
    }

    /**
     * The image is flipped in right-to-left layouts, so arrows keep pointing the reading way.
     */
    public static void setMirroredImage(ImageView view, int drawableRes) {
        view.setImageResource(drawableRes);
        view.setScaleX(AndroidUtils.isRtlLayout() ? -1f : 1f);
    }

    // endregion

    // region Text

    /**
     * Sets the text with the emoji drawn as images, at the view's text size.
     */
    public static void setEmojiText(TextView view, CharSequence text) {
        view.setText(TextLengthUtils.createSpannable(view.getContext(), text, 0, (int) view.getTextSize(), false));
    }

    /**
     * The text with its markup applied (see applyMarkup); null gives empty text.
     */
    public static SpannableStringBuilder toSpannable(String text, boolean hideMarkers) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
        applyMarkup(builder, hideMarkers);
        return builder;
    }

    /**
     * Marks up the text in place: *bold*, _italic_ and ~strike~, each within one line. Edited
     * text keeps its marker characters; shown text (hideMarkers) has them removed. Spans from an
     * earlier pass are replaced, so this can run after every edit.
     */
    public static void applyMarkup(SpannableStringBuilder text, boolean hideMarkers) {
        for (MarkupSpan span : text.getSpans(0, text.length(), MarkupSpan.class)) {
            text.removeSpan(span);
        }
        for (StrikeMarkupSpan span : text.getSpans(0, text.length(), StrikeMarkupSpan.class)) {
            text.removeSpan(span);
        }
        int i = 0;
        while (i < text.length()) {
            char marker = text.charAt(i);
            int end = marker == '*' || marker == '_' || marker == '~' ? findMarkupEnd(text, i, marker) : -1;
            // A marker counts only at a word start, closed on the same line with text between.
            if (end < 0 || (i > 0 && Character.isLetterOrDigit(text.charAt(i - 1)))) {
                i++;
                continue;
            }
            Object span = marker == '*' ? new MarkupSpan(Typeface.BOLD)
                    : marker == '_' ? new MarkupSpan(Typeface.ITALIC) : new StrikeMarkupSpan();
            if (hideMarkers) {
                text.delete(end, end + 1);
                text.delete(i, i + 1);
                text.setSpan(span, i, end - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                i = end - 1;
            } else {
                text.setSpan(span, i + 1, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                i = end + 1;
            }
        }
    }

    private static int findMarkupEnd(CharSequence text, int start, char marker) {
        for (int j = start + 1; j < text.length(); j++) {
            char c = text.charAt(j);
            if (c == '\n') {
                return -1;
            }
            if (c == marker) {
                return j > start + 1 && !Character.isWhitespace(text.charAt(j - 1)) ? j : -1;
            }
        }
        return -1;
    }

    public static class MarkupSpan extends StyleSpan {
        public MarkupSpan(int style) {
            super(style);
        }
    }

    public static class StrikeMarkupSpan extends StrikethroughSpan {
    }

    // endregion

    // region Screens

    /**
     * Opens the main screen; a deep link code is handed on to it, and it opens the link.
     */
    public static void openDeepLink(Activity activity, String deepLinkCode) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (deepLinkCode != null) {
            intent.putExtra("DeepLinkToken", deepLinkCode);
        }
        activity.startActivity(intent);
    }

    /**
     * Opens the chat picker for a share or forward action; params carries what is shared. A
     * request code of -1 expects no result. stubMainActivity marks a start from outside the app,
     * with no main screen behind it.
     */
    public static void openSelectorMain(Activity activity, int requestCode, String action, String[] params,
                                        boolean stubMainActivity) {
        Intent intent = new Intent(activity, SelectorMain.class);
        intent.putExtra("Action", action);
        intent.putExtra("Params", params);
        intent.putExtra("StubMainActivity", stubMainActivity);
        startForResult(activity, intent, requestCode);
    }

    /**
     * Forwards a chat: the picker chooses where it goes.
     */
    public static void appendLink(Activity activity, Token chatId, String action) {
        Intent intent = new Intent(activity, SelectorMain.class);
        intent.putExtra("Action", action);
        putEncodedUserExtra(intent, "ChatId", chatId);
        activity.startActivity(intent);
    }

    public static void forwardChannel(Activity activity, Token chatId, String action) {
        appendLink(activity, chatId, action);
    }

    /**
     * Forwards messages of a chat, by row id, to the chats the picker returns.
     */
    public static void forwardMessages(Activity activity, Token chatId, long[] messageRowIds) {
        Intent intent = new Intent(activity, SelectorMain.class);
        intent.putExtra("Action", "ForwardMessages");
        putEncodedUserExtra(intent, "ChatId", chatId);
        intent.putExtra("Selection", messageRowIds);
        activity.startActivity(intent);
    }

    /**
     * Opens the chat through the activity's chat launcher; fromShare marks a chat opened to share
     * into. The last flag (set when a followed channel's card is tapped) changes nothing in how the
     * chat screen opens.
     */
    public static void openChat(ActionBarActivityBase activity, Token chatId, boolean fromShare, boolean fromChannelCard) {
        ChatLauncher launcher = activity.eventHandler;
        launcher.conversation = chatId;
        launcher.fromShare = fromShare;
        launcher.run();
    }

    /**
     * Contact picker for members (or hosts) of a group; ids already in are left out. For a new
     * group the picked contacts go on to the group creator. The result comes back as 1012.
     */
    public static void startSingleSelector(ActionBarActivityBase activity, Token[] existingIds, boolean hosts,
                                           boolean groupCreator) {
        Intent intent = new Intent(activity, SelectorSingle.class);
        intent.putExtra("SelectorType", hosts ? 3 : 1);
        intent.putExtra("SingleSelect", false);
        intent.putExtra("IsGroupCreator", groupCreator);
        intent.putExtra("Title", activity.getString(hosts ? R.string.str_select_hosts : R.string.str_select_members));
        putEncodedUsersExtra(intent, groupCreator ? "Selection" : "FilterSingleIds", existingIds);
        activity.startActivityForResult(intent, 1012);
    }

    /**
     * Single contact picker of the given selector type, inside the enterprise facetId.
     */
    public static void startContactPicker(ActionBarActivityBase activity, int selectorType, int requestCode,
                                          Token[] showOnlyIds, Token facetId) {
        Intent intent = new Intent(activity, SelectorSingle.class);
        intent.putExtra("SelectorType", selectorType);
        intent.putExtra("SingleSelect", true);
        intent.putExtra("RequestCode", requestCode);
        intent.putExtra("Title", activity.getString(R.string.str_select_contact));
        if (showOnlyIds != null) {
            putEncodedUsersExtra(intent, "ShowOnlySyncIds", showOnlyIds);
        }
        putEncodedUserExtra(intent, "FacetId", facetId);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Read and delivery receipts of one message (chatId and its row id) or of a poll.
     */
    public static void openMessageInfo(Activity activity, Token chatId, long messageRowId, Token pollId) {
        Intent intent = new Intent(activity, ChatMessageInfoActivity.class);
        putEncodedUserExtra(intent, "ChatId", chatId);
        putEncodedUserExtra(intent, "PollId", pollId);
        intent.putExtra("MsgRowId", messageRowId);
        activity.startActivity(intent);
    }

    /**
     * Registration run again to move the account to a new number.
     */
    public static void openChangePhone(Activity activity, boolean clearTop) {
        Intent intent = new Intent(activity, ChangePhoneNumberActivity.class);
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        activity.startActivity(intent);
    }

    /**
     * Invite link screen of a group, channel, post or enterprise; allowRevoke offers revoking it.
     */
    public static void openInviteLink(Activity activity, Token chatId, boolean allowRevoke) {
        activity.startActivity(inviteLinkIntent(activity, chatId, allowRevoke));
    }

    /**
     * From work running for a screen: the screen with that caller id opens the invite link.
     */
    public static void openInviteLink(long callerId, Token chatId, boolean allowRevoke) {
        SyncService.INSTANCE.loadTracker.broadcastStartActivity(callerId, InviteLinkActivity.class,
                inviteLinkIntent(platformContext(), chatId, allowRevoke), -1);
    }

    private static Intent inviteLinkIntent(Context context, Token chatId, boolean allowRevoke) {
        Intent intent = new Intent(context, InviteLinkActivity.class);
        putEncodedUserExtra(intent, "ChatId", chatId);
        intent.putExtra("AllowRevoke", allowRevoke);
        return intent;
    }

    /**
     * Lets the user review the picked files before they are sent; the result comes back under the
     * same request code.
     */
    public static void openMediaCollector(Activity activity, String title, int requestCode, FileSelection selection) {
        Intent intent = new Intent(activity, SelectorMediaCollector.class);
        intent.putExtra("Title", title);
        intent.putExtra("RequestCode", requestCode);
        intent.putExtra("Selection", selection);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the screen class with the extras given, if any.
     */
    public static void openScreen(Activity activity, Class screen, Bundle extras) {
        Intent intent = new Intent(activity, screen);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivity(intent);
    }

    /**
     * Hands the file to another app through the system share sheet.
     */
    public static void shareFile(Activity activity, File file, String message) {
        Intent intent = AndroidUtils.createShareIntent(activity, file, message);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.str_share)));
    }

    /**
     * The place on a map app; the title labels the pin.
     */
    public static void openMap(Context context, double latitude, double longitude, String title) {
        String label = title == null ? "" : "(" + Uri.encode(title) + ")";
        Uri uri = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude + label);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Takes a photo with the camera app into target (a new picture file when null). The extras
     * come back with the result through the activity's own intent, since the camera returns none.
     * Without the camera permissions they are asked for first, and the capture runs once granted.
     */
    public static void openImageCapture(final ActionBarActivityBase activity, final int requestCode, final Bundle extras,
                                        final File target) {
        if (!activity.requestBasePermissions(requestCode)) {
            activity.pendingRequests.put(requestCode, new Runnable() {
                @Override
                public void run() {
                    openImageCapture(activity, requestCode, extras, target);
                }
            });
            return;
        }
        if (extras != null) {
            activity.getIntent().putExtra("argBundleExtras", extras);
        }
        Uri output;
        if (target == null) {
            output = activity.createCameraUri();
        } else {
            activity.photoFile = target;
            output = AndroidUtils.getFileUri(activity, target);
        }
        if (output == null) {
            activity.showToastRes(R.string.str_oops_please_try_later);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts what a request code stands for; its result comes back to the activity under the same
     * code (see ActionBarActivityBase.handleActivityResult). Missing permissions are asked for
     * first and the request runs once they are granted. args[0] may carry the extras bundle (camera)
     * or the title (gallery).
     */
    public static void launchForRequest(final ActionBarActivityBase activity, final int requestCode, final Object... args) {
        if (!activity.requestBasePermissions(requestCode)) {
            activity.pendingRequests.put(requestCode, new Runnable() {
                @Override
                public void run() {
                    launchForRequest(activity, requestCode, args);
                }
            });
            return;
        }
        Object first = args != null && args.length > 0 ? args[0] : null;
        Intent intent;
        switch (requestCode) {
            case 1001:
            case 1003:
            case 1070:
            case 1076:
                openImageCapture(activity, requestCode, first instanceof Bundle ? (Bundle) first : null, null);
                return;
            case 1002:
            case 1005:
            case 1026:
            case 1034:
            case 1048:
            case 1064:
                intent = new Intent(activity, SelectorMediaGallery.class);
                intent.putExtra("RequestCode", requestCode);
                if (first instanceof String) {
                    intent.putExtra("Title", (String) first);
                } else if (first instanceof Bundle) {
                    intent.putExtra("argBundleExtras", (Bundle) first);
                }
                break;
            case 1031:
            case 1032:
                intent = new Intent(activity, SelectorCamera.class);
                intent.putExtra("RequestCode", requestCode);
                break;
            case 1004:
                intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                break;
            case 1023:
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("audio/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                break;
            case 1025:
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                break;
            default:
                AppLogger.logErrorWithMessage("ActivityLauncher.launchForRequest", "No screen for request code %d", requestCode);
                activity.showToastRes(R.string.str_not_implemented);
                return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    private static void startForResult(Activity activity, Intent intent, int requestCode) {
        if (requestCode == -1) {
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    // endregion

    // region Server commands

    /**
     * Sets one of the user's own profile values (op 11 name, 12 status, 15 phone number) on the
     * server; auto marks a call the user did not start, whose failure stays silent.
     */
    public static void enqueueByteCommand(long callerId, byte op, String value, boolean auto) {
        new SingleUpdateRequest(callerId, op, value, auto).send();
    }

    /**
     * Changes the user's roster: the contacts go into (or, by rosterType, out of) a list such as
     * blocked (61) or unblocked (62); 63 deletes the contact.
     */
    public static void runTaskWithRecipients(long callerId, byte rosterType, Token[] memberIds, Token contact) {
        new SingleUpdateRosterRequest(callerId, rosterType, memberIds, contact).send();
    }

    public static void sendSelection(long callerId, byte rosterType, Token[] memberIds, Token contact) {
        runTaskWithRecipients(callerId, rosterType, memberIds, contact);
    }

    public static void unblockContact(long callerId, byte rosterType, Token[] memberIds, Token contact) {
        runTaskWithRecipients(callerId, rosterType, memberIds, contact);
    }

    public static void launch(long callerId, byte rosterType, Token[] memberIds, Token contact) {
        runTaskWithRecipients(callerId, rosterType, memberIds, contact);
    }

    /**
     * Looks up what a deep link code points to (a group, channel, post or enterprise).
     */
    public static void runWithName(long callerId, String link) {
        new PreviewByLinkRequest(callerId, link).send();
    }

    /**
     * Asks the server for the chat's invite link; revoke replaces it with a new one.
     */
    public static void fetchInviteLink(long callerId, Token chatId, boolean revoke) {
        new DeepLinkRequest(callerId, chatId, revoke).send();
    }

    /**
     * The enterprise's contacts holding one of the roles; the answer comes back as eventCode.
     */
    public static void runTaskWithOptions(long callerId, Token enterpriseId, int eventCode, SortedStringSet roles,
                                          boolean ignoreInactive, Bundle cellPath, ComparablePlayable pollVote) {
        new EnterpriseContactsRequest(callerId, enterpriseId, eventCode, roles, ignoreInactive, cellPath, pollVote).send();
    }

    /**
     * Searches the channel's posts; the extras go back with the answer.
     */
    public static void executeWithExtras(long callerId, Token channelId, String query, Bundle cellPath, Intent extras) {
        new BrowseChannelRpc(callerId, channelId, query, cellPath, extras == null ? new Intent() : extras).send();
    }

    /**
     * Loads the list of public channels to browse.
     */
    public static void executeForId(long callerId) {
        new ChannelBrowserRpc(callerId).send();
    }

    public static void findPoll(ActionBarActivityBase activity) {
        executeForId(activity.getActivityId());
    }

    // endregion

    // region Device

    /**
     * Registers this device for the phone number and saves the user and device ids the server
     * gives back. regMode 0 is a new registration, 2 moves the account from another device.
     */
    public static HttpResult registerDevice(int countryCode, long nationalNumber, byte regMode) {
        PacketBuilder body = new PacketBuilder();
        body.appendInt(countryCode);
        body.appendLong(nationalNumber);
        body.appendByte(regMode);
        body.appendString(AndroidUtils.getBuildInfo());
        StringBuilder about = new StringBuilder();
        appendDeviceInfo(about, ", ");
        body.appendString(about.toString());
        try {
            ByteReader reply = (ByteReader) HttpClient.requestWithTiming(Endpoints.getLoginEndpoint(), "v1/register", null, body);
            Token singleId = reply.readId();
            ContactId deviceId = reply.readContact();
            String name = reply.readString();
            if (singleId == null || deviceId == null) {
                return new HttpResult(ResponseStatus.INVALID_RESPONSE);
            }
            getPollStore().saveIds(singleId, deviceId);
            if (name != null) {
                getFavoriteCache().putStringCommit("CacheName", name);
            }
            return new HttpResult(ResponseStatus.SUCCESS);
        } catch (HttpException ex) {
            String message = ex.body == null ? ex.getMessage() : new String(ex.body, StandardCharsets.UTF_8);
            switch (ex.statusCode) {
                case 0:
                    return new HttpResult(ResponseStatus.COULD_NOT_CONNECT, message);
                case 401:
                case 403:
                    return new HttpResult(ResponseStatus.NOT_AUTHORIZED, message);
                case 409:
                    return new HttpResult(ResponseStatus.CONFLICT, message);
                default:
                    return new HttpResult(ResponseStatus.UNKNOWN_HTTP_CODE, message);
            }
        } catch (RuntimeException ex) {
            // A reply shorter than the ids it should hold.
            AppLogger.logError(ex, "ActivityLauncher.registerDevice");
            return new HttpResult(ResponseStatus.INVALID_RESPONSE, ex.getMessage());
        }
    }

    /**
     * One "name = value" entry per line part, each followed by the separator.
     */
    public static void appendDeviceInfo(StringBuilder builder, String separator) {
        builder.append("Device Manufacturer = ").append(Build.MANUFACTURER).append(separator);
        builder.append("Device Model = ").append(Build.MODEL).append(separator);
        builder.append("Android Version = ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(')').append(separator);
        builder.append("App Build = ").append(AndroidUtils.getBuildInfo()).append(separator);
    }

    // endregion

    // region Labels and lists

    /**
     * Reads the shared labels in the current language: the invalid-value error, the count suffix
     * of a date list ("3 dates"), what audio and signature values show as, the input hints, the
     * today and yesterday labels, and the tip colours.
     */
    public static void loadLabels(Context context) {
        pollTitleKey = context.getString(R.string.str_invalid_value);
        pollSortKey = context.getString(R.string.str_dates);
        pollFilterKey = context.getString(R.string.str_audio);
        currentFilter = context.getString(R.string.str_signature);
        webTextHint = context.getString(R.string.str_tap_to_load);
        hintText = context.getString(R.string.str_enter_value);
        alternateHintText = context.getString(R.string.str_select_value);
        lastPollId = context.getString(R.string.str_today);
        pollImageKey = context.getString(R.string.str_yesterday);
        defaultPollLimit = ContextCompat.getColor(context, R.color.bkg_primary);
        maxPollOptions = ContextCompat.getColor(context, R.color.syncapp_text_1);
    }

    /**
     * The user's roster list of that kind (61 blocked profiles, 62 blocked presence, 63 single
     * contacts, 65 groups, 106 enterprises).
     */
    public static Tagged getPollTheme(byte kind) {
        for (Module module : SyncService.INSTANCE.getModules()) {
            if (module instanceof RosterBase && ((RosterBase) module).kind == kind) {
                return ((RosterBase) module).getFilter();
            }
        }
        throw new IllegalArgumentException("No roster of kind " + kind);
    }

    public static Tagged getComponent(byte kind) {
        return getPollTheme(kind);
    }

    public static Tagged getSet(byte kind) {
        return getPollTheme(kind);
    }

    /**
     * True while an update of the user's own profile value (11 name, 12 status) is on its way.
     */
    public static boolean isSingleUpdateEnabled(byte op) {
        return SyncService.INSTANCE.rpcManager.isPending("v1/singleUpdate", String.valueOf(op));
    }

    // endregion

    // region More screens and commands

    /**
     * Contact picker with a title and subtitle. selectContact returns the picked contact instead
     * of opening its chat; forwardChannel picks a channel to forward to.
     */
    public static void openContactSelector(Activity activity, String title, String subtitle, Token chatId,
                                           boolean selectContact, boolean forwardChannel) {
        Intent intent = new Intent(activity, ContactSelector.class);
        intent.putExtra("Title", title);
        intent.putExtra("SubTitle", subtitle);
        intent.putExtra("SelectContact", selectContact);
        intent.putExtra("ForwardChannel", forwardChannel);
        intent.putExtra("Action", selectContact || forwardChannel);
        putEncodedUserExtra(intent, "ChatId", chatId);
        activity.startActivityForResult(intent, 101);
    }

    /**
     * Leaves the group or channel on the server.
     */
    public static void reportPollView(long callerId, Token groupId) {
        new GroupExitRpc(callerId, groupId).send();
    }

    // endregion

    // region Polls

    /**
     * Poll definition from its JSON text; bad JSON throws.
     */
    public static Marker parseEvraLioJson(String json) {
        return FormJsonParser.parseItem(new JsonObject(json));
    }

    /**
     * As parseEvraLioJson, but text that cannot be read is logged and gives null.
     */
    public static Marker parseEvraLioSafe(String json) {
        try {
            return parseEvraLioJson(json);
        } catch (RuntimeException ex) {
            jsonLogger.logError(ex, "ActivityLauncher.parseEvraLioSafe, json = %s", json);
            return null;
        }
    }

    /**
     * The poll as held in memory or in the poll store; null when it is in neither.
     */
    public static PollState getPoll(Token pollId) {
        return (PollState) SyncService.INSTANCE.dbPollCentral.lookup(pollId);
    }

    /**
     * As getPoll, keeping a poll read from the store in memory for the next lookups.
     */
    public static PollStateView loadPoll(Token pollId) {
        return SyncService.INSTANCE.dbPollCentral.fetch(pollId);
    }

    // endregion

    // region Contacts and settings

    /**
     * The info screen of a contact, group, channel or enterprise.
     */
    public static void launchBrowserContact(Activity activity, Token contactId) {
        Intent intent = new Intent(activity, BrowserLauncher.screenFor(contactId));
        putEncodedUserExtra(intent, "ContactId", contactId);
        activity.startActivity(intent);
    }

    /**
     * The pictures in a swipeable viewer opened on current; name titles the viewer, titles
     * caption each picture, contactId is the contact whose photo is shown, if any. Missing files
     * are left out.
     */
    public static void launchImagePager(Activity activity, List<File> files, File current, String name,
                                        List<String> titles, Token contactId) {
        List<String> paths = new ArrayList<>();
        int index = 0;
        for (File file : files) {
            if (file == null) {
                continue;
            }
            if (file.equals(current)) {
                index = paths.size();
            }
            paths.add(file.getAbsolutePath());
        }
        Intent intent = new Intent(activity, BrowserImagePager.class);
        intent.putExtra("Images", paths.toArray(new String[0]));
        if (titles != null) {
            intent.putExtra("Titles", titles.toArray(new String[0]));
        }
        intent.putExtra("Name", name);
        intent.putExtra("Index", index);
        putEncodedUserExtra(intent, "ContactId", contactId);
        activity.startActivity(intent);
    }

    /**
     * Sets one value of a group or channel (op 11 name, 12 description, 13 photo, 14 settings).
     */
    public static void enqueueCommand(long callerId, Token groupId, byte op, String value) {
        new GroupUpdateRequest(callerId, groupId, op, value).send();
    }

    /**
     * True while an update of a group or channel value (11 name, 12 description) is on its way.
     */
    public static boolean isGroupUpdateEnabled(byte op) {
        return SyncService.INSTANCE.rpcManager.isPending("v1/groupUpdate", String.valueOf(op));
    }

    /**
     * The members as list rows, ordered by the name shown for each.
     */
    public static ItemList buildSortedList(Map<Token, SourceItem> members) {
        List<SourceItem> rows = new ArrayList<>(members.values());
        Collections.sort(rows, new Comparator<SourceItem>() {
            @Override
            public int compare(SourceItem a, SourceItem b) {
                String nameA = SyncCentral.getDisplayLabel(a.source);
                String nameB = SyncCentral.getDisplayLabel(b.source);
                return String.CASE_INSENSITIVE_ORDER.compare(nameA == null ? "" : nameA, nameB == null ? "" : nameB);
            }
        });
        return new ItemList(rows);
    }

    /**
     * A contact named after an enterprise module shows the module's icon instead of a photo;
     * false when the name is no module's.
     */
    public static boolean tryLoadIcon(ImageView view, String name, String key) {
        String icon = name == null ? null : ModuleIcons.icons.get(name.toLowerCase());
        if (icon == null) {
            return false;
        }
        File file = SyncService.INSTANCE.attachmentCache.fetchProfileFile(null, icon);
        Glide.with(view.getContext()).load(file).apply(RequestOptions.circleCropTransform()).into(view);
        return true;
    }

    /**
     * Contact picker that adds the picked contacts to the roster (61 blocked, else 62); the
     * contacts already in it are left out. The result comes back as 1006 or 1007.
     */
    public static void startMediaPicker(ActionBarActivityBase activity, byte rosterCode) {
        Intent intent = new Intent(activity, SelectorSingle.class);
        intent.putExtra("SelectorType", 1);
        intent.putExtra("SingleSelect", false);
        intent.putExtra("Title", activity.getString(R.string.str_select_contact));
        putEncodedUsersExtra(intent, "FilterSingleIds", ((RosterFilter) getPollTheme(rosterCode)).getUsers());
        activity.startActivityForResult(intent, rosterCode == 61 ? 1006 : 1007);
    }

    // endregion

    /**
     * The application context the platform was made with.
     */
    public static Context platformContext() {
        return ((app.android.AndroidPlatform) platform).context;
    }
}
