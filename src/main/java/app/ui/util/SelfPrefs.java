/*
 * Keeps one profile's details in a shared-preferences store. saveContact copies the name, photo
 * id, status, facet and phone number parts from a contact in one commit, and the getters read them
 * back with store defaults. formatValue renders the update time and the packed privacy byte
 * readably for dump.
 */
package app.ui.util;

import android.annotation.SuppressLint;

import app.notify.contact.ChatContact;
import app.notify.contact.ContactEntry;
import app.sync.model.FormattedText;
import app.sync.model.Starred;
import app.model.ref.Version;
import app.util.TextUtils2;
import app.util.Utils;
import contact.ProtocolConstants;

import java.util.Date;

public class SelfPrefs extends PreferenceStore
{
				@Override
				public String getPrefsName()
				{
								return "PrefsSelf";
				}
				
				@Override
				public Object formatValue(final String key, final Object value)
				{
								if (key.equals("UpdateTime"))
												return Utils.formatDate(new Date((long) value));
								
								if (key.equals("PrivacyVar"))
								{
												// Only the low 8 bits of the stored int are used;
												// the three privacy fields selected by 20, 21 and 22
												// are joined with underscores.
												final byte privacyVar = (byte) ((int) value & 0xFF);
												return ProtocolConstants.extractPrivacy((byte) 20, privacyVar) + "_" +
																ProtocolConstants.extractPrivacy((byte) 21, privacyVar) + "_" +
																ProtocolConstants.extractPrivacy((byte) 22, privacyVar);
								}

								return super.formatValue(key, value);
				}
				
				@SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
				public synchronized void saveContact(Starred contact)
				{
								// Skips writing when createdAt equals the stored UpdateTime, which
								// reads 0 when absent, so a contact with createdAt 0 is never
								// saved into an empty store. The contact must be both a
								// ContactEntry and a ChatContact, or the casts throw.
								if (((ContactEntry)contact).createdAt == getUpdateTime()) return;
								getPrefs().edit()
												.putLong("UpdateTime", ((ContactEntry) contact).createdAt)
												.putString("Name", contact.getName())
												.putString("PhotoId", contact.getKey())
												.putString("Status", ((ContactEntry)contact).handle)
												.putString("Facet", ((ContactEntry)contact).details.getValueFor((byte) 1))
												.putInt("CountryCode", ((ChatContact) contact).getCount())
												.putLong("NationalNumber", ((ChatContact) contact).getSince())
												.commit();
								
								// clear wiped caches, if any
								if (Utils.equalsSafe((Object) getPhotoId(), (Object) getString2("CachePhoto")))
												putStringCommit("CachePhoto", (String) null);
								
								if (Utils.equalsSafe((Object) getName(), (Object) getCacheName()))
												putStringCommit("CacheName", (String) null);
				}

				public int getCountryCode()
				{
								return getInt2("CountryCode");
				}
				
				public long getNationalNumber()
				{
								return getLongOrZero("NationalNumber");
				}
				
				public Version getPhoneNumber()
				{
								// Absent parts read as 0, so a profile never saved yields a
								// Version built from 0 and 0.
								return new Version(getCountryCode(), getNationalNumber());
				}
				
				public String getStatus()
				{
								return getString2("Status");
				}
				
				public FormattedText getStatusValue()
				{
								return new FormattedText(getStatus());
				}
				
				public String getPhotoId()
				{
								return getString2("PhotoId");
				}
				
				public String getName()
				{
								return getString2("Name");
				}
				
				public String getCacheName()
				{
								return getString2("CacheName");
				}
				
				public boolean hasPhoto()
				{
								return TextUtils2.isNullOrEmpty(getPhotoId());
				}

				public long getUpdateTime()
				{
								return getLongOrZero("UpdateTime");
				}
				
				public byte getPrivacyVar()
				{
								return (byte)(getInt2("PrivacyVar") & 0xFF);
				}
				
				public synchronized boolean isPrivacyRestricted()
				{
								// True only when the field selected by 21 in the privacy byte
								// equals 2.
								return ProtocolConstants.extractPrivacy((byte) 21, getPrivacyVar()) == (byte) 2;
				}
}
