package app.media;

import a.b.h.a.y;

import app.sync2.SyncService;
import app.ui.AndroidUtils;

import c.f.a.a.a.b_2;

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
							SyncService.INSTANCE.ui.invalidateLayout();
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
		b_2 p = new b_2(url);
		if (!p.c.isEmpty()){
			p.a_5.b(p.g(b_2.h(p.c.get(0))));
		} else {
			p.a_5.b("");
		}
		if (!p.a_5.e.equals("")) {
			if (p.d(p.a_5.e) && !p.a_5.e.contains("dropbox")){
				p.a_5.a = true;
				// URL directe vers une image
				p.a_5.f.add(p.a_5.e);
				p.a_5.c = "";
				p.a_5.d = "";
			} else {
				// Récupérer la page web a analyser
				try {
					Connection con = Jsoup.connect(p.a_5.e); // Connexion
					// Some sites refuse requests without a browser-like user agent.
					con.userAgent("Mozilla");
					Document doc = con.get();
					p.a_5.b = b_2.h(doc.toString());
					HashMap meta = p.b(p.a_5.b);
					p.a_5.a(meta);
					p.a_5.c = (String) meta.get("title");
					p.a_5.d = (String) meta.get("description");
					if (p.a_5.a().equals("")) {
						String title = y.a(p.a_5.b, "<title(.*?)>(.*?)</title>", 2);
						if (!title.equals("")) {
							p.a_5.c = p.c(title);
						}
					}
			
					if (p.a_5.d.equals("")) {
						String desc = p.a_5.b;
						p.a_5.d = p.a(desc);
					}
					// Script blocks are stripped from the description before it is shown.
					p.a_5.d = p.a_5.d.replaceAll("<script(.*?)>(.*?)</script>", "");
					if (p.b != -2) {
						// Récupération des images du code source
						if (!((String) meta.get("image")).equals("")) {
							p.a_5.f.add((String) meta.get("image"));
						} else {
							p.a_5.f = p.a(doc, p.b);
						}
					}
					p.a_5.a = true;
				} catch (Exception e) {
					// Mauvaise réponse
					p.a_5.a = false;
				}
			}
		}
		// Everything after the first ampersand is dropped from the url passed on.
		String[] splited = p.a_5.e.split("&");
		p.a_5.c(splited[0]);
		// the host is the part of the url between the scheme and the first slash
		String address = p.a_5.e;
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
		p.a_5.a(host);
		p.a_5.d = p.f(p.a_5.d);
		if (p.a_5.a || !b_2.h(p.a_5.b).equals("") || p.d(p.a_5.e)){
		} else {
			return null;
		}
		if (!p.a_5.e.equals("")){
			ret = new LinkPreview(url);
			List<String> images = p.a_5.f;
			String siteName = p.a_5.a();
			String description = p.a_5.d;
			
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
