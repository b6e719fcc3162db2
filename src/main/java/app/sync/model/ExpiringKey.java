/*
 * Holds an on/off flag and an absolute expiry time in milliseconds for one token. The time is
 * either computed from an expiry index through SyncConstants.computeExpiry or read back from
 * bytes. isExpired checks it against the clock and, once the time has passed, also tells
 * SyncCentral to remove the orphan contact for that token.
 */
package app.sync.model;

import contact.DataInput;
import app.binary.ByteReader;
import app.token.Token;
import app.util.DateUtils2;
import app.sync2.SyncCentral;
import app.ui.util.ActivityLauncher;

public class ExpiringKey {
   /**
    * transient keeps keyId out of Java serialization, so both constructors take it as a separate
    * argument instead of reading it from data.
    */
   public final transient Token keyId;
   public boolean enabled;
   public long expiresAt;

   public ExpiringKey(Token keyId, boolean enabled, int daysSeconds) {
      this.keyId = keyId;
      this.enabled = enabled;
      // daysSeconds is passed on as computeExpiry's 0 to 3 index, so any other value throws
      // IllegalArgumentException.
      this.expiresAt = SyncConstants.computeExpiry(daysSeconds);
   }

   public boolean isExpired() {
      // The comparison is strictly greater, so at exactly expiresAt the key still counts as live;
      // every call made after expiry repeats the removal.
      if (System.currentTimeMillis() > this.expiresAt) {
         SyncCentral.removeOrphanContact(this.keyId);
         return true;
      } else {
         return false;
      }
   }

   @Override
   public String toString() {
      return this.enabled + ", " + DateUtils2.formatDateTime(this.expiresAt);
   }

   public ExpiringKey(Token keyId, byte[] data) {
      this.keyId = keyId;
      // data must hold a boolean followed by a long, read in that order.
      DataInput in = ActivityLauncher.readBuffer(data);
      ByteReader bb = (ByteReader) in;
      this.enabled = bb.readBoolean();
      this.expiresAt = bb.readLong();
   }
}
