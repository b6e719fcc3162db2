/*
 * Plain holder for an incoming RPC call: its name, progress id, JSON payload and version.
 */
package com.weltatix.dto.rpc;

import app.serialization.JsonEntity;
import app.serialization.JsonObject;

public class DtoRpcIn extends JsonEntity
{
    public String rpc;
    public String progressId;
    public JsonObject payload;
    public String version;
}
