/*
 * Named category that registers itself with its provider on construction and keeps emojis both in
 * insertion order and by unicode, so get(index) resolves an index through order into the map.
 */
package emoji.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EmojiGroup implements StickerList
{

	public final EmojiProvider provider;

	public final String name;

	public List<String> order;

	public Map<String, Emoji> emojis;

	public EmojiGroup(EmojiProvider provider, String name, int nEmojis)
	{
		this.provider = provider;
		this.name = name;
		provider.addCategory(name, this);

		order = new ArrayList<>(nEmojis);
		emojis = new LinkedHashMap<>(nEmojis);
	}

	public void addSticker(Emoji emoji)
	{
		// RecentKey and serialize read this group to identify the emoji.
		emoji.group = this;
		emojis.put(emoji.unicode, emoji);
		order.add(emoji.unicode);
	}

	@Override
	public Emoji get(int index)
	{
		return emojis.get(order.get(index));
	}

	@Override
	public int size()
	{
		return emojis.size();
	}

	@Override
	public void recordUsage(int index)
	{
		// Usage goes to the provider's shared recent list.
		provider.getRecent().addRecent(get(index));
	}
}
