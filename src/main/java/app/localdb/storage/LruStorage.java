/*
 * Keeps recently used poll tokens in memory as an LruKeySet and saves it to the local database.
 * onLoad must run before add or remove: it takes the database from localDbCentral and creates the
 * set. After onReset the set is gone until the next load. Each change marks the set as changed,
 * and scheduleFlush then writes it under the key "Set".
 */
package app.localdb.storage;

import android.util.SparseArray;

import app.sync2.Module;
import app.sync2.SyncService;
import contact.ProtocolConstants;
import app.binary.PacketBuilder;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.token.Token;
import app.util.LruKeySet;

import java.util.Set;

public class LruStorage extends Module {

	public LocalDbHelper db;
	public SparseArray<LruKeySet> setsByKind = new SparseArray<>();
	public static final LruSetKind[] lruSets = {
		SetKind.lruPolls
	};

	public LruStorage() {

	}

	public void add(Token pollId) {
		SyncService.updateUiThreadFlag();
		if (!ProtocolConstants.isPollToken(pollId)) {
			return;
		}
		// A token of this kind is replaced by the pollId of the PollState that dbPollCentral finds
		// for it; if none is found the token is kept.
		if (ProtocolConstants.hasTypeFive(pollId)) {
			PollStateView pollState = SyncService.INSTANCE.dbPollCentral.lookup(pollId);
			if (pollState != null) {
				pollId = ((PollState) pollState).pollId;
			}
		}
		LruKeySet lruKeys = this.currentLruSet();
		lruKeys.add(pollId);
		scheduleFlush();
		SyncService.INSTANCE.loadTracker.broadcastPollListRefresh();
	}

	public boolean contains(Token token) {
		LruKeySet lruKeys = this.currentLruSet();
		return lruKeys != null && lruKeys.contains(token);
	}

	public void remove(Token token) {
		SyncService.updateUiThreadFlag();
		// Tokens for which isTypeFive is true are never removed here.
		if (token.isTypeFive()) {
			return;
		}
		LruKeySet lruKeys = this.currentLruSet();
		lruKeys.remove(token);
		scheduleFlush();
	}

	@Override
	public void onReset() {
		this.setsByKind.clear();
	}

	public volatile boolean flushScheduled;

	// Writes the changed LRU sets to the local db shortly after a change.
	public void scheduleFlush() {
		// Coalesces bursts of changes: while a flush is pending, further calls post nothing, and
		// one run 100 ms later writes all changes.
		if (this.flushScheduled) return;
		this.flushScheduled = true;
		SyncService.postDelayed("DbLocalCentral.flushLruSets", new Runnable() {
			@Override
			public void run() {
				// The flag is cleared before writing, so a change made during the run schedules a
				// new flush.
				flushScheduled = false;
				for (LruSetKind setKind : lruSets) {
					LruKeySet keys = setsByKind.get(setKind.code);
					if (keys == null || !keys.isChanged()) {
						continue;
					}
					Set metas = keys.getKeySet();
					PacketBuilder w = new PacketBuilder();
					// Written as an int count followed by each token, the layout that
					// LruSetKind.decodeSet reads back.
					w.appendInt(metas.size());
					for (Object m : metas) {
						w.appendId((Token) m);
					}
					byte[] c = w.toBytes();
					db.saveRecord(setKind, "Set", c, null);
					keys.resetChanged();
				}
			}
		}, 100L);
	}

	public Token[] getAll() {
		LruKeySet keys = this.currentLruSet();
		if (keys == null) {
			return new Token[0];
		} else {
			return keys.toArray();
		}
	}

	public final LruKeySet currentLruSet() {
		return this.setsByKind.get(SetKind.lruPolls.code);
	}

	@Override
	public void onLoad() {
		this.db = SyncService.INSTANCE.localDbCentral.db;
		for (final LruSetKind setKind : lruSets) {
			// An empty set is installed first so a kind with no stored row still has one; a stored
			// row then replaces it.
			if (this.setsByKind.get(setKind.code) == null) {
				setsByKind.put(setKind.code, new LruKeySet(setKind.capacity));
			}
			this.db.forEachRecord(setKind, new LocalDbHelper.RowCallback() {
				@Override
				public boolean onRow(SetKind setKind, String key, byte[] c, byte[] d) {
					LruKeySet keys = ((LruSetKind)setKind).decodeSet(c);
					setsByKind.put(setKind.code, keys);
					// Freshly loaded data matches the database, so it is marked unchanged and the
					// next flush does not rewrite it.
					keys.resetChanged();
					return true;
				}
			});
		}
	}

	@Override
	public String getName() {
		return "DbLruStorage";
	}
}
