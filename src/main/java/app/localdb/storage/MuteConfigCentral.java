/*
 * Keeps per-token mute settings in a map that mirrors the local database rows of the mute
 * notification kind, keyed by the token string. getConfig, unmute and setMute lock on the map
 * itself; onLoad fills the map from the stored rows and onReset clears it.
 */
package app.localdb.storage;

import app.sync.model.ExpiringKey;
import app.sync2.Module;
import app.sync2.SyncService;
import app.binary.PacketBuilder;
import app.token.Token;

import java.util.HashMap;
import java.util.Map;

public class MuteConfigCentral extends Module {

	public LocalDbHelper db;
	public Map<Token, ExpiringKey> configsByJid = new HashMap<>();

	public MuteConfigCentral() {
	}

	public ExpiringKey getConfig(final Token jid) {
		synchronized (this.configsByJid) {
			return this.configsByJid.get(jid);
		}
	}

	public boolean isMuted(Token token) {
		ExpiringKey config = this.getConfig(token);
		// A token is muted when a setting exists and has not expired; a stored setting past its
		// time counts as unmuted.
		return config != null && !config.isExpired();
	}

	public void unmute(Token jid) {
		SyncService.updateUiThreadFlag();
		synchronized (this.configsByJid) {
			SetKind setKind = SetKind.muteNotification;
			// The row and the map entry are removed together while the lock is held.
			db.deleteRecord(setKind, jid.toString());
			configsByJid.remove(jid);
		}
	}

	public void setMute(final Token jid, final boolean enabled, final int expiresAt) {
		SyncService.updateUiThreadFlag();
		SetKind setKind = SetKind.muteNotification;
		ExpiringKey config = new ExpiringKey(jid, enabled, expiresAt);
		synchronized (this.configsByJid) {
			ExpiringKey old = this.configsByJid.get(jid);
			// Insert or update is chosen from the map, so the map must already hold what onLoad
			// read from the database.
			if (old == null) {
				PacketBuilder w = new PacketBuilder();
				// The stored layout is one byte for enabled, 1 or 0, followed by a long expiry. d
				// is an empty array rather than null, so MuteNotificationKind can render the row.
				w.appendByte(config.enabled ? (byte) 1 : (byte) 0);
				w.appendLong(config.expiresAt);
				db.insertRecord(setKind, String.valueOf(jid), w.toBytes(), new byte[0]);
			} else {
				PacketBuilder w = new PacketBuilder();
				w.appendByte(config.enabled ? (byte) 1 : (byte) 0);
				w.appendLong(config.expiresAt);
				db.updateRecord(setKind, String.valueOf(jid), w.toBytes(), new byte[0]);
			}
			this.configsByJid.put(jid, config);
		}
	}

	@Override
	public void onLoad() {
		this.db = SyncService.INSTANCE.localDbCentral.db;
		db.forEachRecord(SetKind.muteNotification, new LocalDbHelper.RowCallback() {
			@Override
			public boolean onRow(SetKind setKind, String key, byte[] c, byte[] d) {
				Token jid = Token.parseTokenOrNull(key);
				ExpiringKey muteConfig = new ExpiringKey(jid, c);
				MuteConfigCentral.this.configsByJid.put(jid, muteConfig);
				return true;
			}
		});
		for (ExpiringKey muteConfig : this.configsByJid.values()) {
			muteConfig.isExpired();
		}
	}

	@Override
	public void onReset() {
		this.configsByJid.clear();
	}

	@Override
	public String getName() {
		return "DbMuteConfigCentral";
	}

}
