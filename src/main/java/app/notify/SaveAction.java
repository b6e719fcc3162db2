package app.notify;

/**
 * What a save did to the stored row: nothing (same update time, or a failed insert), a new row,
 * or a changed row.
 */
public enum SaveAction {
	NO_CHANGE,
	INSERT,
	UPDATE
}
