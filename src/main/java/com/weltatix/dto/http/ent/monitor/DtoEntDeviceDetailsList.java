/*
 * Wraps a list of device-detail entries for output, together with a fixed list of permission
 * names.
 */
package com.weltatix.dto.http.ent.monitor;

import app.serialization.JsonEntity;

import java.util.List;

public class DtoEntDeviceDetailsList extends JsonEntity {
    public List<DtoEntDeviceDetails> deviceDetailsList;
    /**
     * Each instance gets its own new array of these five names, and create leaves it at this
     * default.
     */
    public String allPermissions[] = new String[]{
            "camera",
            "readContacts",
            "location",
            "recordAudio",
            "writeStorage"
    };

    public static DtoEntDeviceDetailsList create(List<DtoEntDeviceDetails> deviceDetailsList) {
        DtoEntDeviceDetailsList e = new DtoEntDeviceDetailsList();
        e.deviceDetailsList = deviceDetailsList;
        return e;
    }
}
