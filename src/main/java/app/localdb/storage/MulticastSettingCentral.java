/*
 * Loads every multicast configuration row into memory at startup. Each entry is keyed by the token
 * parsed from the row key and wraps the c blob in a PayloadReader; reset empties the map.
 */
package app.localdb.storage;

import app.sync.model.PayloadReader;
import app.sync2.Module;
import app.sync2.SyncService;
import app.token.Token;

import java.util.HashMap;
import java.util.Map;

public class MulticastSettingCentral extends Module {

	public LocalDbHelper db;
	public Map<Token, PayloadReader> settingsByJid = new HashMap<>();

	public MulticastSettingCentral() {
	}

	@Override
	public void onLoad() {
		// localDbCentral must already exist, because its helper is reused here.
		this.db = SyncService.INSTANCE.localDbCentral.db;
		db.forEachRecord(SetKind.multicastConfig, new LocalDbHelper.RowCallback() {
			@Override
			public boolean onRow(SetKind setKind, String key, byte[] c, byte[] d) {
				Token jid = Token.parseTokenOrNull(key);
				PayloadReader reader = new PayloadReader(c);
				MulticastSettingCentral.this.settingsByJid.put(jid, reader);
				return true;
			}
		});
	}

	@Override
	public void onReset() {
		this.settingsByJid.clear();
	}

	@Override
	public String getName() {
		return "DbMulticastSettingCentral";
	}
}
