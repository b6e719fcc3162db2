/*
 * Carries the outcome of a deep link request: a code on success, or a one-byte reason on failure.
 * create keeps only the field that matches the outcome. addTo writes a status byte followed by
 * that field, and throwError turns a failure reason into a DtoSignal exception.
 */
package com.weltatix.dto.rpc;

import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;
import contact.ProtocolConstants;
import app.serialization.JsonEntity;
import app.binary.PacketBuilder;

import com.weltatix.dto.entity.DtoSignal;
import com.weltatix.dto.entity.DtoSignalCode;

public class DtoDeepLinkResult extends JsonEntity
{
    public String code; // set only on success
    public boolean success;
    public byte errReason; // See ProtocolConstants

    /**
     * When ok is false the code argument is dropped and code stays null; when ok is true,
     * errReason keeps its default of 0.
     */
    public static DtoDeepLinkResult create(boolean ok, String code, byte errReason)
    {
        DtoDeepLinkResult res = new DtoDeepLinkResult();
        res.success = ok;

        if(ok)
            res.code = code;
        else
            res.errReason = errReason;

        return res;
    }

    @Override
    public ProtocolMarker addTo(ProtocolMarker h)
    {
        // Wire form is byte 1 then the code string, or byte 0 then the reason byte.
        if(success) {
            ((PacketBuilder) h).appendByte((byte) 1);
            ((PacketBuilder) h).appendString(code);
        } else {
            ((PacketBuilder) h).appendByte((byte) 0);
            ((PacketBuilder) h).appendByte(errReason);
        }

        if(ActivityLauncher.jsonLogger.featureEnabled) {
            ((PacketBuilder) h).appendField("success", Boolean.valueOf(success));
            if(success)
                ((PacketBuilder) h).appendField("code", code);
            else
                ((PacketBuilder) h).appendField("errReason", ProtocolConstants.describeErrorCode(errReason));
        }

        return h;
    }

    /**
     * Never returns normally. Reasons 0, 1 and 2 map to invalid value, invalid access and business
     * rule signals, and any other byte, such as 3, falls through to OOPS.
     */
    public void throwError() throws DtoSignal
    {
        switch (errReason)
        {
            case 0:
                throw new DtoSignal(DtoSignalCode.INVALID_VALUE).setValue("Invalid link");
            case 1:
                throw new DtoSignal(DtoSignalCode.INVALID_ACCESS, "You are banned from accessing this link");
            case 2:
                throw new DtoSignal(DtoSignalCode.INVALID_BUSINESS_RULE, "You can not join this group. Member limit reached");
        }

        throw new DtoSignal(DtoSignalCode.OOPS).setValue(null);
    }
}
