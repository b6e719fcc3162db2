/*
 * Builds a chat post entry from its transfer object. The entry combines the post name, the parsed
 * post id and the update time, together with the multicasts the post targets, resolved through the
 * shared cache, and a Settings2 bundle of its permission sets. collectMulticasts fills the groups
 * and multicastIds sets as a side effect while returning the multicast names, so both sets must
 * exist before it is called. register() indexes the post in the cache by name and by id, and
 * equals and hashCode compare the entry, multicasts, filter flag and settings.
 */
package app.enterprise.editor;

import com.weltatix.model.enterprise.EnterpriseSetupException;

import app.form.field.KeyedEntry;
import app.form.field.SyncSnapshot;
import app.form.logic.Settings2;
import app.token.Token;
import app.util.SetMap;
import app.util.SortedStringSet;
import app.util.Utils;

import com.weltatix.dto.http.ent.editors.enterprise.DtoEntFilterPost;
import com.weltatix.dto.http.ent.editors.enterprise.DtoEntPost;

import java.util.LinkedHashSet;
import java.util.Set;

public class ChatPost extends EditorBase {

    public final EnterpriseEditor cache;
    public KeyedEntry entry;
    /**
     * Filled by collectMulticasts in the constructor, and LinkedHashSet keeps the order in which
     * the groups were added.
     */
    public final Set<ChatGroup> groups;/*cached values*/
    public final Set<Token> multicastIds;/*cached values*/
    public final SortedStringSet multicasts;
    public SyncSnapshot filterFlag;
    /**Set in the constructor from the multicast ids and the post's
     * permission sets**/
    public final Settings2 postSettings;

    /** @throws EnterpriseSetupException **/
    public ChatPost(
        final String key,
        final EnterpriseEditor cache,
        final DtoEntPost dto
    ) throws EnterpriseSetupException {
        super(key, cache, dto);

        this.cache = cache;
        final String post = requireText("Post", dto.post);
        final Token postId = Token.parseTokenOrNull(requireText("Post", dto.postId));
        final Long updateTime = dto.updateTime;
        // A missing update time becomes 0, so KeyedEntry always receives a number.
        entry = new KeyedEntry(post, postId, updateTime != null ? updateTime : 0);

        groups = new LinkedHashSet<>();
        multicastIds = new LinkedHashSet<>();
        multicasts = collectMulticasts(cache, new SortedStringSet(dto.multicasts), "Multicast", groups, multicastIds);
        final SortedStringSet readPost = new SortedStringSet(dto.readPost);
        final SortedStringSet sendPost = new SortedStringSet(dto.sendPost);
        final SortedStringSet sharePost = new SortedStringSet(dto.sharePost);
        final SortedStringSet deletePost = new SortedStringSet(dto.deletePost);
        final SortedStringSet locationRequired = new SortedStringSet(dto.locationRequired);
        final SortedStringSet allowComment = new SortedStringSet(dto.allowComment);
        final SortedStringSet viewVotes = new SortedStringSet(dto.viewVotes);
        final SortedStringSet settings = new SortedStringSet(dto.settings);
        final SetMap multicastsForwardPost = new SetMap(dto.multicastsForwardPost);
        final SetMap rolesForwardPost = new SetMap(dto.rolesForwardPost);
        final String alias = dto.alias;
        // Filter posts are told apart only by their DTO subclass, and the answer is kept in
        // filterFlag.
        final boolean isFilter = dto instanceof DtoEntFilterPost;
        {
            filterFlag = new SyncSnapshot(isFilter);
            // Ensures Settings2 is initialized
            final Object emptySettings = Settings2.EMPTY;
            // The bundle receives the multicast ids that collectMulticasts gathered, converted to
            // strings in a sorted set.
            final SortedStringSet multicastIdSet = new SortedStringSet();
            for (final Token multicastId : multicastIds)
                multicastIdSet.add(multicastId.toString());
            postSettings = new Settings2(multicastIdSet, readPost, sendPost, sharePost,
                deletePost, locationRequired, allowComment, viewVotes, settings,
                multicastsForwardPost, rolesForwardPost, alias);
        }
    }

    @Override public void register() throws EnterpriseSetupException {
        // Indexes the post under its entry's key and source in the two cache maps. put silently
        // replaces any earlier post stored under the same key.
        cache.postsByName.put(entry.key, this);
        cache.postsById.put(entry.source, this);
    }

    /**
     * groups and multicastIds are not compared, because collectMulticasts fills them together with
     * multicasts.
     */
    @Override public boolean equals(final Object obj) {
        final ChatPost other = (ChatPost) obj;
        return other != null && Utils.equalsSafe(entry, other.entry) &&
            Utils.equalsSafe(multicasts, other.multicasts) &&
            Utils.equalsSafe(filterFlag, other.filterFlag) &&
            Utils.equalsSafe(postSettings, other.postSettings);
    }

    @Override public int hashCode() {
        return Utils.hashAll(entry, multicasts, filterFlag, postSettings);
    }
}
