/*
 * Static helpers for an Android client. They cover screen and device metrics, network and
 * permission checks, toasts, bitmap work, text spans, animations, file and URI handling, and
 * sharing. Most helpers reach the application through SyncService, either its static resources or
 * the context held by its INSTANCE, so that service must be ready before they run. Several results
 * are cached in static fields on first use. The screen sizes and button size are measured again by
 * updateScreenMetrics whenever they read zero, while the SIM country, selectable background and
 * phone-type flag are worked out once. Toasts, badge broadcasts and signal errors are posted to
 * mainHandler, so callers may be on any thread.
 */
package app.ui;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore.MediaColumns;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.sync2.SyncService;
import app.creator.poll.EmojiPalette;
import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ActionToolbar;
import app.contact.activity.PermissionActivity;
import app.ui.arrow.ArrowHelper;
import app.ui.util.ActivityLauncher;
import app.sync.model.SyncItem;
import app.notify.contact.ContactEntry;
import app.storage.MediaFileStore;
import app.library.tree.FilterNode;
import app.token.Token;
import app.util.FileUtils;
import app.util.TextUtils2;
import app.util.Utils;
import contact.ProtocolConstants;
import chat.media.MediaGate;

import com.crashlytics.android.Crashlytics;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.lorvalix.R;
import com.lorvalix.view.base.comps.quickscroll.QuickScroll;
import com.lorvalix.view.base.emoji.EmojiTextView;
import com.lorvalix.view.chat.ChatActivity;
import com.lorvalix.view.login.LauncherActivity;
import com.lorvalix.view.main.MainActivity;
import com.weltatix.dto.entity.DtoSignal;
import com.weltatix.dto.entity.DtoSignalCode;
import com.weltatix.model.enterprise.EnterpriseSetupException;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/**
 * Every member is static, and the static fields act as process-wide caches; the static block sets
 * up the shared input filter when the class loads.
 */
public class AndroidUtils {
    /**
     * Pixel width taken from the display metrics by updateScreenMetrics; zero means not yet
     * measured, and getScreenWidth then measures.
     */
    public static int screenWidth;
    /**
     * Display height minus the status bar height, in pixels; zero makes getScreenHeight measure
     * again.
     */
    public static int screenHeight;
    /**
     * Size in kB of a screen-sized ARGB_8888 bitmap.
     */
    public static int bitmapCacheKb;
    /**
     * Pixel size of the default button dimension, cached by updateScreenMetrics; getButtonSize
     * treats zero as unset.
     */
    public static int buttonSize;
    /**
     * Calling code for the SIM country, set as a side effect of the first successful
     * getSimCountryCode; it stays zero until then, and formatPhoneNumber reads it after making
     * sure that lookup has run.
     */
    public static int countryCallingCode;
    public static ForegroundColorSpan foregroundSpan;
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread even when the caller
     * is a background thread.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One filter instance is set up in the static block; it keeps no state, so any number of text
     * fields can share it.
     */
    public static InputFilter symbolFilter;

    static {
        new HashMap<>();
        // Rejects inserted text that is found in the reserved symbol list.
        symbolFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // The test is whether the whole inserted run is a substring of the list: typing
                // "<" or pasting "<>" is dropped, while "a<" passes because that pair never
                // appears in the list.
                if (source != null && "|$@\":+=-<>{}|\\/,".contains("" + source)) {
                    return "";
                }
                // Returning null tells the framework to keep the source text unchanged.
                return null;
            }
        };
    }

    /**
     * Looks for a match between target and possible keywords, and highlights the target text.
     */
    public static void highlightMatches(FilterNode query, EmojiTextView emojiText, CharSequence target) {
        // Only the node's query text is used; highlightMatchesByText places the spans.
        highlightMatchesByText(query.query, emojiText, target);
    }

    /**
     * Measures the screen on the calling thread first, then runs BootstrapTask on a separate
     * thread named PhoneUtilPrimer, so this call returns without waiting for that task.
     */
    public static void primePhoneUtil() {
        updateScreenMetrics();
        startNamedThread("PhoneUtilPrimer", new BootstrapTask());
    }

    public static void updateScreenMetrics() {
        // The status bar height is looked up by its framework resource name; if the id is not
        // found it stays 0 and the full display height is used.
        Resources res = SyncService.getResources();
        int statusBarHeight = 0;
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = res.getDimensionPixelSize(resourceId);
        }

        DisplayMetrics outMetrics = res.getDisplayMetrics();
        screenWidth = outMetrics.widthPixels;
        // Example: a 1080x1920 display with a 63 px status bar gives a screenHeight of 1857.
        screenHeight = outMetrics.heightPixels - statusBarHeight;
        int maxPixels = screenHeight * screenWidth;
        // The config is fixed to ARGB_8888, so bytesPerPixel ends up as 4 here.
        Bitmap.Config cfg = Bitmap.Config.ARGB_8888;
        int bytesPerPixel;
        if (cfg == Bitmap.Config.ARGB_8888) {
            bytesPerPixel = 4;
        } else if (cfg == Bitmap.Config.RGB_565) {
            bytesPerPixel = 2;
        } else if (cfg == Bitmap.Config.ARGB_4444) {
            bytesPerPixel = 2;
        } else if (cfg == Bitmap.Config.ALPHA_8) {
            bytesPerPixel = 1;
        } else {
            bytesPerPixel = 1;
        }
        int maxWeight = maxPixels * bytesPerPixel;
        // Worked example: 1080 x 1857 pixels x 4 bytes = 8,022,240 bytes, and integer division by
        // 1024 gives 7834 kB.
        bitmapCacheKb = maxWeight / 1024;
        // getDimension returns pixels as a float; the cast drops the fraction instead of rounding
        // it.
        buttonSize = (int) res.getDimension(R.dimen.default_button_size);
    }

    /**
     * Classifies the active connection. Wi-Fi and Ethernet both report WIFI, and any other
     * connected link reports Roaming or Cellular depending on its roaming flag.
     */
    public static NetworkType getNetworkType() {
        Context appContext = SyncService.INSTANCE.context;
        ConnectivityManager cm = (ConnectivityManager) appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return NetworkType.WIFI;
            } else if (activeNetwork.isRoaming()) {
                return NetworkType.Roaming;
            } else {
                return NetworkType.Cellular;
            }

        } else {
            // With no active network at all, the telephony roaming flag is consulted, so a roaming
            // phone with data off reports Roaming; a network that is present but not connected
            // always gives None.
            if (activeNetwork == null) {
                TelephonyManager tm = (TelephonyManager) appContext
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (tm.isNetworkRoaming()) {
                    return NetworkType.Roaming;
                }
            }
            return NetworkType.None;
        }
    }

    public static final int getProcessorCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Builds a display name from the first Google account. It takes the part before '@', splits it
     * on punctuation, digits and whitespace, capitalizes each word and joins the words with
     * spaces, so a local part of red.fox would give Red Fox. Without GET_ACCOUNTS permission or
     * such an account, the result is empty.
     */
    public static String getAccountUserName() {
        String name = "";
        if (ContextCompat.checkSelfPermission(SyncService.INSTANCE.context, Manifest.permission.GET_ACCOUNTS) == 0) {
            Account[] accounts = AccountManager.get(SyncService.INSTANCE.context).getAccounts();
            for (Account account : accounts) {
                if (account.type.equals("com.google")) {
                    name = account.name.trim();
                    break;
                }
            }
        }

        int atPos = name.indexOf("@");
        if (atPos >= 0) {
            name = name.substring(0, atPos);
        }
        String[] parts = TextUtils2.splitTrimmed(name, "~!@#$%^&*():;'`\"_+=-{}[]|\\/><,.?0123456789\n\r\t ");
        StringBuilder sb = new StringBuilder();
        boolean wasFound = false;
        for (String part : parts) {

            if (wasFound) {
                sb.append(" ");
            }
            // A part is skipped when it is empty or appears as a run inside the delimiter list,
            // which drops leftovers such as a lone digit.
            if (part.isEmpty() || "~!@#$%^&*():;'`\"_+=-{}[]|\\/><,.?0123456789\n\r\t ".contains(part)) {
                continue;
            }
            try {
                // Only the first character is upper-cased, and only when it is a letter; the rest
                // of the word keeps its case.
                if (Character.isLetter(part.charAt(0))) {
                    part = Character.toUpperCase(part.charAt(0)) + part.substring(1, part.length());
                }
            } catch (Exception e) {

            }
            sb.append(part);
            wasFound = true;

        }
        return sb.toString();
    }

    /**
     * Eight times the button size in pixels, using the same lazy measurement as getButtonSize.
     */
    public static int getButtonPadding() {
        return getButtonSize() * 8;
    }

    /**
     * A zero size triggers a full metrics refresh, which also rewrites the screen fields and
     * bitmapCacheKb.
     */
    public static int getButtonSize() {
        if (buttonSize == 0) {
            updateScreenMetrics();
        }
        return buttonSize;
    }

    /**
     * Measures lazily: the first call, or any call after the field was reset to zero, refreshes
     * all metrics.
     */
    public static int getScreenHeight() {
        if (screenHeight == 0) {
            updateScreenMetrics();
        }
        return screenHeight;
    }

    public static int getScreenWidth() {
        if (screenWidth == 0) {
            updateScreenMetrics();
        }
        return screenWidth;
    }

    public static int selectableBackgroundRes;

    /**
     * Resolves the theme's selectableItemBackground once and caches the resource id. If the theme
     * yields no resource, the id stays 0 and the lookup repeats on every call.
     */
    public static int getSelectableBackgroundRes() {

        if (selectableBackgroundRes == 0) {
            final TypedValue outValue = new TypedValue();
            SyncService.INSTANCE.context.getTheme()
                    .resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            selectableBackgroundRes = outValue.resourceId;

        }
        return selectableBackgroundRes;
    }

    public static String simCountryCode;

    /**
     * Reads the SIM country ISO once, upper-cases it and derives the calling code from it; for
     * example "us" becomes "US" with calling code 1. Any exception, or a missing telephony
     * service, leaves the field null, so a later call tries again.
     */
    public static String getSimCountryCode() {
        if (simCountryCode == null) {
            try {
                Context ctx = SyncService.INSTANCE.context;
                TelephonyManager manager = (TelephonyManager) ctx
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null) {
                    simCountryCode = manager.getSimCountryIso().toUpperCase();
                    countryCallingCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(simCountryCode);
                }
            } catch (Exception e) {
                // ignore
            }
        }
        return simCountryCode;
    }

    public static boolean isApiSupported() {
        return VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isApiSupportedCompat() {
        return VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isLollipopOrLater() {
        return VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMarshmallowOrLater() {
        return VERSION.SDK_INT >= VERSION_CODES.M;
    }

    /**
     * Tags crash reports with the device id, user id, name, phone number and active enterprise,
     * but only when a single user id exists. If gathering any value throws, the error is logged
     * and the keys set before the failure stay set.
     */
    public static void reportUserToCrashlytics() {
        try {
            if (ActivityLauncher.getSingleUserId() != null) {
                Crashlytics.setString("DeviceId", ActivityLauncher.getDeviceId().value);
                Crashlytics.setString("SingleId", ActivityLauncher.getSingleUserId().toString());
                Crashlytics.setString("UserName", ActivityLauncher.getFavoriteCache().getName());
                Crashlytics.setString("ContactNo", ActivityLauncher.getFavoriteCache().getPhoneNumber().toString());
                Crashlytics.setString("enterpriseId", Token.toText(ActivityLauncher.getPrefStore().getActiveEnterprise()));
            }
        } catch (Exception e) {
            AppLogger.logErrorWithMessage("Flush Crashlytics", "Crashlytics Init User failed, " + e.getMessage());
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isAirplaneModeOn() {
        Context context = SyncService.INSTANCE.context;
        ContentResolver cr = context.getContentResolver();

        // Airplane mode
        boolean isEnabled = false;
        // Reports off when the setting is absent (default 0) or when a NullPointerException is
        // thrown.
        try {
            isEnabled = Settings.System.getInt(
                    cr, Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        } catch (NullPointerException ex) {
        }
        return isEnabled;
    }

    /**
     * Layout direction exists only from API 17, so older devices always report left-to-right.
     */
    public static boolean isRtlLayout() {
        return (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR1
                && SyncService.getResources().getConfiguration()
                .getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
    }

    public static boolean isOnMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Looser than getNetworkType: a network that is only connecting, or merely available, counts.
     * The mobile and Wi-Fi entries are each checked separately when the active network does not
     * qualify.
     */
    public static boolean isNetworkAvailable() {
        Context context = SyncService.INSTANCE.context;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        if (activeNetwork != null) { // connected to the internet
            if (activeNetwork.isConnectedOrConnecting() || activeNetwork.isAvailable()) {
                return true;
            }
        }

        {
            NetworkInfo mobileNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileNetwork != null && mobileNetwork.isConnectedOrConnecting()) {
                return true;
            }
        }

        {
            NetworkInfo wifiNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return (wifiNetwork != null && wifiNetwork.isConnectedOrConnecting());
        }
    }


    /**
     * Boxed so that null can mean not yet checked; isNonPhoneDeviceCheck sets it once.
     */
    public static Boolean isNonPhoneDevice;

    public static boolean isNonPhoneDeviceCheck() {

        if (isNonPhoneDevice == null) {
            TelephonyManager telephonyManager = (TelephonyManager) SyncService.INSTANCE.context.getSystemService(Context.TELEPHONY_SERVICE);
            // PHONE_TYPE_NONE marks devices without telephony, such as many tablets.
            isNonPhoneDevice = telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
        }
        return isNonPhoneDevice;
    }

    /**
     * Packs the 128 random bits of a UUID into 16 bytes and encodes them as URL-safe Base64
     * without padding or line breaks, which gives a 22-character id usable in file names and URLs.
     */
    public static String generateRandomId() {
        UUID uuid = UUID.randomUUID();
        long mostSignificantBits = uuid.getMostSignificantBits();
        long leastSignificantBits = uuid.getLeastSignificantBits();
        byte[] array = ByteBuffer.allocate(16).putLong(mostSignificantBits).putLong(leastSignificantBits).array();
        return Base64.encodeToString(array, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static void refreshScreenMetrics() {
        updateScreenMetrics();
    }

    /**
     * Vibrates for 100 ms through the system vibrator; the call needs the VIBRATE permission.
     */
    public static void vibrate2() {
        Context context = SyncService.INSTANCE.context;
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(100);
    }

    /**
     * Focus is requested first so the input method attaches to this view, and SHOW_FORCED keeps
     * the keyboard up until it is hidden explicitly. A null view does nothing.
     */
    public static void showSoftKeyboard(View view) {
        if (view != null) {
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) view.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Wraps the runnable in a new thread so it can carry a name; the thread starts at once and no
     * reference to it is kept.
     */
    public static void startNamedThread(String name, final Runnable run) {
        final Thread t = new Thread() {
            @Override
            public void run() {
                run.run();
            }
        };
        t.setName(name);
        t.start();
    }

    /**
     * Posts the toast only for a positive resource id, but returns the runnable in either case so
     * the caller can keep or post it later.
     */
    public static DelayedToast createToastTask(int stringResource, Object... args) {
        final DelayedToast runnable = new DelayedToast(stringResource, args);
        if (runnable.resId > 0) {
            mainHandler.post(runnable);
        }
        return runnable;
    }

    /**
     * Compares the main looper's thread with the current thread through Utils.assertSame.
     */
    public static void assertMainThread() {
        Utils.assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
    }

    /**
     * The result keeps the order of the ids; an id that cannot be found makes getString throw.
     */
    public static String[] getStringsByIds(int[] resIds) {
        String[] res = new String[resIds.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = SyncService.getResources().getString(resIds[i]);
        }
        return res;
    }

    /**
     * If the runnable has already been collected, nothing is posted, so a repeating cycle stops
     * once its owner is gone.
     */
    public static void postWeakRunnable(WeakReference<Runnable> repeatRunnable) {
        Runnable r = repeatRunnable.get();
        if (r != null) {
            mainHandler.post(r);
        }
    }

    /**
     * Reads from the content URI when one is given and ignores src; otherwise it copies src. The
     * input stream is closed in finally on every path, and any IOException while opening, reading
     * or writing gives false.
     */
    public static boolean saveFile(Uri uri, File src, File dest) {
        InputStream in = null;

        try {
            if (uri != null) {
                in = SyncService.INSTANCE.context.getContentResolver().openInputStream(uri);
            } else {
                in = new FileInputStream(src);
            }

            FileUtils.writeStreamToFile(in, dest);
            return true;
        } catch (IOException e) {
            AppLogger.logError(e, "AndroidPlus.saveFile");
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    //silently ignore
                }
            }
        }
    }

    /**
     * The view is made visible before the animation starts, so the 300 ms fade runs from a shown
     * view even if it was hidden.
     */
    public static void fadeOut(final View view) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setStartOffset(0);
        int animDurationMs = 300;
        alphaAnimation.setDuration(animDurationMs);
        alphaAnimation.setAnimationListener(new InvisibleAfterAnimation(view, null));
        view.setVisibility(View.VISIBLE);
        view.startAnimation(alphaAnimation);
    }

    /**
     * The string is formatted on the main thread when the runnable runs, using the application
     * context, and shown as a short toast.
     */
    public static void showFormattedToast(final int resId, final Object... args) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final Context context = SyncService.INSTANCE.context.getApplicationContext();
                Toast.makeText(context, context.getString(resId, args), Toast.LENGTH_SHORT).show();
            }
        };
        mainHandler.post(runnable);
    }

    public static View setPaddingAll(View view, int v) {
        view.setPadding(v, v, v, v);
        return view;
    }

    /**
     * Ids of zero or below are ignored; other ids are resolved at once and shown as a long toast
     * through showToastMessage.
     */
    public static void showToastResource(int resId) {
        if (resId > 0) {
            String message = SyncService.INSTANCE.context.getResources().getString(resId);
            showToastMessage(message);
        }
    }

    /**
     * Opens this app's system details screen, found through a package: URI; the no-history and
     * exclude-from-recents flags keep that screen off the back stack and out of the recents list.
     */
    public static void openAppSettings(Activity activity) {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + SyncService.INSTANCE.context.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(i);
    }

    public static Toast makeCenteredToast(String toastMessage) {
        Spannable centeredText = new SpannableString(toastMessage);
        // The span covers the whole message; an empty message gives an empty span.
        centeredText.setSpan(
                new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                0, toastMessage.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // Shows the toast at once and also returns it. Toasts must be created on a thread with a
        // looper, which is why other helpers post this call to mainHandler.
        Toast t = Toast.makeText(SyncService.INSTANCE.context
                .getApplicationContext(), centeredText, Toast.LENGTH_SHORT);
        t.show();
        return t;
    }

    /**
     * The item must be a ContactEntry, because the cast throws for any other SyncItem. The
     * shortcut id is the token's text, so the same contact always maps to the same shortcut id.
     */
    public static void addShortcut(SyncItem syncItem) {
        Context context = SyncService.INSTANCE.context;

        Token token = ((ContactEntry) syncItem).contactId;

        // Tokens that pass isTypeOneToThree open ChatActivity directly; all others land on
        // MainActivity.
        Class<? extends Activity> activity = token.isTypeOneToThree()
                ? ChatActivity.class : MainActivity.class;

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // ChatActivity's declared parent activities go on the stack first, so Back from the
        // shortcut returns through them; the chosen activity's intent is added on top.
        stackBuilder.addParentStack(ChatActivity.class);
        Intent backIntent = new Intent(context, activity);
        backIntent.setAction(Intent.ACTION_CREATE_SHORTCUT);

        // The same token is stored under both the SyncId and the ChatId extras.
        ActivityLauncher.putEncodedUserExtra(backIntent, "SyncId", token);
        ActivityLauncher.putEncodedUserExtra(backIntent, "ChatId", token);

        stackBuilder.addNextIntent(backIntent);

        MediaFileStore attachmentCache = SyncService.INSTANCE.attachmentCache;
        // When no thumbnail file comes back, or the file does not decode, the app launcher icon is
        // used instead.
        File thumb = attachmentCache.thumbnailFileOrFetch(((ContactEntry) syncItem).contactId, syncItem.getKey(), false);
        ShortcutInfoCompat.Builder shortcut = new ShortcutInfoCompat.Builder(context, token.toString());
        if (thumb != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(thumb.getAbsolutePath());
            if (bitmap != null) {
                shortcut.setIcon(IconCompat.createWithBitmap(bitmap));
            } else {
                shortcut.setIcon(IconCompat.createWithResource(context, R.mipmap.ic_launcher));
            }
        } else {
            shortcut.setIcon(IconCompat.createWithResource(context, R.mipmap.ic_launcher));
        }
        shortcut.setShortLabel(syncItem.getName());
        shortcut.setIntents(stackBuilder.getIntents());
        // An empty name or no intents throws before anything is sent to the launcher. The
        // launcher gets the last intent in the stack, through the install broadcast on releases
        // before O.
        ShortcutManagerCompat.requestPinShortcut(context, shortcut.build(), null);
    }

    /**
     * Shown as a long toast, posted so that callers off the main thread are supported.
     */
    public static void showToastMessage(final String message) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final Context context = SyncService.INSTANCE.context.getApplicationContext();
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        };
        mainHandler.post(runnable);
    }

    @SuppressLint("NewApi")
    public static View setPaddingStart(View view, int v) {
        if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR1) {
            view.setPadding(v, view.getPaddingTop(), view.getPaddingRight(),
                    view.getPaddingBottom());
        } else {
            view.setPadding(v, view.getPaddingTop(), view.getPaddingRight(),
                    view.getPaddingBottom());
        }
        return view;
    }

    /**
     * Builds a matrix that makes the bitmap fill the screen. A bitmap larger than the screen on
     * both axes is centered at scale 1; otherwise it is scaled up by the larger axis ratio and the
     * overflow is split evenly. A null bitmap gives the identity matrix.
     */
    public static Matrix getCenterCropMatrix(Bitmap bm) {
        float scale;
        Matrix m = new Matrix();
        if (bm != null) {
            int screenW = getScreenWidth();
            int screenH = getScreenHeight();
            int bmHeight = bm.getHeight();
            int bmWidth = bm.getWidth();

            int dx, dy;
            if (bmWidth > screenW && bmHeight > screenH) {
                dx = (bmWidth - screenW) / 2;
                dy = (bmHeight - screenH) / 2;
                scale = 1;
            } else {
                // Example: screen 1080x1857 and bitmap 540x1200 give sx 2.0 and sy about 1.55, so
                // the scale is 2.0, the scaled size 1080x2400, dx 0 and dy 271.
                float sx = screenW / ((float) bmWidth);
                float sy = screenH / ((float) bmHeight);
                scale = Math.max(sx, sy);
                float scaleWidth = (scale * bmWidth);
                float scaleHeight = (scale * bmHeight);
                dx = (int) ((scaleWidth - screenW) / 2);
                dy = (int) ((scaleHeight - screenH) / 2);
            }
            m.setScale(scale, scale);
            // The translation is applied after the scale, so dx and dy are in screen pixels.
            m.postTranslate(-dx, -dy);

        }
        return m;
    }

    /**
     * Resets alpha and scale to 1 first, so a view caught mid-animation still shrinks from full
     * size; below API 14 nothing happens.
     */
    public static void animateScaleOut(final View view) {
        if (VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH) {
            view.setAlpha(1);
            view.setScaleX(1);
            view.setScaleY(1);
            view.animate().alpha(0).scaleX(0).scaleY(0).setListener(new GoneAfterAnimator(view, null))
                    .setDuration(300).start();
        }
    }

    public static View setPaddingBottom(View view, int bottom) {
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        view.setPadding(left, top, right, bottom);
        return view;
    }

    /**
     * Downscales to 128 px wide while keeping the aspect ratio, converts to ARGB_8888 and blurs
     * with radius 8. Each stage that fails is logged and skipped, so the caller gets at worst the
     * downscaled copy.
     */
    public static Bitmap blurBitmap(Bitmap bitmap) {
        int bitmapWidth = bitmap.getWidth();
        final int desiredWidth = 128;
        // Example: a 1080x1920 source gives a height of 245760 / 1080, which truncates to 227.
        int desiredHeight = desiredWidth * bitmap.getHeight() / bitmapWidth;
        // extractThumbnail scales and center-crops to exactly the requested size.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, desiredWidth, desiredHeight);

        try {
            bitmap = AndroidUtils.convertRgb565ToArgb(bitmap);
        } catch (Exception e) {
            AppLogger.logErrorWithMessage("Flush Crashlytics", "RGB565toARGB888 failed, " + e.getMessage());
        }

        try {

            Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

            Context context = SyncService.INSTANCE.context;
            RenderScript rs = RenderScript.create(context);

            // Both allocations share one RenderScript context, and the U8_4 element expects four
            // 8-bit channels, which is why the source was converted to ARGB_8888 first.
            final Allocation input = Allocation.createFromBitmap(rs, bitmap);
            final Allocation output = Allocation.createFromBitmap(rs, outBitmap);
            final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

            script.setInput(input);

            // The blur intrinsic accepts radii above 0 and up to 25; 8 is measured in pixels of
            // the 128-wide thumbnail.
            script.setRadius(8);

            // Perform the Renderscript
            script.forEach(output);

            // Copy the output to the blurred bitmap
            output.copyTo(outBitmap);

            rs.destroy();

            bitmap = outBitmap;

        } catch (Throwable e) {
            AppLogger.logErrorWithMessage("Flush Crashlytics", "blurring failed, " + e.getMessage());
        }

        return bitmap;
    }

    /**
     * Asks the resolver for the DATA column of the first row. If the query gives no row, no such
     * column or throws, the URI's own path is returned instead; a null URI fails the assertion
     * first.
     */
    public static String getFilePathFromUri(Uri uri) {
        Utils.assertTrue(uri != null);
        String path = null;
        Context context = SyncService.INSTANCE.context;
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndex(MediaColumns.DATA);
                    path = cursor.getString(idx);
                }
            } catch (Exception e) {
                // ignore
            } finally {
                cursor.close();
            }
        }
        if (path == null) {
            path = uri.getPath();
        }
        return path;
    }

    public static void setLocaleTextDirection(View view) {
        if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR1) {
            view.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        }
    }

    /**
     * Rotates the decoded image 90 degrees clockwise and writes it as PNG into a new profile file
     * under a random id. The file object is returned even when decoding or writing fails, and in
     * that case the file may not exist.
     */
    public static File rotateImageFile(File selectedImage) {
        String filePath = selectedImage.getPath();

        String uid = generateRandomId() + ".jpg";
        File mediaFile = SyncService.INSTANCE.attachmentCache.profileFile(uid);

        try {
            Bitmap sourceBitmap = BitmapFactory.decodeFile(filePath);
            if (sourceBitmap != null) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                        matrix, true);

                FileOutputStream fileOutputStream = new FileOutputStream(mediaFile.getPath());
                sourceBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
            }
        } catch (Exception mException) {
            mException.printStackTrace();
        }
        return mediaFile;
    }

    /**
     * Compares the real display height, read through reflection on getRealMetrics, with the height
     * apps are given, and counts any difference as a navigation bar. If the reflection fails, the
     * real height stays 0 and the result is true.
     */
    public static boolean hasNavigationBar(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        try {
            Display.class.getMethod("getRealMetrics", DisplayMetrics.class).invoke(display, realDisplayMetrics);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int realHeight = realDisplayMetrics.heightPixels;
        int displayHeight = context.getResources().getDisplayMetrics().heightPixels;
        return realHeight - displayHeight != 0;
    }

    /**
     * Blocks repeated taps: the view is disabled now and enabled again 500 ms later through a
     * runnable posted on the view.
     */
    public static void disableViewTemporarily(final View view) {
        final int animDuration = 500;
        view.setEnabled(false);
        final Runnable enabler = new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        };
        view.postDelayed(enabler, animDuration);
    }

    /**
     * content URIs ask the resolver; anything else is guessed from the extension in the URI text,
     * so a path ending in .png gives image/png. The result is null when neither source knows the
     * type.
     */
    public static String getMimeType(Uri uri) {
        String mimeType = null;
        if (uri.toString().startsWith(ContentResolver.SCHEME_CONTENT)) {
            Context context = SyncService.INSTANCE.context;
            mimeType = context.getContentResolver().getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri
                    .toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
        }
        return mimeType;
    }

    /**
     * The unit index is the floor of the size's log base 1024: 1536 bytes gives index 1 and "1.5
     * kB", and 5,000,000 bytes gives index 2 and "4.8 MB". Zero and negative sizes return "0 B".
     */
    public static String formatFileSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups))
                + " " + units[digitGroups];
    }

    /**
     * Paints the view's background drawable, or white when there is none, and then the view itself
     * into a new bitmap. The height parameter comes before the width. Any Exception is logged and
     * gives null.
     */
    public static Bitmap getBitmapFromView(View bmp, int bitmapHeight, int bitmapWidth) {
        Bitmap returnedBitmap = null;
        try {
            returnedBitmap = Bitmap.createBitmap(bitmapWidth,
                    bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnedBitmap);

            Drawable backgroundDrawable = bmp.getBackground();
            if (backgroundDrawable != null) {
                backgroundDrawable.draw(canvas);
            } else {
                canvas.drawColor(Color.WHITE);
            }

            bmp.draw(canvas);
        } catch (Exception e) {
            AppLogger.logError(e, "getBitmapFromView");
            return null;
        }
        return returnedBitmap;
    }

    /**
     * The property animator needs API 12; older devices just show the view without animation.
     */
    public static void animateScaleIn(final View view, int durationMs, int delayMs) {
        if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB_MR1) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(0);
            view.setScaleX(0);
            view.setScaleY(0);
            view.animate().alpha(1).scaleX(1).scaleY(1).setStartDelay(delayMs).setListener(
                    new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator arg0) {

                            // Sets the view visible again when the animation actually starts,
                            // after the start delay.
                            view.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator arg0) {

                        }

                        @Override
                        public void onAnimationEnd(Animator arg0) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator arg0) {

                        }
                    }).setDuration(durationMs).start();
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Produces abbreviated, locale-dependent text relative to the current time, with seconds as
     * the smallest unit; times of zero or below give null.
     */
    public static String getRelativeTimeString(long time) {
        if (time > 0) {
            return (String) DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE);
        } else {
            return null;
        }
    }

    /**
     * Plays a bundled sound only when the name exactly equals one of four emoji sequences from the
     * palette; other names do nothing. The raw resource is addressed by an android.resource URI
     * built from its package, type and entry names.
     */
    public static void playSoundByName(String name) {
        if (name != null) {
            Token creatorId = ProtocolConstants.SYSTEM_ID;
            EmojiPalette palette = EmojiPalette.getInstance();
            final int clip = getNotifyID(palette.clapCodes, palette.fistCodes,
                    palette.bellCodes, palette.kissCodes, name);
            if (clip != 0) {

                Uri soundRef = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                        + SyncService.getResources().getResourcePackageName(clip)
                        + '/'
                        + SyncService.getResources().getResourceTypeName(clip)
                        + '/'
                        + SyncService.getResources().getResourceEntryName(clip));

                MediaGate.setCurrent(MediaGate.getPlayer(creatorId, Long.MAX_VALUE, soundRef));

            }
        }
    }

    /**
     * Checks the sequences in a fixed order and returns the raw sound id of the first match, or 0
     * for none. Because of the argument order, the palette's fist codes select the gong and its
     * kiss codes select the whistle.
     */
    private static int getNotifyID(int[] clapCodes, int[] thumbsUpCodes, int[] bellCodes,
                                   int[] grinCodes, String emoteString) {
        int clip = 0;
        if (Utils.equalsSafe(emoteString, codePointsToString(clapCodes))) {
            clip = R.raw.snd_clap;
        } else if (Utils.equalsSafe(emoteString, codePointsToString(thumbsUpCodes))) {
            clip = R.raw.snd_gong;
        } else if (Utils.equalsSafe(emoteString, codePointsToString(bellCodes))) {
            clip = R.raw.snd_bell;
        } else if (Utils.equalsSafe(emoteString, codePointsToString(grinCodes))) {
            clip = R.raw.snd_whistle;
        }
        return clip;
    }

    /**
     * Broadcasts the count together with this package and the LauncherActivity class name;
     * launchers that do not listen for this action ignore it. Any exception is logged as ignored.
     */
    public static void updateBadgeCount(int count) {

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {

                try {
                    Context context = SyncService.INSTANCE.context.getApplicationContext();
                    Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                    intent.putExtra("badge_count", count);
                    intent.putExtra("badge_count_package_name", context.getPackageName());
                    intent.putExtra("badge_count_class_name", LauncherActivity.class.getName());

                    context.sendBroadcast(intent);

                } catch (Exception e) {
                    AppLogger.logIgnored(e);
                }

            }

        };

        mainHandler.post(runnable);

    }

    /**
     * Replaces the trace file with the message, a blank line and the stack trace. Every exception
     * is swallowed, so a failed write can leave the file missing or partial.
     */
    public static void writeErrorLog(Throwable ex, String message) {

        try {
            File file = SyncService.INSTANCE.attachmentCache.traceFile;
            file.delete();
            FileWriter fileWriter = new FileWriter(file);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            PrintWriter printWriter = new PrintWriter(bufferedWriter);
            printWriter.write(message);
            printWriter.write("\n\n");
            ex.printStackTrace(printWriter);
            printWriter.flush();
            bufferedWriter.flush();
            fileWriter.flush();
            fileWriter.close();

        } catch (Exception e) {
            // ignore exceptions
        }
    }

    /**
     * Formats with the default locale's digit grouping, so 1234567 becomes "1,234,567" in an
     * English locale, and fills the resource's first placeholder.
     */
    public static String formatStringWithNumber(int stringId, long id) {
        String pv = NumberFormat.getInstance().format(id);

        return SyncService.getResources().getString(stringId, pv);
    }

    /**
     * Measures the current text plus one extra "W" with the view's typeface and size, so the width
     * always includes one character of slack and empty text still measures above zero.
     */
    public static int measureTextWidth(TextView tv) {
        Paint paint = new Paint();
        paint.setTypeface(tv.getTypeface());
        paint.setTextSize(tv.getTextSize());
        Rect bounds = new Rect();
        final String text = tv.getText().toString() + "W";
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    /**
     * SRC_ATOP replaces the color of every drawn pixel with the tint while keeping the source
     * alpha, so the shape stays and turns a single color; the result has the source's size and
     * config.
     */
    public static final Bitmap tintBitmap(Bitmap drawable, int color) {
        Bitmap mutableBitmap = Bitmap.createBitmap(drawable.getWidth(), drawable.getHeight(), drawable.getConfig());
        Canvas canvas = new Canvas(mutableBitmap);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(drawable, 0, 0, paint);
        return mutableBitmap;
    }

    /**
     * Renders at the drawable's intrinsic size, so the drawable must report a positive width and
     * height for createBitmap to succeed.
     */
    public static Bitmap drawableToBitmap(int drawableResId) {
        Drawable drawable = SyncService.getResources().getDrawable(drawableResId);
        Canvas canvas = new Canvas();
        Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bmp);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        return bmp;
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel: 10 dp at density 2.625 is 26.25,
     * plus 0.5, which gives 26.
     */
    public static int dpToPx(int dp) {
        float density = SyncService.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Hides the input method for the window holding the activity's content view; isActive only
     * reports whether any input method is in use.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager.isActive()) {
            inputManager.hideSoftInputFromWindow(activity.findViewById(
                    android.R.id.content).getWindowToken(), 0);
        }
    }

    /**
     * Center-crops the bitmap to a square of its shorter side and paints a circle with it as a
     * clamped shader, so the corners outside the circle stay transparent. For example, a 300x200
     * bitmap gives a 200 square starting at x 50. A null bitmap yields a drawable with no bitmap.
     */
    public static BitmapDrawable toCircleDrawable(Bitmap bitmap) {

        Bitmap output = null;
        if (bitmap != null) {
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());

            int x = (bitmap.getWidth() - size) / 2;
            int y = (bitmap.getHeight() - size) / 2;

            Bitmap squaredBitmap = Bitmap.createBitmap(bitmap, x, y,
                    size, size);

            output = Bitmap.createBitmap(size,
                    size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            paint.setShader(new BitmapShader(squaredBitmap,
                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);

        }
        BitmapDrawable bitmapDrawable = new BitmapDrawable(output);
        return bitmapDrawable;
    }

    /**
     * Same check as createToastTask, but the runnable is not returned.
     */
    public static void showToast(final int stringId, Object... format) {
        DelayedToast runnable = new DelayedToast(stringId, format);
        if (runnable.resId > 0) {

            mainHandler.post(runnable);
        }
    }

    /**
     * Decides whether a download may use the current network. If the permission check for 1028
     * fails the answer is false, while background work and message code 39 skip the user's media
     * setting entirely.
     */
    public static boolean canUseNetworkFor(byte messageCode, boolean background) {
        boolean flag = false;

        if (!ActivityLauncher.checkPermissions(1028)) {
            return flag;
        } else if (background || messageCode == 39) {
            return true;
        }

        final int mask = ActivityLauncher.getPrefStore().getMediaDownload();

        // 0: Wi-Fi only, 1: Wi-Fi or cellular, 2: also roaming, 3: never
        if (mask == 3) {
            return flag;
        }

        NetworkType networkType = getNetworkType();

        // Example: mask 1 on a roaming connection gives false, while mask 2 allows it. Any mask
        // outside 0 to 3 leaves false.
        switch (mask) {
            case 0:
                flag = networkType == NetworkType.WIFI;
                break;

            case 1:
                flag = networkType == NetworkType.WIFI
                        || networkType == NetworkType.Cellular;
                break;

            case 2:
                flag = networkType == NetworkType.WIFI
                        || networkType == NetworkType.Cellular || networkType == NetworkType.Roaming;
                break;
        }
        return flag;
    }

    /**
     * Returning false from onCreateActionMode stops the selection action mode from starting, so no
     * cut, copy or paste bar appears; below API 11 the default behavior remains.
     */
    @TargetApi(VERSION_CODES.HONEYCOMB)
    public static void disableSelectionMenu(EditText editText) {
        if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
            editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                public void onDestroyActionMode(ActionMode mode) {
                }

                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }
            });
        }
    }

    /**
     * Writes only when the target does not exist yet, so an existing file is kept and reported as
     * success. touchFile on the parent directory must succeed first.
     */
    public static boolean saveBitmap(Bitmap bitmap, File target, String msg) {
        boolean result = true;
        if (!target.exists()) {
            File parent = target.getParentFile();
            boolean flag = FileUtils.touchFile(parent, msg);
            if (!flag) {
                return false;
            }
            // The JPEG at quality 70 goes to a sibling ~temp file that is renamed onto the target
            // at the end, so the target never holds a half-written image.
            final File tmp = new File(target.getParentFile(), target.getName() + "~temp");
            if (tmp.exists() && !tmp.delete()) {
                AppLogger.logErrorWithMessage("Flush Crashlytics", "Could not delete file, %s", tmp);
                return false;
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(tmp);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                fos.flush();
                fos.close();
            } catch (IOException e) {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e1) {
                        // ignore
                    }
                }
                // On a write failure the partial temp file is deleted, so the next attempt starts
                // clean.
                tmp.delete();
                AppLogger.logError(e, "Error writing bitmap to file, %s", tmp);
                return false;
            }
            if (!tmp.renameTo(target)) {
                AppLogger.logErrorWithMessage("Flush Crashlytics", "Error renaming file, %s", tmp);
                return false;
            }
        }

        return result;
    }

    /**
     * getPixels always fills packed ARGB ints whatever the source config, so copying through the
     * array gives an ARGB_8888 bitmap of the same size; the array and the new bitmap each take
     * four bytes per pixel.
     */
    public static Bitmap convertRgb565ToArgb(Bitmap aBitmap) {

        int W = aBitmap.getWidth();
        int H = aBitmap.getHeight();
        int[] pixels = new int[W * H];
        aBitmap.getPixels(pixels, 0, aBitmap.getWidth(), 0, 0, aBitmap.getWidth(), aBitmap.getHeight());

        Bitmap vBitmap = Bitmap.createBitmap(aBitmap.getWidth(), aBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        vBitmap.setPixels(pixels, 0, vBitmap.getWidth(), 0, 0, vBitmap.getWidth(), vBitmap.getHeight());
        return vBitmap;
    }

    /**
     * Matches the whole input against the framework email pattern; a null input throws.
     */
    public static boolean isValidEmail(CharSequence target) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Valid numbers are formatted in international style, so country 1 with 2015550123 becomes "+1
     * 201-555-0123". Invalid ones are logged as a warning and returned as "+", the code, a space
     * and the digits.
     */
    public static String formatPhoneNumber(int countryCode, long phoneNumber) {
        PhoneNumberUtil instance = PhoneNumberUtil.getInstance();

        Phonenumber.PhoneNumber phone = new Phonenumber.PhoneNumber();
        phone.setCountryCode(countryCode);
        phone.setNationalNumber(phoneNumber);
        String result;
        if (instance.isValidNumber(phone)) {
            // Called only for its side effect of filling countryCallingCode.
            getSimCountryCode();
            if (countryCode == countryCallingCode) {
                result = instance.format(phone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            } else {
                result = instance.format(phone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            }
            if (result != null) {
                return result;
            }
        } else {
            String msg = AppLogger.formatMessage("Invalid phone number %s", ("+" + countryCode + " " + phoneNumber));
            AppLogger.appendEntry(" warn", msg, null);
            Crashlytics.log(msg);
            Log.w("Syncapp", msg);
        }
        // fallback
        result = "+" + countryCode + " " + phoneNumber;
        return result;
    }

    /**
     * Only changed values are added, so an update built from these values touches just the columns
     * that differ.
     */
    public static void putIfChanged(ContentValues values, String key, String old, String current) {

        if (!Utils.equalsSafe(old, current)) {
            values.put(key, current);
        }
    }

    /**
     * None also covers a network that is known but not connected, and WIFI includes Ethernet.
     */
    public enum NetworkType {
        None, WIFI, Cellular, Roaming
    }

    public static void fadeIn(View v) {
        fadeInDelayed(v, 0, 300);
    }

    /**
     * The view is set invisible before the animation starts, so it does not appear at full opacity
     * during the start offset; ShowOnStartAnimation gets the view and no callback.
     */
    public static void fadeInDelayed(View view, int delayMs, int duration) {

        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setStartOffset(delayMs);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setAnimationListener(new ShowOnStartAnimation(view, null));
        view.setVisibility(View.INVISIBLE);
        view.startAnimation(alphaAnimation);

    }

    public static void fadeInDuration(View v, int duration) {
        fadeInDelayed(v, 0, duration);
    }

    /**
     * Works like fadeOut, but the caller chooses the duration and the runnable is handed to
     * GoneAfterAnimation.
     */
    public static void fadeOutWithCallback(View view, int duration, Runnable runnable) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setStartOffset(0);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setAnimationListener(new GoneAfterAnimation(view, runnable));
        view.setVisibility(View.VISIBLE);
        view.startAnimation(alphaAnimation);
    }

    /**
     * A missing extra and a blank one both come back as null, so callers need only one null check.
     */
    public static String getTrimmedExtra(Intent intent, String field) {
        String text = intent.getStringExtra(field);
        if (text != null) {
            text = text.trim();
            if (text.isEmpty()) {
                text = null;
            }
        }
        return text;
    }

    /**
     * The parent supplies layout params, but attachToRoot is false, so the caller must add the
     * returned view itself.
     */
    public static View inflateLayout(ViewGroup wall, int layoutId) {
        final Context context = wall.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(layoutId, wall, false);
    }

    public static View setPaddingRect(View view, int left, int top, int right, int bottom) {
        view.setPadding(left, top, right, bottom);
        return view;
    }

    /**
     * Also turns off long click and text selection, so unlike disableSelectionMenu a long press
     * starts no selection at all.
     */
    public static void disableSelectionMenuText(TextView textView) {
        textView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
        });
        textView.setLongClickable(false);
        textView.setTextIsSelectable(false);
    }

    /**
     * The spans cover the current length with an inclusive start, so text inserted at the very
     * beginning takes the style while text appended at the end does not.
     */
    public static void applyColorSpan(Spannable buffer, int color, boolean bold) {
        int len = buffer.length();
        if (bold) {
            buffer.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, len, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        buffer.setSpan(new ForegroundColorSpan(color),
                0, len, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    public static Spannable appendColoredText(SpannableStringBuilder sb, String content, int color) {
        return appendColoredTextStyled(sb, content, color, false);
    }

    public static Spannable appendColoredTextStyled(SpannableStringBuilder sb, String content, int color, boolean bold) {
        ForegroundColorSpan fontColorSpan = new ForegroundColorSpan(SyncService.getResources().getColor(color));
        return appendSpannedText(sb, content, fontColorSpan, bold);
    }

    /**
     * The start is the new length minus the content length, which equals the old length, and
     * exclusive flags keep later appends unstyled. Example: appending "cd" to "ab" spans 2 to 4.
     */
    public static Spannable appendSpannedText(SpannableStringBuilder sb, String content, ForegroundColorSpan span, boolean bold) {
        sb.append(content);
        int start = sb.length();
        int startContent = start - content.length();
        sb.setSpan(span, startContent, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (bold) {
            sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), startContent, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    /**
     * Same placement as appendSpannedText, with a line-height span instead of a color.
     */
    public static Spannable appendLineHeightText(SpannableStringBuilder sb, String content,
                                                 LineHeightSpan span) {
        sb.append(content);
        int start = sb.length();
        int startContent = start - content.length();
        sb.setSpan(span, startContent, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * Only pixels that are exactly opaque black (0xFF000000) are replaced with the tint;
     * anti-aliased edges and translucent pixels keep their original color.
     */
    public static Bitmap getTintedBitmap(int drawable, int color) {
        Resources res = SyncService.getResources();
        int colorTint = res.getColor(color);
        Bitmap bm = BitmapFactory.decodeResource(res, drawable); // get source image

        int height = bm.getHeight();
        int width = bm.getWidth();
        int[] pixels = new int[height * width];
        bm.getPixels(pixels, 0, width, 0, 0, width, height);

        // replace color
        for (int i = 0; i < width * height; i++) {
            if (pixels[i] == 0xFF000000) {
                pixels[i] = colorTint; // destination color
            }
        }
        return Bitmap.createBitmap(pixels, width, height, bm.getConfig());
    }

    /**
     * Same pixel swap as getTintedBitmap, with both ids taken from the TintedIcon and the
     * resources supplied by the caller.
     */
    public static Bitmap getTintedBitmapFromIcon(Resources res, TintedIcon tintedId) {
        int colorTint = res.getColor(tintedId.colorRes);
        Bitmap bm = BitmapFactory.decodeResource(res, tintedId.iconRes); // get source image
        int height = bm.getHeight();
        int width = bm.getWidth();
        int[] pixels = new int[height * width];
        bm.getPixels(pixels, 0, width, 0, 0, width, height);

        // replace color
        for (int i = 0; i < width * height; i++) {
            if (pixels[i] == 0xFF000000) {
                pixels[i] = colorTint; // destination color
            }
        }
        return Bitmap.createBitmap(pixels, width, height, bm.getConfig());
    }

    /**
     * ratio weights color1 and 1 - ratio weights color2 in each channel, and the result is always
     * opaque. Example: red and blue at 0.25 give rgb(63, 0, 191).
     */
    public static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = Color.red(color1) * ratio + Color.red(color2) * inverseRatio;
        float g = Color.green(color1) * ratio + Color.green(color2) * inverseRatio;
        float b = Color.blue(color1) * ratio + Color.blue(color2) * inverseRatio;
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Scales the HSV value channel by factor while keeping hue and saturation, so 0.8 turns a
     * value of 1.0 into 0.8; the result is fully opaque whatever the input alpha.
     */
    public static int darkenColor(int color, float factor) {
        float[] hsv = new float[3];
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
        hsv[2] *= factor;
        int darkColor = Color.HSVToColor(hsv);
        return darkColor;
    }

    /**
     * supportRequestWindowFeature must run before the content view is set, so this call belongs
     * before setContentView.
     */
    public static void setupFullscreen(PermissionActivity activity) {
        activity.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Before Lollipop a plain file URI is returned. From Lollipop on, a FileProvider URI is built
     * with the authority packageName + ".provider", which must match a provider the app declares
     * and a path it exposes.
     */
    public static Uri getFileUri(Context context, File file) {
        if (VERSION.SDK_INT < VERSION_CODES.LOLLIPOP) {
            return Uri.fromFile(file);
        }
        String providerClass = context.getPackageName() + ".provider";
        return FileProvider.getUriForFile(context, providerClass, file);
    }

    public static Intent createShareIntent(Activity activity, File file, String message) {
        String type = getMimeType(Uri.fromFile(file));
        if (type == null) {
            type = "*/*";
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri uri = getFileUri(activity, file);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        if (message != null && !message.isEmpty()) {
            intent.putExtra(Intent.EXTRA_TEXT, message);
        }
        return intent;
    }

    /**
     * Sets plain text; the optional confirmation uses makeCenteredToast, so the call must come
     * from a thread with a looper.
     */
    public static void copyToClipboard(Context context, CharSequence text, boolean toast) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setText(text);
            if (toast) {
                makeCenteredToast(context.getString(R.string.str_copied_to_clipboard));
            }
        }
    }

    /**
     * The result is null when the clipboard holds no text.
     */
    public static CharSequence getClipboardText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        CharSequence result = clipboard.getText();
        return result;
    }

    /**
     * Renders the view at its current width and the given height, writes it as PNG into a private
     * file named after name, and hands that file to ActivityLauncher.shareFile. If the bitmap
     * cannot be made or written, nothing is shared.
     */
    public static void shareViewAsImage(ActionBarActivityBase activity, View view, int bitmapHeight, String name, String message) {

        Bitmap bitmap = AndroidUtils.getBitmapFromView(view, bitmapHeight, view.getWidth());

        if (bitmap != null) {

            try {
                File msgDir = SyncService.INSTANCE.attachmentCache.privateTypedFile((byte) 36, name + ".jpg");

                FileOutputStream fileOutputStream = new FileOutputStream(msgDir);
                BufferedOutputStream output = new BufferedOutputStream(fileOutputStream);

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);

                output.flush();
                output.close();

                ActivityLauncher.shareFile(activity, msgDir, message);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * For content URIs, the provider's display name is used and the extension for the MIME type is
     * appended when the name does not already end with it; for example "report" with
     * application/pdf becomes "report.pdf". Otherwise, or when the query yields nothing, the last
     * path segment is used.
     */
    public static String getFileName(Uri uri) {
        Cursor returnCursor = null;
        String fileName = null;
        if ("content".equals(uri.getScheme())) {
            final String extension = getMimeType(uri);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            final String suffix = (extension == null) ? null : mime.getExtensionFromMimeType(extension);
            try {
                Context context = SyncService.INSTANCE.context;
                returnCursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (returnCursor != null && returnCursor.moveToFirst()) {
                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    fileName = returnCursor.getString(nameIndex);
                    if (suffix != null && !fileName.endsWith(suffix)) {
                        fileName += ("." + suffix);
                    }
                }
            } catch (Exception e) {
                AppLogger.logError(e, "AndroidPlus.getFileName uri = " + uri);
            } finally {
                if (returnCursor != null) {
                    returnCursor.close();
                }
            }
        }
        if (fileName == null) {
            String path = uri.getPath();
            fileName = path;
            int cut = path.lastIndexOf('/');
            if (cut != -1) {
                fileName = path.substring(cut + 1);
            }
        }
        return fileName;
    }

    /**
     * Animates any float property by name over 300 ms. onEnd also runs on cancel, because the
     * framework calls onAnimationEnd after onAnimationCancel.
     */
    public static void animateProperty(View view, String property, float from, float to, final Runnable onEnd) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, property, from, to);
        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {

            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                if (onEnd != null) {
                    onEnd.run();
                }

            }

            @Override
            public void onAnimationCancel(Animator arg0) {

            }
        });
        animator.setDuration(300);
        animator.start();
    }

    /**
     * The rotation repeats indefinitely until a call with false clears it.
     */
    public static void setRotating(View view, boolean start) {
        if (start) {
            Animation anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.anticlockwise_rotation);
            anim.setRepeatCount(Animation.INFINITE);
            view.startAnimation(anim);
        } else {
            view.clearAnimation();
        }
    }

    /**
     * Selection bounces the image up to 1.4 times its size. Deselection shrinks it from 1.4 back
     * to 1 and animates horizontal translation from its current value to 0.
     */
    public static void animateSelection(boolean selected, ImageView view) {
        if (selected) {
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.4f);
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.4f);
            ObjectAnimator transform = ObjectAnimator.ofPropertyValuesHolder(view, scaleX, scaleY);
            transform.setDuration(300);
            transform.setInterpolator(new BounceInterpolator());
            transform.start();
        } else {
            PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat("translationX", 0);
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.4f, 1.0f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.4f, 1.0f);
            ObjectAnimator transform = ObjectAnimator.ofPropertyValuesHolder(view, translationX, scaleX, scaleY);
            transform.setDuration(300);
            transform.setInterpolator(new AccelerateDecelerateInterpolator());
            transform.start();
        }
    }

    public static String extractHttpUrl(String message) {
        final String[] parts = message.trim().split("\\s++");
        for (String part : parts) {
            if (URLUtil.isHttpUrl(part) && Patterns.WEB_URL.matcher(part).matches()) {
                return "http" + part.substring(4);
            } else if (URLUtil.isHttpsUrl(part) && Patterns.WEB_URL.matcher(part).matches()) {
                return "https" + part.substring(5);
            }
        }
        return null;
    }

    /**
     * Expects the list's adapter to be an ArrowHelper and root to contain a QuickScroll with id
     * quickScroll. The list's own scrollbars and overscroll effect are switched off, so only the
     * quick scroll shows.
     */
    public static void setupFastScroll(Activity activity, RecyclerView recyclerView, View root) {
        activity.findViewById(android.R.id.content);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setHorizontalScrollBarEnabled(false);
        ArrowHelper adapter = (ArrowHelper) recyclerView.getAdapter();

        Resources resources = SyncService.getResources();
        QuickScroll scroll = root.findViewById(R.id.quickScroll);
        scroll.setVisibility(View.VISIBLE);
        scroll.attach(3, recyclerView, adapter, 1);
        final int visibleCount = 1;
        scroll.setFixedSize(visibleCount);
        scroll.setItemSize(visibleCount, 48f);

        int colorResId = resources.getColor(R.color.color_primary);
        scroll.setThumbColors(resources.getColor(R.color.color_scroll_thumb),
                colorResId);

        scroll.setColors(colorResId,
                colorResId,
                Color.WHITE);

    }

    /**
     * Runs an int animation from start to end over 300 ms after the delay. HeightUpdateListener
     * receives each value for the view, and VisibilityAnimatorListener gets start, end and the
     * callback.
     */
    public static void animateIntValue(View view, final int delay, final int start, final int end, final Runnable callback) {
        ValueAnimator va = ValueAnimator.ofInt(start, end);

        int mDuration = 300;
        va.addUpdateListener(new HeightUpdateListener(view));
        va.addListener(new VisibilityAnimatorListener(false, start, view, callback, end));
        va.setStartDelay(delay);
        va.setDuration(mDuration);
        va.start();
    }

    /**
     * Labels a user with a fixed prefix and the last five digits of the id, so 123456789 gives
     * "zz56789"; an id of 0 gets the generic user string.
     */
    public static String formatUserLabel(long userId) {
        String label;
        if (userId != 0) {

            String userText = String.valueOf(userId);
            if (userText.length() > 5) {
                userText = userText.substring(userText.length() - 5, userText.length());
            }
            label = "zz" + userText;
        } else {
            label = SyncService.getResources().getString(R.string.str_syncapp_user);
        }
        return label;
    }

    /**
     * The query is lower-cased and split on commas, plus signs and spaces, and every occurrence of
     * each phrase in the lower-cased target gets the accent color and bold. The spans sit on the
     * original target, so the offsets line up as long as lower-casing keeps the length. A null
     * query or no match sets the plain target.
     */
    public static void highlightMatchesByText(String query, EmojiTextView emojiText, CharSequence target) {

        boolean isFound = false;

        if (query != null) {

            SpannableString spannedText = new SpannableString(target);
            String text = target.toString().toLowerCase();
            query = query.toLowerCase();
            String[] phrases = TextUtils2.splitTrimmed(query, ",+ ");
            for (String phrase : phrases) {

                if (text.toLowerCase().contains(phrase)) {

                    int phraseIndex = text.indexOf(phrase, 0);

                    if (phraseIndex < 0 || phraseIndex > text.length()) {
                        continue;
                    }

                    while (phraseIndex >= 0) {

                        spannedText.setSpan(new ForegroundColorSpan(SyncService.getResources().getColor(R.color.syncapp_accent)),
                                phraseIndex, phraseIndex + phrase.length(),
                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                        spannedText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), phraseIndex,
                                phraseIndex + phrase.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                        // The search resumes after the whole match, so "aa" in "aaaa" is marked
                        // twice, not three times.
                        phraseIndex = text.indexOf(phrase, phraseIndex + phrase.length());
                    }

                    isFound = true;
                }

            }

            if (isFound) {
                ActivityLauncher.setEmojiText(emojiText, spannedText);
                return;
            }

        }

        ActivityLauncher.setEmojiText(emojiText, target);

    }

    /**
     * Moves to the last day of the same month in the default time zone and sets the time to
     * 23:59:59.999; any day in a 30-day month gives day 30.
     */
    public static Date endOfMonth(Date timeStamp) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(timeStamp);

        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();

    }

    /**
     * True only when a toolbar exists, its search field is showing and the field holds at least
     * one character.
     */
    public static boolean isInputReady(ActionToolbar mToolbar) {
        boolean isReady = (mToolbar != null) && mToolbar.isSearchVisible()
                && mToolbar.getSearchText().getText().length() > 0;
        return isReady;
    }

    /**
     * toChars returns two chars for code points above U+FFFF, so emoji outside the basic plane
     * come out as surrogate pairs.
     */
    public static String codePointsToString(int[] codePoints) {
        final StringBuilder emojiString = new StringBuilder();
        for (int codePoint : codePoints) {
            emojiString.append(Character.toChars(codePoint));
        }
        return emojiString.toString();
    }

    /**
     * Both numbers get locale digit grouping before filling the first two placeholders, so 3 and
     * 1200 become "3" and "1,200".
     */
    public static String formatNumberPair(int stringId, long position, long total) {
        String pt = NumberFormat.getInstance().format(position);
        String ft = NumberFormat.getInstance().format(total);
        return SyncService.getResources().getString(stringId, pt, ft);
    }

    public static final String getBuildInfo() {
        return "release, 526, 2019.11.13";
    }

    /**
     * Returns null when the file is missing or cannot be decoded.
     */
    public static Bitmap decodeBitmapFile(File file) {
        return BitmapFactory.decodeFile(file.getPath());
    }

    /**
     * Replaces the text before measuring, so the width covers the new string plus the extra
     * character that measureTextWidth adds.
     */
    @SuppressLint("SetTextI18n")
    public static int setTextAndMeasure(TextView textView, String s) {
        textView.setText(s);
        return measureTextWidth(textView);
    }

    /**
     * The overload that takes a context is deprecated from API 23, where the single-argument
     * version is used instead.
     */
    public static void setTextAppearanceCompat(Activity activity, TextView textView, int resId) {
        if (VERSION.SDK_INT < VERSION_CODES.M) {
            textView.setTextAppearance(activity, resId);
        } else {
            textView.setTextAppearance(resId);
        }
    }

    /**
     * setDataAndType sets both together, because calling setData and setType separately would each
     * clear the other.
     */
    public static void setIntentData(Intent intent, Uri data, String type) {
        intent.setDataAndType(data, type);
    }

    /**
     * Picks a message from the signal. null gives the generic plugin error, NO_RECORDS gets its
     * own string, the three validation codes use the signal value or the code name, and any other
     * code uses the signal message. Enterprise setup failures go to ActivityLauncher instead of a
     * toast.
     */
    public static void showSignalError(DtoSignal signal) {

        String msg;
        if (signal == null) {
            msg = SyncService.getResources().getString(R.string.plugin_error);
        } else {
            if (signal.code == DtoSignalCode.NO_RECORDS) {
                msg = SyncService.getResources().getString(R.string.str_no_records);
            } else if (signal.code == DtoSignalCode.INVALID_BUSINESS_RULE ||
                    signal.code == DtoSignalCode.INVALID_VALUE ||
                    signal.code == DtoSignalCode.INVALID_ACCESS) {

                String tmp = signal.getValue();
                if (tmp == null) {
                    tmp = signal.code.name();
                }
                msg = tmp;

            } else if (signal.code == DtoSignalCode.ENTERPRISE_SETUP_EXCEPTION) {

                try {
                    // An exception while parsing is swallowed, so unlike a null result it shows
                    // nothing.
                    EnterpriseSetupException setupException = EnterpriseSetupException.fromGsonObj(signal.getPayload());

                    if (setupException != null) {
                        ActivityLauncher.showEnterpriseError(setupException.errorCode.code, setupException.args);
                    } else {
                        // A payload that cannot be parsed falls back to the generic error toast.
                        showSignalError(null);
                    }

                } catch (Exception ignored) {
                }
                // Returns here in every enterprise case, so no second toast is posted.
                return;

            } else {
                msg = signal.getMessage();

            }

        }

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                AndroidUtils.makeCenteredToast(msg);
            }
        };

        mainHandler.post(runnable);

    }

    /**
     * Pairs a drawable id with a color id; value equality on both makes it usable as a hash key.
     */
    public static class TintedIcon {
        public final int iconRes;
        public final int colorRes;

        public TintedIcon(int iconRes, int colorRes) {
            this.iconRes = iconRes;
            this.colorRes = colorRes;
        }


        @Override
        public boolean equals(Object other) {
            TintedIcon that = (TintedIcon) other;
            return iconRes == that.iconRes
                    && colorRes == that.colorRes;
        }

        @Override
        public int hashCode() {
            // Example: icon 5 and color 2 hash to 31, and equal pairs always give equal hashes.
            return iconRes + 13 * colorRes;
        }
    }

}
