/*
 * Copies a chat group editor into strings and string arrays for output. Plain fields are copied
 * directly, list fields through their items arrays, and labels and the multicast id through text
 * conversion.
 */
package com.weltatix.dto.http.ent.editors.enterprise;

import app.enterprise.editor.ChatGroup;
import app.form.field.RecordKey;
import app.token.Token;

public class DtoEntGroup extends DtoEntBase {
    public final String active;
    public final String name;
    public final String alias;
    public final String[] roles;
    public final String[] showInputBox;
    public final String[] showInviteLink;
    public final String[] settings;
    public final String status;
    public final String image;
    public final String multicastId;
    public final String carbonCopy;
    public final String dataViewer;
    public final String labels;

    public DtoEntGroup(ChatGroup group) {
        active = group.active;
        name = group.name;
        // Roles, showInputBox, showInviteLink, settings and labels are read without null checks,
        // so the editor must have them set.
        roles = group.roles.items;
        showInputBox = group.showInputBox.items;
        showInviteLink = group.showInviteLink.items;
        settings = group.settings.items;
        dataViewer = group.dataViewer;
        alias = group.alias;
        status = group.status;

        RecordKey imageKey = group.image;
        // An unset image key gives a null image instead of an error.
        image = imageKey == null ? null : imageKey.value;

        carbonCopy = group.carbonCopy;
        labels = group.labels.toText();
        multicastId = Token.toText(group.multicastId);
    }
}
