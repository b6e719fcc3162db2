/*
 * Extends the group snapshot with a public flag, which it reads from isPublicChannel.
 */
package com.weltatix.dto.http.ent.editors.enterprise;

import app.enterprise.editor.ChatGroup;

public class DtoEntChannel extends DtoEntGroup {

    public final boolean isPublic;

    public DtoEntChannel(ChatGroup channel) {
        super(channel);
        isPublic = channel.isPublicChannel();
    }
}
