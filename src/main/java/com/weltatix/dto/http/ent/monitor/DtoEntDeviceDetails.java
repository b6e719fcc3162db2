/*
 * Flattens a contact record and its device details into one output entity for device monitoring;
 * create fills every field from its two arguments.
 */
package com.weltatix.dto.http.ent.monitor;

import app.serialization.JsonEntity;
import app.contact.model.ContactRecord;
import app.model.ref.Version;

import com.weltatix.model.device.DeviceDetails;

public class DtoEntDeviceDetails extends JsonEntity {
    public Integer active;
    public String name;
    public Version phoneNumber;
    public String email;
    public DeviceDetails deviceDetails;

    /**
     * Copies active, name, phone and email from the record and keeps the given DeviceDetails
     * reference; a null record throws NullPointerException.
     */
    public static DtoEntDeviceDetails create(ContactRecord contactRecord,
                                             DeviceDetails deviceDetails) {
        DtoEntDeviceDetails e = new DtoEntDeviceDetails();
        e.active = contactRecord.active;
        e.name = contactRecord.name;
        e.phoneNumber = contactRecord.phone;
        e.email = contactRecord.email;
        e.deviceDetails = deviceDetails;
        return e;
    }
}
