/*
 * Facet variant of contact data, sharing signal 75 with the other variants. After the common
 * fields written by DtoSigContactData, it appends the creator id, the creation time, the admin id
 * and then the facet path, value and location strings.
 */
package com.weltatix.dto.sig;

import app.debug.config.DebugConfig;
import app.ui.util.ActivityLauncher;
import app.binary.PacketBuilder;
import app.token.Token;
import contact.ProtocolMarker;

public class DtoSigContactDataFacet extends DtoSigContactData {
    public Token createdBy; //UserId of the creator
    public long creationDate;
    public Token adminId;
    public String facetPath;
    public String facetValue;
    public String location;
    /*****************************************************************************/
    @Override
    public ProtocolMarker addTo(ProtocolMarker marker) {
        // Has to run first so the common fields come before the facet fields; moving it changes
        // the layout a reader expects.
        super.addTo(marker); //<< DTO Super
        PacketBuilder builder = (PacketBuilder) marker;
        builder.appendId(createdBy);
        builder.appendLong(creationDate);
        builder.appendId(adminId);
        builder.appendString(facetPath);
        builder.appendString(facetValue);
        builder.appendString(location);
        if (((DebugConfig) ActivityLauncher.jsonLogger).featureEnabled) {
            builder.appendField("createdBy", createdBy);
            builder.appendField("creationDate", creationDate);
            builder.appendField("adminId", adminId);
            builder.appendField("facetPath", facetPath);
            builder.appendField("facetValue", facetValue);
            builder.appendField("location", location);
        }
        return marker;
    }
}
