/*
 * Carries a server outcome as a throwable: a DtoSignalCode plus string arguments, an optional JSON
 * payload and a server time. Signals are built directly or read from JSON through the constructor,
 * parse or fromJsonString, and written back by toJson with the same "signal", "argMap", "payload"
 * and "serverTime" keys.
 */
package com.weltatix.dto.entity;

import app.serialization.JsonObject;
import app.util.TextUtils2;

import com.weltatix.gson.GsonException;

import lombok.SneakyThrows;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DtoSignal extends Exception
{
   public final DtoSignalCode code;
   public Map<String, String> args;
   /**
    * -1 marks an absent server time; toJson writes the value only when it is zero or more.
    */
   public long serverTime = -1;
   public JsonObject payload;

   /**
    * Shared immutable default for args; putArg swaps it for a fresh HashMap before the first put.
    */
   public static final Map<String, String> EMPTY_ARGS = Collections.emptyMap();


   public DtoSignal( DtoSignalCode code, String value )
   {
      this( code );
      setValue( value );
   }


   public DtoSignal( DtoSignalCode code )
   {
      this.code = code;
      this.payload = null;
      this.args = EMPTY_ARGS;
   }


   /**
    * A signal name that matches no DtoSignalCode makes valueOf throw, which parse turns into null;
    * arg values read as null are skipped and a null argMap gives an empty map.
    */
   public DtoSignal( JsonObject j )
   {
      this.code = DtoSignalCode.valueOf( j.get( "signal" ).getAsString() );

      if ( !j.isNull( "argMap" ) )
      {
         JsonObject argMap = new JsonObject( j.get( "argMap" ).getAsJsonObject() );
         this.args = new HashMap<>( argMap.size() );

         for ( String key : argMap.keys() )
         {
            String val = argMap.optString( key );

            if ( val != null )
               this.args.put( key, val );
         }
      }
      else
         this.args = Collections.emptyMap();

      this.payload = j.getObject( "payload" );

      if ( !j.isNull( "serverTime" ) )
         this.serverTime = j.get( "serverTime" ).getAsLong();
   }


   public JsonObject getPayload()
   {
      return payload;
   }


   public String getValue()
   {
      return args.get( "value" );
   }


   public boolean isSuccess()
   {
      return code == DtoSignalCode.SUCCESS;
   }


   public DtoSignal setValue( String msg )
   {
      return putArg( "value", msg );
   }


   /**
    * A null key is ignored and a null value removes the key rather than storing null; returns this
    * so calls can be chained.
    */
   public DtoSignal putArg( String k, String v )
   {
      if ( k == null )
         return this;

      if ( v == null )
      {
         if ( args != null )
            args.remove( k );

         return this;
      }

      if ( args == EMPTY_ARGS )
         args = new HashMap<>();

      args.put( k, v );
      return this;
   }


   public JsonObject toJson()
   {
      JsonObject res = new JsonObject();
      res.putString( "signal", code.name() );

      // An empty argument map is left out of the JSON rather than written as an empty object.
      if ( args != null && args.size() > 0 )
      {
         com.google.gson.JsonObject argMapJson = new com.google.gson.JsonObject();

         for ( Map.Entry<String, String> e : args.entrySet() )
         {
            String k = e.getKey();
            String v = e.getValue();

            if ( v == null )
               argMapJson.remove( k );
            else
               argMapJson.addProperty( k, v );
         }

         res.json.add( "argMap", argMapJson );
      }

      if ( payload != null )
         res.put( "payload", payload );

      if ( serverTime >= 0 )
         res.json.addProperty( "serverTime", Long.valueOf( serverTime ) );

      return res;
   }


   @Override
   public String getMessage()
   {
      // Joins the code name, lowercased with underscores turned into spaces and passed through
      // TextUtils2.upperCaseUpTo, with a space and the args map's text when any args exist.
      String parms = args == null || args.size() == 0 ? "" : " " + args.toString();
      String m = TextUtils2.upperCaseUpTo( code.name().toLowerCase().replace( '_', ' ' ), 0 ) + parms;

      return m;
   }


   public static DtoSignal fromJsonString( String s )
   {
      try
      {
         JsonObject j = new JsonObject( s );
         return parse( j );
      }
      catch ( GsonException e )
      {
         return null;
      }
   }


   /**
    * Any exception from the constructor, such as an unknown signal name, yields null, as does a
    * null input.
    */
   public static DtoSignal parse( JsonObject j )
   {
      DtoSignal res = null;

      if ( j != null )
         try
         {
            res = new DtoSignal( j );
         }
         catch ( Exception e )
         {
         }

      return res;
   }


   @SneakyThrows
   public static void throwInvalidValue( String reason )
   {
      throw new DtoSignal( DtoSignalCode.INVALID_VALUE )
         .setValue( String.format( "Please enter %s", reason ) );
   }
}
