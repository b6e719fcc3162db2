/*
 * Keeps a bounded in-memory map from id token to EvraLioEntry, evicting the earliest-inserted
 * entry once more than maxSize entries are held. Every public method is synchronized on the cache,
 * so lookups, inserts, bulk removal by enterprise and access-time updates never interleave, and
 * entries are changed in place rather than replaced.
 */
package evralio.cache;

import app.token.Token;
import app.util.TextBuilder;
import app.util.TextUtils2;
import app.util.Utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EvraLioCache
{
	public Map<Token, EvraLioEntry> entries;

	public EvraLioCache (final int maxSize) {
		// The no-argument LinkedHashMap keeps insertion order, so reads do not refresh an entry
		// and re-putting an existing key keeps its old slot; with maxSize 1000 the 1001st distinct
		// put drops the first one inserted.
		entries = new LinkedHashMap<Token, EvraLioEntry>() {
				// evicts the eldest entry once the cache grows past maxSize
				@Override
				public boolean removeEldestEntry (final Map.Entry<Token, EvraLioEntry> eldest) {
					return entries.size() > maxSize;
				}
			};
	}

	public synchronized void removeByEnterprise (Token enterpriseId)
	{
		// Removal goes through the values iterator so entries can be dropped mid-walk without a
		// ConcurrentModificationException.
		final Iterator<EvraLioEntry> iterator = entries.values().iterator();
		while (iterator.hasNext()) {
			final EvraLioEntry entry = iterator.next();
			if (Utils.equalsSafe(entry.enterpriseId, enterpriseId))
				iterator.remove();
		}
	}

	public synchronized EvraLioEntry get (Token evraLioId) {
		return entries.get(evraLioId);
	}

	public synchronized void remove (Token evraLioId) {
		entries.remove(evraLioId);
	}

	public synchronized int size () {
		return entries.size();
	}

	public synchronized void updateAccessTime (List<Token> ids, long accessTime)
	{
		for (Token id : ids) {
			EvraLioEntry entry = entries.get(id);
			if (entry != null)
				entry.accessTime = accessTime;
		}
	}

	public synchronized void clear () {
		entries.clear();
	}

	public synchronized void put (EvraLioEntry entry)
	{
		if (entry != null) {
			Utils.assertTrue(entry.rowId > 0);
			final Token evraLioId = entry.evraLioId;
			entries.put(evraLioId, entry);
		}
	}

	public synchronized void setEnterprise (Token evraLioId, Token enterpriseId) {

		EvraLioEntry entry = entries.get(evraLioId);
		if (entry != null) {
			entry.enterpriseId = enterpriseId;
		}

	}

	public synchronized void dumpTo (TextBuilder tb, String title, List<String> colNames)
	{
		TextUtils2.writeMapTable(entries, tb, title, colNames);
	}
}
