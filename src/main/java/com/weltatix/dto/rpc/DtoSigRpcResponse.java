/*
 * Base for RPC response signals, each of which reports signal byte 70. addTo writes a common
 * header of rpc, progressId, timeTaken and version, then asks the subclass for getSendLine and
 * nests the result if it is non-null. WithGsonDto converts a JsonEntity with toLine, while
 * WithDtoSignal wraps a DtoSignal's JSON text in its own buffer.
 */
package com.weltatix.dto.rpc;

import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;
import app.serialization.JsonEntity;
import app.binary.PacketBuilder;

import com.weltatix.dto.entity.DtoSignal;
import com.weltatix.dto.sig.DtoSig;

public abstract class DtoSigRpcResponse extends DtoSig
{
    public final String rpc;
    public final String progressId;
    public final long timeTaken;
    public final String version;

    @Override
    public byte getSignal() {
        return 70;
    }

    /**
     * The parameter order puts version before timeTaken, but addTo writes timeTaken before
     * version.
     */
    public DtoSigRpcResponse(String rpc, String progressId, String version, long timeTaken)
    {
        this.rpc = rpc;
        this.progressId = progressId;
        this.version = version;
        this.timeTaken = timeTaken;
    }

    public abstract ProtocolMarker getSendLine();

    @Override
    public ProtocolMarker addTo(ProtocolMarker h)
    {
        ((PacketBuilder) h).appendString(rpc);
        ((PacketBuilder) h).appendString(progressId);
        ((PacketBuilder) h).appendLong(timeTaken);
        ((PacketBuilder) h).appendString(version);

        if(ActivityLauncher.jsonLogger.featureEnabled) {
            ((PacketBuilder) h).appendField("rpc", rpc);
            ((PacketBuilder) h).appendField("progressId", progressId);
            ((PacketBuilder) h).appendField("timeTaken", Long.valueOf(timeTaken));
            ((PacketBuilder) h).appendField("version", version);
        }

        // Called after the header so that the payload always follows version; a null result writes
        // nothing more.
        ProtocolMarker sendLine = getSendLine();
        if(sendLine != null) {
            ((PacketBuilder) h).appendMessage(sendLine);
            if(ActivityLauncher.jsonLogger.featureEnabled) {
                ((PacketBuilder) h).appendField("sendLine", ((PacketBuilder) sendLine).describe());
            }
        }

        return h;
    }

    public static class WithGsonDto extends DtoSigRpcResponse
    {
        public JsonEntity payload;

        public WithGsonDto(String rpc, String progressId, String version, long timeTaken, JsonEntity payload) {
            super(rpc, progressId, version, timeTaken);
            this.payload = payload;
        }

        @Override
        public ProtocolMarker getSendLine() {
            return payload == null ? null : payload.toLine();
        }
    }

    public static class WithDtoSignal extends DtoSigRpcResponse
    {
        public DtoSignal payload;

        public WithDtoSignal(String rpc, String progressId, String version, long timeTaken, DtoSignal signal) {
            super(rpc, progressId, version, timeTaken);
            this.payload = signal;
        }

        @Override
        public ProtocolMarker getSendLine()
        {
            if (payload == null)
                return null;

            PacketBuilder buff = new PacketBuilder();
            // The signal becomes a single JSON string inside a fresh buffer, so it travels as one
            // nested string rather than as separate fields.
            String json = payload.toJson().toString();
            buff.appendString(json);

            if(ActivityLauncher.jsonLogger.featureEnabled) {
                buff.appendField("signal", json);
            }

            return buff;
        }
    }
}
