/*
 * Keeps app-wide local settings in a shared-preferences store through typed getters and setters
 * over named keys. Construction seeds notification defaults and runs a one-time cleanup whenever
 * the stored app version code changes. The sticker pack list is one serialized string, which the
 * add, remove and read methods rewrite or parse while holding the SharedPreferences object's lock.
 * Several keys are built from a token's string, and normalizeProxy rewrites request addresses onto
 * a stored proxy base.
 */
package app.ui.util;

import app.serialization.JsonObject;
import app.sync.model.SyncConstants;
import app.token.Token;
import app.ui.AndroidUtils;
import app.util.TextUtils2;
import com.weltatix.dto.http.auth.DtoOAuthTokenMap;
import contact.ListSerializer;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class LocalPrefs extends PreferenceStore
{
    public LocalPrefs()
    {
        // Each default is written only when its key is absent, so a value the user already chose
        // is kept; every write commits separately.
        if (!getPrefs().contains("PrefConversationTones"))
            putBoolean2("PrefConversationTones", true);

        if (!getPrefs().contains("PrefNotificationVibrateSingle"))
            putBoolean2("PrefNotificationVibrateSingle", true);

        if (!getPrefs().contains("PrefNotificationVibrateGroup"))
            putBoolean2("PrefNotificationVibrateGroup", true);

        if (!getPrefs().contains("PrefNotificationVibrateChannel"))
            putBoolean2("PrefNotificationVibrateChannel", true);
        
        if (!getPrefs().contains("PrefNotificationLedSingle"))
            putBoolean2("PrefNotificationLedSingle", true);

        if (!getPrefs().contains("PrefNotificationLedGroup"))
            putBoolean2("PrefNotificationLedGroup", true);

        if (!getPrefs().contains("PrefNotificationLedChannel"))
            putBoolean2("PrefNotificationLedChannel", true);

        int currentVerCode = getInt2("PrefAppVersionCode");
        // Any stored code other than 526 triggers the migration once, because the new code is
        // saved at the end of this block.
        if (526 != currentVerCode)
        {
            // A missing code reads as 0, so a fresh install also takes this branch and turns off
            // debug reports.
            if (currentVerCode < 441)
            {
                setDebugReportEnabled(false);
                remove2("PrefEntPlanVer");
                remove2("PrefStickerResetVer");
            }

            // save version code
            putInt2("PrefAppVersionCode", 526);
        }
    }

				@Override
				public String getPrefsName()
				{
								return "PrefsLocal";
				}
				
				public void putStringList(final String key, final Collection<String> list)
				{
								// A null list stores a null string, so getStringList later returns
								// null rather than an empty list.
								if (list == null)
												putStringCommit(key, (String) null);
								else
								{
												final ListSerializer ser = new ListSerializer();
												for (final String string : list)
												{
																ser.appendString(string);
												}

												putStringCommit(key, ser.toString());
								}
				}
				
				public void setValueForJid(Token jid, String value)
				{
								putStringCommit(jid.toString(), value);
				}

				public boolean addStickerPack(final String catId, final String packId)
				{
								// Reading, changing and writing the list happen under the
								// SharedPreferences lock that removeStickerPack and
								// getStickerPackParts also take, so these three methods do not
								// interleave their reads and writes.
								synchronized (getPrefs())
								{
												List<String> packs = getStringList("PrefStickerPacks");
												if (packs == null) packs = new ArrayList<>(1);

												final String packSpec = SyncConstants.joinPath(catId, packId);
												// A catId and packId pair that is already listed
												// returns false without writing.
												if (packs.contains(packSpec)) return false;

												packs.add(packSpec);
												putStringList("PrefStickerPacks", packs);
												return true;
								}
				}

				public void setCatFacetId(final String catId, final String facet)
				{
								putStringCommit("PrefCatFacetId" + catId, facet);
				}

				public boolean removeStickerPack(final String catId, final String packId)
				{
								synchronized (getPrefs())
								{
												List<String> packs = getStringList("PrefStickerPacks");
												if (packs == null) return false;
												// Returns false when the list is absent or does not
												// contain the joined path, leaving storage
												// untouched.
												if (!packs.remove(SyncConstants.joinPath(catId, packId))) return false;

												putStringList("PrefStickerPacks", packs);
												return true;
								}

				}

				public String getEncryptionKey()
				{
								return getString2("PrefEncrypt");
				}

				public String getFavoriteEmojiList()
				{
								return getString2("PrefEmojiListFav");
				}

				public String getCatFacetId(final String catId)
				{
								return getString2("PrefCatFacetId" + catId);
				}

				public List<String> getStringList(final String key)
				{
								final String str = getString2(key);
								// A missing key gives null; otherwise the stored text is parsed
								// back into a list by ListSerializer.
								return str == null ? null : ListSerializer.parseList(str);
				}

				public int getMediaDownload()
				{
								return getInt2("PrefMediaDownload");
				}

				public long getNotifTopRowId()
				{
								return getLong2("PrefNotifTopRowId", -1);
				}
				
				public long getSingleRosterCount()
				{
								return getLongOrZero("PrefSingleRosterCount");
				}
				
				public List<String[]> getStickerPackParts()
				{
								synchronized (getPrefs())
								{
												final List<String> packPaths = getStringList("PrefStickerPacks");
												if (packPaths == null) return null;

												final List<String[]> packBits = new ArrayList<>(packPaths.size());
												for (String packPath : packPaths)
												{
																packBits.add(SyncConstants.splitPath(packPath));
												}

												return packBits;
								}
				}

				public synchronized int nextSysMsgId()
				{
								// The counter reads 0 when absent, so the first id is 1. The
								// method is synchronized on this store, so its read and increment
								// do not interleave with another call on the same instance, and
								// int overflow wraps past Integer.MAX_VALUE.
								final int msgId = getInt2("PrefSysMsgID") + 1;
								putInt2("PrefSysMsgID", msgId);
								return msgId;
				}

				public boolean isDebugReportEnabled()
				{
								return getBoolean2("PrefEnableDebugReport");
				}
				
				public boolean isDebugReportSent()
				{
								return getBoolean2("PrefSendDebugReport");
				}
				
				public void migrateGroupReceipts()
				{
								AndroidUtils.getBuildInfo();
								putStringCommit("PrefGroupReceiptMigrateVer", "release, 526, 2019.11.13");
				}
				
				public DtoOAuthTokenMap getAccessTokens(Token ent)
				{
								String jsonString = getString2("PrefEntAccessTokens/" + ent.toString());
								// The stored JSON, or null when the key is absent, is handed to
								// DtoOAuthTokenMap.create.
								return DtoOAuthTokenMap.create(jsonString);
				}

				public void clearEncryptionKey()
				{
								putStringCommit("PrefEncrypt", (String) null);
				}
				
				public void setActiveEnterprise(Token activeEnt)
				{
								putStringCommit("PrefActiveEnterprise", activeEnt == null ? null : activeEnt.toString());
				}

				public String getAppLanguage()
				{
								return getString2("PrefAppLanguage");
				}

				public String normalizeProxy(String url)
				{
								// Null is returned unchanged, and a blank address comes back
								// trimmed. With no proxy, or a blank one, the trimmed address is
								// returned as is.
								if (url == null) return url;
								url = url.trim();
								if (url.length() == 0) return url;

								String proxy = getString2("PrefEnterpriseProxy");
								if (proxy == null) return url;
								proxy = proxy.trim();
								if (proxy.length() == 0) return url;

								// remove trailing slash if present
								if (proxy.endsWith("/")) proxy = proxy.substring(0, proxy.length() - 1);

								// compose proxy URL
								try
								{
												StringBuilder pbl = new StringBuilder();
												pbl.append(proxy);
												// The address may hold several lines. Only the first
												// is parsed as a URL and contributes its path,
												// dropping host and query, and later lines are
												// appended unchanged after newlines. For a proxy P/
												// and a first line whose path is /v1/x, the result
												// starts with P/v1/x.
												String[] bits = TextUtils2.splitTrimmed(url, "\n");
												pbl.append(new URL(bits[0]).getPath());
												for (int i = 1; i < bits.length; i++)
												{
																pbl.append("\n");
																pbl.append(bits[i]);
												}

												return pbl.toString();
								}
								catch (Exception e)
								{
												// A malformed first line, or any other failure while
												// composing, falls back to the trimmed address.
												return url;
								}
				}
				
				public String getJidSetting(Token jid)
				{
								// Uses the token's string itself as the key, the same key that
								// setValueForJid writes and getEnterpriseProps parses as lines
								// into a map.
								return getString2(jid.toString());
				}
				
				public boolean isBlockScreenCapture()
				{
								return getBoolean2("PrefBlockScreenCapture");
				}
				
				public void setDebugReportEnabled(boolean enabled)
				{
                putBoolean2("PrefEnableDebugReport", enabled);
				}

				public void setBackoffTime(long backoffTimeMs)
				{
								putLong2("PrefBackoffTime", backoffTimeMs);
				}
				
				public Token getActiveEnterprise()
				{
								String strToken = getString2("PrefActiveEnterprise");
								// Null or empty stored text yields null without parsing; otherwise
								// parseTokenOrNull decides.
								return TextUtils2.isNullOrEmpty(strToken) ? null : Token.parseTokenOrNull(strToken);
				}
				
				public void setBackoffCounter(int counter)
				{
								putInt2("PrefBackoffCounter", counter);
				}

				public void setEnterpriseContact(Token ent, String contactId)
				{
								String keyName = "PrefEnterpriseContact" + ent.toString();
								if (contactId == null)
												remove2(keyName);
								else
												putStringCommit(keyName, contactId);
				}
				
				public String getEnterpriseContact(Token ent)
				{
								String keyName = "PrefEnterpriseContact" + ent.toString();
								return getString2(keyName);
				}

				public Map<String, String> getEnterpriseProps(Token jid)
				{
								return TextUtils2.parseLinesToMap(getString2(jid.toString()));
				}
				
				public void setAccessTokens(Token ent, DtoOAuthTokenMap accessTokens)
				{
								if (accessTokens == null)
												remove2("PrefEntAccessTokens/" + ent.toString());
								else
												putStringCommit("PrefEntAccessTokens/" + ent.toString(), accessTokens.toJson());
				}
				
				public void setAccessChallenges(Token ent, JsonObject challenges)
				{
								if (challenges == null)
												remove2("PrefEntAccessChallenges/" + ent.toString());
								else
												putStringCommit("PrefEntAccessChallenges/" + ent.toString(), challenges.toString());
				}
				
				public JsonObject getAccessChallenges(Token ent)
				{
								String strResult = getString2("PrefEntAccessChallenges/" + ent.toString());
								// A missing entry yields a new empty JsonObject rather than null.
								return strResult == null ? new JsonObject() : new JsonObject(strResult);
				}
}
