/*
 * Collects follower phone numbers keyed by Token for JSON transfer; add creates the
 * insertion-ordered map on first use, ignores pairs with a null id or number, and replaces the
 * number of an id already present.
 */
package com.weltatix.dto.etl;

import app.model.ref.Version;
import app.serialization.JsonEntity;
import app.token.Token;

import java.util.LinkedHashMap;
import java.util.Map;

public class DtoChannelFollowerPhoneNos extends JsonEntity
{
   public Map<Token, Version> phoneNumberMap;

   public void add( Token followingId, Version followingNo )
   {
      if ( ( followingId == null ) || ( followingNo == null ) )
         return;

      if ( phoneNumberMap == null )
         phoneNumberMap = new LinkedHashMap<>();

      phoneNumberMap.put( followingId, followingNo );
   }
}
