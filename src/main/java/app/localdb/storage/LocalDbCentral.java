/*
 * Module that owns the one LocalDbHelper. Reset drops and recreates its table; load does nothing.
 */
package app.localdb.storage;

import app.sync2.Module;

public class LocalDbCentral extends Module {

	public LocalDbHelper db;

	public LocalDbCentral() {
		db = new LocalDbHelper();
	}

	@Override
	public void onReset() {
		db.reset();
	}

	@Override
	public void onLoad() {
		// nothing
	}

	@Override
	public String getName() {
		return "DbLocalCentral";
	}
}
