/*
 * GetCode collects the links of a text when it is built. Its other methods each work on one link
 * or on one page's content and share no state, so a caller runs them in whatever order it needs
 * and fills sourceContent itself. Redirects are followed by hand, at most five hops with
 * ten-second timeouts, and the last address reached is kept when a request fails.
 */
package com.leocardz.link.preview.library;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for leocardz's link-preview TextCrawler (served by no registry). GetCode holds one
 * crawl: the links found in a text, the SourceContent being filled, and the steps that read a
 * page (following redirects, meta tags, title, a description from the text, images), done with
 * java.net and jsoup.
 */
public class TextCrawler {
    public static final int ALL = -1;
    public static final int NONE = -2;

    static final Pattern URL_PATTERN = Pattern.compile("(?:https?://|www\\.)[^\\s<>\"']+", Pattern.CASE_INSENSITIVE);
    static final Pattern IMAGE_PATTERN = Pattern.compile(".*\\.(?:jpe?g|png|gif|bmp|webp)(?:[?#].*)?$", Pattern.CASE_INSENSITIVE);
    static final int MAX_REDIRECTS = 5;
    static final int TIMEOUT_MS = 10000;

    /** Collapses every run of white space into one space and trims the ends. */
    public static String extendedTrim(String content) {
        return content.replaceAll("\\s+", " ").trim();
    }

    public static class GetCode {
        public final SourceContent sourceContent = new SourceContent();
        public final int imageQuantity = ALL;
        public final List<String> urls = new ArrayList<String>();

        /** Finds the links in text, in the order they appear. */
        public GetCode(String text) {
            Matcher matcher = URL_PATTERN.matcher(text);
            while (matcher.find()) {
                urls.add(matcher.group());
            }
        }

        /** The address a link ends at once its redirects are followed; the link itself on failure. */
        public String unshortenUrl(String url) {
            String current = url.toLowerCase(Locale.US).startsWith("http") ? url : "http://" + url;
            try {
                for (int i = 0; i < MAX_REDIRECTS; i++) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    int code = connection.getResponseCode();
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    if (code < 300 || code >= 400 || location == null) {
                        break;
                    }
                    current = new URL(new URL(current), location).toString();
                }
            } catch (IOException e) {
                // unreachable: keep the address reached so far
            }
            return current;
        }

        public boolean isImage(String url) {
            return IMAGE_PATTERN.matcher(url).matches();
        }

        /**
         * The page's url, image, title and description from its meta tags ("" when absent). Open
         * Graph tags win over Twitter card tags, which win over plain named tags.
         */
        public HashMap<String, String> getMetaTags(String content) {
            HashMap<String, String> metaTags = new HashMap<String, String>();
            String[] keys = {"url", "image", "title", "description"};
            int[] rank = new int[keys.length];
            for (String key : keys) {
                metaTags.put(key, "");
            }
            for (Element meta : Jsoup.parse(content).select("meta[content]")) {
                String name = meta.attr("property");
                if (name.isEmpty()) name = meta.attr("name");
                if (name.isEmpty()) name = meta.attr("itemprop");
                name = name.toLowerCase(Locale.US);
                int nameRank = name.startsWith("og:") ? 3 : name.startsWith("twitter:") ? 2 : 1;
                String bare = name.substring(name.indexOf(':') + 1);
                String value = extendedTrim(meta.attr("content"));
                for (int i = 0; i < keys.length; i++) {
                    if (keys[i].equals(bare) && nameRank > rank[i] && !value.isEmpty()) {
                        metaTags.put(keys[i], value);
                        rank[i] = nameRank;
                    }
                }
            }
            return metaTags;
        }

        public String htmlDecode(String content) {
            return Parser.unescapeEntities(content, false);
        }

        /**
         * A description taken from the page's text when it has no description tag: the longest
         * of the first span, paragraph and div that hold text of their own.
         */
        public String crawlCode(String content) {
            Document document = Jsoup.parse(content);
            String result = "";
            for (String tag : new String[]{"span", "p", "div"}) {
                for (Element element : document.select(tag)) {
                    String text = extendedTrim(element.ownText());
                    if (!text.isEmpty()) {
                        if (text.length() > result.length()) {
                            result = text;
                        }
                        break;
                    }
                }
            }
            return result;
        }

        /** The page's image addresses, absolute where they can be, at most quantity unless ALL. */
        public List<String> getImages(Document document, int quantity) {
            List<String> images = new ArrayList<String>();
            for (Element img : document.select("img[src]")) {
                if (quantity != ALL && images.size() >= quantity) {
                    break;
                }
                String src = img.absUrl("src");
                images.add(src.isEmpty() ? img.attr("src") : src);
            }
            return images;
        }

        public String stripTags(String content) {
            return Jsoup.parse(content).text();
        }
    }
}
