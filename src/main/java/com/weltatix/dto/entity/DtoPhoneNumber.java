/*
 * Wraps one Version-typed phone number for JSON serialization; create returns an instance holding
 * the given value.
 */
package com.weltatix.dto.entity;

import app.model.ref.Version;
import app.serialization.JsonEntity;

public class DtoPhoneNumber extends JsonEntity
{
   public Version phoneNumber;

   public static DtoPhoneNumber create( Version phoneNumber )
   {
      DtoPhoneNumber res = new DtoPhoneNumber();
      res.phoneNumber = phoneNumber;

      return res;
   }
}
