/*
 * Gathers JSON objects into a list for serialization; the constructor's size only presizes
 * capacity, and add appends without checks, so null and duplicate entries are kept.
 */
package com.weltatix.dto.etl;

import app.serialization.JsonEntity;
import app.serialization.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class DtoPollSharedMixList extends JsonEntity
{
   public final List<JsonObject> pollSharedMixList;

   public DtoPollSharedMixList( int size )
   {
      pollSharedMixList = new ArrayList<>( size );
   }


   public void add( JsonObject pollSharedMix )
   {
      pollSharedMixList.add( pollSharedMix );
   }
}
