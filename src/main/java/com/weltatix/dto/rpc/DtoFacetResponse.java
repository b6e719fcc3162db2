/*
 * Reports whether an enterprise setup step succeeded. The constructor derives success and the JSON
 * exception object once from the given exception. addTo instead checks _exception directly and
 * writes a flag byte, followed on failure by the error code int and the argument strings.
 */
package com.weltatix.dto.rpc;

import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;
import app.serialization.JsonEntity;
import app.serialization.JsonObject;
import app.binary.PacketBuilder;

import com.weltatix.model.enterprise.EnterpriseSetupException;

public class DtoFacetResponse extends JsonEntity
{
    public final transient EnterpriseSetupException _exception;
    public final boolean success;
    public final JsonObject exception;

    public DtoFacetResponse(EnterpriseSetupException exp)
    {
        _exception = exp;
        this.success = exp == null;
        // toGsonObj is called only when exp is non-null, so a null exp yields success true and a
        // null exception.
        this.exception = success ? null : _exception.toGsonObj();
    }

    @Override
    public ProtocolMarker addTo(ProtocolMarker h)
    {
        boolean ok = _exception == null;

        ((PacketBuilder) h).appendByte((byte) (ok ? 1 : 0));

        if(!ok) {
            ((PacketBuilder) h).appendInt(_exception.errorCode.code);
            ((PacketBuilder) h).appendStrings(_exception.args);
        }

        if(ActivityLauncher.jsonLogger.featureEnabled) {
            ((PacketBuilder) h).appendField("result", Boolean.valueOf(ok));
            if(!ok) {
                ((PacketBuilder) h).appendField("errorCode", Integer.valueOf(_exception.errorCode.code));
                ((PacketBuilder) h).appendField("errorArgs", _exception.args);
            }
        }

        return h;
    }
}
