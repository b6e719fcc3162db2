/*
 * Base for the contact-data signal, number 75, which the single, multicast and facet variants all
 * share. Each of the three factories builds one concrete subclass and fills the six common fields
 * plus that variant's own fields. addTo here writes the common part. Each subclass calls it first
 * and then appends its extra fields, so every variant's packet starts with the same layout.
 */
package com.weltatix.dto.sig;

import app.debug.config.DebugConfig;
import app.ui.util.ActivityLauncher;
import app.binary.PacketBuilder;
import app.model.ref.Version;
import app.token.Token;
import contact.ProtocolMarker;

public abstract class DtoSigContactData extends DtoSig {
    //sig:75
    @Override
    public byte getSignal() { return 75; } //='K'
    /**
     * Builds the single-contact variant. The phone is held as a Version; DtoSigContactDataSingle
     * writes its major part as the country code and its minor part as the national number.
     */
    public static DtoSigContactData createSingle(
            Token contactId, long updateTime, String name, String photoId,
            String status, String objFacet, Version phone, String emailId
    ) {
        DtoSigContactDataSingle dto = new DtoSigContactDataSingle();
        dto.contactId = contactId;
        dto.updateTime = updateTime;
        dto.name = name;
        dto.photoId = photoId;
        dto.status = status;
        dto.objFacet = objFacet;
        dto.phoneNumber = phone;
        dto.emailId = emailId;
        return dto;
    }
    /**
     * Builds the multicast variant, which adds a creator, a creation time, a config string and the
     * admin id array.
     */
    public static DtoSigContactData createMulticast(
            Token contactId, long updateTime, String name, String photoId,
            String status, String objFacet,
            Token createdBy, long creationDate, String config, Token[] adminIds
    ) {
        DtoSigContactDataMulticast dto = new DtoSigContactDataMulticast();
        dto.contactId = contactId;
        dto.updateTime = updateTime;
        dto.name = name;
        dto.photoId = photoId;
        dto.status = status;
        dto.objFacet = objFacet;
        dto.createdBy = createdBy;
        dto.creationDate = creationDate;
        dto.config = config;
        dto.adminIds = adminIds;
        return dto;
    }
    /**
     * Builds the facet variant, which adds a creator, a creation time, one admin id and the facet
     * path, value and location strings.
     */
    public static DtoSigContactData createFacet(
            Token contactId, long updateTime, String name, String photoId,
            String status, String objFacet,
            Token createdBy, long creationDate,
            Token adminId, String facetPath, String facetValue, String location
    ) {
        DtoSigContactDataFacet dto = new DtoSigContactDataFacet();
        dto.contactId = contactId;
        dto.updateTime = updateTime;
        dto.name = name;
        dto.photoId = photoId;
        dto.status = status;
        dto.objFacet = objFacet;
        dto.createdBy = createdBy;
        dto.creationDate = creationDate;
        dto.adminId = adminId;
        dto.facetPath = facetPath;
        dto.facetValue = facetValue;
        dto.location = location;
        return dto;
    }


    public Token contactId;     //Contact Id
    public long updateTime; //Time of the last update
    public String name;
    public String photoId;
    public String status;
    public String objFacet;
    /*****************************************************************************/
    @Override
    public ProtocolMarker addTo(ProtocolMarker marker) {
        // Common layout that every variant writes first: the id, the long update time, then name,
        // photoId, status and objFacet as strings, in this order.
        PacketBuilder builder = (PacketBuilder) marker;
        builder.appendId(contactId);
        builder.appendLong(updateTime);
        builder.appendString(name);
        builder.appendString(photoId);
        builder.appendString(status);
        builder.appendString(objFacet);
        // Debug-only labelled copies of the same six fields.
        if (((DebugConfig) ActivityLauncher.jsonLogger).featureEnabled) {
            builder.appendField("contactId", contactId);
            builder.appendField("updateTime", updateTime);
            builder.appendField("name", name);
            builder.appendField("photoId", photoId);
            builder.appendField("status", status);
            builder.appendField("objFacet", objFacet);
        }
        return marker;
    }
}
