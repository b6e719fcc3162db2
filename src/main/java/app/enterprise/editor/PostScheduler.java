/*
 * Schedules a job against a chat post. The constructor resolves the named post through the cache's
 * postsByName map and the target multicasts through collectMulticasts, and it switches the
 * scheduler's active flag off when either is missing. refreshId replaces the event token with a
 * fresh random one and keeps the cache's postSchedulersById map in step. The base Scheduler
 * constructor runs first and calls refreshId when the DTO carries no event id.
 */
package app.enterprise.editor;

import com.weltatix.model.enterprise.EnterpriseSetupException;

import app.form.field.SyncSnapshot;
import app.token.Token;
import app.util.SortedStringSet;
import app.util.Utils;

import core.ids.IdGenerator;
import app.ui.util.ActivityLauncher;

import com.weltatix.dto.http.ent.editors.enterprise.DtoEntScheduler;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Scheduled job on a chat post
 */
public class PostScheduler extends Scheduler {
    public final String postId;
    public final ChatPost post;
    public final SortedStringSet multicasts;
    public final Set<ChatGroup> groups;/*cached values*/
    public final Set<Token> multicastIds;/*cached values*/

    /** @throws EnterpriseSetupException **/
    public PostScheduler(
        final String key,
        final EnterpriseEditor cache,
        final DtoEntScheduler dto
    ) throws EnterpriseSetupException {
        super(key, cache, dto);

        final String postId_ = dto.post;
        if (postId_ != null) {
            // The post must already be registered in the cache, so posts have to be registered
            // before their schedulers are built. An unknown name is reported as an invalid Post.
            final ChatPost post_ = cache.postsByName.get(postId_);
            if (post_ == null)
                failInvalid("Post", postId_);
            post = post_;
        } else
            post = null;
        postId = postId_;

        groups = new LinkedHashSet<>();
        multicastIds = new LinkedHashSet<>();
        multicasts = collectMulticasts(cache,
            new SortedStringSet(dto.multicasts), "Multicast", groups, multicastIds);
        // A scheduler with no post, or with no resolved group, is stored as inactive rather than
        // rejected. One that is already inactive is left as it is.
        if (post == null || groups.isEmpty())
            if (active != null && active.enabled)
                active = new SyncSnapshot(false);
    }

    @Override public Type2 type() {
        return Type2.POST;
    }

    @Override public Token refreshId() {
        final Token oldId = eventId;
        // The old token is removed from the index only after the new one exists, so the scheduler
        // ends up listed under exactly one id.
        eventId = Token.parseTokenOrNull(((IdGenerator) ActivityLauncher.jsonLogger).newRandomToken());
        if (oldId != null)
            cache.postSchedulersById.remove(oldId);
        cache.postSchedulersById.put(eventId, this);
        return eventId;
    }

    @Override public boolean equals(final Object obj) {
        final PostScheduler other = (PostScheduler) obj;
        // Adds the post name and the multicast names to the base comparison. The resolved post and
        // groups are not compared.
        return other != null && super.equals(obj) &&
            Utils.equalsSafe(postId, other.postId) &&
            Utils.equalsSafe(multicasts, other.multicasts);
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[]{super.hashCode(), postId, multicasts});
    }
}
