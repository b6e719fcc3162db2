package app.sync.model;

import android.text.SpannableStringBuilder;

import app.android.AndroidPlatform;
import app.client.media.SessionStoreFactory;
import app.debug.config.DebugConfig;
import app.enterprise.EnterpriseFacet;
import app.form.logic.Tagged;
import app.image.BitmapFrames;
import app.model.FormContext;
import app.model.ref.OverrideMap;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.ui.platform.AppLogger;
import app.ui.service.AppServices;
import app.ui.util.ActivityLauncher;
import core.ids.IdGenerator;

/**
 * The platform object: one instance, published under every name the code reads it by
 * (ActivityLauncher.jsonLogger, jsonAdapter, instance and platform, App.platform). The Android
 * specific parts are left to AndroidPlatform.
 */
public abstract class TableBridge extends DebugConfig implements FormContext, AppServices, IdGenerator, AppLogger, SessionStoreFactory {

    public boolean debug;
    public boolean traceEnabled;

    /**
     * Publishes the platform under the facade's names.
     */
    public static void install(TableBridge platform) {
        ActivityLauncher.jsonLogger = platform;
        ActivityLauncher.jsonAdapter = platform;
        ActivityLauncher.instance = platform;
        ActivityLauncher.platform = platform;
    }

    /**
     * The application installs the platform first thing; when nothing has (code run without the
     * app's own start), one is made here over the service's context.
     */
    public static synchronized TableBridge ensureInstance() {
        if (ActivityLauncher.platform == null) {
            install(new AndroidPlatform(SyncService.INSTANCE.context));
        }
        return ActivityLauncher.platform;
    }

    /**
     * Sets every debug switch at once; they all follow the same setting.
     */
    public void setDebug(boolean enabled) {
        this.featureEnabled = enabled;
        this.verbose = enabled;
        this.debug = enabled;
        this.traceEnabled = enabled;
    }

    @Override
    public String newRandomToken() {
        return AndroidUtils.generateRandomId();
    }

    /**
     * An empty store for a poll's image frames and their thumbnails.
     */
    @Override
    public Tagged newSessionStore() {
        return new BitmapFrames();
    }

    /**
     * Label overrides of the enterprise the user is in; null outside any enterprise.
     */
    public OverrideMap getCurrentProfile() {
        EnterpriseFacet facet = SyncService.INSTANCE.getStore();
        return facet == null ? null : facet.profile;
    }

    @Override
    public FormattedText wrapText(String text) {
        return new FormattedText(text);
    }

    /**
     * The text as the current enterprise renames it, if it does.
     */
    @Override
    public FormattedText resolveAlias(String text) {
        return new FormattedText(OverrideMap.lookup(text));
    }

    /**
     * Appends the text in the colour resource, bold when asked.
     */
    public void applySpan(SpannableStringBuilder builder, String text, int colorRes, boolean bold) {
        AndroidUtils.appendColoredTextStyled(builder, text, colorRes, bold);
    }

    /**
     * Normalizes a phone number typed in a form to its key: the digits, with a leading '+' kept.
     */
    public String computeKeyString(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder key = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c) || (c == '+' && key.length() == 0)) {
                key.append(c);
            }
        }
        return key.toString();
    }

    @Override
    public abstract int parseColor(String color);

    public abstract String encodeBase64(byte[] data);

    @Override
    public abstract byte[] decodeBase64(String text);

    public abstract void setClipboard(String text);

    public abstract String formatRelativeTime(long millis);

    /**
     * Called before the server endpoints are used.
     */
    public abstract void ensureReady();
}
