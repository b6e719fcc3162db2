/*
 * Abstract base for the platform object that the form, UI and sync code reach through
 * ActivityLauncher's static fields; install publishes one instance under all of them, and
 * ensureInstance builds an AndroidPlatform on first need. Most of its methods read the current
 * enterprise from SyncService.INSTANCE.getStore() to decide field access, label overrides and what
 * goes into web-service requests, and they treat a null store as being outside any enterprise.
 * Platform work such as Base64, colours, the clipboard and distances is left to subclasses.
 */
package app.sync.model;

import android.text.SpannableStringBuilder;

import com.weltatix.dto.http.auth.DtoOAuthTokenMap;
import com.weltatix.dto.http.web.DtoEntIn;

import java.io.File;

import app.android.AndroidPlatform;
import app.client.media.SessionStoreFactory;
import app.debug.config.DebugConfig;
import app.enterprise.EnterpriseFacet;
import app.enterprise.editor.Theme;
import app.form.content.ContentPart;
import app.form.field.BaseField;
import app.form.graph.FieldGraph;
import app.form.logic.Index;
import app.form.logic.LogicGraph;
import app.form.logic.Tagged;
import app.image.BitmapFrames;
import app.model.FormContext;
import app.model.ref.OverrideMap;
import app.serialization.JsonObject;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.platform.AppLogger;
import app.ui.service.AppServices;
import app.ui.util.ActivityLauncher;
import app.util.SortedStringSet;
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
        // All four fields get the same object, so code reading any of them sees one instance.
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
        // Being synchronized, concurrent first callers build only one AndroidPlatform;
        // SyncService.INSTANCE must already exist, since its context is read.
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
        // Each call returns a new BitmapFrames, so no two sessions share a store.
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
        // OverrideMap.lookup chooses the text, and the result is then formatted the same way
        // wrapText formats it.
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
            // A '+' is kept only while nothing has been kept yet, so "+1 (555) 012-34" becomes
            // "+155501234" and "1+2" becomes "12". Character.isDigit also accepts non-ASCII
            // Unicode digits.
            if (Character.isDigit(c) || (c == '+' && key.length() == 0)) {
                key.append(c);
            }
        }
        return key.toString();
    }

    /**
     * A field the index lists is role-based: only users holding one of its roles in the current
     * enterprise may access it. Fields it does not list are open to all.
     */
    @Override
    public boolean canAccess(BaseField field, Index index) {
        // A null index, a field with no entry or an empty role set all leave the field open.
        SortedStringSet roles = index == null ? null : index.entries.get(fieldId(field));
        if (roles == null || roles.items.length == 0) {
            return true;
        }
        EnterpriseFacet facet = SyncService.INSTANCE.getStore();
        // Outside any enterprise a field that lists roles is refused; inside one, a single shared
        // role is enough.
        return facet != null && facet.getSettings().containsAny(roles);
    }

    /**
     * True when one of the user's roles in the enterprise (the current one when none is given)
     * carries the flag for the field in the role settings graph.
     */
    @Override
    public boolean canAccessTable(Token enterpriseId, BaseField field, LogicGraph mapping, String flag) {
        if (mapping == null || field == null) {
            return false;
        }
        // A given enterprise is looked up through enterpriseCentral, so access can be checked for
        // an enterprise other than the current one.
        EnterpriseFacet facet = enterpriseId == null ? SyncService.INSTANCE.getStore()
                : SyncService.INSTANCE.enterpriseCentral.getFacetFor(enterpriseId);
        if (facet == null) {
            return false;
        }
        FieldGraph.FieldKey fieldKey = new FieldGraph.FieldKey(field.context.key, field.context.value);
        // Each of the user's roles is looked up as a key with a null key and the role as label,
        // and the first role whose flag set holds the flag decides. With roles admin and staff,
        // where only staff holds "edit", the answer is true on the second pass.
        for (String role : facet.getSettings().items) {
            SortedStringSet flags = mapping.getCondition(fieldKey, new FieldGraph.FieldKey(null, role));
            if (flags != null && flags.contains(flag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fields are named by their key, by their label when they have none (as in the role graph).
     */
    private static String fieldId(BaseField field) {
        // A field with key null and label "Name" is named "Name".
        return field.context.key != null ? field.context.key : field.context.value;
    }

    /**
     * Body of a request to a form's web service: who calls, from which enterprise, the form's chat
     * and poll, the field names the service asked for, the calling cell (if any) and the form's
     * values. The enterprise's API token goes only to its own plugin host (the URL starts with
     * the theme's plugin prefix); the OAuth tokens saved for the enterprise go along, as the
     * renewal in WebTask expects.
     */
    public JsonObject buildRequestParams(Token chatId, Token pollId, String url, JsonObject fields, JsonObject cell,
                                         JsonObject values, JsonObject allValues) {
        DtoEntIn request = new DtoEntIn();
        request.callerId = ActivityLauncher.getSingleUserId();
        request.callerDeviceId = ActivityLauncher.getDeviceId();
        EnterpriseFacet facet = SyncService.INSTANCE.getStore();
        if (facet != null) {
            request.enterpriseId = facet.getChatId();
            Theme theme = facet.getFacetInfo();
            String prefix = theme == null ? null : theme.getPluginPrefix();
            // The token is attached only when both the prefix and the url are non-null and the url
            // starts with the prefix; otherwise apiToken stays unset.
            if (prefix != null && url != null && url.startsWith(prefix)) {
                request.apiToken = facet.companyName;
            }
        }
        JsonObject payload = new JsonObject();
        payload.putString("url", url);
        // Chat and poll tokens go in as text through Token.toText; the optional objects go in as
        // their json, or null when absent.
        payload.putString("chatId", Token.toText(chatId));
        payload.putString("pollId", Token.toText(pollId));
        payload.put("fields", fields == null ? null : fields.json);
        payload.put("cell", cell == null ? null : cell.json);
        payload.put("values", values == null ? null : values.json);
        payload.put("allValues", allValues == null ? null : allValues.json);
        request.payload = payload;
        JsonObject params = request.toGson();
        // The saved tokens are looked up only when an enterprise was found, and they are added
        // under "oAuthTokenMap" only when the map has at least one entry.
        if (request.enterpriseId != null) {
            JsonObject tokens = ActivityLauncher.getPrefStore().getAccessTokens(request.enterpriseId).toGson();
            if (tokens != null && tokens.size() > 0) {
                params.put("oAuthTokenMap", tokens.json);
            }
        }
        return params;
    }

    /**
     * Where a content part's file is kept: the public media folder of its type when synced, the
     * app's private copy when not, and, when unknown (null), the private copy if it exists.
     */
    public File getCacheFile(ContentPart part, Boolean synced) {
        // The choice among the three cases is made by attachmentCache.resolveTypedFile, from the
        // part's tag and key.
        return SyncService.INSTANCE.attachmentCache.resolveTypedFile(part.tag, synced, part.key);
    }

    /**
     * Distance in metres between two points given in degrees.
     */
    public abstract float distanceBetween(double fromLat, double fromLng, double toLat, double toLng);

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
