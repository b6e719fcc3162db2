/*
 * Flattens a chat post editor for output. The entry's key becomes the post text, its source
 * becomes postId and its stamp becomes updateTime. Each role and setting list in the post settings
 * becomes a string array. The two forward maps are turned into text only when they exist.
 */
package com.weltatix.dto.http.ent.editors.enterprise;

import app.enterprise.editor.ChatPost;
import app.form.logic.Settings2;
import app.form.field.KeyedEntry;
import app.util.SetMap;

public class DtoEntPost extends DtoEntBase {
    public final String post;
    public final String postId;
    public final Long updateTime;
    public final String[] readPost;
    public final String[] sendPost;
    public final String[] sharePost;
    public final String[] deletePost;
    public final String[] locationRequired;
    public final String[] allowComment;
    public final String[] viewVotes;
    public final String[] settings;
    public final String multicastsForwardPost;
    public final String rolesForwardPost;
    public final String alias;
    /**
     * This is the only field that is not final, so it can be replaced after construction.
     */
    public String[] multicasts;

    public DtoEntPost(ChatPost post) {
        // post.entry is read before the local key alias, so the entry and its source must be
        // non-null; postSettings must also be set.
        postId = post.entry.source.toString();
        KeyedEntry key = post.entry;
        this.post = key.key;
        this.updateTime = key.stamp;
        this.multicasts = post.multicasts.items;

        Settings2 settings = post.postSettings;
        readPost = settings.readRoles.items;
        sendPost = settings.sendRoles.items;
        sharePost = settings.shareRoles.items;
        deletePost = settings.deleteRoles.items;
        locationRequired = settings.locationRoles.items;
        allowComment = settings.allowComments.items;
        viewVotes = settings.viewVotes.items;
        this.settings = settings.setSettings.items;
        alias = settings.symbol;

        SetMap multicastMap = settings.multicastForwards;
        // A missing forward map gives null text, not an empty string; the same holds for
        // rolesForwardPost below.
        multicastsForwardPost = multicastMap == null ? null : multicastMap.toText();

        SetMap roleMap = settings.roleForwards;
        rolesForwardPost = roleMap == null ? null : roleMap.toText();
    }
}
