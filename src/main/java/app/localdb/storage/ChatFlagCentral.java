/*
 * Keeps four sets of chat tokens in memory and writes each one to the local db whenever it
 * changes. onLoad fills the sets from the db rows of each kind. add and remove change a set and
 * rewrite its whole row through save. onReset drops the in-memory sets. The public entry points
 * that touch sets are synchronized on the instance, so their reads and writes do not interleave.
 */
package app.localdb.storage;

import app.db.roster.RosterFilter;
import app.sync2.Module;
import app.sync2.SyncService;
import app.token.Token;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The chats the user flagged locally: strangers, orphan multicasts, orphan singles and previewed
 * channels. Each kind is one row "Set" in the local db, stored like a roster (the tokens, then the
 * time of the last change).
 */
public class ChatFlagCentral extends Module {

	public static final SetKind[] kinds = {
		SetKind.strangers, SetKind.orphanMulticasts, SetKind.orphanSingles, SetKind.previewedChannels
	};

	public LocalDbHelper db;
	public final Map<SetKind, Set<Token>> sets = new LinkedHashMap<>();

	@Override
	public synchronized void onLoad() {
		// db must be set here before any add or remove, since save writes through it.
		this.db = SyncService.INSTANCE.localDbCentral.db;
		this.sets.clear();
		for (SetKind kind : kinds) {
			final Set<Token> tokens = new LinkedHashSet<>();
			this.db.forEachRecord(kind, new LocalDbHelper.RowCallback() {
				@Override
				public boolean onRow(SetKind setKind, String key, byte[] c, byte[] d) {
					// Tokens from every row of a kind are merged into one set, so a token repeated
					// across rows appears once.
					for (Token token : new RosterFilter(c, d, false).getUsers()) {
						tokens.add(token);
					}
					return true;
				}
			});
			this.sets.put(kind, tokens);
		}
	}

	@Override
	public synchronized void onReset() {
		// The db field is kept. After a reset, contains answers false and getAll returns an empty
		// array until onLoad or an add recreates the set.
		this.sets.clear();
	}

	public synchronized boolean contains(SetKind kind, Token token) {
		Set<Token> tokens = this.sets.get(kind);
		return tokens != null && tokens.contains(token);
	}

	public synchronized Token[] getAll(SetKind kind) {
		Set<Token> tokens = this.sets.get(kind);
		// The array is a snapshot; later changes to the set do not show in it.
		return tokens == null ? new Token[0] : tokens.toArray(new Token[0]);
	}

	/**
	 * Returns whether the token was new to the set.
	 */
	public synchronized boolean add(SetKind kind, Token token) {
		Set<Token> tokens = tokensOf(kind);
		if (!tokens.add(token)) {
			return false;
		}
		save(kind, tokens);
		return true;
	}

	/**
	 * Returns whether the token was in the set.
	 */
	public synchronized boolean remove(SetKind kind, Token token) {
		Set<Token> tokens = tokensOf(kind);
		if (!tokens.remove(token)) {
			return false;
		}
		save(kind, tokens);
		return true;
	}

	/**
	 * A missing set is created and stored, so add works before onLoad or after onReset; add and
	 * remove call this while holding the object lock.
	 */
	public final Set<Token> tokensOf(SetKind kind) {
		Set<Token> tokens = this.sets.get(kind);
		if (tokens == null) {
			tokens = new LinkedHashSet<>();
			this.sets.put(kind, tokens);
		}
		return tokens;
	}

	public final void save(SetKind kind, Set<Token> tokens) {
		// The whole set is written each time, stamped with the current time; the tokens keep the
		// insertion order of the LinkedHashSet.
		RosterFilter row = new RosterFilter(tokens.toArray(new Token[0]), System.currentTimeMillis(), false);
		this.db.saveRecord(kind, "Set", row.serializeBlocks(), row.serializeTimestamp());
	}

	@Override
	public String getName() {
		return "DbChatFlagCentral";
	}
}
