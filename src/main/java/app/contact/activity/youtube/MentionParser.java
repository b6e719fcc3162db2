/*
 * Detects YouTube video links with one precompiled, case-insensitive pattern whose first group
 * captures the video id. isYoutubeUrl only tests whether that extraction succeeds.
 */
package app.contact.activity.youtube;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds YouTube video links: youtube.com/watch?v=ID, youtu.be/ID and the /embed/, /v/ and
 * /shorts/ forms, with or without scheme and www/m prefix, alone or within a text.
 */
public class MentionParser {
    /**
     * The lookbehind rejects a match glued to a preceding word character, dot or hyphen, as in
     * notyoutube.com. The lookahead rejects ids longer than 11 characters.
     */
    private static final Pattern VIDEO_URL = Pattern.compile(
            "(?<![\\w.-])(?:https?://)?(?:www\\.|m\\.)?"
                    + "(?:youtube\\.com/(?:watch\\?(?:[^\\s#]*&)?v=|embed/|v/|shorts/)|youtu\\.be/)"
                    + "([A-Za-z0-9_-]{11})(?![A-Za-z0-9_-])",
            Pattern.CASE_INSENSITIVE);

    public static boolean isYoutubeUrl(String url) {
        return extractVideoId(url) != null;
    }

    // The 11-character id of the first video link, or null when there is none.
    public static String extractVideoId(String url) {
        if (url == null) {
            return null;
        }
        Matcher matcher = VIDEO_URL.matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }
}
