package com.weltatix.dto.rpc;

import app.serialization.JsonEntity;
import com.protocol.json.JsonMap;

/**
 * Inbound RPC envelope, filled by JSON binding; the payload is left as a raw map for the named rpc
 * to read.
 */
public class DtoRpcIn extends JsonEntity
{
    public String rpc;
    public String progressId;
    public JsonMap payload;
    public String version;
}
