package com.weltatix.dto.http.ent.editors.enterprise;

import app.enterprise.editor.ChatPost;

/**
 * Filter posts reuse the post layout unchanged.
 */
public class DtoEntFilterPost extends DtoEntPost {

    public DtoEntFilterPost(ChatPost filterPost) {
        super(filterPost);
    }
}
