/*
 * Base for YouTube player activities that handles player setup failures. For a user-recoverable
 * reason it builds a recovery intent: a store page for a missing or outdated service, or the
 * app-details settings screen for a disabled one. It wraps that intent in the library's
 * RecoveryDialogListener with request code 1 and shows a dialog worded from English defaults that
 * ActionRegistry may replace for the current locale. Any other reason only shows a toast. When
 * that recovery returns with request code 1, onActivityResult starts player setup again through
 * getPlayerProvider, so the cycle repeats until setup succeeds or the reason is not recoverable.
 */
package app.ui.youtube;

import app.support.ActionRegistry;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.internal.YouTubeUtils;

import com.lorvalix.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class YouTubeInitErrorActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider playerProvider, YouTubeInitializationResult errorReason) {
        if (errorReason.isUserRecoverableError()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            Intent requestedIntent = null;
            switch (errorReason) {
                case SERVICE_MISSING:
                case SERVICE_VERSION_UPDATE_REQUIRED:
                    // The store URI carries the service package name as its "id" parameter, and
                    // setPackage limits the intent to the store package named here.
                    String appPackageName = YouTubeUtils.getServicePackageName(this);
                    requestedIntent = new Intent("android.intent.action.VIEW");
                    Uri.Builder builder2 = YouTubeUtils.MARKET_URI.buildUpon();
                    builder2.appendQueryParameter("id", appPackageName);
                    requestedIntent.setData(builder2.build());
                    requestedIntent.setPackage("com.android.vending");
                    requestedIntent.addFlags(524288);
                    break;
                case SERVICE_DISABLED:
                    // Builds a "package:" URI naming the service package, which the app-details
                    // settings screen uses to pick the app.
                    Uri uri = Uri.fromParts("package", YouTubeUtils.getServicePackageName(this), null);
                    requestedIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    requestedIntent.setData(uri);
                    break;
                // Any other recoverable reason leaves requestedIntent null and then reaches the
                // second switch's default, which throws IllegalArgumentException.
                default:
                    break;
            }
            // Request code 1 is the value onActivityResult checks before retrying setup.
            YouTubeInitializationResult.RecoveryDialogListener listener = new YouTubeInitializationResult.RecoveryDialogListener(this, requestedIntent, 1);
            Resources resources = getResources();
            Locale locale;
            // Falls back to the default locale when the resources, their configuration or its
            // locale is null.
            if (resources != null && resources.getConfiguration() != null && resources.getConfiguration().locale != null) {
                locale = resources.getConfiguration().locale;
            } else {
                locale = Locale.getDefault();
            }
            // English defaults; the ActionRegistry calls below receive this map and may replace
            // its entries.
            Map<String, String> i18nStrings = new HashMap<String, String>();
            i18nStrings.put("error_initializing_player", "An error occurred while initializing the YouTube player.");
            i18nStrings.put("get_youtube_app_title", "Get YouTube App");
            i18nStrings.put("get_youtube_app_text", "This app won't run without the YouTube App, which is missing from your device");
            i18nStrings.put("get_youtube_app_action", "Get YouTube App");
            i18nStrings.put("enable_youtube_app_title", "Enable YouTube App");
            i18nStrings.put("enable_youtube_app_text", "This app won\'t work unless you enable the YouTube App.");
            i18nStrings.put("enable_youtube_app_action", "Enable YouTube App");
            i18nStrings.put("update_youtube_app_title", "Update YouTube App");
            i18nStrings.put("update_youtube_app_text", "This app won\'t work unless you update the YouTube App.");
            i18nStrings.put("update_youtube_app_action", "Update YouTube App");
            // The plain language code, such as "pt", is passed first and the language-and-country
            // code, such as "pt_BR", second, so country-level entries are applied last.
            ActionRegistry.putLocalizedStrings(i18nStrings, locale.getLanguage());
            String strValueOf = String.valueOf(locale.getLanguage());
            String strValueOf2 = String.valueOf(locale.getCountry());
            // The builder's capacity is exactly both parts plus one for the underscore.
            ActionRegistry.putLocalizedStrings(i18nStrings, new StringBuilder(strValueOf.length() + 1 + strValueOf2.length()).append(strValueOf).append("_").append(strValueOf2).toString());
            String str = i18nStrings.get("error_initializing_player");
            String str2 = i18nStrings.get("get_youtube_app_title");
            String str3 = i18nStrings.get("get_youtube_app_text");
            String str4 = i18nStrings.get("get_youtube_app_action");
            String str5 = i18nStrings.get("enable_youtube_app_title");
            String str6 = i18nStrings.get("enable_youtube_app_text");
            String str7 = i18nStrings.get("enable_youtube_app_action");
            String str8 = i18nStrings.get("update_youtube_app_title");
            String str9 = i18nStrings.get("update_youtube_app_text");
            String str10 = i18nStrings.get("update_youtube_app_action");
            // Each recoverable reason gets its own title, message and button text, and the button
            // runs the recovery listener.
            switch (errorReason) {
                case SERVICE_MISSING:
                    builder.setTitle(str2).setMessage(str3).setPositiveButton(str4, listener);
                    break;
                case SERVICE_DISABLED:
                    builder.setTitle(str5).setMessage(str6).setPositiveButton(str7, listener);
                    break;
                case SERVICE_VERSION_UPDATE_REQUIRED:
                    builder.setTitle(str8).setMessage(str9).setPositiveButton(str10, listener);
                    break;
                default:
                    String strValueOf3 = String.valueOf(errorReason.name());
                    // The message is "Unexpected errorReason: " followed by the enum name.
                    throw new IllegalArgumentException(strValueOf3.length() != 0 ? "Unexpected errorReason: ".concat(strValueOf3) : new String("Unexpected errorReason: "));
            }
            builder.create().show();
        } else {
            // The reason's toString is formatted into the arg_error_initializing_youtube_player
            // string.
            String strValueOf4 = errorReason.toString();
            Toast.makeText(this, String.format(getString(R.string.arg_error_initializing_youtube_player), strValueOf4), Toast.LENGTH_LONG).show();
        }
    }

    public abstract YouTubePlayer.Provider getPlayerProvider();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // resultCode is not checked, so setup is retried whether the user finished or cancelled
        // the recovery screen.
        if (requestCode == 1) {
            // This activity is passed as the listener, so a repeated failure comes back through
            // onInitializationFailure.
            getPlayerProvider().initialize("YOUR_YOUTUBE_API_KEY", this);
        }
    }
}
