/*
 * Holds a snapshot form of single-contact data that is sent under signal byte 76. createSingleSnap
 * copies the contact fields of an existing instance into a new one and returns null for null
 * input.
 */
package com.weltatix.dto.sig;

public class DtoSigSingleSnapData extends DtoSigContactDataSingle {

    @Override
    public byte getSignal() {
        return 76;
    }

    public static DtoSigSingleSnapData createSingleSnap(DtoSigContactDataSingle dat) {
        if (dat == null) {
            return null;
        }
        DtoSigSingleSnapData snapData = new DtoSigSingleSnapData();
        // Only these eight fields are copied; any other state on the new object keeps its default
        // value.
        snapData.contactId = dat.contactId;
        snapData.updateTime = dat.updateTime;

        snapData.name = dat.name;
        snapData.photoId = dat.photoId;
        snapData.status = dat.status;
        snapData.objFacet = dat.objFacet;
        snapData.phoneNumber = dat.phoneNumber;
        snapData.emailId = dat.emailId;

        return snapData;
    }
}
