/*
 * Pairs an item Token, stored as syncId, with a long value in final fields of a JSON-serializable
 * entity.
 */
package com.weltatix.dto.etl;

import app.serialization.JsonEntity;
import app.token.Token;

public class DtoSyncIdLongPair extends JsonEntity
{
   public final Token syncId;
   public final long value;


   public DtoSyncIdLongPair( Token itemId, long value )
   {
      this.syncId = itemId;
      this.value = value;
   }
}
