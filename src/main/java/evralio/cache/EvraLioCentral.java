/*
 * Fronts the SQLite store with a 1000-entry memory cache, reading the cache first and falling back
 * to the database on a miss. Writes go to the database before the cache, so entries reach the
 * cache with a row id already set. Reads that hit or fill the cache record the id in touchedIds,
 * and flushTouched later stamps one shared timestamp on all of them in both stores. onReset
 * rebuilds the table and swaps in a fresh cache and touched set.
 */
package evralio.cache;

import app.image.BitmapFrameMarker;
import app.sync2.Module;
import app.sync2.SyncService;
import app.ui.AppLogger;
import contact.ProtocolConstants;
import app.form.logic.Marker;
import app.form.logic.Tagged;
import app.form.logic.Template;
import app.token.Token;
import app.util.ArrayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class EvraLioCentral
	extends Module
{
		public EvraLioCache cache = new EvraLioCache(1000);
		public EvraLioDb database = new EvraLioDb();

		@Override
		public String getName ()
		{ return "DbEvraLioCentral"; }

		/**
		 * Volatile because onReset replaces the set while other threads may be adding ids; the
		 * synchronized wrapper guards the individual adds and clears.
		 */
		public volatile Set<Token> touchedIds = Collections.synchronizedSet(new LinkedHashSet<Token>());

		@Override
		public void onLoad () {
			cache.clear();
			database.loadRecentIds();
			AppLogger.logInfo("EvraLio count = "+cache.size());
		}

		public void flushTouched ()
		{
			SyncService.updateUiThreadFlag();
			if (touchedIds.isEmpty()) {
				return;
			}

			final long now = System.currentTimeMillis();
			// Copying before clearing lets the slower database write run on a snapshot while new
			// reads keep adding ids.
			final List<Token> keys = new ArrayList<>(touchedIds);
			touchedIds.clear();

			database.updateAccessTimes(keys, now);
			cache.updateAccessTime(keys, now);
		}

		public void removeOrphans ()
		{
			SyncService.updateUiThreadFlag();
			final List<BitmapFrameMarker> list = database.findByNames("enterprise");
			if (list != null) {
				for (final BitmapFrameMarker form : list) {
					// Rows returned by findByNames are built by readEntry, so the cast holds.
					final EvraLioEntry orphan = (EvraLioEntry) form;
					if (orphan.enterpriseId == null) {
						remove(orphan.evraLioId);
					}
				}
			}
		}

		public void addEvraLio
			(String evraLioName,
			 Marker definition,
			 Tagged meta,
			 String searchKey,
			 long updateTime,
			 Token enterpriseId)
		{
			SyncService.updateUiThreadFlag();
			Token evraLioId = ((Template) definition).getKeys();

				final EvraLioEntry entry = new EvraLioEntry(
				evraLioId,
				evraLioName,
				(Template) definition,
				meta,
				searchKey,
				System.currentTimeMillis(),
				updateTime,
				enterpriseId);
			// Saving first sets entry.rowId, which cache.put requires to be positive.
			database.save(entry);
			cache.put(entry);
		}

		public BitmapFrameMarker getCached (Token evraLioId) {
			final EvraLioEntry entry = cache.get(evraLioId);
			if (entry != null) {
				touchedIds.add(evraLioId);
			}

			return entry;
		}

		public BitmapFrameMarker getEvraLio (Token evraLioId)
		{
			SyncService.updateUiThreadFlag();
			EvraLioEntry entry = cache.get(evraLioId);
			if (entry != null) {
				touchedIds.add(evraLioId);
			}
			if (entry == null) {
				entry = database.findById(evraLioId);
				if (entry != null) {
					cache.put(entry);
					touchedIds.add(evraLioId);
				}
			}

			return entry;
		}

		public void remove (Token evraLioId)
		{
			SyncService.updateUiThreadFlag();
			database.delete(evraLioId);
			cache.remove(evraLioId);
		}

		public void removeEnterpriseForms (Token enterpriseId)
		{
			if (enterpriseId == null) return;
			// The database side deletes only rows whose search key is enterprise, while the cache
			// drops every entry with this enterprise id whatever its search key.
			database.deleteForEnterprise(enterpriseId);
			cache.removeByEnterprise(enterpriseId);
		}

		@Override
		public void onReset ()
		{
			database.recreate();
			cache = new EvraLioCache(1000);
			touchedIds = Collections.synchronizedSet(new LinkedHashSet<Token>());
		}

		public List<BitmapFrameMarker> getAll (Token... evraLioIds) {

			SyncService.updateUiThreadFlag();
			if (evraLioIds == null || evraLioIds.length == 0) return Collections.emptyList();

			final List<BitmapFrameMarker> res = new ArrayList<>(evraLioIds.length);
			Token[] missed = new Token[0];
			for (final Token evraLioId : evraLioIds) {
				BitmapFrameMarker entry = getCached(evraLioId);
				if (entry == null) {
					missed = ArrayUtils.appendObject (missed, evraLioId);
				} else {
					res.add(entry);
				}
			}

			// Hits come first in argument order, followed by database rows in whatever order the
			// query returns them; ids found in neither place are absent, so for ids A, B, C with
			// only B cached the result starts with B.
			if (missed.length > 0) {
				final List<EvraLioEntry> entries = database.findByIds(missed);
				if (entries != null) {
					for (final EvraLioEntry entry: entries) {
						cache.put(entry);
						touchedIds.add(entry.evraLioId);
					}
					res.addAll(entries);
				}
			}
			return res;
		}
}
