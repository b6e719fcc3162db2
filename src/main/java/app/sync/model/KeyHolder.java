/*
 * Pairs a fixed token with a SyncItem that can be set later. toString shows only the token and
 * throws if the token is null.
 */
package app.sync.model;

import app.token.Token;

public class KeyHolder {
   public SyncItem item;
   public final Token keyId;

   public KeyHolder(Token keyId) {
      this.keyId = keyId;
   }

   @Override
   public String toString() {
      return this.keyId.toString();
   }
}
