/*
 * Lists the outcome codes a DtoSignal carries; toJson writes these names and the JSON constructor
 * reads them back through valueOf.
 */
package com.weltatix.dto.entity;

public enum DtoSignalCode
{
   SUCCESS,
   INVALID_ACCESS,
   INVALID_BUSINESS_RULE,
   INVALID_VALUE,
   INVALID_QR_CODE,
   INVALID_QUERY,
   BUSY,
   NO_RECORDS,
   TIMEOUT_ERROR,
   NETWORK_ERROR,
   PLUGIN_ERROR,
   ENTERPRISE_SETUP_EXCEPTION,
   SEALED_ENTERPRISE,
   OOPS,
   PLUGIN_AUTH_TOKEN_MISSING,
   PLUGIN_AUTH_TOKEN_INVALID
}
