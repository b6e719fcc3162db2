/*
 * Stores device registration values in a shared-preferences store: identifiers saved together, the
 * parts of the registration phone number, and an optional details text.
 */
package app.ui.util;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import app.token.Token;
import app.util.TextUtils2;
import contact.ContactId;

public class DevicePrefs extends PreferenceStore
{
				@Override
				public String getPrefsName()
				{
								return "PrefsDevice";
				}

				@SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
				public synchronized void saveIds(Token singleId, ContactId deviceId)
				{
								SharedPreferences.Editor editor = getPrefs().edit();
								// Both values go through one editor, so the single commit on the
								// next line writes them together.
								editor.putString("SingleId", ActivityLauncher.getPollKey(singleId));
								editor.putString("DeviceId", ContactId.valueOrNull(deviceId)).commit();
				}

    public int getRegisterCountryCode()
				{
								return getInt2("RegisterCountryCode");
				}
				
				public long getRegisterNationalNumber()
				{
								return getLongOrZero("RegisterNationalNumber");
				}
				
				public final String syncKey(String key)
				{
								return "SyncApp_" + key;
				}
				
				public void setDetails(String details)
				{
								// Null or empty details remove the key rather than storing an
								// empty string.
								if (TextUtils2.isNullOrEmpty(details))
																remove2("Details");
								else
											 putStringCommit("Details", details);
				}
				
}
