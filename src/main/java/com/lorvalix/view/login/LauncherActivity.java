/*
 * Entry activity for share intents and deep links. onCreate takes a referrer code from a VIEW
 * link. A user without a ready session, the PrefRegUserDetail flag or a cached name is sent to
 * RegisterActivity with that code saved; other users go through base permissions to
 * routeIncomingIntent. SEND and SEND_MULTIPLE intents go through the share handlers, each of which
 * opens the selector with request code 1029 and a mode string for the media kind. Any other intent
 * opens a deep link after optionally updating an enterprise chat. The activity stays open behind
 * the selector and closes when the 1029 result returns.
 */
package com.lorvalix.view.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.sync.model.ActionBarConfig;
import app.ui.util.ActivityLauncher;
import app.sync2.SyncService;
import app.contact.activity.PermissionActivity;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.token.Token;
import app.util.TextUtils2;

import com.lorvalix.R;

import java.util.List;
import java.util.Set;

/**
 * Accepts share intents
 *
 */
public class LauncherActivity extends PermissionActivity {

    /**
     * Stays null unless a VIEW intent carries data. It is committed to prefs for new users and
     * passed to openDeepLink for registered ones.
     */
    public String referrerCode = null;
    @Override
    public void onPermissionsHandled(int _requestCode, Set<String> _permissions) {
        // Routing goes ahead only when the returned set is empty; any entry shows the settings
        // toast and closes the launcher.
        if (_permissions.isEmpty()) {
            routeIncomingIntent();
        } else {
            AndroidUtils.showToastResource(R.string.str_provide_permissions_through_settings);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null && TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW)) {
            try {
                if (intent.getData() != null) {
                    String referrerLink = intent.getDataString();
                    // Keeps the last path segment, for example "a/b/ABC" gives "ABC". With no
                    // slash, lastIndexOf returns -1 and the whole string is kept.
                    referrerCode = referrerLink.substring(referrerLink.lastIndexOf("/") + 1);
                }
            } catch (Exception e) {
                // A failure here is only logged and launch continues with referrerCode unchanged.
                AppLogger.logError(e, "handleReferral");
            }
        }
        // All three checks must pass; a ready session with an empty cached name still goes to
        // registration.
        if (ActivityLauncher.isSessionReady() && ActivityLauncher.getPrefStore().getBoolean2("PrefRegUserDetail")
                && !TextUtils2.isNullOrEmpty(ActivityLauncher.getFavoriteCache().getName())) {
            // Routing happens here only when requestBasePermissions returns true; otherwise it is
            // left to onPermissionsHandled.
            if (requestBasePermissions(1)) {
                routeIncomingIntent();
            }
        } else {
            // Committed before handing off because this activity finishes right after starting
            // registration.
            ActivityLauncher.getPrefStore().putStringCommit("PrefReferrerCode", referrerCode);
            startActivity(new Intent(this, RegisterActivity.class));
            finish();
        }
    }

    /**
     * Process the Share Intent
     *
     */
    public final void routeIncomingIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // A SEND without a MIME type does not count as a share and falls through to the deep-link
        // branch.
        if (type != null && (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action))) {
            if (Intent.ACTION_SEND.equals(action)) {
                if (dispatchShare(type, intent)) {
                    return;
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                if (shareByMimeCategory(type, intent)) {
                    return;
                }
            }
            // Reached only when a share handler returned false, for example when the stream is
            // missing, the type is unsupported or the item limit was exceeded.
            finish();
        } else {
            // Non-share launches: an enterpriseId extra that parses to a Token first triggers
            // updateChat for that chat, then the deep link is opened with the referrer code.
            Token poll = ActivityLauncher.pollIdFromString(intent.getStringExtra("enterpriseId"));
            if (poll != null) {
                SyncService.INSTANCE.enterpriseCentral.updateChat(poll);
            }
            ActivityLauncher.openDeepLink(this, referrerCode);
            finish();
        }
    }

    /**
     * Checks run in order: only exact "text/plain" goes to shareText, so "text/html" takes the
     * document branch. A type such as "text/markdown" matches nothing and returns false, which
     * closes the launcher.
     */
    public boolean dispatchShare(String type, Intent intent) {
        if ("text/plain".equals(type)) {
            return shareText(intent);
        } else if (type.startsWith("image/")) {
            return shareImage(intent);
        } else if (type.startsWith("video/")) {
            return shareVideo(intent);
        } else if (type.startsWith("audio/")) {
            return shareAudio(intent);
        } else if (type.startsWith("application/") || "text/comma-separated-values".equals(type)
                || "text/html".equals(type) || "*/*".equals(type)) {
            return shareDocument(intent);
        }
        return false;
    }

    /**
     * A null stream list returns false silently. Up to 10 URIs are converted to strings for the
     * selector, while 11 or more show a toast and return false.
     */
    public boolean shareMultipleTypeFiles(Intent _intent) {

        String[] uris;
        List<Uri> imageList = _intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageList != null) {
            if (imageList.size() <= 10) {
                uris = new String[imageList.size()];
                int index = 0;
                for (Uri uri : imageList) {
                    uris[index++] = uri.toString();
                }
                ActivityLauncher.openSelectorMain(LauncherActivity.this, 1029, "ShareMultipleTypeFiles", uris, true);

                return true;
            } else {
                AndroidUtils.showToastResource(R.string.str_cannot_share_more_than_10_media_items);
            }
        }
        return false;
    }

    /**
     * Same 10-item limit as shareMultipleTypeFiles, but it opens the selector in "ShareImages"
     * mode.
     */
    public boolean shareImages(Intent _intent) {
        String[] uris;
        List<Uri> imageList = _intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageList != null) {
            if (imageList.size() <= 10) {
                uris = new String[imageList.size()];
                int index = 0;
                for (Uri uri : imageList) {
                    uris[index++] = uri.toString();
                }
                ActivityLauncher.openSelectorMain(LauncherActivity.this, 1029, "ShareImages", uris, true);
                return true;
            } else {
                AndroidUtils.showToastResource(R.string.str_cannot_share_more_than_10_media_items);
            }
        }
        return false;
    }

    /**
     * Videos have a lower limit: 3 URIs pass, while 4 or more show the video toast and return
     * false.
     */
    public boolean shareVideos(Intent _intent) {
        String[] uris;
        List<Uri> imageList = _intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageList != null) {

            if (imageList.size() <= 3) {
                uris = new String[imageList.size()];
                int index = 0;
                for (Uri uri : imageList) {
                    uris[index++] = uri.toString();
                }
                ActivityLauncher.openSelectorMain(LauncherActivity.this, 1029, "ShareVideo", uris, true);
                return true;
            } else {
                AndroidUtils.showToastResource(R.string.str_cannot_share_more_than_3_video_items);
            }
        }
        return false;
    }

    public boolean shareText(Intent _intent) {
        Uri textUri = _intent.getParcelableExtra(Intent.EXTRA_STREAM);
        String text = _intent.getStringExtra(Intent.EXTRA_TEXT);
        // A stream URI takes precedence over text: if both are present, the URI is shared as a
        // document and EXTRA_TEXT is ignored.
        if (textUri != null || text != null) {
            if (textUri != null) {
                ActivityLauncher.openSelectorMain(LauncherActivity.this, 1029, "ShareDocument", new String[]{textUri.toString()}, true);
            } else {
                ActivityLauncher.openSelectorMain(LauncherActivity.this, 1029, "ShareTexts", new String[]{text}, true);
            }
            return true;
        }
        return false;
    }

    /**
     * Each single-item handler wraps its one EXTRA_STREAM URI in a one-element array and returns
     * false when the extra is absent.
     */
    public boolean shareImage(Intent _intent) {
        Uri imageUri = _intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            ActivityLauncher.openSelectorMain(LauncherActivity.this, 1029, "ShareImages", new String[]{imageUri.toString()}, true);
            return true;
        }
        return false;
    }

    public boolean shareAudio(Intent _intent) {
        Uri audioUri = _intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (audioUri != null) {
            ActivityLauncher.openSelectorMain(LauncherActivity.this, 1029, "ShareAudio", new String[]{audioUri.toString()}, true);
            return true;
        }
        return false;
    }

    public boolean shareVideo(Intent _intent) {
        Uri videoUri = _intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (videoUri != null) {
            ActivityLauncher.openSelectorMain(LauncherActivity.this, 1029, "ShareVideo", new String[]{videoUri.toString()}, true);
            return true;
        }
        return false;
    }

    public boolean shareDocument(Intent _intent) {
        Uri documentUri = _intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (documentUri != null) {
            ActivityLauncher.openSelectorMain(LauncherActivity.this, 1029, "ShareDocument", new String[]{documentUri.toString()}, true);
            return true;
        }
        return false;
    }

    public boolean shareByMimeCategory(String _type, Intent _intent) {
        if (_type.startsWith("image/")) {
            return shareImages(_intent);
        } else if (_type.startsWith("video/")) {
            return shareVideos(_intent);
        } else if (_type.contains("*/*")) {
            return shareMultipleTypeFiles(_intent);
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1029 is the request code of every selector launch above, so any result from it,
        // including a cancel, closes the launcher.
        if (requestCode == 1029) {
            finish();
        }
    }

    @Override
    public ActionBarConfig getActionBarConfig() {
        return null;
    }
}
