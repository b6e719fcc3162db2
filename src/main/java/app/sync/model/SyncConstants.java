/*
 * Static protocol values for the sync layer. They cover timeouts built once in the static
 * initializer and switches that map a byte type code to an icon, a name, a flag group or a
 * category test. They also cover expiry and retry timing, path helpers, a bit packer for privacy
 * flags and a check for which form fields to hide. Several switches accept overlapping sets of
 * codes, so an edit to one set may need the same change in the related methods.
 */
package app.sync.model;

import contact.ProtocolConstants;
import app.aliases.ModuleIcons;
import app.form.field.BaseField;
import app.form.field.RecordValue;
import app.token.Token;
import app.util.SortedStringSet;
import app.util.TextUtils2;
import app.network.connection.quality.NetworkQuality;
import app.network.connection.quality.QualityManager;
import app.util.StringUtils;
import com.lorvalix.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SyncConstants extends ProtocolConstants {
   public static final String EMPTY = "";
   public static final String APP_NAME = StringUtils.newBuilder("Relaymo").append(EMPTY).toString();
   public static final long SHORT_TIMEOUT;
   public static final long LONG_TIMEOUT;
   public static final long MIN_INTERVAL;
   public static final long ONE_SECOND;
   public static final long FIFTEEN_SECONDS;
   public static final long CACHE_TTL;
   public static final long ONE_DAY;
   public static final long SYNC_INTERVAL;
   public static final long HALF_HOUR;
   /**
    * Wait before reconnecting after the server said it is down (close reason 6).
    */
   public static final long RECONNECT_DELAY;
   /**
    * Cap of the back-off the server can ask for with close reason 8, in seconds.
    */
   public static final long MAX_BACKOFF_SECONDS;
   /**
    * Holds four labels whose order matches computeExpiry's indexes 0 to 3: one day, one week, one
    * month and infinite.
    */
   public static int[] RECENT_TIME_LABELS;
   /**
    * Starts as an empty list in the static initializer; it is public, non-final and shared by
    * every caller.
    */
   public static List<String[]> cachedLists;
   /**
    * Built once in the static initializer from fixed text; matchesKey compares against it.
    */
   public static final Token DEFAULT_KEY;
   public static final SortedStringSet KEY_LIST;

   public static String getServerUrl() {
      return "https://deep.relaymo.example:8443/";
   }

   public static boolean isEnabled() {
      return true;
   }

   /**
    * Maps a type code to a drawable id, and several codes share an icon, such as 38 with 41, or
    * 70, 76 and 78. Any unmapped code returns 0, so a 0 result means no icon.
    */
   public static int typeIconRes(byte type) {
      switch (type) {
         case 34:
            return R.drawable.recent_audio;
         case 35:
            return R.drawable.recent_video;
         case 36:
            return R.drawable.recent_image;
         case 37:
            return R.drawable.recent_location;
         case 38:
         case 41:
            return R.drawable.recent_contact;
         case 42:
            return R.drawable.recent_mic;
         case 43:
            return R.drawable.recent_document;
         case 45:
            return R.drawable.ic_not_interested;
         case 70:
         case 76:
         case 78:
            return R.drawable.recent_number;
         case 71:
            return R.drawable.recent_discuss;
         case 72:
            return R.drawable.recent_like;
         case 74:
            return R.drawable.recent_one;
         case 77:
            return R.drawable.recent_many;
         default:
            return 0;
      }
   }

   /**
    * Returns a lower-case label for seven codes and null for every other code, including 37, which
    * has an icon but no name here.
    */
   public static String typeName(byte type) {
      switch (type) {
         case 34:
            return "audio";
         case 35:
            return "video";
         case 36:
            return "image";
         case 38:
            return "profile";
         case 39:
            return "sticker";
         case 42:
            return "voice";
         case 43:
            return "document";
         default:
            return null;
      }
   }

   /**
    * Close reasons after which the local data no longer belongs to a valid session: the account
    * (2) or the device (3) is gone on the server, or the device logged in again elsewhere (4).
    */
   public static boolean shouldReset(byte reason) {
      return reason == 2 || reason == 3 || reason == 4;
   }

   /**
    * Returns true only for the six listed status values and false for any other status.
    */
   public static boolean isErrorCode(int status) {
      return status == 1002 || status == 1034 || status == 1048 || status == 1064 || status == 1076 || status == 1070;
   }

   /**
    * Takes an index, not a day count. Indexes 0, 1 and 2 add 1, 7 and 30 days to the current time.
    * Index 3 returns Long.MAX_VALUE, so ExpiringKey.isExpired never passes, and any other index
    * throws. For example, index 1 called at time T gives T + 604,800,000 ms.
    */
   public static long computeExpiry(int days) {
      long time = System.currentTimeMillis();
      switch (days) {
         case 0:
            time += TimeUnit.DAYS.toMillis(1L);
            break;
         case 1:
            time += TimeUnit.DAYS.toMillis(7L);
            break;
         case 2:
            time += TimeUnit.DAYS.toMillis(30L);
            break;
         case 3:
            // never expires
            return TimeUnit.MILLISECONDS.toMillis(Long.MAX_VALUE);
         default:
            throw new IllegalArgumentException("invalid index");
      }

      return time;
   }

   /**
    * Sorts a type code into group 4 or group 1. The group-1 codes are exactly the ones isMediaType
    * accepts, so isMediaType(t) is true just when this returns 1. Codes in neither group throw,
    * with a message built from messageTypeName.
    */
   public static byte getTypeFlag(byte type) {
      switch (type) {
         case 32:
         case 33:
         case 37:
         case 41:
         case 44:
         case 56:
            return 4;
         case 34:
         case 35:
         case 36:
         case 38:
         case 39:
         case 40:
         case 42:
         case 43:
            return 1;
         default:
            throw new IllegalArgumentException("unknown type, " + messageTypeName(type));
      }
   }

   public static boolean isMediaType(byte type) {
      switch (type) {
         case 34:
         case 35:
         case 36:
         case 38:
         case 39:
         case 40:
         case 42:
         case 43:
            return true;
         default:
            return false;
      }
   }

   public static boolean isSpecialType(byte type) {
      switch (type) {
         case 51:
         case 52:
         case 53:
         case 54:
         case 55:
         case 58:
            return true;
         default:
            return false;
      }
   }

   public static boolean isCallType(byte type) {
      switch (type) {
         case 70:
         case 71:
         case 72:
         case 73:
         case 74:
         case 75:
         case 76:
         case 77:
         case 78:
         case 80:
            return true;
         default:
            return false;
      }
   }

   public static boolean isStatusType(byte type) {
      switch (type) {
         case 2:
         case 3:
         case 4:
            return true;
         default:
            return false;
      }
   }

   /**
    * The two codes isRangeType accepts, 12 and 13, are a subset of these.
    */
   public static boolean isFileType(byte type) {
      switch (type) {
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
            return true;
         default:
            return false;
      }
   }

   public static boolean isRangeType(byte type) {
      return type == 12 || type == 13;
   }

   /**
    * All four codes also pass isMediaType and getTypeFlag's group 1.
    */
   public static boolean isMediaKind(byte type) {
      return type == 40 || type == 35 || type == 36 || type == 43;
   }

   /**
    * Every code here also passes isMediaType, and 35 and 36 are shared with isMediaKind.
    */
   public static final boolean isAudioLike(byte type) {
      return type == 36 || type == 35 || type == 34 || type == 42;
   }

   public static long getRetryDelay() {
      // Waits 9 s on EXCELLENT or GOOD quality and 24 s on POOR. Any other value, including null,
      // gives 12 s, because the checks are plain reference comparisons.
      NetworkQuality quality = QualityManager.Holder.instance.getQuality();
      return quality == NetworkQuality.EXCELLENT || quality == NetworkQuality.GOOD ? 9000L : (quality == NetworkQuality.POOR ? 24000L : 12000L);
   }

   public static boolean matchesKey(Token keyId) {
      // Delegates to Token.equalsNullSafe, so keyId is never dereferenced here.
      return Token.equalsNullSafe(keyId, DEFAULT_KEY);
   }

   public static String joinPath(String dir, String name) {
      // Puts a slash between the two parts, so "a" and "b" give "a/b".
      return StringUtils.concat(dir, "/", name);
   }

   public static String[] splitPath(String path) {
      return TextUtils2.splitTrimmed(path, "/");
   }

   public static String pickFolder(String name, boolean thumb) {
      // Lower-cases name before looking it up among the values of ModuleIcons.icons, so a stored
      // value with upper-case letters never matches. A hit gives "icons"; otherwise thumb chooses
      // "thumbnail" over "profile". A null name throws on toLowerCase.
      return ModuleIcons.icons.values().contains(name.toLowerCase()) ? "icons" : (thumb ? "thumbnail" : "profile");
   }

   // Each privacy type occupies its own 2-bit slot in the flags byte.
   public static byte setPrivacyBits(byte privacyType, byte current, byte value) {
      // The masks -4, -13 and -49 clear bits 0-1, 2-3 and 4-5. For example, with current 54
      // (0b00110110), type 21 and value 2: 54 & -13 = 50, then 50 | (2 << 2) = 58. value is not
      // masked, so it must fit in two bits or it overwrites the next slot.
      switch (privacyType) {
         case 20 -> {
            return (byte) (current & -4 | value);
         }
         case 21 -> {
            return (byte) (current & -13 | value << 2);
         }
         case 22 -> {
            return (byte) (current & -49 | value << 4);
         }
         default -> {
            throw new IllegalArgumentException("Unknown privacy type");
         }
      }
   }

   public static boolean isHiddenField(BaseField field, RecordValue recordValue) {
      // The label doubles as the key into the record, and a null recordValue passes null to
      // unwrapValue. The field is hidden when the unwrapped value is null or its type string is
      // one of the listed ones.
      String key = field.getLabel();
      return field.unwrapValue(recordValue == null ? null : recordValue.getValue(key)) == null || field.type.equals("13") || field.type.equals("category") || field.type.equals("11") || field.type.equals("webOption") || field.type.equals("webMapping") || field.type.equals("webView") || field.type.equals("webText") || field.type.equals("uniqueId") || field.type.equals("expr") || field.type.equals("14") || field.type.equals("webFilter");
   }

   static {
      // Every value here is in milliseconds except MAX_BACKOFF_SECONDS, which holds 15 minutes as
      // 900 seconds.
      SHORT_TIMEOUT = TimeUnit.MINUTES.toMillis(5L);
      LONG_TIMEOUT = TimeUnit.MINUTES.toMillis(15L);
      MIN_INTERVAL = TimeUnit.MINUTES.toMillis(2L);
      ONE_SECOND = TimeUnit.SECONDS.toMillis(1L);
      FIFTEEN_SECONDS = TimeUnit.SECONDS.toMillis(15L);
      CACHE_TTL = TimeUnit.MINUTES.toMillis(5L);
      ONE_DAY = TimeUnit.DAYS.toMillis(1L);
      SYNC_INTERVAL = TimeUnit.MINUTES.toMillis(5L);
      HALF_HOUR = TimeUnit.MINUTES.toMillis(30L);
      // Reads FIFTEEN_SECONDS, so this line must stay after that assignment; reading a blank final
      // before it is assigned does not compile.
      RECONNECT_DELAY = FIFTEEN_SECONDS;
      MAX_BACKOFF_SECONDS = TimeUnit.MINUTES.toSeconds(15L);
      String[] sizes = new String[]{"Big", "Bold"};
      int[] res = new int[]{
            R.string.str_1_day, R.string.str_1_week, R.string.str_1_month, R.string.str_infinite
      };
      RECENT_TIME_LABELS = res;
      cachedLists = new ArrayList<>();
      DEFAULT_KEY = Token.parseTokenOrNull("3bzm7CkZkSh63_ljvHbGe4w");
      KEY_LIST = new SortedStringSet(new String[]{"aTaGXPMBeTzyeiRtLGcWtMQ"});
   }
}
