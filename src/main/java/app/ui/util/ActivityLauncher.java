/*
 * Gathers, as static methods, the shared glue that screens and services call. It holds the lazily
 * made preference stores behind one class lock and converts Token ids to and from text for
 * intents, bundles and content values. It also checks runtime permissions by request code, builds
 * ready-made dialogs and markup spans, opens other screens and sends server requests. Most screen
 * openers pair with a request code, and the result returns to the calling activity under that
 * code, often with extras such as CellPath echoed back. Server calls take a caller id: the
 * activity id of the screen whose handlers get the answer, or a fresh RpcManager id when no screen
 * should react. Poll, post and enterprise lookups go through the single SyncService.INSTANCE, and
 * the static platform fields must be set before anything that reads them runs.
 */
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
import java.util.HashMap;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import app.browser.channels.ChannelBrowser;
import app.enterprise.editor.CategoryEditor;
import app.enterprise.editor.ChatGroup;
import app.enterprise.editor.Scheduler;
import app.image.BitmapFrames;
import app.serialization.GsonAdapters;
import app.sync.request.StickerPackInfoRequest;
import app.util.Pair;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.weltatix.dto.http.ent.editors.DtoEnterprise;
import com.weltatix.dto.http.ent.editors.enterprise.DtoEntCategory;
import com.weltatix.dto.http.ent.editors.enterprise.DtoEntChannel;
import com.weltatix.dto.http.ent.editors.enterprise.DtoEntDashboard;
import com.weltatix.dto.http.ent.editors.enterprise.DtoEntFilterPost;
import com.weltatix.dto.http.ent.editors.enterprise.DtoEntGroup;
import com.weltatix.dto.http.ent.editors.enterprise.DtoEntPost;
import com.weltatix.dto.http.ent.editors.enterprise.DtoEntScheduler;
import app.form.logic.Field2;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import app.aliases.ColumnAliases;
import app.cart.view.DocumentRef;
import app.contact.activity.PendingHolder;
import app.dialog.EnterKeyListener;
import app.dialog.HideKeyboardDismissListener;
import app.enterprise.editor.DashboardEditor;
import app.enterprise.editor.Theme;
import app.form.adapter.ClearAllClickListener;
import app.form.adapter.CopyClickListener;
import app.form.adapter.NextClickListener;
import app.form.adapter.PasteClickListener;
import app.form.adapter.PopupDismissListener;
import app.form.adapter.PopupTouchListener;
import app.form.adapter.PreviousClickListener;
import app.form.field.BaseField;
import app.form.field.CameraField;
import app.form.state.BoundField;
import app.form.state.CellPath;
import app.form.state.FormController;
import app.form.state.FormField;
import app.form.state.RowGroup;
import app.form.state.ValueSlot;
import app.image.BitmapFrameMarker;
import app.selector.form.FormItem;
import app.selector.form.item.ChatItem;
import app.selector.form.item.DashboardSource;
import app.selector.form.item.PollItem;
import app.sync.request.EvraLioGetRequest;
import app.sync.request.RpcManager;
import app.chat.poll.PollMessageView;
import app.chat.poll.listener.PollChoiceItem;
import app.chat.poll.listener.PollChoiceView;
import app.chat.poll.listener.PollItemListener;
import app.chat.poll.listener.PollLineItem;
import app.chat.poll.listener.PollMarker;
import app.chat.poll.listener.PollTextInput;
import app.chat.poll.listener.PollTextRenderer;
import app.chat.store.EventBuffer;
import app.creator.poll.PollSession;
import app.poll.db.DbPollCentral;
import app.poll.presenter.LinesPollPresenter;
import app.poll.presenter.PollPresenter;
import app.poll.presenter.PollView;
import app.poll.presenter.SinglePollPresenter;
import app.poll.vote.OptionVote;
import app.poll.vote.PollAnswer;
import app.sync.request.PollVoteSendRequest;
import app.sync.request.PollVotesBrowserRequest;
import app.sync.request.SingleAddChannelsRequest;
import app.sync.task2.PollUploadTask;
import app.table.spec.LayoutKind;
import app.ui.view.creator.poll.PollSessionFactory;
import com.lorvalix.view.browser.reports.votes.BrowserPollVotes;
import com.lorvalix.view.creator.poll.CreatorPoll;
import app.sync.task2.PhotoUploadTask;
import app.sync.task2.WebDashboardTask;
import app.util.ArrayUtils;
import app.util.ByteStringMap;
import com.lorvalix.view.base.emoji.EmojiEditText;
import com.lorvalix.view.chat.ChatActivity;
import com.lorvalix.view.selector.category.CategorySelector;
import com.lorvalix.view.selector.form.SelectorForm;
import com.lorvalix.view.selector.poll.SelectorPoll;
import com.lorvalix.view.selector.weboption.SelectorWebOption;
import evralio.cache.EvraLioEntry;
import app.ui.cell.CellPathBundles;
import android.database.sqlite.SQLiteDatabase;
import app.chat.store.ChatMessage;
import app.chat.store.MessageDatabase;
import app.enterprise.EnterpriseFacet;
import app.enterprise.editor.ChatPost;
import app.enterprise.editor.EnterpriseEditor;
import app.form.content.ContentPart;
import app.form.logic.Settings2;
import app.form.logic.Template;
import app.notify.contact.ChatContact;
import app.sync.MessageRecord;
import app.sync.chat.SyncChatHandler;
import app.sync.model.SyncItem;
import app.sync.request.FirebaseAuthTokenRpc;
import app.sync.request.PollGetRequest;
import com.lorvalix.view.creator.channel.CreatorChannel;
import contact.ProtocolConstants;
import app.sync.request.ChannelFollowerCountRequest;
import app.sync.request.ChannelGetRequest;
import app.library.tree.ItemList;
import app.library.tree.SourceItem;
import app.aliases.ModuleIcons;
import app.db.roster.RosterFilter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import android.content.res.Resources;
import com.lorvalix.view.base.emoji.EmojiTextView;
import app.util.TextUtils2;
import app.util.DateUtils2;
import android.provider.ContactsContract;
import app.browser.viewholder.ListItemHolder;
import app.notify.contact.ContactEntry;
import app.poll.vote.PollStats;
import app.form.field.RecordValue;
import app.cart.view.CartItem;
import app.cart.view.ProductPrice;
import app.menu.Product;
import app.sort.dialog.PackingDialog;
import app.sync.request.CatalogCategoryRpc;
import com.lorvalix.view.base.comps.QuantityView;
import com.lorvalix.view.selector.catalog.CatalogBrowser;
import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.contact.activity.ActionBarActivityBase;
import app.model.ref.Version;
import app.sync.request.EnterpriseChangeRoleRequest;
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
import com.lorvalix.view.browser.channels.BrowserChannels;
import app.sync.request.DeepLinkRequest;
import app.sync.request.EnterpriseContactsRequest;
import app.sync.request.GroupExitRpc;
import app.sync.request.PreviewByLinkRequest;
import app.sync.request.SingleUpdateRequest;
import app.sync.request.SingleUpdateRosterRequest;
import app.sync2.Module;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.sync2.TaskExecutor;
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
import com.lorvalix.view.base.comps.barcode.BarcodeScanActivity;
import com.google.zxing.integration.android.IntentIntegrator;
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
import com.lorvalix.view.selector.text.SelectorText;
import com.lorvalix.view.updater.extphns.UpdaterExtPhns;
import com.lorvalix.view.updater.single.status.UpdaterSingleStatus;
import com.lorvalix.view.updater.single.props.UpdaterSingleProps;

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
import java.net.URISyntaxException;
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
     * applies its language.
     */
    public static String invalidValueText;
    public static String datesText;
    public static String audioText;
    public static String signatureText;
    public static String webTextHint;
    public static String hintText;
    public static String alternateHintText;
    public static String todayText;
    public static String yesterdayText;
    public static int tipBackgroundColor;
    public static int tipTextColor;

    /**
     * Measures of the report table cells: the width of one character, a maximum width and the
     * width of the "more" icon. The table view holder sets them once its font and icon are known.
     */
    public static int cellCharWidth;
    public static int cellMaxWidth;
    public static int cellMoreIconWidth;

    /**
     * These are made lazily by the synchronized getters below and set back to null by clearCaches.
     * Read them through the getters, since a direct field read can see null before first use or
     * after a session ends.
     */
    public static LocalPrefs prefStore;
    public static SelfPrefs selfPrefs;
    public static DevicePrefs devicePrefs;

    // region Session and stores

    /**
     * Settings and other local values of the app.
     */
    public static synchronized LocalPrefs getPrefStore() {
        // The store is checked and created under the class lock, which clearCaches also holds. Two
        // threads asking at once get one store, and none is made halfway through a reset.
        if (prefStore == null) {
            prefStore = new LocalPrefs();
        }
        return prefStore;
    }

    /**
     * The signed-in user's own profile values.
     */
    public static synchronized SelfPrefs getFavoriteCache() {
        // Uses the same lazy pattern, under the same class lock, as getPrefStore.
        if (selfPrefs == null) {
            selfPrefs = new SelfPrefs();
        }
        return selfPrefs;
    }

    /**
     * Ids of this device's registration and the number being registered.
     */
    public static synchronized DevicePrefs getPollStore() {
        // Uses the same lazy pattern, under the same class lock, as getPrefStore.
        if (devicePrefs == null) {
            devicePrefs = new DevicePrefs();
        }
        return devicePrefs;
    }

    /**
     * Id of the signed-in user, saved at registration; null before it.
     */
    public static Token getSingleUserId() {
        // The id is read from the device store and parsed again on each call, with no cached copy.
        // A registration (saveIds) or a clearCaches therefore shows at the very next call.
        return pollIdFromString(getPollStore().getString2("SingleId"));
    }

    /**
     * Same id as getSingleUserId: the user's own single id.
     */
    public static Token getMyId() {
        return getSingleUserId();
    }

    public static ContactId getDeviceId() {
        // Calls ContactId.of on the stored "DeviceId" text; isSessionReady treats a null result as
        // no device registered.
        return ContactId.of(getPollStore().getString2("DeviceId"));
    }

    /**
     * True once registration has saved both the user id and the device id.
     */
    public static boolean isSessionReady() {
        // Both ids are read fresh. registerDevice saves them together through saveIds, so after a
        // successful registration this turns true at once.
        return getSingleUserId() != null && getDeviceId() != null;
    }

    /**
     * Ends the session: the stored values of all three stores are erased and the stores are made
     * again on next use, so the registration that follows starts from nothing.
     */
    public static synchronized void clearCaches() {
        // The clears run before the fields are nulled. Each getter returns the live store or, if
        // none was made yet, makes one just so its stored values can be erased.
        getPrefStore().clear2();
        getFavoriteCache().clear2();
        getPollStore().clear2();
        // Dropping the objects makes the next getter build fresh stores, so no in-memory value of
        // the old session survives the clear.
        prefStore = null;
        selfPrefs = null;
        devicePrefs = null;
    }

    // endregion

    // region Ids

    public static Token pollIdFromString(String text) {
        // This is one of several identical parsers kept under different names. All of them return
        // what Token.parseTokenOrNull gives, so they accept and reject the same texts.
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
        // The whole file name is parsed as it stands; nothing, such as an extension, is stripped
        // first.
        return Token.parseTokenOrNull(fileName);
    }

    public static String getPollKey(Token id) {
        // The reverse of the parsers above: the text written here is what they read back.
        return Token.toText(id);
    }

    /**
     * A null array gives null; null or empty entries stay null.
     */
    public static Token[] parseIds(String[] texts) {
        if (texts == null) {
            return null;
        }
        // The output keeps the input's length and order, so index i of the result always belongs
        // to index i of the texts.
        Token[] ids = new Token[texts.length];
        for (int i = 0; i < texts.length; i++) {
            ids[i] = Token.parseTokenOrNull(texts[i]);
        }
        return ids;
    }

    public static String[] toIdStrings(Token[] ids) {
        // Mirrors parseIds: a null array gives null, and each id goes through Token.toText at the
        // same index.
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
        // The extra is read as a plain string, so it must have been written as text by
        // putTokenExtra or one of its twins, not as a parcelable.
        return Token.parseTokenOrNull(intent.getStringExtra(key));
    }

    public static Token[] getPollIdsExtra(Intent intent, String key) {
        // Reads the string array that putEncodedUsersExtra or putTokensExtra wrote; a missing
        // extra gives null through parseIds.
        return parseIds(intent.getStringArrayExtra(key));
    }

    public static Token getIdFromBundle(Bundle bundle, String key) {
        // A null bundle, as a fresh onCreate receives, gives null instead of throwing.
        return bundle == null ? null : Token.parseTokenOrNull(bundle.getString(key));
    }

    public static void putEncodedUserExtra(Intent intent, String key, Token id) {
        // putEncodedUserExtra, putTokenExtra and putIdToIntent all write the same text form, so
        // any of them pairs with parseJidExtra.
        intent.putExtra(key, Token.toText(id));
    }

    public static void putTokenExtra(Intent intent, String key, Token id) {
        intent.putExtra(key, Token.toText(id));
    }

    public static void putIdToIntent(Intent intent, String key, Token id) {
        intent.putExtra(key, Token.toText(id));
    }

    public static void putEncodedUsersExtra(Intent intent, String key, Token[] ids) {
        // Written as a String[] extra; the matching reader is getPollIdsExtra.
        intent.putExtra(key, toIdStrings(ids));
    }

    public static void putTokensExtra(Intent intent, String key, Token[] ids) {
        intent.putExtra(key, toIdStrings(ids));
    }

    public static void putEncodedUser(Bundle bundle, String key, Token id) {
        // The bundle writers putEncodedUser, putIdToBundle and putJid store the same text that
        // getIdFromBundle reads.
        bundle.putString(key, Token.toText(id));
    }

    public static void putIdToBundle(Bundle bundle, String key, Token id) {
        bundle.putString(key, Token.toText(id));
    }

    public static void putJid(Bundle bundle, String key, Token id) {
        bundle.putString(key, Token.toText(id));
    }

    public static void putJid(ContentValues values, String column, Token id) {
        // Database columns get the same text as intents and bundles, so an id read back from a row
        // parses with the same Token.parseTokenOrNull.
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
        // ByteBuffer.wrap shares the array instead of copying it, so the array must not be changed
        // while the reader is in use.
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
        // Encoded as UTF-8, the same charset splitGzipLines decodes with, so the two stay
        // symmetric.
        gzip.write(text.getBytes(StandardCharsets.UTF_8));
        // close finishes the gzip stream and writes its trailer into bytes. Taking the array
        // before this would give data that a GZIPInputStream rejects as cut short.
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
        // Copies in 4096-byte chunks until read reports the end of the data. The whole
        // decompressed text is held in memory before it is parsed.
        while ((n = in.read(buffer)) > 0) {
            text.write(buffer, 0, n);
        }
        in.close();
        // The text is decoded as UTF-8, the charset gzipCompress writes, and then split into items
        // by ListSerializer.parseList.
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
        // Request codes that share a case need the same runtime permissions. A code listed nowhere
        // gets an empty array, which checkPermissions counts as granted and which makes
        // ensureGranted answer true for a plain activity.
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
        // Keeps the input order, so the array handed to requestPermissions lists the permissions
        // as permissionsFor gave them. An empty input gives an empty array.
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
        // Checked against the application context from platformContext, so no activity is needed
        // for the check.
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
        // A PermissionActivity handles the whole request through its own requestBasePermissions.
        // The missing-permission check below runs only for other activities.
        if (activity instanceof PermissionActivity) {
            return ((PermissionActivity) activity).requestBasePermissions(requestCode);
        }
        String[] missing = getMissingPermissions(activity, permissionsFor(requestCode));
        if (missing.length == 0) {
            return true;
        }
        // Only the missing permissions are asked for. The answer arrives later through the
        // activity, which is why false is returned now even if the user goes on to grant them.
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
        // The dialog is shown before it is returned; the caller keeps it only to dismiss it later.
        // OK always runs positive, and a null dismiss listener simply leaves dismissal unobserved.
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positive)
                // A message with no negative action (a notice) takes OK alone.
                .setNegativeButton(negative == null ? null : activity.getString(R.string.str_cancel), negative)
                .setOnDismissListener(dismiss)
                .show();
    }

    /**
     * As showAlert, with a third button labelled neutralText.
     */
    public static AlertDialog showAlertWithNeutral(Activity activity, String message, DialogInterface.OnClickListener positive,
                                                   DialogInterface.OnClickListener negative, DialogInterface.OnDismissListener dismiss,
                                                   String neutralText, DialogInterface.OnClickListener neutral) {
        // Unlike showAlert, Cancel is always present here, even when negative is null, because its
        // label is a resource and is never null.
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
        // Cancel carries EmptyClickListenerOne. As with any AlertDialog button, a tap also closes
        // the dialog.
        return new AlertDialog.Builder(activity)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, positive)
                .setNegativeButton(R.string.str_cancel, new EmptyClickListenerOne())
                .show();
    }

    /**
     * Delete confirmation with a "delete for everyone" check box, shown when showCheckBox is set
     * and ticked from the start when checked is; the callback receives its state on OK.
     */
    public static AlertDialog showConfirmDialog(Activity activity, int titleRes, boolean showCheckBox, boolean checked,
                                                CheckedCallback callback) {
        // The check box is always built, even when hidden, so CheckBoxConfirmListener has a box to
        // read on OK in both cases. A hidden box still holds the checked value given.
        CheckBox checkBox = new CheckBox(activity);
        checkBox.setText(R.string.str_delete_for_everyone);
        checkBox.setChecked(checked);
        checkBox.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
        // default_gap pads the left, top and right but not the bottom, so the box sits under the
        // title and right above the buttons.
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
        // The resource form is exactly showConfirmDialog.
        return showConfirmDialog(activity, messageRes, positive);
    }

    public static AlertDialog showStringDialog(Activity activity, String message, DialogInterface.OnClickListener positive) {
        // The string form builds the same OK and Cancel dialog as showConfirmDialog, with the
        // message given as text.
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
        // The list has no buttons. A tap on an item calls the listener with its index, and the
        // AlertDialog closes.
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(items, listener)
                .show();
    }

    public static PickerDialog showChoiceDialog(ActionBarActivityBase activity, String title, String[] items, int checkedIndex,
                                                boolean cancelableOutside, PickerDialog.OnSelectListener selectListener,
                                                PickerDialog.OnRemoveListener removeListener) {
        // The dialog is shown before it is returned, so callers keep it only to dismiss or update
        // it later.
        PickerDialog dialog = new SingleChoiceDialog(activity, title, items, checkedIndex, cancelableOutside, selectListener, removeListener);
        dialog.show();
        return dialog;
    }

    /**
     * As showChoiceDialog, with the title and the choices given as string resources.
     */
    public static PickerDialog showIndexedChoice(ActionBarActivityBase activity, int titleRes, int[] itemRes, int checkedIndex,
                                                 PickerDialog.OnSelectListener selectListener) {
        // Resources are resolved in order, so checkedIndex points at the same position in itemRes.
        // A tap outside may cancel, and no remove listener is set.
        String[] items = new String[itemRes.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = activity.getString(itemRes[i]);
        }
        return showChoiceDialog(activity, activity.getString(titleRes), items, checkedIndex, true, selectListener, null);
    }

    public static PickerDialog showMultiChoiceDialog(Activity activity, String title, String header, String[] items, int[] checkedIndexes,
                                                     boolean cancelableOutside, PickerDialog.OnRemoveListener removeListener,
                                                     PickerDialog.OnConfirmListener confirmListener) {
        // Shown at once, as in showChoiceDialog; checkedIndexes lists the rows that start ticked.
        PickerDialog dialog = new MultiChoiceDialog(activity, title, header, items, checkedIndexes, cancelableOutside, removeListener, confirmListener);
        dialog.show();
        return dialog;
    }

    /**
     * Made but not shown; a null message gives a dialog without one.
     */
    public static ProgressDialog createProgressDialog(Context context, String message) {
        // The dialog is not cancelable, so Back does not close it; whoever shows it must also
        // dismiss it.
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
        // The activity and the dialog are held only through weak references, so the queued
        // runnables do not keep either alive if the screen closes first.
        ProgressDialog dialog = createProgressDialog(activity, activity.getString(R.string.str_working));
        WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
        WeakReference<ProgressDialog> dialogRef = new WeakReference<>(dialog);
        Runnable showProgress = new ShowProgressRunnable(activityRef, dialogRef);
        // The show is posted to the main thread with a delay of delayMs.
        AndroidUtils.mainHandler.postDelayed(showProgress, delayMs);
        // The task runs inside DismissProgressRunnable on the service queue, posted with postHigh
        // under this method's name. It is handed the pending showProgress and the handler that
        // show was posted to.
        SyncService.postHigh("ActivityLauncher.showCancellableProgress", new DismissProgressRunnable(
                new WeakReference<>(task), new WeakReference<>(AndroidUtils.mainHandler),
                new WeakReference<>(showProgress), activityRef, dialogRef));
    }

    /**
     * Toast naming the enterprise error code, followed by its arguments.
     */
    public static void showEnterpriseError(int code, String... args) {
        // Searches every ErrorCode for the numeric code; the first match builds its message with
        // args.
        for (EnterpriseSetupException.ErrorCode errorCode : EnterpriseSetupException.ErrorCode.values()) {
            if (errorCode.code == code) {
                AndroidUtils.showToastMessage(new EnterpriseSetupException(errorCode, args).getMessage());
                return;
            }
        }
        // A code that no ErrorCode carries falls back to the generic try-later toast, so the user
        // still sees something.
        AndroidUtils.showToast(R.string.str_oops_please_try_later);
    }

    /**
     * Asks for how long to mute the conversation (the RECENT_TIME_LABELS choices) and whether its
     * notifications still show; OK hands both to the mute action. A muted conversation, whose item
     * reads Unmute (updateMuteMenuItem), is unmuted instead.
     */
    public static AlertDialog showMuteDialog(Activity activity, Token conversation, MuteAction muteAction) {
        // When the conversation is already muted, the mute config is removed and the action is
        // told at once, with no dialog. Null is returned in that case, so callers must not use the
        // result unchecked.
        if (SyncService.INSTANCE.muteConfigCentral.isMuted(conversation)) {
            SyncCentral.removeMuteConfig(conversation);
            muteAction.onApplied();
            return null;
        }
        // One label per RECENT_TIME_LABELS entry, in the same order, so list row i is entry i of
        // that array.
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
        // The list starts with the first duration picked and has no listener of its own. The check
        // box starts unticked.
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
            // Only the title changes. A null item, as before the menu exists, is ignored.
            item.setTitle(SyncService.INSTANCE.muteConfigCentral.isMuted(conversation) ? R.string.str_unmute : R.string.str_mute);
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
        // mutate comes first so the tint lands on this drawable's own state, not on the state that
        // other drawables loaded from the same resource share. wrap lets DrawableCompat apply the
        // tint on older platform versions.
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
            // Both settings are needed: the direction decides how mixed-direction text is laid
            // out, and the alignment decides where the lines sit in the view.
            view.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
    }

    public static void setViewMargins(View view, int start, int top, int end, int bottom) {
        // The cast requires MarginLayoutParams. A view with no layout params set yet, or with
        // another kind, fails here.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(start, top, end, bottom);
        // setMargins alone sets left and right. The relative start and end are set too, so that
        // right-to-left layouts put the start margin on the right.
        params.setMarginStart(start);
        params.setMarginEnd(end);
        // Setting the params back requests a new layout with the changed margins.
        view.setLayoutParams(params);
    }

    public static View setPaddingStart(View view, int padding) {
        return AndroidUtils.setPaddingStart(view, padding);
    }

    /**
     * Same padding at the start and the end; top and bottom are kept.
     */
    public static void applyHorizontalPadding(View view, int padding) {
        // setPaddingRelative puts the padding on the reading-start side, which is the right in
        // right-to-left layouts.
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
        // The enabled entry must be added first. A StateListDrawable picks the first entry that
        // matches, and the empty state set added next matches every dot.
        states.addState(new int[]{android.R.attr.state_enabled}, enabled);
        states.addState(new int[0], disabled);
        dot.setImageDrawable(states);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        // Half the size goes on each side, so neighbouring dots sit one dot-width apart; with size
        // 12 each dot gets 6 on both sides.
        params.setMargins(size / 2, 0, size / 2, 0);
        row.addView(dot, params);
        return dot;
    }

    /**
     * The image is flipped in right-to-left layouts, so arrows keep pointing the reading way.
     */
    public static void setMirroredImage(ImageView view, int drawableRes) {
        view.setImageResource(drawableRes);
        // A scaleX of -1 flips the image around its centre. Setting 1 in left-to-right layouts
        // undoes a flip left on a reused view by an earlier call.
        view.setScaleX(AndroidUtils.isRtlLayout() ? -1f : 1f);
    }

    // endregion

    // region Text

    /**
     * Sets the text with the emoji drawn as images, at the view's text size.
     */
    public static void setEmojiText(TextView view, CharSequence text) {
        // The view's text size at call time is passed as the emoji size.
        view.setText(TextLengthUtils.createSpannable(view.getContext(), text, 0, (int) view.getTextSize(), false));
    }

    /**
     * The text with its markup applied (see applyMarkup); null gives empty text.
     */
    public static SpannableStringBuilder toSpannable(String text, boolean hideMarkers) {
        // A new builder is made, so the in-place changes of applyMarkup never touch the caller's
        // string.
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
        // Only this class's own span types are removed; spans of other types on the text stay.
        for (MarkupSpan span : text.getSpans(0, text.length(), MarkupSpan.class)) {
            text.removeSpan(span);
        }
        for (StrikeMarkupSpan span : text.getSpans(0, text.length(), StrikeMarkupSpan.class)) {
            text.removeSpan(span);
        }
        int i = 0;
        while (i < text.length()) {
            char marker = text.charAt(i);
            // Only the three marker characters look for a closing partner. Every other character
            // gets end -1 and is stepped over.
            int end = marker == '*' || marker == '_' || marker == '~' ? findMarkupEnd(text, i, marker) : -1;
            // A marker counts only at a word start, closed on the same line with text between.
            if (end < 0 || (i > 0 && Character.isLetterOrDigit(text.charAt(i - 1)))) {
                i++;
                continue;
            }
            Object span = marker == '*' ? new MarkupSpan(Typeface.BOLD)
                    : marker == '_' ? new MarkupSpan(Typeface.ITALIC) : new StrikeMarkupSpan();
            // The closing marker is deleted first, so that index i still points at the opening
            // one; deleting the opener first would shift end by one. For "*hi*", end is 3:
            // deleting 3 leaves "*hi", deleting 0 leaves "hi", the span covers 0 to 2, and i moves
            // to 2.
            if (hideMarkers) {
                text.delete(end, end + 1);
                text.delete(i, i + 1);
                text.setSpan(span, i, end - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                i = end - 1;
            } else {
                // Visible markers stay outside the span. For "*hi*" the span covers 1 to 3, the
                // letters only, and i jumps past the closing marker to 4.
                text.setSpan(span, i + 1, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                i = end + 1;
            }
        }
    }

    /**
     * Returns the index of the first later marker on the same line, or -1. That first marker is
     * final: when it comes right after the opener, as in "**", or after whitespace, as in "*a *",
     * -1 is returned and no later marker is tried.
     */
    private static int findMarkupEnd(CharSequence text, int start, char marker) {
        for (int j = start + 1; j < text.length(); j++) {
            char c = text.charAt(j);
            // A newline before the closer ends the search, so markup never spans lines.
            if (c == '\n') {
                return -1;
            }
            if (c == marker) {
                return j > start + 1 && !Character.isWhitespace(text.charAt(j - 1)) ? j : -1;
            }
        }
        return -1;
    }

    /**
     * A subclass of its own lets applyMarkup find and remove exactly the spans it added and leave
     * any other StyleSpan on the text.
     */
    public static class MarkupSpan extends StyleSpan {
        public MarkupSpan(int style) {
            super(style);
        }
    }

    /**
     * Kept separate for the same reason as MarkupSpan, for strikethrough.
     */
    public static class StrikeMarkupSpan extends StrikethroughSpan {
    }

    // endregion

    // region Screens

    /**
     * Opens the main screen; a deep link code is handed on to it, and it opens the link.
     */
    public static void openDeepLink(Activity activity, String deepLinkCode) {
        Intent intent = new Intent(activity, MainActivity.class);
        // The main screen reads the token in onCreate: a running one is closed and made anew.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (deepLinkCode != null) {
            // The extra is added only when given, so an intent without a deep link has no
            // DeepLinkToken key.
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
        // startForResult treats -1 as no result wanted and falls back to startActivity.
        startForResult(activity, intent, requestCode);
    }

    /**
     * Forwards a chat: the picker chooses where it goes.
     */
    public static void appendLink(Activity activity, Token chatId, String action) {
        // Started with startActivity, so no result comes back to this activity.
        Intent intent = new Intent(activity, SelectorMain.class);
        intent.putExtra("Action", action);
        putEncodedUserExtra(intent, "ChatId", chatId);
        activity.startActivity(intent);
    }

    public static void forwardChannel(Activity activity, Token chatId, String action) {
        // Builds the same intent as appendLink; only the action string differs between callers.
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
        // Started without a request code, so the picker's choice does not come back to this screen
        // as a result.
        activity.startActivity(intent);
    }

    /**
     * Opens the chat through the activity's chat launcher; fromShare marks a chat opened to share
     * into. The last flag (set when a followed channel's card is tapped) changes nothing in how the
     * chat screen opens.
     */
    public static void openChat(ActionBarActivityBase activity, Token chatId, boolean fromShare, boolean fromChannelCard) {
        // The activity's single ChatLauncher is reused: its conversation and fromShare are
        // overwritten on each call, and then run starts the chat.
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
        // Selector type 3 is used for hosts and 1 for members; besides the title, the type is all
        // that differs.
        intent.putExtra("SelectorType", hosts ? 3 : 1);
        intent.putExtra("SingleSelect", false);
        intent.putExtra("IsGroupCreator", groupCreator);
        intent.putExtra("Title", activity.getString(hosts ? R.string.str_select_hosts : R.string.str_select_members));
        // For a new group the ids go under "Selection", otherwise under "FilterSingleIds"; the key
        // used depends only on groupCreator. Both modes answer on 1012.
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
        // A null list leaves the "ShowOnlySyncIds" key out entirely.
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
        // CLEAR_TOP closes the activities above an existing change-number screen in the task
        // instead of stacking a second one.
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
        // No activity is at hand here, so the intent is built on the application context and given
        // to the load tracker together with the caller id of the screen that should start it.
        SyncService.INSTANCE.loadTracker.broadcastStartActivity(callerId, InviteLinkActivity.class,
                inviteLinkIntent(platformContext(), chatId, allowRevoke), -1);
    }

    private static Intent inviteLinkIntent(Context context, Token chatId, boolean allowRevoke) {
        // Both openInviteLink forms use this, so the extras are the same whichever one starts the
        // screen.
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
        // The FileSelection goes in as an extra, so its type must be one that an Intent can carry.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the screen class with the extras given, if any.
     */
    public static void openScreen(Activity activity, Class screen, Bundle extras) {
        Intent intent = new Intent(activity, screen);
        // With a null extras bundle, the screen opens with no extras.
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
        // createChooser always shows the system chooser, even when an app is set as the default
        // for this type.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.str_share)));
    }

    /**
     * The place on a map app; the title labels the pin.
     */
    public static void openMap(Context context, double latitude, double longitude, String title) {
        // A null title adds no label; otherwise the title is URL-encoded and put in parentheses
        // after the query. For 48.2, 16.37 and "Home" the URI is
        // geo:48.2,16.37?q=48.2,16.37(Home).
        String label = title == null ? "" : "(" + Uri.encode(title) + ")";
        Uri uri = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude + label);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Starting an activity from a context that is not an activity, such as the application,
        // requires a new task.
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
        // Permissions are checked per request code. When some are missing, this same call is saved
        // in pendingRequests under that code and replayed with the same arguments once they are
        // granted.
        if (!activity.requestBasePermissions(requestCode)) {
            activity.pendingRequests.put(requestCode, new Runnable() {
                @Override
                public void run() {
                    openImageCapture(activity, requestCode, extras, target);
                }
            });
            return;
        }
        // The extras are stored before the camera starts. An activity that is recreated while the
        // camera is open gets the same intent back, extras included.
        if (extras != null) {
            activity.getIntent().putExtra("argBundleExtras", extras);
        }
        Uri output;
        // With no target, createCameraUri supplies the output. A target is also kept in photoFile
        // before its URI is made.
        if (target == null) {
            output = activity.createCameraUri();
        } else {
            activity.photoFile = target;
            output = AndroidUtils.getFileUri(activity, target);
        }
        // A null URI means there is nowhere to write, so the user gets the try-later toast and the
        // camera never starts.
        if (output == null) {
            activity.showToastRes(R.string.str_oops_please_try_later);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // The write grant lets the camera app write to a content URI that this app owns.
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
        // Deferred the same way as openImageCapture: the whole call, args included, is replayed
        // from pendingRequests once the permissions arrive.
        if (!activity.requestBasePermissions(requestCode)) {
            activity.pendingRequests.put(requestCode, new Runnable() {
                @Override
                public void run() {
                    launchForRequest(activity, requestCode, args);
                }
            });
            return;
        }
        // Only the first argument's type decides its use: a Bundle becomes extras and a String a
        // title; anything else, or no argument, is ignored.
        Object first = args != null && args.length > 0 ? args[0] : null;
        Intent intent;
        switch (requestCode) {
            case 1001:
            case 1003:
            case 1070:
            case 1076:
                // Photo codes go through openImageCapture, which repeats the permission check and
                // returns; nothing is started here for them.
                openImageCapture(activity, requestCode, first instanceof Bundle ? (Bundle) first : null, null);
                return;
            case 1002:
            case 1005:
            case 1026:
            case 1034:
            case 1048:
            case 1064:
                // The gallery codes all open SelectorMediaGallery with the code put in as an
                // extra; its answer returns under the same code.
                intent = new Intent(activity, SelectorMediaGallery.class);
                intent.putExtra("RequestCode", requestCode);
                if (first instanceof String) {
                    intent.putExtra("Title", (String) first);
                } else if (first instanceof Bundle) {
                    intent.putExtra("argBundleExtras", (Bundle) first);
                }
                // args[1]: the path of the form cell the picture is for; the gallery hands it back.
                if (args != null && args.length > 1 && args[1] instanceof Bundle) {
                    intent.putExtra("CellPath", (Bundle) args[1]);
                }
                break;
            case 1031:
            case 1032:
                intent = new Intent(activity, SelectorCamera.class);
                intent.putExtra("RequestCode", requestCode);
                break;
            case 1004:
                // System video capture with no output URI, so the camera app chooses where the
                // video is saved.
                intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                break;
            case 1023:
                // CATEGORY_OPENABLE limits the choice to content that can be opened as a stream.
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("audio/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                break;
            case 1025:
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                break;
            case 1022:
                // The place picker's result returns under 1022.
                intent = new PlacePicker.IntentBuilder().build(activity);
                break;
            default:
                // An unknown code is logged with its number and shown as not implemented, and
                // nothing starts.
                AppLogger.logErrorWithMessage("ActivityLauncher.launchForRequest", "No screen for request code %d", requestCode);
                activity.showToastRes(R.string.str_not_implemented);
                return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    private static void startForResult(Activity activity, Intent intent, int requestCode) {
        // A negative request code means no result is wanted, so -1 goes through plain
        // startActivity.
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
        // Each call builds its request and sends it without waiting; the answer reaches the screen
        // with callerId.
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
        // The same roster request under another name, as are unblockContact and launch.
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
        // With revoke false, the current link is asked for unchanged.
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
        // A null extras intent is replaced with an empty one, so the request always has an intent
        // to return with its answer.
        new BrowseChannelRpc(callerId, channelId, query, cellPath, extras == null ? new Intent() : extras).send();
    }

    /**
     * Loads the list of public channels to browse.
     */
    public static void executeForId(long callerId) {
        new ChannelBrowserRpc(callerId).send();
    }

    /**
     * Shows the public channels to browse as the last answer to executeForId left them.
     */
    public static void findPoll(ActionBarActivityBase activity) {
        activity.startActivity(new Intent(activity, BrowserChannels.class));
    }

    /**
     * Opens the channel browser the URL names (an intent URI, as BaseListActivity.getBrowserUrl
     * gives it), from the application.
     */
    public static void openChannelBrowser(String url) {
        try {
            // The application context needs NEW_TASK to start a screen. A URL that is not a valid
            // intent URI is logged and nothing opens.
            platformContext().startActivity(Intent.parseUri(url, Intent.URI_INTENT_SCHEME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (URISyntaxException e) {
            AppLogger.logError(e, "ActivityLauncher.openChannelBrowser");
        }
    }

    // endregion

    // region Device

    /**
     * Registers this device for the phone number and saves the user and device ids the server
     * gives back. regMode 0 is a new registration, 2 moves the account from another device.
     */
    public static HttpResult registerDevice(int countryCode, long nationalNumber, byte regMode) {
        // Body layout, in order: country code as an int, national number as a long, regMode as a
        // byte, then the build info and the device info as strings.
        PacketBuilder body = new PacketBuilder();
        body.appendInt(countryCode);
        body.appendLong(nationalNumber);
        body.appendByte(regMode);
        body.appendString(AndroidUtils.getBuildInfo());
        StringBuilder about = new StringBuilder();
        // Entries are joined by ", ", with a separator after the last entry too.
        appendDeviceInfo(about, ", ");
        body.appendString(about.toString());
        try {
            // The cast assumes requestWithTiming answers with a ByteReader over the reply. The
            // reply is read as an id, a contact and a name, in that order.
            ByteReader reply = (ByteReader) HttpClient.requestWithTiming(Endpoints.getLoginEndpoint(), "v1/register", null, body);
            Token singleId = reply.readId();
            ContactId deviceId = reply.readContact();
            String name = reply.readString();
            // A null id means a bad reply, and nothing is saved. A device never stores one id
            // without the other, which isSessionReady depends on.
            if (singleId == null || deviceId == null) {
                return new HttpResult(ResponseStatus.INVALID_RESPONSE);
            }
            // saveIds stores both ids in one call before any other value is written.
            getPollStore().saveIds(singleId, deviceId);
            // The verified number is the user's own until the own contact data [75] arrives.
            getFavoriteCache().putInt2("CountryCode", countryCode);
            getFavoriteCache().putLong2("NationalNumber", nationalNumber);
            // A fresh session key for this device; the chat socket presents it as its ClientId.
            getPrefStore().putStringCommit("PrefEncrypt", AndroidUtils.generateRandomId());
            // A null name keeps whatever name was cached before.
            if (name != null) {
                getFavoriteCache().putStringCommit("CacheName", name);
            }
            return new HttpResult(ResponseStatus.SUCCESS);
        } catch (HttpException ex) {
            // The error body, when there is one, is read as UTF-8 and becomes the result's
            // message; otherwise the exception's own message is used.
            String message = ex.body == null ? ex.getMessage() : new String(ex.body, StandardCharsets.UTF_8);
            switch (ex.statusCode) {
                // Status 0 carries no HTTP code and is treated as could-not-connect; 401 and 403
                // both count as not authorized.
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
        // With ", " as the separator the result reads "Device Manufacturer = M, Device Model = D,
        // Android Version = 9 (API 28), App Build = B, ", with a trailing separator.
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
        // These are static fields shared by every screen, so a change of language shows only after
        // this runs again.
        invalidValueText = context.getString(R.string.str_invalid_value);
        datesText = context.getString(R.string.str_dates);
        audioText = context.getString(R.string.str_audio);
        signatureText = context.getString(R.string.str_signature);
        webTextHint = context.getString(R.string.str_tap_to_load);
        hintText = context.getString(R.string.str_enter_value);
        alternateHintText = context.getString(R.string.str_select_value);
        todayText = context.getString(R.string.str_today);
        yesterdayText = context.getString(R.string.str_yesterday);
        // DateUtils2's own label fields are set to null in the same step, so none of them is kept
        // from before this reload.
        DateUtils2.todayLabel = DateUtils2.yesterdayLabel = null;
        tipBackgroundColor = ContextCompat.getColor(context, R.color.bkg_primary);
        tipTextColor = ContextCompat.getColor(context, R.color.syncapp_text_1);
    }

    /**
     * The user's roster list of that kind (61 blocked profiles, 62 blocked presence, 63 single
     * contacts, 65 groups, 106 enterprises).
     */
    public static Tagged getPollTheme(byte kind) {
        // Searches all modules for the roster of that kind; the filter of the first match is
        // returned.
        for (Module module : SyncService.INSTANCE.getModules()) {
            if (module instanceof RosterBase && ((RosterBase) module).kind == kind) {
                return ((RosterBase) module).getFilter();
            }
        }
        // An unknown kind throws, so callers never get null.
        throw new IllegalArgumentException("No roster of kind " + kind);
    }

    public static Tagged getComponent(byte kind) {
        // The same lookup under another name.
        return getPollTheme(kind);
    }

    public static Tagged getSet(byte kind) {
        return getPollTheme(kind);
    }

    /**
     * True while an update of the user's own profile value (11 name, 12 status) is on its way.
     */
    public static boolean isSingleUpdateEnabled(byte op) {
        // The op goes in as decimal text, so op 11 is looked up as "11" under "v1/singleUpdate".
        return SyncService.INSTANCE.rpcManager.isPending("v1/singleUpdate", String.valueOf(op));
    }

    // endregion

    // region More screens and commands

    /**
     * Contact picker with a title and subtitle. actionMode lists the contacts and phone contacts
     * (a new chat: a tap opens the chat); forwardChannel picks a channel to forward to.
     */
    public static void openContactSelector(Activity activity, String title, String subtitle, Token chatId,
                                           boolean actionMode, boolean forwardChannel) {
        Intent intent = new Intent(activity, ContactSelector.class);
        intent.putExtra("Title", title);
        intent.putExtra("SubTitle", subtitle);
        intent.putExtra("ForwardChannel", forwardChannel);
        intent.putExtra("Action", actionMode);
        putEncodedUserExtra(intent, "ChatId", chatId);
        // Always request code 101, whichever mode is used.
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
            // Only a RuntimeException is caught. The whole JSON text goes into the log entry
            // through %s.
            jsonLogger.logError(ex, "ActivityLauncher.parseEvraLioSafe, json = %s", json);
            return null;
        }
    }

    /**
     * The poll as held in memory or in the poll store; null when it is in neither.
     */
    public static PollState getPoll(Token pollId) {
        // The cast assumes that every entry dbPollCentral returns is a PollState.
        return (PollState) SyncService.INSTANCE.dbPollCentral.lookup(pollId);
    }

    /**
     * As getPoll, keeping a poll read from the store in memory for the next lookups.
     */
    public static PollStateView loadPoll(Token pollId) {
        return SyncService.INSTANCE.dbPollCentral.fetch(pollId);
    }

    // endregion

    // region Selectors

    /**
     * Opens the phone's own screen for a new contact; when it comes back (request code 1075) a
     * phone directory sync is queued, which brings the new contact in.
     */
    public static void openAddContact(ActionBarActivityBase activity) {
        // ACTION_INSERT with the contacts content type opens the system editor for a new contact.
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        activity.startActivityForResult(intent, 1075);
    }

    /**
     * Fills a picker row for a chat: its name, the status of a contact (for the user's own row,
     * the own status) and its photo.
     */
    public static void bindRow(Token chatId, ListItemHolder holder) {
        // The label comes from SyncCentral for any chat id, so groups and channels get their names
        // here too.
        holder.topLeft.setText(SyncCentral.getDisplayLabel(chatId));
        holder.setCenterButtonVisible(false);
        // The user's own row shows the own profile's status and stops here, without calling
        // bindItem.
        if (Token.equalsNullSafe(getSingleUserId(), chatId)) {
            setEmojiText(holder.bottomLeft, getFavoriteCache().getStatusValue().spannable);
            holder.refreshPhoto();
            return;
        }
        // Chats that are not a ContactEntry get an empty second line; any handler that is found is
        // still bound.
        SyncItem item = SyncCentral.getChatHandler(chatId);
        if (item instanceof ContactEntry) {
            setEmojiText(holder.bottomLeft, ((ContactEntry) item).profile.spannable);
        } else {
            holder.bottomLeft.setText("");
        }
        if (item != null) {
            holder.bindItem(item);
        }
    }

    /**
     * Lets the user pick one of the enterprise's roles for a member (the user's own account or a
     * contact); the pick goes to the server with the member's phone number.
     */
    public static void openRolesSelector(final ActionBarActivityBase activity, final Token enterpriseId, Token memberId,
                                         final String[] roles) {
        // With no roles, a toast is shown and no dialog opens, so the picker never appears empty.
        if (roles == null || roles.length == 0) {
            AndroidUtils.showToast(R.string.str_nothing_to_see);
            return;
        }
        // For the user's own id, the number comes from the own profile store. Any other member
        // must resolve to a ChatContact, or the cast fails.
        final Version phone = Token.equalsNullSafe(memberId, getSingleUserId())
                ? getFavoriteCache().getPhoneNumber()
                : ((ChatContact) SyncCentral.getChatHandler(memberId)).stats;
        // The phone is captured as final, so the request uses the number read when the dialog
        // opened.
        showChoiceDialog(activity, activity.getString(R.string.str_change_role), roles, -1, true,
                new PickerDialog.OnSelectListener() {
                    @Override
                    public void onSelect(int choice) {
                        // choice indexes the same roles array the dialog shows, so it maps
                        // straight to the role sent.
                        new EnterpriseChangeRoleRequest(activity.getActivityId(), enterpriseId, phone.encode(), roles[choice]).send();
                    }
                }, null);
    }

    /**
     * Opens the invite screen, where phone contacts are picked to be invited to the app; a phone
     * number (as shown, "+43 664...") comes ticked, null ticks none.
     */
    public static void findContactField(ActionBarActivityBase activity, String phone) {
        Intent intent = new Intent(activity, UpdaterExtPhns.class);
        // A null phone leaves the "Phone" key out.
        if (phone != null) {
            intent.putExtra("Phone", phone);
        }
        activity.startActivity(intent);
    }

    /**
     * What a picked post stands for in a form field: its first answer in the field with this
     * label, else the post's title.
     */
    public static String findContactField(PollStateView poll, String fieldLabel) {
        // Answers are read by index up to the snapshot's size. The first non-null text for the
        // label wins, and later answers are not looked at.
        PollState state = (PollState) poll;
        PollStats snapshot = state.getSnapshot();
        if (fieldLabel != null && snapshot != null) {
            for (int i = 0; i < snapshot.size(); i++) {
                RecordValue answer = state.getChoice(i);
                String text = answer == null ? null : answer.getValueText(fieldLabel);
                if (text != null) {
                    return text;
                }
            }
        }
        // With no label, no snapshot or no answer text, the record's title is used.
        return ((Template) state.getRecord()).getTitle();
    }

    // endregion

    // region Catalog

    /**
     * Opens the catalog browser with its categories and the cart so far. The picker intent's
     * extras (CellPath, EvraLioId, ChatId ...) travel along and come back with the result. When
     * the catalog takes over from another picker (add), that picker's caller gets the result;
     * otherwise it comes back here on request code 1065.
     */
    public static void openCatalog(ActionBarActivityBase context, Token channelId, Bundle cellPath, int maxSelection,
                                   List<Product> categories, List<CartItem> selection, String singleQtyMode,
                                   Intent pickerIntent, boolean add) {
        Intent intent = new Intent(context, CatalogBrowser.class);
        // The picker's extras go in first, so the values set below overwrite any keys of the same
        // name.
        if (pickerIntent != null && pickerIntent.getExtras() != null) {
            intent.putExtras(pickerIntent.getExtras());
        }
        putEncodedUserExtra(intent, "channelId", channelId);
        intent.putExtra("CellPath", cellPath);
        intent.putExtra("maxSelection", maxSelection);
        // The lists are copied into new ArrayLists, and null becomes an empty list, so the catalog
        // always gets both lists.
        intent.putExtra("categoryBuilderJson", categories == null ? new ArrayList<Product>() : new ArrayList<>(categories));
        intent.putParcelableArrayListExtra("Selection", selection == null ? new ArrayList<CartItem>() : new ArrayList<>(selection));
        intent.putExtra("singleQtyMode", singleQtyMode);
        if (add) {
            // FORWARD_RESULT passes this screen's own pending result to the catalog, so the
            // catalog answers whoever started this screen for a result.
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            context.startActivity(intent);
        } else {
            context.startActivityForResult(intent, 1065);
        }
    }

    /**
     * Asks the server for the items of one catalog category (or, with isSearch, for the items to
     * search in); the answer comes back to the screen as v1/catalogCategoryResult. The ask is
     * posted, so it goes out after the caller's current work (such as a level it pushes).
     */
    public static void openCatalogView(final ActionBarActivityBase activity, final Token channelId, final String categoryKey,
                                       final int maxSelection, final boolean isSearch) {
        // Posted to the main handler instead of sent now, so it goes out only after the caller's
        // current main-thread work finishes.
        AndroidUtils.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                new CatalogCategoryRpc(activity.getActivityId(), channelId, categoryKey, maxSelection, isSearch).send();
            }
        });
    }

    /**
     * The orders the catalog sort dialog offers.
     */
    public static String[] getSortOptions() {
        // A fixed order of five entries, with the natural order first.
        Resources res = SyncService.getResources();
        return new String[]{res.getString(R.string.sort_natural), res.getString(R.string.sort_catalog_newest),
                res.getString(R.string.sort_catalog_name), res.getString(R.string.sort_catalog_price),
                res.getString(R.string.sort_catalog_company)};
    }

    /**
     * Sets a quantity view up for one price option: the quantity name and cart mode of the
     * catalog level, and the option's limits (min, max, step, decimals) and sold-out state. In a
     * row shared by several columns the typed quantity is kept short.
     */
    public static void bindQuantityView(QuantityView view, String qtyFieldName, String cartMode, int span,
                                        ProductPrice price) {
        view.setQtyFieldName(qtyFieldName);
        view.setCartMode(cartMode);
        if (span > 1) {
            view.applyLengthFilter();
        }
        // Without a price option only sold-out is reset; min, max, step and decimals keep whatever
        // the view already had.
        if (price != null) {
            view.setSoldOut(price.isUnlimited());
            view.setMinValue(price.weight);
            view.setMaxValue(price.priceLimit);
            view.setStep(price.scale);
            view.setDecimalCount(price.stock);
        } else {
            view.setSoldOut(false);
        }
    }

    /**
     * Shows the packing of a price option: the packing entered for it (lines "name=value" as the
     * packing dialog gives them) or else the option's own packing. A tap opens the packing dialog,
     * whose answer goes to the listener. Without a packing the view is hidden.
     */
    public static void refreshPriceInfo(final ActionBarActivityBase activity, final PackingDialog.PackingDialogListener listener,
                                        EmojiTextView view, final ProductPrice price, final String packingText, String query) {
        // The view is hidden when there is nothing to show: no option, or neither a packing label
        // of its own nor entered text. The click listener is removed too, so a reused view stops
        // opening the dialog.
        if (price == null || (TextUtils2.isNullOrEmpty(price.label) && TextUtils2.isNullOrEmpty(packingText))) {
            view.setVisibility(View.GONE);
            view.setOnClickListener(null);
            return;
        }
        String shown = filterDisplayName(price, packingText);
        view.setVisibility(View.VISIBLE);
        // The query's matches are highlighted in the text as shown, not in the raw packing lines.
        AndroidUtils.highlightMatchesByText(query, view, shown);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The option's own packing goes to the dialog as "code=label" when the option has
                // a code, else as null.
                String options = TextUtils2.isNullOrEmpty(price.code) ? null : price.code + "=" + price.label;
                new PackingDialog(activity, price.code, options, packingText, listener).show();
            }
        });
    }

    /**
     * The packing to show and store for a price option: the values of the given packing text
     * (lines "name=value", joined with ", "), or the option's own packing when there is none.
     */
    public static String filterDisplayName(ProductPrice price, String packingText) {
        // With no entered packing, the option's label is used, or empty text when it has none; the
        // result is never null.
        if (TextUtils2.isNullOrEmpty(packingText)) {
            return price == null || price.label == null ? "" : price.label;
        }
        StringBuilder result = new StringBuilder();
        // Each line's value is whatever follows its first "=", trimmed, and a line without "="
        // counts whole. For "size=L\ncolor=red\nnote=" the result is "L, red", since the empty
        // note is skipped.
        for (String line : packingText.split("\n")) {
            int eq = line.indexOf('=');
            String value = (eq < 0 ? line : line.substring(eq + 1)).trim();
            if (value.isEmpty()) {
                continue;
            }
            if (result.length() > 0) {
                result.append(", ");
            }
            result.append(value);
        }
        return result.toString();
    }

    // endregion

    // region Contacts and settings

    /**
     * The info screen of a contact, group, channel or enterprise, with the chat's media strip, which
     * BrowserLauncher reads on the service thread; the user's own is their profile, which can edit.
     */
    public static void launchBrowserContact(Activity activity, Token contactId) {
        // The user's own id opens the editable profile screen straight away, with no work on the
        // service thread.
        if (Token.equalsNullSafe(contactId, getSingleUserId())) {
            Intent intent = new Intent(activity, UpdaterSingleProps.class);
            putEncodedUserExtra(intent, "ContactId", contactId);
            activity.startActivity(intent);
            return;
        }
        // Other ids are resolved on the service thread by BrowserLauncher with the screen's id.
        // The cast requires activity to be an ActionBarActivityBase.
        SyncService.postNormal("ActivityLauncher.launchBrowserContact",
                new BrowserLauncher(contactId, false, ((ActionBarActivityBase) activity).getActivityId()));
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
        // Null entries are skipped, and index is counted in the filtered list. For files a, null,
        // b with current b, the viewer opens at 1; a current file not in the list leaves index 0.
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
     * The text editor for a name, at most 25 characters as on the profile screen; the name comes
     * back as "Text" with request 1009.
     */
    public static void launchNameEditor(Activity activity, String name) {
        Intent intent = new Intent(activity, SelectorText.class);
        intent.putExtra("Title", activity.getString(R.string.str_name));
        intent.putExtra("Text", name);
        intent.putExtra("Hint", activity.getString(R.string.str_enter_name));
        intent.putExtra("InputType", "EmojiText");
        intent.putExtra("MaxChars", 25);
        activity.startActivityForResult(intent, 1009);
    }

    /**
     * The text editor for a status or a group's description, with the free-text cap of 1000
     * characters; the text comes back as "Text" with request 1008.
     */
    public static void openStatusEditor(Activity activity, String status) {
        Intent intent = new Intent(activity, SelectorText.class);
        intent.putExtra("Title", activity.getString(R.string.str_status));
        intent.putExtra("Text", status);
        intent.putExtra("Hint", activity.getString(R.string.str_enter_status));
        intent.putExtra("InputType", "EmojiText");
        intent.putExtra("Paragraph", true);
        intent.putExtra("MaxChars", 1000);
        activity.startActivityForResult(intent, 1008);
    }

    /**
     * The user's own status screen, which opens the status editor and sends what it returns.
     */
    public static void openStatusEditor(Activity activity) {
        activity.startActivity(new Intent(activity, UpdaterSingleStatus.class));
    }

    /**
     * Asks the server for the channel's follower count; the answer is kept in the follower count
     * cache by the screen that receives it.
     */
    public static void queueDeleteMessage(long callerId, Token channelId, boolean userStarted) {
        new ChannelFollowerCountRequest(callerId, channelId, userStarted).send();
    }

    /**
     * Sets on the device the role the server now gives the channel's hosts: the channel's record
     * is asked for again ("v1/channelGet") and the screen with the caller id keeps it in place of
     * the one held. A call the user did not start fails silently.
     */
    public static void setAdminRole(long callerId, Token channelId, boolean userStarted) {
        new ChannelGetRequest(callerId, channelId, userStarted).send();
    }

    /**
     * Signs in a web session: the QR code the web page shows is scanned and comes back to the
     * activity as request 49374.
     */
    public static void openSyncAppWeb(Activity activity) {
        IntentIntegrator integrator = new IntentIntegrator(activity);
        // The scan uses the app's own scan screen, a locked orientation, a beep, no saved barcode
        // image and QR codes only.
        integrator.setOrientationLocked(true);
        integrator.setCaptureActivity(BarcodeScanActivity.class);
        integrator.setBeepEnabled(true);
        integrator.setBarcodeImageEnabled(false);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setPrompt(activity.getString(R.string.str_syncapp_web));
        integrator.initiateScan();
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
        // The same pending check as isSingleUpdateEnabled, under "v1/groupUpdate".
        return SyncService.INSTANCE.rpcManager.isPending("v1/groupUpdate", String.valueOf(op));
    }

    /**
     * The members as list rows, ordered by the name shown for each.
     */
    public static ItemList buildSortedList(Map<Token, SourceItem> members) {
        // Sorted on a copy, so the caller's map is left untouched.
        List<SourceItem> rows = new ArrayList<>(members.values());
        Collections.sort(rows, new Comparator<SourceItem>() {
            @Override
            public int compare(SourceItem a, SourceItem b) {
                String nameA = SyncCentral.getDisplayLabel(a.source);
                String nameB = SyncCentral.getDisplayLabel(b.source);
                // The order ignores case, and a missing label counts as empty, so members with no
                // name sort first.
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
        // The name is lower-cased before the lookup, so "Sales" and "sales" find the same icon.
        String icon = name == null ? null : ModuleIcons.icons.get(name.toLowerCase());
        if (icon == null) {
            return false;
        }
        File file = SyncService.INSTANCE.attachmentCache.fetchProfileFile(null, icon);
        // Glide loads asynchronously: the view is filled later, but true is returned at once.
        Glide.with(view.getContext()).load(file).apply(RequestOptions.circleCropTransform()).into(view);
        return true;
    }

    /**
     * Contact picker that adds the picked contacts to the roster (61 blocked, else 62); the
     * contacts already in it are left out. The result comes back as 1006 or 1007. A pick of
     * several takes the members' title, under which the picker allows more than none.
     */
    public static void startMediaPicker(ActionBarActivityBase activity, byte rosterCode) {
        Intent intent = new Intent(activity, SelectorSingle.class);
        intent.putExtra("SelectorType", 1);
        intent.putExtra("SingleSelect", false);
        intent.putExtra("Title", activity.getString(R.string.str_select_members));
        // The roster's current users go in as "FilterSingleIds". The cast requires that roster to
        // be a RosterFilter.
        putEncodedUsersExtra(intent, "FilterSingleIds", ((RosterFilter) getPollTheme(rosterCode)).getUsers());
        // Kind 61 answers on 1006; every other code answers on 1007.
        activity.startActivityForResult(intent, rosterCode == 61 ? 1006 : 1007);
    }

    // endregion

    // region Polls and posts: owners, settings and access

    /**
     * True when the user sent the poll. A poll's third id is its sender (the creator id slot
     * holds the poll's own id and the poll id slot its parent; see DbPollCentral.createEntry).
     */
    public static boolean isOwnPoll(PollStateView poll) {
        Token me = getSingleUserId();
        // False when either the poll or the own id is missing, so a device that has not registered
        // owns nothing.
        return poll != null && me != null && me.equals(((PollState) poll).parentPollId);
    }

    /**
     * The enterprise that published a poll or a post: a poll names its enterprise, a post is
     * looked for in the enterprises the user is in. Null for anything else.
     */
    public static Token getPollChatId(Token source) {
        if (source == null) {
            return null;
        }
        // A poll id is answered from the poll itself. A poll that is not on the device gives null,
        // without searching the enterprises.
        if (ProtocolConstants.isPollToken(source)) {
            PollStateView poll = getPoll(source);
            return poll == null ? null : ((PollState) poll).enterpriseId;
        }
        // Other ids are searched as posts of every enterprise the user has, in facet order; the
        // first enterprise that holds the post wins.
        for (EnterpriseFacet facet : SyncService.INSTANCE.enterpriseCentral.getFacetList()) {
            if (facet.facet != null && facet.facet.findPost(source) != null) {
                return facet.getChatId();
            }
        }
        return null;
    }

    /**
     * True when an enterprise owns the poll or post, so that its role settings apply.
     */
    public static boolean hasResolvedOwner(Token source) {
        return getPollChatId(source) != null;
    }

    /**
     * The post settings that rule a poll or post: the enterprise's settings of the post (from the
     * editor given, or that of the enterprise chat), or, with neither, the settings the poll
     * carries in its own record. A poll counts as the post it was made from. Null when the
     * enterprise does not have the post.
     */
    public static Settings2 findPeerProfile(Token enterpriseChatId, EnterpriseEditor editor, Token source) {
        Token postId = source;
        PollStateView poll = null;
        // A poll is replaced by the post it came from, whose id is its record's keys. An unknown
        // poll leaves no post id.
        if (ProtocolConstants.isPollToken(source)) {
            poll = getPoll(source);
            postId = poll == null ? null : ((Template) ((PollState) poll).getRecord()).getKeys();
        }
        // An editor passed in wins; the enterprise chat's facet is looked up only when there is
        // none.
        if (editor == null && enterpriseChatId != null) {
            EnterpriseFacet facet = SyncService.INSTANCE.enterpriseCentral.getFacetFor(enterpriseChatId);
            editor = facet == null ? null : facet.facet;
        }
        // With an editor, the answer is always the enterprise's settings, never the poll's own,
        // and null when the post is missing.
        if (editor != null) {
            ChatPost post = postId == null ? null : editor.findPost(postId);
            return post == null ? null : post.postSettings;
        }
        // With no editor at all, a poll's own catalog settings are used; a source that is not a
        // poll gives null.
        return poll == null ? null : ((Template) ((PollState) poll).getRecord()).getCatalog();
    }

    /**
     * True when the poll can be begun (its send-or-begin setting is set) and the user may take
     * part in its discussion.
     */
    public static boolean canAccessMessage(PollStateView poll) {
        // Byte 88 must be set in the record; without it, false comes before any visibility check.
        if (poll == null || !((Template) ((PollState) poll).getRecord()).hasValue((byte) 88)) {
            return false;
        }
        // Access is decided by channel visibility for the poll's creator id.
        return SyncService.INSTANCE.visibilityFacade.channelVisibility.canAccess(((PollState) poll).getCreatorId());
    }

    /**
     * A message that may be forwarded: it exists, is not deleted, and a poll message's poll may be
     * forwarded.
     */
    public static boolean isValid(ChatMessage message) {
        if (message == null || message.group == 45) {
            return false;
        }
        // For group 40 the content key is read as a poll id. A key that does not parse blocks
        // forwarding.
        if (message.group == 40) {
            Token pollId = Token.parseTokenOrNull(message.contentKey);
            return pollId != null && SyncService.INSTANCE.visibilityFacade.channelVisibility.canForward(pollId);
        }
        return true;
    }

    /**
     * Group creator in channel mode; the channel is made from its result (request 1018).
     */
    public static void openChannelCreator(Activity activity) {
        activity.startActivityForResult(new Intent(activity, CreatorChannel.class), 1018);
    }

    /**
     * The poll a chat row shows, kept in memory, with its results followed while the chat is
     * open. Null when the poll is not on the device yet (the message's download brings it).
     */
    public static PollStateView getAndSubPoll(Token chatId, long rowId, Token pollId) {
        // loadPoll keeps a poll read from the store in memory. Only a poll that is found gets
        // subscribed, so nothing is followed for one that is not on the device yet.
        PollStateView poll = pollId == null ? null : loadPoll(pollId);
        if (poll != null) {
            SyncChatHandler.subscribePoll(pollId);
        }
        return poll;
    }

    /**
     * The poll a shared item names: as held in memory, or also read from the poll store (load).
     */
    public static PollStateView resolveShared(Token pollId, boolean load) {
        if (pollId == null) {
            return null;
        }
        // With load true, a poll read from the store is also kept in memory through loadPoll; with
        // load false, getPoll answers without keeping it.
        return load ? loadPoll(pollId) : getPoll(pollId);
    }

    /**
     * Where a content part's file is kept (see TableBridge.getCacheFile): synced parts in the
     * public media folder, others in the private one, unknown (null) the private one if there.
     */
    public static File getCacheFile(ContentPart part, Boolean synced) {
        // platform must be set before this runs; it alone decides the folder.
        return platform.getCacheFile(part, synced);
    }

    public static File getSharedFile(ContentPart part, Boolean synced) {
        return getCacheFile(part, synced);
    }

    // endregion

    // region Sync

    /**
     * After a reconnect, a group's queue is drained from the offset the device has committed.
     */
    public static void commitOffset(long requestId, Token groupId) {
        SyncService.INSTANCE.syncChatClient.drainMulticastQueue(groupId, SyncChatHandler.offsetOf(groupId));
    }

    /**
     * The user's own profile (name, status, photo, number) as the contact store holds it is
     * saved into the own-profile store, and the own contact is followed so the server sends
     * newer data [75] (SyncChatHandler.onRevoke saves it here too).
     */
    public static void refreshSettings() {
        Token me = getSingleUserId();
        // Only a ChatContact is saved; a missing entry, or one of another kind, leaves the own
        // profile as it was.
        SyncItem self = me == null ? null : SyncService.INSTANCE.contacts.findContact(me);
        if (self instanceof ChatContact) {
            getFavoriteCache().saveContact((ChatContact) self);
        }
        // Subscribed on every call, including when no contact entry was found.
        SyncChatHandler.subscribe(me);
        // A name entered while the socket was down (the profile step) is sent now.
        String pendingName = getFavoriteCache().getCacheName();
        // A cached name equal to the current name is not sent again. auto true keeps a failed send
        // silent.
        if (me != null && pendingName != null && !pendingName.equals(getFavoriteCache().getName())) {
            enqueueByteCommand(RpcManager.allocateId(), (byte) 11, pendingName, true);
        }
    }

    /**
     * Sends the push token to the server (v1/firebaseAuthToken).
     */
    public static void submitPollAction(long requestId) {
        new FirebaseAuthTokenRpc(requestId).send();
    }

    /**
     * Downloads the poll of a received poll message (v1/pollGet2); the message moves on once the
     * poll is stored.
     */
    public static void enqueueAction(long requestId, MessageRecord pendingPoll) {
        new PollGetRequest(requestId, pendingPoll).send();
    }

    // endregion

    // region Message store

    /**
     * Rebuilds a chat's entry in the chat table from its newest message (none: the chat keeps
     * its place with no message).
     */
    public static void applyContactEvent(MessageDatabase messages, SQLiteDatabase db, Token chatId, ChatMessage last) {
        // With no last message, row id -1 is stored together with a null message.
        messages.chatTable.saveMessage(db, chatId, last == null ? -1L : last.rowId, last);
    }

    /**
     * Brings the stored messages of an older install to their final states, as a chat does when
     * it is read: incoming messages still between received (11) and read (15) become read,
     * outgoing ones between sent and delivered (14) become delivered; pending ones (10) stay.
     */
    public static void migrateMessageStates(SQLiteDatabase db) {
        // The own id as text. Rows whose column d equals it are treated as outgoing, and all
        // others as incoming.
        String me = Token.toText(getSingleUserId());
        try {
            ContentValues incoming = new ContentValues();
            incoming.put("h", (byte) 15);
            // Incoming rows, whose d is null or not the own id: the bounds are exclusive, so
            // states 12, 13 and 14 become 15.
            db.update("t1", incoming, "(d IS NULL OR d != ?) AND h > ? AND h < ? AND h != ?",
                    new String[]{String.valueOf(me), "11", "15", "10"});
            ContentValues outgoing = new ContentValues();
            outgoing.put("h", (byte) 14);
            // Outgoing rows, whose d is the own id: states 12 and 13 become 14.
            db.update("t1", outgoing, "d = ? AND h > ? AND h < ? AND h != ?",
                    new String[]{String.valueOf(me), "11", "14", "10"});
        } catch (Exception ex) {
            // Any failure is logged and swallowed, so startup goes on. The first update may
            // already have run when the second one fails.
            AppLogger.logError(ex, "ActivityLauncher.migrateMessageStates");
        }
    }

    // endregion

    // region Forms

    /**
     * Opens the form of the item in the form screen (request 1040). The item is handed over
     * through PendingHolder; the screen's result comes back with the item's ids (a vote, a new
     * post, or for a filter form its values and the cell path given here). webInitJson holds
     * values to start from; canShowReport offers the report of the form.
     */
    public static void openForm(ActionBarActivityBase activity, FormItem item, boolean canShowReport,
                                String webInitJson, Bundle cellPath) {
        // The item is parked in PendingHolder before the screen starts, so SelectorForm can take
        // it when it is created; the intent carries only what createIntent put in it.
        PendingHolder.INSTANCE.setPending(item);
        Intent intent = item.createIntent();
        // setClass points the intent at SelectorForm and keeps createIntent's extras.
        intent.setClass(activity, SelectorForm.class);
        intent.putExtra("canShowReport", canShowReport);
        if (webInitJson != null) {
            intent.putExtra("webInitJson", webInitJson);
        }
        if (cellPath != null) {
            intent.putExtra("CellPath", cellPath);
        }
        activity.startActivityForResult(intent, 1040);
    }

    /**
     * The poll's form opened on the item at index, holding the user's current answers; the
     * answers come back as the poll's vote. enabled lets the user change them.
     */
    public static void openItemForm(ActionBarActivityBase activity, PollStateView poll, int index, boolean enabled,
                                    boolean canShowReport) {
        PollState state = (PollState) poll;
        Template record = (Template) state.getRecord();
        // One slot per top-level field; an index without an answer stays null, and index i serves
        // both the field and getChoice.
        String[] values = new String[record.group.countChildren()];
        for (int i = 0; i < values.length; i++) {
            RecordValue answer = state.getChoice(i);
            values[i] = answer == null ? null : answer.serialize();
        }
        openForm(activity, new ChatItem(state.getCreatorId(), record.getKeys(), record, values, enabled, index),
                canShowReport, null, null);
    }

    /**
     * A dashboard of the current enterprise: with a filter post its form opens first (starting
     * from values, if given) and the dashboard runs with what is filled in; without one the
     * dashboard runs at once with the values.
     */
    public static void openDashboardItem(ActionBarActivityBase activity, String name, JsonObject values) {
        EnterpriseFacet facet = SyncService.INSTANCE.enterpriseCentral.getFacet();
        // No current enterprise, or no dashboard of that name, gives a nothing-to-see toast.
        DashboardEditor dashboard = facet == null || facet.facet == null ? null : facet.facet.dashboardsByName.get(name);
        if (dashboard == null) {
            activity.showToastRes(R.string.str_nothing_to_see);
            return;
        }
        // A dashboard without a filter post runs at once, with an empty JsonObject when no values
        // are given.
        if (dashboard.filterPost == null || dashboard.filterPost.entry.source == null) {
            WebDashboardTask.launch(activity, name, values == null ? new JsonObject() : values, null);
            return;
        }
        Token postId = dashboard.filterPost.entry.source;
        // The filter post must be on the device. If it is not, its definition is asked for under
        // the current enterprise and nothing opens now.
        BitmapFrameMarker post = loadPollState(postId);
        if (post == null) {
            // The post's definition comes from the server; the dashboard can be opened once it is here.
            launchSelectorForm(postId, facet.getChatId());
            activity.showToastRes(R.string.str_nothing_to_see);
            return;
        }
        // The values go to the form as JSON text to start from; null starts it empty.
        openForm(activity, new DashboardSource(((EvraLioEntry) post).definition, name), false,
                values == null ? null : values.toString(), null);
    }

    /**
     * Opens a post's form to be filled in and sent to the chat (request 1040: the post goes out
     * with its answers), extras travelling along with the result; msgFacetId names the member
     * of a facet the post is for. False when the post's definition is not on the device yet (it is
     * asked for).
     */
    public static boolean handleSharedPost(ActionBarActivityBase activity, Token postId, Token chatId, Token msgFacetId,
                                           Intent extras) {
        // A null post id shows the toast and returns false, without asking the server for
        // anything.
        BitmapFrameMarker post = postId == null ? null : loadPollState(postId);
        if (post == null) {
            if (postId != null) {
                launchSelectorForm(postId, null);
            }
            activity.showToastRes(R.string.str_nothing_to_see);
            return false;
        }
        // The form is always opened with its report offered.
        openForm(activity, new ChatItem(chatId, postId, ((EvraLioEntry) post).definition, msgFacetId, extras),
                true, null, null);
        return true;
    }

    /**
     * Opens a post: in a chat its form, to be sent there; elsewhere the post's form to view.
     */
    public static void launchSelectorForm(ActionBarActivityBase activity, Token postId) {
        if (activity instanceof ChatActivity) {
            // In a chat, the post is opened to be sent to the chat that is currently shown.
            handleSharedPost(activity, postId, ((ChatActivity) activity).getCurrentChatId(), null, null);
            return;
        }
        BitmapFrameMarker post = loadPollState(postId);
        if (post == null) {
            // Not on the device: the post is asked for with no owner, a toast is shown, and
            // nothing opens now.
            launchSelectorForm(postId, null);
            activity.showToastRes(R.string.str_nothing_to_see);
            return;
        }
        openForm(activity, new PollItem(((EvraLioEntry) post).definition, ((EvraLioEntry) post).name), true, null, null);
    }

    /**
     * Asks the server for a post's definition (v1/pollArtGet); it is stored for the owner
     * (enterprise) given.
     */
    public static void launchSelectorForm(Token postId, Token ownerId) {
        // Sent under a fresh RpcManager id, so no screen receives the answer.
        new EvraLioGetRequest(RpcManager.allocateId(), postId, ownerId).send();
    }

    /**
     * A post's definition as stored on the device (memory, then the post store); null when it is
     * not here. The post store is read on the service thread only; screens get what is in memory.
     */
    public static BitmapFrameMarker loadPollState(Token postId) {
        // Off the service thread only the memory cache is read, so a screen can get null for a
        // post that is in the post store.
        if (!TaskExecutor.isServiceThread()) {
            return SyncService.INSTANCE.evraLioCentral.getCached(postId);
        }
        return SyncService.INSTANCE.evraLioCentral.getEvraLio(postId);
    }

    /**
     * The text editor of a form cell as a dialog: the cell's label over an editor holding its text
     * (hint, input type, filters and watcher as the cell has them, the cursor at selection). An
     * enabled cell gets Save, Clear and Close, and Done on the keyboard saves; a disabled one
     * shows its text with Close only. showKeyboard opens the keyboard at once; singleLine keeps
     * the text on one line. The listeners find the editor as R.id.emojiEditText in the dialog.
     */
    public static Dialog showInputDialog(ActionBarActivityBase activity, String title, String text, String hint,
                                         boolean enabled, int selection, int inputType, InputFilter[] filters,
                                         TextWatcher watcher, boolean showKeyboard, View.OnClickListener onSave,
                                         View.OnClickListener onClear, boolean singleLine) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.form_input_dialog);
        ((TextView) dialog.findViewById(R.id.dialogTitle)).setText(title);
        EmojiEditText editor = (EmojiEditText) dialog.findViewById(R.id.emojiEditText);
        // An input type of 0 means plain text here.
        int type = inputType == 0 ? InputType.TYPE_CLASS_TEXT : inputType;
        // The multi-line flag is added only for the text class. A number type stays without it
        // even when singleLine is false.
        if (!singleLine && (type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
            type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }
        editor.setInputType(type);
        editor.setSingleLine(singleLine);
        if (filters != null) {
            editor.setFilters(filters);
        }
        editor.setHint(hint);
        editor.setText(text);
        // The cursor is clamped into the text: 50 on a 10-character text gives 10, and -3 gives 0.
        editor.setSelection(Math.max(0, Math.min(selection, editor.getText().length())));
        if (watcher != null) {
            editor.addTextChangedListener(watcher);
        }
        View save = dialog.findViewById(R.id.btnOk);
        View clear = dialog.findViewById(R.id.btnClear);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Close gets HideKeyboardDismissListener with the keyboard manager, the editor and the
        // dialog, in both modes.
        dialog.findViewById(R.id.btnCancel).setOnClickListener(new HideKeyboardDismissListener(keyboard, editor, dialog));
        if (enabled) {
            save.setOnClickListener(onSave);
            clear.setOnClickListener(onClear);
            // IME_ACTION_DONE makes the keyboard offer Done. EnterKeyListener gets the same onSave
            // and the save view.
            editor.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editor.setOnEditorActionListener(new EnterKeyListener(onSave, save));
        } else {
            // Disabled: the text cannot be edited, and only Close is left.
            editor.setEnabled(false);
            save.setVisibility(View.GONE);
            clear.setVisibility(View.GONE);
        }
        // The keyboard is forced only for an enabled editor. ALWAYS_VISIBLE opens it when the
        // dialog window gains focus.
        if (showKeyboard && enabled && dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            editor.requestFocus();
        }
        dialog.show();
        return dialog;
    }

    /**
     * The menu of a repeated form section, at x, y on the screen: move to the previous or next
     * entry, copy the entry, paste a copied one, clear it. The open popup is kept in popupWindow,
     * so a new one closes it first.
     */
    public static void showContextMenu(ActionBarActivityBase activity, RowGroup list, int x, int y) {
        // Only one menu is open at a time: the previous popup is dismissed before the new one is
        // built.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        View view = activity.getLayoutInflater().inflate(R.layout.form_section_menu, null, false);
        // A focusable popup receives the touches and the Back key while it is open.
        PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A transparent background is set; together with outside-touchable, this lets a touch
        // outside close the popup.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setTouchInterceptor(new PopupTouchListener(popup));
        popup.setOnDismissListener(new PopupDismissListener(popup));
        ImageView previous = (ImageView) view.findViewById(R.id.btnPrevious);
        ImageView next = (ImageView) view.findViewById(R.id.btnNext);
        previous.setOnClickListener(new PreviousClickListener(list, activity, previous, next));
        next.setOnClickListener(new NextClickListener(list, activity, previous, next));
        view.findViewById(R.id.btnCopy).setOnClickListener(new CopyClickListener(list, popup));
        view.findViewById(R.id.btnPaste).setOnClickListener(new PasteClickListener(list, popup));
        view.findViewById(R.id.btnClearAll).setOnClickListener(new ClearAllClickListener(activity, list, popup));
        // The buttons get their enabled state before the popup shows, from the section's current
        // selection.
        updateVoteButtons(activity, list, previous, next);
        // Stored before showing, so the next call can find and dismiss this popup.
        popupWindow = popup;
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.START, x, y);
    }

    /**
     * Previous and next are enabled while the section has an entry before or after the selected
     * one.
     */
    public static void updateVoteButtons(ActionBarActivityBase activity, RowGroup list, ImageView previous, ImageView next) {
        // Index 0 has no previous entry; whether a next one exists is up to RowGroup.hasNext.
        boolean hasPrevious = list.selectedIndex > 0;
        boolean hasNext = list.hasNext();
        previous.setEnabled(hasPrevious);
        next.setEnabled(hasNext);
        // The colour mirrors the enabled state: primary when usable, the hint colour when not.
        previous.setColorFilter(ContextCompat.getColor(activity, hasPrevious ? R.color.color_primary : R.color.syncapp_text_hint));
        next.setColorFilter(ContextCompat.getColor(activity, hasNext ? R.color.color_primary : R.color.syncapp_text_hint));
    }

    /**
     * Writes a record's values into the entry's cells of the same names.
     */
    public static void bindPollItems(RecordValue record, FormField entry) {
        // record.def.fields and record.values share their indexes. A field with no cell of that
        // label in the entry is skipped.
        for (int i = 0; i < record.def.fields.length; i++) {
            BoundField cell = entry.cells.get(record.def.fields[i].getLabel());
            if (cell != null) {
                cell.setModel(record.values[i]);
            }
        }
    }

    /**
     * Fetches a poll that is not on the device (v1/pollGet2); the screen with that caller id gets
     * it, for the cell the path names, if any.
     */
    public static void runWithBundle(long callerId, Token pollId, Bundle cellPath) {
        new PollGetRequest(callerId, pollId, cellPath).send();
    }

    /**
     * Picker of the user's saved posts for a link cell; up to maxSelection posts come back
     * (request 1016) as "Selection", each with its value for the field.
     */
    public static void openPollSelector(ActionBarActivityBase activity, Bundle cellPath, int maxSelection, String fieldLabel) {
        Intent intent = new Intent(activity, SelectorPoll.class);
        intent.putExtra("CellPath", cellPath);
        intent.putExtra("maxSelection", maxSelection);
        intent.putExtra("fieldLabel", fieldLabel);
        activity.startActivityForResult(intent, 1016);
    }

    /**
     * Puts the posts picked for a link cell ("Selection") into the link cells of that name, one
     * per entry from the cell's entry on. The form's own post is not linked to itself.
     */
    public static void forwardSelection(Intent data, Token formPostId, FormController form, CellPath path) {
        ValueSlot slot = form.getFieldAdapter(path);
        // With no slot for the path, or no "Selection" extra, nothing changes.
        ArrayList<DocumentRef> selection = data.getParcelableArrayListExtra("Selection");
        if (slot == null || selection == null) {
            return;
        }
        List<String> values = new ArrayList<>();
        for (DocumentRef ref : selection) {
            PollState poll = (PollState) ref.document;
            // Null documents and the form's own post are skipped, so a post never links to itself.
            if (poll == null || Token.equalsNullSafe(poll.getCreatorId(), formPostId)) {
                continue;
            }
            // Each link is a ByteStringMap, with key 1 the post id as text and key 2 its name,
            // encoded as one value.
            ByteStringMap link = new ByteStringMap();
            link.putValue((byte) 1, Token.toText(poll.getCreatorId()));
            link.putValue((byte) 2, ref.name);
            values.add(link.encode());
        }
        addToEntries(form, path, slot.definition.getLabel(), values);
    }

    /**
     * Puts the values (phone numbers, names) picked for a cell into the cells of that name, one
     * per entry from the cell's entry on.
     */
    public static void sendToRecipients(FormController form, CellPath path, String cellName, List<String> values) {
        addToEntries(form, path, cellName, values);
    }

    private static void addToEntries(FormController form, CellPath path, String cellName, List<String> values) {
        // The entry is found by the path's form name; an unknown name changes nothing.
        FormField entry = form.findFormByName(path.formName);
        if (entry == null) {
            return;
        }
        RowGroup group = form.forms[entry.pageIndex];
        // collectDisplayed places the values from the entry's index on. Focus then moves to the
        // path, and the current entry is told it changed.
        group.collectDisplayed(entry.index, cellName, values);
        form.focusField(path);
        group.getCurrent().notifyChanged();
    }

    /**
     * A camera cell whose picture is cropped to the square of a profile photo (its options do
     * not say "No crop").
     */
    public static boolean isProfileImage(ValueSlot slot) {
        if (slot == null || !(slot.definition instanceof CameraField)) {
            return false;
        }
        // A camera cell counts as cropped whenever its options lack the exact "No crop" entry.
        return !ArrayUtils.containsElement(((CameraField) slot.definition).values, "No crop");
    }

    /**
     * Uploads the picture taken for a form cell (to the image folder, or with toProfile the
     * profile folder); the screen with that caller id gets the stored file for the cell.
     * Cropped pictures (highQuality) are kept at the higher quality.
     */
    public static void cacheFile(long callerId, CellPath path, File file, boolean highQuality, boolean toProfile) {
        Intent extras = new Intent();
        // The cell path travels with the upload as a bundle, so that the answer can be routed back
        // to the cell.
        extras.putExtra("CellPath", CellPathBundles.toBundle(path));
        // Profile pictures and cell images go to different folders, named by
        // SyncConstants.typeName.
        String folder = SyncConstants.typeName(toProfile ? (byte) 38 : (byte) 36);
        SyncService.INSTANCE.downloadQueue.enqueue(new PhotoUploadTask(callerId, file, path.toString(), extras, folder, highQuality));
    }

    public static void cacheFileIfExists(long callerId, CellPath path, File file, boolean highQuality) {
        // A null or missing file is skipped without a sign. Uploads from here always go to the
        // image folder.
        if (file != null && file.exists()) {
            cacheFile(callerId, path, file, highQuality, false);
        }
    }

    /**
     * The category picker of a category facet (its categories as JSON); the category comes back
     * for the cell (request 1062).
     */
    public static void openCategorySelector(ActionBarActivityBase activity, Bundle cellPath, Token facetId, String categoriesJson) {
        Intent intent = new Intent(activity, CategorySelector.class);
        putEncodedUserExtra(intent, "categoryFacetId", facetId);
        intent.putExtra("categoryBuilderJson", categoriesJson);
        intent.putExtra("CellPath", cellPath);
        activity.startActivityForResult(intent, 1062);
    }

    /**
     * The option picker of a web option cell (the options as a web service gave them); the
     * options already picked start selected, the choice comes back under the request code.
     */
    public static void openWebOptionSelector(ActionBarActivityBase activity, String optionGroupJson, Token[] selectedIds,
                                             Bundle cellPath, int requestCode, int maxSelection, boolean singleSelect) {
        Intent intent = new Intent(activity, SelectorWebOption.class);
        intent.putExtra("OptionGroup", optionGroupJson);
        intent.putExtra("SingleSelect", singleSelect);
        intent.putExtra("MaxSelection", maxSelection);
        intent.putExtra("CellPath", cellPath);
        // With no selection, the "SelectedIds" key is left out.
        if (selectedIds != null) {
            putEncodedUsersExtra(intent, "SelectedIds", selectedIds);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * As above, the options already picked given as the cell's stored entries (id and name).
     */
    public static void openWebOptionSelector(ActionBarActivityBase activity, String optionGroupJson, Token[] selectedIds,
                                             Bundle cellPath, int requestCode, List<String> entries, boolean singleSelect) {
        // The ids given come first, then those parsed from the entries, taken from key 1 of each
        // ByteStringMap. Entries without a readable id are dropped.
        List<Token> ids = new ArrayList<>();
        if (selectedIds != null) {
            Collections.addAll(ids, selectedIds);
        }
        if (entries != null) {
            for (String entry : entries) {
                Token id = Token.parseTokenOrNull(new ByteStringMap(entry).getValueFor((byte) 1));
                if (id != null) {
                    ids.add(id);
                }
            }
        }
        openWebOptionSelector(activity, optionGroupJson, ids.toArray(new Token[0]), cellPath, requestCode, 0, singleSelect);
    }

    /**
     * Base address of the web services of a form's enterprise (the plugin prefix of its theme);
     * the current enterprise when the form names none.
     */
    public static String buildWebTextKey(Token enterpriseId, Token chatId) {
        // An enterprise that is named but not on the device falls back to the current one, just as
        // no name does.
        EnterpriseFacet facet = enterpriseId == null ? null : SyncService.INSTANCE.enterpriseCentral.getFacetFor(enterpriseId);
        if (facet == null) {
            facet = SyncService.INSTANCE.enterpriseCentral.getFacet();
        }
        Theme theme = facet == null ? null : facet.getFacetInfo();
        // Null when no enterprise or no theme is found; appendLink then leaves the definition as
        // it is.
        return theme == null ? null : theme.getPluginPrefix();
    }

    /**
     * A web service definition (the address on the first line, then key=value lines) whose lines
     * name no address of their own gets the enterprise's base address as its first line.
     */
    public static String appendLink(Token enterpriseId, Token chatId, String definition) {
        // A definition that starts with http, after trimming and in any case, already names its
        // address and is returned as is; so is null.
        if (definition == null || definition.trim().toLowerCase().startsWith("http")) {
            return definition;
        }
        String base = buildWebTextKey(enterpriseId, chatId);
        // Otherwise the base address becomes a new first line: "key=value" turns into the base, a
        // newline, then "key=value".
        return base == null ? definition : base + "\n" + definition;
    }

    // endregion

    /**
     * A poll made of an attached file (its first field holds audio, video, a picture, a voice
     * note or a document) rather than questions.
     */
    public static boolean isAttachmentPoll(PollStateView poll) {
        // The record's first child field decides; a record with no fields is never an attachment
        // poll.
        Field2[] fields = ((Template) ((PollState) poll).getRecord()).group.getChildren();
        return fields.length > 0 && (SyncConstants.isAudioLike(fields[0].type) || fields[0].type == 43);
    }

    // region More polls, posts and enterprises

    /**
     * Stars the poll, or unstars it when it is starred; the starred polls are kept in the local
     * store's recent-polls set.
     */
    public static void addFavoritePoll(Token pollId) {
        // A toggle: a second call undoes the first.
        if (SyncService.INSTANCE.lruStorage.contains(pollId)) {
            SyncService.INSTANCE.lruStorage.remove(pollId);
        } else {
            SyncService.INSTANCE.lruStorage.add(pollId);
        }
    }

    /**
     * Asks for a sticker pack's files (v1/getStickerPackInfo); they are downloaded when the answer
     * comes.
     */
    public static void queueUpdate(long requestId, String ownerId, String packId) {
        new StickerPackInfoRequest(requestId, ownerId, packId).send();
    }

    /**
     * A poll opens in the dialog when the user may see its votes.
     */
    public static boolean canOpenPoll(PollStateView poll) {
        return SyncService.INSTANCE.visibilityFacade.channelVisibility.isAllowedToRoute(((PollState) poll).getCreatorId());
    }

    /**
     * The icon of a chat named after an enterprise module, tinted with the colour; null for other
     * chats, and while the icon is still being downloaded.
     */
    public static Drawable createIconDrawable(Activity activity, String name, String key, int colorRes) {
        // The same icon lookup as tryLoadIcon, but done right away: the file must already exist,
        // or null comes back.
        String icon = name == null ? null : ModuleIcons.icons.get(name.toLowerCase());
        File file = icon == null ? null : SyncService.INSTANCE.attachmentCache.fetchProfileFile(null, icon);
        if (file == null || !file.exists()) {
            return null;
        }
        // A file that cannot be decoded also gives null.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        return bitmap == null ? null : tintDrawable(new BitmapDrawable(activity.getResources(), bitmap), colorRes, activity);
    }

    /**
     * A post's picture: its first thumbnail, else a plain shape in the post's palette colour (or
     * the default colour when it has none or it cannot be read); round when asked.
     */
    public static void bindAvatar(ImageView view, BitmapFrameMarker post, String paletteColor, int defaultColorRes,
                                  boolean round) {
        Object meta = post == null ? null : ((EvraLioEntry) post).meta;
        // Only a BitmapFrames meta offers thumbnails; any other meta falls through to the colour
        // shape.
        Bitmap[] thumbnails = meta instanceof BitmapFrames ? ((BitmapFrames) meta).thumbnails : null;
        if (thumbnails != null && thumbnails.length > 0 && thumbnails[0] != null) {
            if (round) {
                // setCircular crops the thumbnail to a circle.
                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(view.getResources(), thumbnails[0]);
                drawable.setCircular(true);
                view.setImageDrawable(drawable);
            } else {
                view.setImageBitmap(thumbnails[0]);
            }
            return;
        }
        // The default colour is read first, so it stays when the palette colour is empty or cannot
        // be parsed.
        int color = ContextCompat.getColor(view.getContext(), defaultColorRes);
        if (!TextUtils2.isNullOrEmpty(paletteColor)) {
            try {
                // The colour text is trimmed first; the platform's parseColor decides which text
                // it accepts.
                color = platform.parseColor(paletteColor.trim());
            } catch (IllegalArgumentException ex) {
                AppLogger.logIgnored(ex);
            }
        }
        GradientDrawable shape = new GradientDrawable();
        // The shape follows round, as the thumbnail does: an oval or a rectangle.
        shape.setShape(round ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
        shape.setColor(color);
        view.setImageDrawable(shape);
    }

    /**
     * The posts of a channel's menu that are on the device; a post missing here, or older than
     * the menu says, is asked for again (for the enterprise given).
     */
    public static List<BitmapFrameMarker> resolvePollArticles(Token chatId, Token ownerId, List<Pair<Token, Long>> articles) {
        List<BitmapFrameMarker> posts = new ArrayList<>();
        if (articles == null) {
            return posts;
        }
        for (Pair<Token, Long> article : articles) {
            // A null post id is skipped entirely: nothing is looked up, asked for or returned.
            BitmapFrameMarker post = article.first == null ? null : loadPollState(article.first);
            // Missing or stale posts are asked for again, and a stale one is still returned now.
            // With updateTime 100 and 120 in the menu, the post is both asked for and listed.
            if (article.first != null && (post == null
                    || (article.second != null && ((EvraLioEntry) post).updateTime < article.second))) {
                launchSelectorForm(article.first, ownerId);
            }
            if (post != null) {
                posts.add(post);
            }
        }
        return posts;
    }

    /**
     * The public channels to browse are loaded for the screen when it has none yet. The call runs
     * under an id of its own, so the calling screen neither shows progress nor opens the browser.
     */
    public static void maybeRefreshChannel(long callerId) {
        // Runs only when no section is loaded yet; a browser that already has sections is left
        // alone.
        if (ChannelBrowser.getInstance().sections.isEmpty()) {
            executeForId(RpcManager.allocateId());
        }
    }

    /**
     * An enterprise's set-up read from its JSON (as the enterprise facet holds it); the facet
     * name picks the plan. Throws when the set-up is not valid.
     */
    public static EnterpriseEditor parseEnterprise(String facetName, String json) {
        // Gson maps the JSON onto DtoEnterprise, and EnterpriseEditor is built from that. Failures
        // reach the caller.
        return new EnterpriseEditor(facetName, GsonAdapters.gson.fromJson(json, DtoEnterprise.class));
    }

    /**
     * One section of an enterprise's set-up as the DTOs that carry it: "groups", "channels",
     * "categories", "posts", "filterPosts", "dashboards" or "schedulers".
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> toDtoList(String section, EnterpriseEditor enterprise) {
        List<Object> list = new ArrayList<>();
        // The section name picks what is read; an unknown name throws.
        switch (section) {
            case "groups":
            case "channels":
                for (ChatGroup group : enterprise.multicastsByName.values()) {
                    // groups and channels share one pass over multicastsByName, and each keeps
                    // only its own kind.
                    if ("groups".equals(section) && group.isGroup()) {
                        list.add(new DtoEntGroup(group));
                    } else if ("channels".equals(section) && group.isChannel()) {
                        list.add(new DtoEntChannel(group));
                    }
                }
                break;
            case "categories":
                for (CategoryEditor category : enterprise.categoriesByName.values()) {
                    list.add(new DtoEntCategory(category));
                }
                break;
            case "posts":
            case "filterPosts":
                for (ChatPost post : enterprise.postsByName.values()) {
                    // A post is a filter post only when filterFlag is present and enabled; posts
                    // and filterPosts split on that test.
                    boolean filter = post.filterFlag != null && post.filterFlag.enabled;
                    if ("posts".equals(section) && !filter) {
                        list.add(new DtoEntPost(post));
                    } else if ("filterPosts".equals(section) && filter) {
                        list.add(new DtoEntFilterPost(post));
                    }
                }
                break;
            case "dashboards":
                for (DashboardEditor dashboard : enterprise.dashboardsByName.values()) {
                    list.add(new DtoEntDashboard(dashboard));
                }
                break;
            case "schedulers":
                // Post schedulers come first, then job schedulers, in one list.
                for (Scheduler scheduler : enterprise.postSchedulersById.values()) {
                    list.add(new DtoEntScheduler(scheduler));
                }
                for (Scheduler scheduler : enterprise.jobSchedulersById.values()) {
                    list.add(new DtoEntScheduler(scheduler));
                }
                break;
            default:
                throw new IllegalArgumentException("No enterprise section " + section);
        }
        // The cast is unchecked: T must match the section's DTO type, or a ClassCastException
        // comes later where the caller uses the list.
        return (List<T>) list;
    }

    // endregion

    // region Cart in a form

    /**
     * Puts the cart into the repeated section of the cell at path, one item per entry from the
     * first: the cell of that name gets the item (its id and title), the quantity, price and
     * packing cells (known by their usual names) and the cells named by the item's attributes get
     * its values. Entries left over are emptied.
     */
    public static void applyVotesToForm(List<CartItem> items, FormController form, CellPath path) {
        FormField entry = form.findFormByName(path.formName);
        ValueSlot slot = form.getFieldAdapter(path);
        // With no entry, or no slot for the path, nothing changes.
        if (entry == null || slot == null) {
            return;
        }
        String itemCell = slot.definition.getLabel();
        RowGroup group = form.forms[entry.pageIndex];
        // Walks every entry of the section by position; item i goes to entry i, and entries
        // without the item cell are passed over.
        for (int i = 0; i < group.items.length; i++) {
            FormField row = group.items[i];
            ValueSlot link = cellSlot(row, itemCell);
            if (link == null) {
                continue;
            }
            // Entries past the end of the list, or all entries for a null list, are emptied: their
            // item cell and their quantity cell.
            CartItem item = items != null && i < items.size() ? items.get(i) : null;
            if (item == null) {
                link.setValue(null);
                setCartCell(row, ColumnAliases.quantityAliases, null);
                continue;
            }
            // The item cell holds a ByteStringMap, with key 1 the item id and key 2 its title.
            ByteStringMap value = new ByteStringMap();
            value.putValue((byte) 1, Token.toText(item.itemId));
            value.putValue((byte) 2, item.title);
            link.setValue(value.encode());
            double quantity = item.quantity;
            // A whole quantity is written without decimals: 2.0 gives "2", while 2.5 stays "2.5".
            setCartCell(row, ColumnAliases.quantityAliases,
                    quantity == Math.rint(quantity) ? String.valueOf((long) quantity) : String.valueOf(quantity));
            // The price and packing cells are set only when the item has a price option; otherwise
            // they keep their values.
            if (item.price != null) {
                setCartCell(row, ColumnAliases.priceAliases, item.getAmount());
                setCartCell(row, ColumnAliases.packingAliases, item.price.label);
            }
            if (item.attributes != null) {
                // Attributes go into cells named exactly by their keys; keys with no such cell are
                // ignored.
                for (Map.Entry<String, String> attribute : item.attributes.entrySet()) {
                    ValueSlot cell = cellSlot(row, attribute.getKey());
                    if (cell != null) {
                        cell.setValue(attribute.getValue());
                    }
                }
            }
        }
        // Once all entries are set, focus returns to the path, and the current entry is told it
        // changed.
        form.focusField(path);
        group.getCurrent().notifyChanged();
    }

    private static ValueSlot cellSlot(FormField row, String name) {
        // A null name, or a cell missing from the row, gives null.
        BoundField cell = name == null ? null : row.cells.get(name);
        return cell == null ? null : cell.slot;
    }

    private static void setCartCell(FormField row, ColumnAliases names, String value) {
        // findMatchingName is tried with true first, then with false. Only when both find nothing
        // is the value dropped.
        String name = row.findMatchingName(names, true);
        if (name == null) {
            name = row.findMatchingName(names, false);
        }
        ValueSlot cell = name == null ? null : cellSlot(row, name);
        if (cell != null) {
            cell.setValue(value);
        }
    }

    /**
     * The cart a repeated section holds: one item per entry whose cell of that name names an
     * item, with the entry's quantity.
     */
    public static ArrayList<CartItem> countItemsIn(RowGroup group, String itemCell) {
        ArrayList<CartItem> items = new ArrayList<>();
        for (FormField row : group.items) {
            ValueSlot link = cellSlot(row, itemCell);
            Object raw = link == null ? null : link.getRawValue();
            // Only a String value is read, as a ByteStringMap whose key 1 holds the item id.
            // Entries without an id are left out of the cart.
            Token itemId = raw instanceof String ? Token.parseTokenOrNull(new ByteStringMap((String) raw).getValueFor((byte) 1)) : null;
            if (itemId == null) {
                continue;
            }
            String name = row.findMatchingName(ColumnAliases.quantityAliases, true);
            ValueSlot quantityCell = name == null ? null : cellSlot(row, name);
            // The quantity defaults to 1. An empty quantity cell, or text that does not parse as a
            // double, leaves 1, and a parse error is logged.
            double quantity = 1;
            if (quantityCell != null && !TextUtils2.isNullOrEmpty(quantityCell.getDisplayText())) {
                try {
                    quantity = Double.parseDouble(quantityCell.getDisplayText().trim());
                } catch (NumberFormatException ex) {
                    AppLogger.logIgnored(ex);
                }
            }
            // The items built here carry no price and an empty attribute map.
            items.add(new CartItem(itemId, quantity, null, new HashMap<String, String>()));
        }
        return items;
    }

    // endregion

    /**
     * Asks for the votes given to some answers of a poll ("v1/pollGetVotesBrowser"), those of one
     * voter when given; the screen with the caller id opens them in the votes browser, titled
     * with the view name (the poll's description when there is none).
     */
    public static void launchPollVotesBrowser(long callerId, Token pollId, int[] indexes, LayoutKind viewType,
                                              String viewName, Token voterId, String description) {
        new PollVotesBrowserRequest(callerId, getSingleUserId(), pollId, indexes, 0L, null, viewType,
                viewName == null ? description : viewName, voterId, false).send();
    }

    /**
     * The terms of use and privacy policy, as the portal publishes them, in the browser.
     */
    public static void openTermsAndPrivacy(Activity activity) {
        // The address is resolved from the portal endpoint each time this runs.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Endpoints.portalEndpoint.endpoint.resolveUrl("terms")));
        activity.startActivity(intent);
    }

    /**
     * The application context the platform was made with.
     */
    public static Context platformContext() {
        // The cast requires platform to be an AndroidPlatform that is already set.
        return ((app.android.AndroidPlatform) platform).context;
    }

    // region Polls

    /**
     * Opens the poll creator for the session: its result comes back under the session's request
     * code, or the poll is sent to the session's targets.
     */
    public static void launchCreatorPoll(ActionBarActivityBase activity, PollSession session) {
        // The session is handed to PollSessionFactory before the screen starts, so CreatorPoll can
        // take it when it is created.
        PollSessionFactory.instance.prepare(session);
        Intent intent = new Intent(activity, CreatorPoll.class);
        // A request code of 0 or less starts the creator without a result.
        if (session.requestCode > 0) {
            activity.startActivityForResult(intent, session.requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Follows a channel (isUpload false) or adds it for a preview only (true); the answer goes to
     * the "v1/singleAddChannels" handler of the screen with the caller id.
     */
    public static void queuePollSync(long callerId, Token channelId, boolean isUpload) {
        new SingleAddChannelsRequest(callerId, channelId, isUpload).send();
    }

    /**
     * Runs the task on the sync thread once the polls it concerns are loaded on the device.
     */
    public static void postWithSyncIds(String name, final Runnable task, final Token[] pollIds) {
        SyncService.postNormal(name, new Runnable() {
            @Override
            public void run() {
                // Null arrays and null ids are skipped. Each fetch keeps a poll read from the
                // store in memory, so the task finds it there.
                if (pollIds != null) {
                    for (Token pollId : pollIds) {
                        if (pollId != null) {
                            SyncService.INSTANCE.dbPollCentral.fetch(pollId);
                        }
                    }
                }
                // The task runs in the same queued job, after every fetch has returned.
                task.run();
            }
        });
    }

    /**
     * Asks for the votes of the poll ("v1/pollGetVotesBrowser"), covering all its answers; the
     * screen with the caller id opens them in the votes browser.
     */
    public static void launchPollVotes(long callerId, PollStateView poll, LayoutKind viewType, String viewName) {
        PollState state = (PollState) poll;
        int count = ((Template) state.getRecord()).group.countChildren();
        // There is always at least one index: a poll with no fields still sends [0], and three
        // fields give [0, 1, 2].
        int[] indexes = new int[Math.max(count, 1)];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = i;
        }
        new PollVotesBrowserRequest(callerId, getSingleUserId(), state.getCreatorId(), indexes, 0L, null,
                viewType, viewName, null, false).send();
    }

    /**
     * Opens the votes browser on the report made ready for this screen (a "RefreshReport" or
     * "RefreshDashboard" broadcast naming the screen's id); a request code asks for a picked row.
     */
    public static void openPollVotes(ActionBarActivityBase activity, Intent intent) {
        // The broadcast reaches every screen; only the one whose id it names opens the browser.
        if (intent.getLongExtra("activityId", 0L) != activity.getActivityId()) {
            return;
        }
        // A missing request code reads as -1 and opens the browser without a result.
        int requestCode = intent.getIntExtra("RequestCode", -1);
        Intent browser = new Intent(activity, BrowserPollVotes.class);
        browser.putExtra("RequestCode", requestCode);
        browser.putExtra("SingleSelect", intent.getBooleanExtra("SingleSelect", false));
        browser.putExtra("CellPath", intent.getBundleExtra("CellPath"));
        if (requestCode > 0) {
            activity.startActivityForResult(browser, requestCode);
        } else {
            activity.startActivity(browser);
        }
    }

    /**
     * Marks the poll's current votes and comments as seen.
     */
    public static void markVoteWatch(Token pollId) {
        SyncService.INSTANCE.dbPollCentral.tryUpdate(pollId);
    }

    /**
     * The user's vote on one answer of a poll: an option is picked (only it, for a single choice
     * poll) or unpicked when value is null; otherwise the answer's value is set. The new answer is
     * stored and sent ("v1/pollEnsure2").
     */
    public static void updatePollVote(Token pollId, int index, String value) {
        updatePollVote(pollId, index, value, true);
    }

    /**
     * As above; with send false the new answer is only stored, for a caller that sets several
     * answers and sends them all with the last one.
     */
    public static void updatePollVote(Token pollId, int index, String value, boolean send) {
        DbPollCentral polls = SyncService.INSTANCE.dbPollCentral;
        // fetch loads the poll into memory if needed; no poll, or a negative index, changes
        // nothing.
        PollState poll = (PollState) polls.fetch(pollId);
        if (poll == null || index < 0) {
            return;
        }
        PollAnswer answer = PollAnswer.create(poll);
        // A null value on an option poll means a tap on option index: a single choice poll picks
        // only it, and any other poll flips it.
        if (answer instanceof OptionVote && value == null) {
            if (poll.isSingleChoice()) {
                ((OptionVote) answer).select(index);
            } else {
                ((OptionVote) answer).toggle(index);
            }
        } else {
            // Every other case stores value at index, null included.
            answer.setAnswerAt(index, value);
        }
        // The answer is stored before anything is sent, so with send false it is already saved.
        polls.updateGroup(pollId, answer);
        if (!send) {
            return;
        }
        // The upload task is built for the poll and given the loaded poll object; the vote request
        // carries it.
        PollUploadTask upload = new PollUploadTask(new EventBuffer.PendingJids(pollId, 0L), pollId);
        upload.poll = poll;
        new PollVoteSendRequest(0L, poll, false, upload).send();
    }

    /**
     * The presenter of a poll message: one rendering of the results once the poll has them;
     * otherwise the lines to vote on, one per option (per answer when the record asks for it).
     * A post to discuss (kind 71) has nothing to vote on: no presenter.
     */
    public static PollView createPollRenderer(PollMessageView host, boolean hasResult) {
        // Available results win over the poll's kind, so even kind 71 gets the results presenter.
        if (hasResult) {
            return new SinglePollPresenter(host);
        }
        Template record = (Template) ((PollState) host.message).getRecord();
        if (record.getKind() == 71) {
            return null;
        }
        // A record holding byte 'd' gets LinesPollPresenter; every other record gets
        // PollPresenter.
        return record.hasValue((byte) 'd') ? new LinesPollPresenter(host) : new PollPresenter(host);
    }

    /**
     * One line of a poll message for the answer at index: the results text, a form line, a text
     * or number input, the single picker of a pick-one poll, or an option row.
     */
    public static PollItemListener createPollView(byte pollType, PollMarker presenter, int index) {
        // A results presenter always gets the text renderer, whatever the poll type.
        if (presenter instanceof SinglePollPresenter) {
            return new PollTextRenderer(presenter);
        }
        // The type byte picks the line: 'F' a form line, 76 and 78 an input, 'O' the single
        // picker, and anything else an option row.
        switch (pollType) {
            case 'F':
                return new PollLineItem(presenter, index);
            case 76:
            case 78:
                return new PollTextInput(presenter, index);
            case 'O':
                return new PollChoiceView(presenter, index);
            default:
                return new PollChoiceItem(presenter, index);
        }
    }

    // endregion

}
