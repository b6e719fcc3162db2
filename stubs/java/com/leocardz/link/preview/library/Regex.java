/*
 * Matching ignores case, dot spans lines, results collapse white space.
 */
package com.leocardz.link.preview.library;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the regular expression helper of leocardz's link-preview library (served by no
 * registry).
 */
public class Regex {

    /** The given group of the first match of pattern in content, trimmed; "" when none. */
    public static String pregMatch(String content, String pattern, int index) {
        Matcher matcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(content);
        if (matcher.find()) {
            String group = matcher.group(index);
            return group == null ? "" : TextCrawler.extendedTrim(group);
        }
        return "";
    }
}
