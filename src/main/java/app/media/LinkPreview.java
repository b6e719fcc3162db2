package app.media;

import app.sync2.SyncService;
import app.ui.AndroidUtils;

import com.leocardz.link.preview.library.Regex;
import com.leocardz.link.preview.library.TextCrawler;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Class that represents a link preview for
 * displaying in a form.
 * A url is scanned and the main page is fetched; then
 * the page is parsed for the title, description, and an
 * image that will be the preview image.
 */
public class LinkPreview {
	/**
	 * a cache of link previews. The link URL is used as the key.
	 */
	public static Map<String, LinkPreview> previewCache = Collections.synchronizedMap(new LinkedHashMap<String, LinkPreview>() {
		// This method is called just after a new entry has been added
		@Override
		public boolean removeEldestEntry(Map.Entry<String, LinkPreview> eldest) {
			// Keeps at most 50 previews; adding the 51st evicts the oldest inserted entry.
			return size() > 50;
		}
	});
	
	/**
	 * a set of LinkPreview urls that are pending.
	 */
	public static Set<String> pendingUrls = Collections.synchronizedSet(new LinkedHashSet<String>(50));
	
	/**
	 * The link url (the dictionary key for the preview).
	 */
	public final String url;
	/**
	 * The preview image url.
	 */
	public String imageUrl;
	/**
	 * The preview title.
	 */
	public String title;
	/**
	 * The preview description.
	 */
	public String description;
	
	public LinkPreview(String urlKey){
		url = urlKey;
	}
	
	/**
	 * Returns whether a link is currently loading.
	 * @param linkText The link text.
	 * @return Whether the link is being loaded, that is, whether it has been added to the pending
	 * url set.
	 */
	public static boolean isPending(String linkText){
		if (linkText == null) return false;
		// Lookups use the extracted url, so text around a link maps to the same key as getOrFetch.
		String url = AndroidUtils.extractHttpUrl(linkText.trim());
		if (url != null && pendingUrls.contains(url)){
			return true;
		} else
			return false;
	}

	/**
	 * Creates a LinkPreview from the given link text.
	 * If it is cached, the cached result is returned. Otherwise,
	 * null is returned and the link is downloaded; the layout is
	 * invalidated once the preview has been loaded.
	 * @param linkText The link text.
	 * @return The created LinkPreview object, or null.
	 */
	public static LinkPreview getOrFetch(String linkText){
		if (linkText == null) return null;
		String trimmed = linkText.trim();
		// A "my post" link gets a preview without an image.
		final boolean processAsMyPost = trimmed.contains("my post");
		final String url = AndroidUtils.extractHttpUrl(trimmed);
		if (url == null) return null;
		LinkPreview ret = previewCache.get(url);
		if (ret != null){
			return ret;
		}
		else if (!pendingUrls.contains(url))
			new Thread(){
				@Override
				public void run(){
					try {
						// The url is marked pending inside the thread, so two calls close together
						// can both start a fetch.
						pendingUrls.add(url);
						LinkPreview parsed = LinkPreview.fetchPreview(url, processAsMyPost);
						if (parsed != null){
							previewCache.put(url, parsed);
							// Pending is cleared only after caching, so isPending never reports
							// false before the preview is visible.
							pendingUrls.remove(url);
							// The layout is refreshed so a later getOrFetch call can pick up the
							// cached preview.
							SyncService.INSTANCE.loadTracker.broadcastLinkPreviewRefresh();
						} else
							pendingUrls.remove(url);
					} catch (Exception e){
					}
				}
			}.start();
		// The caller always gets null while the preview is still missing or being fetched.
		return null;
	}

	/**
	 * Returns null when the page is neither fetched nor an image and has no content.
	 */
	public static LinkPreview fetchPreview(String url, boolean isMyPost){
		LinkPreview ret = null;
		TextCrawler.GetCode p = new TextCrawler.GetCode(url);
		if (!p.urls.isEmpty()){
			p.sourceContent.setFinalUrl(p.unshortenUrl(TextCrawler.extendedTrim(p.urls.get(0))));
		} else {
			p.sourceContent.setFinalUrl("");
		}
		if (!p.sourceContent.getFinalUrl().equals("")) {
			if (p.isImage(p.sourceContent.getFinalUrl()) && !p.sourceContent.getFinalUrl().contains("dropbox")){
				p.sourceContent.setSuccess(true);
				// URL directe vers une image
				p.sourceContent.getImages().add(p.sourceContent.getFinalUrl());
				p.sourceContent.setTitle("");
				p.sourceContent.setDescription("");
			} else {
				// Récupérer la page web a analyser
				try {
					Connection con = Jsoup.connect(p.sourceContent.getFinalUrl()); // Connexion
					// Some sites refuse requests without a browser-like user agent.
					con.userAgent("Mozilla");
					Document doc = con.get();
					p.sourceContent.setHtmlCode(TextCrawler.extendedTrim(doc.toString()));
					HashMap meta = p.getMetaTags(p.sourceContent.getHtmlCode());
					p.sourceContent.setMetaTags(meta);
					p.sourceContent.setTitle((String) meta.get("title"));
					p.sourceContent.setDescription((String) meta.get("description"));
					if (p.sourceContent.getTitle().equals("")) {
						String title = Regex.pregMatch(p.sourceContent.getHtmlCode(), "<title(.*?)>(.*?)</title>", 2);
						if (!title.equals("")) {
							p.sourceContent.setTitle(p.htmlDecode(title));
						}
					}
			
					if (p.sourceContent.getDescription().equals("")) {
						String desc = p.sourceContent.getHtmlCode();
						p.sourceContent.setDescription(p.crawlCode(desc));
					}
					// Script blocks are stripped from the description before it is shown.
					p.sourceContent.setDescription(p.sourceContent.getDescription().replaceAll("<script(.*?)>(.*?)</script>", ""));
					if (p.imageQuantity != TextCrawler.NONE) {
						// Récupération des images du code source
						if (!((String) meta.get("image")).equals("")) {
							p.sourceContent.getImages().add((String) meta.get("image"));
						} else {
							p.sourceContent.setImages(p.getImages(doc, p.imageQuantity));
						}
					}
					p.sourceContent.setSuccess(true);
				} catch (Exception e) {
					// Mauvaise réponse
					p.sourceContent.setSuccess(false);
				}
			}
		}
		// Everything after the first ampersand is dropped from the url passed on.
		String[] splited = p.sourceContent.getFinalUrl().split("&");
		p.sourceContent.setUrl(splited[0]);
		// the host is the part of the url between the scheme and the first slash
		String address = p.sourceContent.getFinalUrl();
		if (address.startsWith("http://")) {
			address = address.substring(7);
		} else if (address.startsWith("https://")) {
			address = address.substring(8);
		}
		String host = "";
		// Stops at the first slash or the end; a url with no path keeps the whole remainder.
		for (int i = 0; i < address.length() && address.charAt(i) != '/'; i++) {
			host = host + address.charAt(i);
		}
		p.sourceContent.setCannonicalUrl(host);
		p.sourceContent.setDescription(p.stripTags(p.sourceContent.getDescription()));
		if (p.sourceContent.isSuccess() || !TextCrawler.extendedTrim(p.sourceContent.getHtmlCode()).equals("") || p.isImage(p.sourceContent.getFinalUrl())){
		} else {
			return null;
		}
		if (!p.sourceContent.getFinalUrl().equals("")){
			ret = new LinkPreview(url);
			List<String> images = p.sourceContent.getImages();
			String siteName = p.sourceContent.getTitle();
			String description = p.sourceContent.getDescription();
			
			if (images == null || images.isEmpty() || isMyPost){
				ret.imageUrl = null;
			} else {
				String imageUrl = images.get(0);
				if (AndroidUtils.extractHttpUrl(imageUrl) != null){
					ret.imageUrl = imageUrl;
				} else
					ret.imageUrl = "https:"+imageUrl;
			}
			
			ret.title = siteName;
			if (description == null || description.isEmpty()){
				description = url.substring(url.indexOf(":")+3);
			} else {
				// Descriptions longer than 100 characters are cut to 100 plus an ellipsis.
				if (description.length() > 0x64){
					description = description.substring(0, 0x64)+"\u2026";
				}
			}
			ret.description = description;
		}
		return ret;
	}
	
	
	
}
