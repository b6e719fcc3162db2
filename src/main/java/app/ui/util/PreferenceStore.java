/*
 * Base for the app's named settings stores. Each subclass supplies a display name, and this class
 * lazily opens a SharedPreferences file and offers synchronized typed reads with fixed defaults
 * and writes that commit at once. dump lists every stored entry under a heading and lets
 * subclasses reformat values through formatValue. The tone helpers put notification-sound defaults
 * on top of the stored URI strings.
 */
package app.ui.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;

import app.sync2.SyncService;
import app.util.TextBuilder;
import app.util.TextUtils2;
import app.util.Utils;

import java.util.Map;

public abstract class PreferenceStore
{
								public SharedPreferences prefs;

								/**
								 * Used only as the dump heading here; the preferences file itself
								 * is named after the class.
								 */
								public abstract String getPrefsName();

								public void dump(final TextBuilder textBuilder)
								{
												String prefsName = getPrefsName() + " variables";
												textBuilder.append("\n").append(prefsName).append("\n");
												// Underlines the heading with one dash per
												// character: PrefsLocal gives the 20-character
												// heading PrefsLocal variables and 20 dashes.
												textBuilder.append(TextUtils2.repeat("-", prefsName.length())).append("\n\n");

												for (Map.Entry<String, ?> entry : getPrefs().getAll().entrySet())
												{
																final String entryKey = entry.getKey();
																final Object entryValue = formatValue(entryKey, entry.getValue());
																textBuilder.append(entryKey).append(" = ").append(entryValue).append("\n");
												}
								}

								/**
								 * Hook that dump calls for each entry; the base returns the value
								 * unchanged.
								 */
								public Object formatValue(final String key, final Object value)
								{
												return value;
								}

								public final synchronized SharedPreferences getPrefs()
								{
												if (prefs == null)
																prefs = SyncService.INSTANCE.context.getSharedPreferences(getClass().getSimpleName(), 0);

												return prefs;
								}

								public synchronized int getInt2(final String key)
								{
												// Absent keys read as 0 here, as null from
												// getString2 and as false from getBoolean2.
												return getPrefs().getInt(key, 0);
								}

								@SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
								public synchronized void clear2()
								{
												// commit writes synchronously and blocks the calling
												// thread, as do all writes in this class.
												getPrefs().edit().clear().commit();
								}

								public synchronized Uri getToneUri(final String key)
								{
												Uri uri = getUri(key);
												// Falls back to the system default notification tone
												// when no URI is stored.
												if (uri == null)
																uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

												return uri;
								}

								public synchronized String getString2(final String key)
								{
												return getPrefs().getString(key, null);
								}

								public synchronized Uri getUri(final String key)
								{
												final String strUri = getString2(key);
												return strUri != null ? Uri.parse(strUri) : null;
								}

								@SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
								public synchronized void remove2(final String key)
								{
												getPrefs().edit().remove(key).commit();
								}
								
								@SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
								public synchronized void putLong2(final String key, final long value)
								{
												getPrefs().edit().putLong(key, value).commit();
								}
								
								public synchronized long getLongOrZero(final String key)
								{
												return getLong2(key, 0);
								}
								
								@SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
								public synchronized void putUri(final String key, final Uri uri)
								{
												getPrefs().edit().putString(key, (uri == null) ? null : uri.toString()).commit();
								}

								@SuppressLint("CommitPrefEdits")
								public synchronized void putString2(final String key, final String value)
								{
												getPrefs().edit().putString(key, value).commit();
								}

								@SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
								public synchronized void putStringCommit(final String key, final String value)
								{
												getPrefs().edit().putString(key, value).commit();
								}
								
								@SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
								public synchronized void putInt2(final String key, final int value)
								{
												getPrefs().edit().putInt(key, value).commit();
								}
								
								@SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
								public synchronized void putBoolean2(final String key, final boolean value)
								{
												getPrefs().edit().putBoolean(key, value).commit();
								}

								public synchronized long getLong2(final String key, final long def)
								{
												return getPrefs().getLong(key, def);
								}

								public synchronized boolean getBoolean2(final String key)
								{
												return getPrefs().getBoolean(key, false);
								}
								
								public synchronized Uri getValidToneUri(final String key, final Context context)
								{
												Uri uri = getToneUri(key);
												// Asks RingtoneManager for a valid ringtone only
												// when no tone URI resulted.
												if (uri == null)
																uri = RingtoneManager.getValidRingtoneUri(context);

												return uri;
								}

								public synchronized void putToneUri(final String key, final Uri uri)
								{
												final Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
												if (uri == null)
																putString2(key, "PrefNotificationToneNone");
												else
																putUri(key, Utils.equalsSafe(defaultUri, uri) ? null : uri);
								}
}
