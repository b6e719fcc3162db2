/*
 * Usage counts for recently used emojis, keyed by group and unicode and capped at 30 entries. The
 * constructor parses a saved string into entries and persist writes them back through store as
 * "|"-joined records; get and size read a sorted list that is rebuilt lazily whenever entries has
 * been set to null.
 */
package emoji.model;

import app.util.TextUtils2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class RecentEmojis implements StickerList
{

	public static final int MAX_ENTRIES = 30;

	public List<RecentEntry> entries;

	/**
	 * Insertion-ordered, so once a 31st key is added the earliest-inserted key is evicted, not the
	 * least used; the sorted cache is dropped with it.
	 */
	public Map<RecentKey, RecentEntry> usage = new LinkedHashMap<RecentKey, RecentEntry>()
	{
		@Override public boolean removeEldestEntry(Map.Entry<RecentKey,RecentEntry> eldest)
		{
			if (size() > MAX_ENTRIES)
			{
				entries = null;
				return true;
			}
			return false;
		}
	};

	public RecentEmojis(EmojiProvider provider, String initStr)
	{
		if (initStr != null)
		{
			try
			{
				for (var token : TextUtils2.tokenize(initStr, "|"))
				{
					var entry = new RecentEntry(provider, token);
					// Records whose emoji the provider cannot resolve are skipped; any parse
					// failure discards all loaded counts, and persist then writes nothing, since
					// it stores only when there is at least one entry.
					if (entry.emoji != null)
						usage.put(new RecentKey(entry.emoji), entry);
				}
			} catch (Exception e)
			{
				usage.clear();
				persist();
			}
		}
	}

	@Override
	public synchronized void recordUsage(int index)
	{
		var emoji = get(index);
		markUsed(emoji);
	}

	public final synchronized void markUsed(Emoji emoji)
	{
		var key = new RecentKey(emoji);
		var entry = usage.get(key);
		// The sorted cache is not cleared here, so indexes from get stay stable during
		// recordUsage; addRecent and persist clear it.
		if (entry == null)
			usage.put(key, entry = new RecentEntry(emoji));
		entry.count += 1;
		entry.lastUsed = System.currentTimeMillis();
	}

	public synchronized void persist()
	{
		StringBuilder sb = null;
		entries = null;
		for (var entry : sortedEntries())
		{
			if (sb == null)
				sb = new StringBuilder();
			else
				sb.append("|");
			sb.append(entry.serialize());
		}
		if (sb != null)
			store(sb.toString());
	}

	public abstract void store(String data);

	/**
	 * Drops every usage count held in memory; the stored string is left as it is.
	 */
	public synchronized void reload()
	{
		usage.clear();
		entries = null;
	}

	@Override
	public synchronized Emoji get(int index)
	{
		return sortedEntries().get(index).emoji;
	}

	@Override
	public synchronized int size()
	{
		return sortedEntries().size();
	}

	public synchronized void addRecent(Emoji data)
	{
		markUsed(data);
		entries = null;
    }

	public final synchronized List<RecentEntry> sortedEntries()
	{
		if (entries == null)
		{
			entries = new ArrayList<>(usage.values());
			Collections.sort(entries);
		}
		return entries;
	}

	public static class RecentEntry implements Comparable<RecentEntry>
	{

		public Emoji emoji;

		public int count;

		public long lastUsed;

		public RecentEntry(Emoji emoji)
		{
			this.emoji = emoji;
		}

		@Override public int compareTo(RecentEntry o)
		{
			 // Each comparison passes the other entry's value first, and later fields (lastUsed,
			 // group name, unicode) only break ties of earlier ones.
			 var result = app.util.Utils.compareInts(o.count, count);
			 if (result == 0)
			 {
				 result = app.util.Utils.compareLong(o.lastUsed, lastUsed);
				 if (result == 0)
				 {
					 result = app.util.Utils.compareStrings(o.emoji.group.name, emoji.group.name);
					 if (result == 0)
						 result = app.util.Utils.compareStrings(o.emoji.unicode, emoji.unicode);
				 }
			 }
			 return result;
		 }

		public String serialize()
		{
			// Record format count,lastUsed,groupName,unicode, which the parsing constructor below
			// reads back by position.
			return count + "," + lastUsed + "," + emoji.group.name + "," + emoji.unicode;
		}

		public RecentEntry(EmojiProvider provider, String string)
		{
			String[] tokens = TextUtils2.tokenize(string, ",");
			// Fewer than four fields or non-numeric values throw, and the RecentEmojis constructor
			// catches this.
			count = Integer.parseInt(tokens[0]);
			lastUsed = Long.parseLong(tokens[1]);
			emoji = provider.getEmoji(tokens[2], tokens[3]);
		}
	}

	public static class RecentKey
	{
		public String groupId;

		public String unicode;

		public RecentKey(Emoji emoji)
		{
			groupId = emoji.group.name;
			unicode = emoji.unicode;
		}

		@Override public boolean equals(Object o)
		{
			var recentKey = (RecentKey)o;
			return recentKey.unicode.equals(unicode) && recentKey.groupId.equals(groupId);
		}

		@Override public int hashCode()
		{
			return groupId.hashCode() + 13 * unicode.hashCode();
		}
	}
}
