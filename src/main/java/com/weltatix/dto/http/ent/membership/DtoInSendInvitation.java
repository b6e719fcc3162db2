/*
 * Request body for sending an invitation: email and phone recipients, a link, message texts and
 * sender details.
 */
package com.weltatix.dto.http.ent.membership;

import app.serialization.JsonEntity;

public class DtoInSendInvitation extends JsonEntity {
    public String[] emailIds;
    public String[] numbers;
    public String link;
    public String emailText;
    public String smsText;
    public String sender;
    public String fromEmailId;

}
