/*
 * Builds the whole enterprise configuration from one DTO by creating a section editor for each
 * part and indexing the sections in lookup maps. The constructor runs in a fixed order: setup and
 * branding, multicasts, categories, posts, dashboards, schedulers, theme, pricing, and then the
 * cross-checks. Later steps read what earlier steps filled: dashboards look up posts by name, the
 * plan reads the theme's time zone, and the carbon-copy checks need every multicast registered.
 * After construction, postsByMulticast is built lazily by buildMulticastIndex.
 */
package app.enterprise.editor;

import app.token.Token;
import app.util.LruCache;
import app.util.SortedStringSet;
import app.util.SetIterator;
import app.util.TextUtils2;
import app.util.Utils;

import com.weltatix.dto.http.ent.editors.DtoEnterprise;
import com.weltatix.dto.http.ent.editors.enterprise.DtoEntCategory;
import com.weltatix.dto.http.ent.editors.enterprise.DtoEntChannel;
import com.weltatix.dto.http.ent.editors.enterprise.DtoEntDashboard;
import com.weltatix.dto.http.ent.editors.enterprise.DtoEntFilterPost;
import com.weltatix.dto.http.ent.editors.enterprise.DtoEntGroup;
import com.weltatix.dto.http.ent.editors.enterprise.DtoEntPost;
import com.weltatix.dto.http.ent.editors.enterprise.DtoEntScheduler;
import com.weltatix.dto.http.ent.editors.enterprise.DtoEntSetup;
import com.weltatix.model.enterprise.EnterprisePlan;
import com.weltatix.model.enterprise.EnterpriseSetupException;
import com.weltatix.model.enterprise.EnterpriseSetupException.ErrorCode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Design class for the collection of dashboards, multicasts, themes, etc. associated with the user's enterprise
public class EnterpriseEditor extends EditorBase {

    public EnterpriseEditor(String facilityP, DtoEnterprise enterpriseDtoP) {
        super(null, null, null);
        DtoEntSetup dtoEntSetup = enterpriseDtoP.setup;
        if (dtoEntSetup != null) {
            setup = new SetupEditor("Setup", this, dtoEntSetup);
            // Branding reads the same setup DTO as the setup section, under the label
            // "Enterprise".
            branding = new BrandingEditor("Enterprise", this, enterpriseDtoP.setup);
        } else {
            setup = null;
            branding = null;
        }
        // Collect multicasts: groups first, then channels
        multicastCount = 0;
        // Groups and channels share one counter, so with two groups the first channel is labelled
        // "Multicast 3".
        if (enterpriseDtoP.groups != null) {
            for (DtoEntGroup dtoGroup : enterpriseDtoP.groups) {
                multicastCount++;
                ChatGroup group = new ChatGroup("Multicast "+multicastCount, this, dtoGroup);
                group.register();
            }
        }
        if (enterpriseDtoP.channels != null) {
            for (DtoEntChannel dtoChannel : enterpriseDtoP.channels) {
                multicastCount++;
                ChatGroup channel = new ChatGroup("Multicast "+multicastCount, this, dtoChannel);
                channel.register();
            }
        }
        // Collect categories
        categoryCount = 0;
        if (enterpriseDtoP.categories != null) {
            for (DtoEntCategory dtoCategory : enterpriseDtoP.categories) {
                categoryCount++;
                CategoryEditor category = new CategoryEditor("Category "+categoryCount, this, dtoCategory);
                // In categoriesByName, a later category with the same name replaces the earlier
                // one, while both stay in sections.
                categoriesById.put(category.category.id, category);
                categoriesByName.put(category.category.name, category);
            }
        }
        // Collect posts
        postCount = 0;
        if (enterpriseDtoP.posts != null) {
            for (DtoEntPost dtoPost : enterpriseDtoP.posts) {
                postCount++;
                ChatPost post = new ChatPost("Post "+postCount, this, dtoPost);
                post.register();
            }
        }
        // Filter posts continue the post counter, so with three posts the first filter post is
        // labelled "Post 4".
        if (enterpriseDtoP.filterPosts != null) {
            for (DtoEntFilterPost dtoPost : enterpriseDtoP.filterPosts) {
                postCount++;
                ChatPost post = new ChatPost("Post "+postCount, this, dtoPost);
                post.register();
            }
        }
        // Collect dashboards
        dashboardCount = 0;
        // Dashboards come after all posts because their constructor resolves filter posts by name.
        if (enterpriseDtoP.dashboards != null) {
            for (DtoEntDashboard dtoDashboard : enterpriseDtoP.dashboards) {
                dashboardCount++;
                DashboardEditor dashboard = new DashboardEditor("Dashboard "+dashboardCount, this, dtoDashboard);
                dashboardsByName.put(dashboard.name, dashboard);
            }
        }
        // Collect schedulers
        postSchedulerCount = 0;
        jobSchedulerCount = 0;
        if (enterpriseDtoP.schedulers != null) {
            for (DtoEntScheduler dtoScheduler : enterpriseDtoP.schedulers) {
                // Only the exact type "Post" makes a post scheduler; any other type, including
                // null, becomes a job scheduler.
                if ("Post".equals(dtoScheduler.type)) {
                    postSchedulerCount++;
                    PostScheduler scheduler = new PostScheduler("Post scheduler "+postSchedulerCount, this, dtoScheduler);
                    // A scheduler without an event id is still built and listed in sections, but
                    // it is not indexed by id.
                    if (scheduler.eventId != null)
                        postSchedulersById.put(scheduler.eventId, scheduler);
                }
                else {
                    // TODO Should we validate that this is a Job?
                    jobSchedulerCount++;
                    JobSchedulerEditor jobScheduler = new JobSchedulerEditor("Job scheduler " + jobSchedulerCount, this, dtoScheduler);
                    if (jobScheduler.eventId != null)
                        jobSchedulersById.put(jobScheduler.eventId, jobScheduler);
                }
            }
        }
        // Collect themes
        if (enterpriseDtoP.theme != null) {
            ThemeTranslations t = new ThemeTranslations("Language translations", this, enterpriseDtoP.theme);
            // Translations are copied entry by entry into this object's translations map before
            // the Theme itself is built.
            for (Map.Entry<String, String> entry : t.translations.entrySet())
                translations.put(entry.getKey(), entry.getValue());
            theme = new Theme("Theme", this, enterpriseDtoP.theme);
        } else {
            theme = null;
        }
        // Collect pricing
        if (enterpriseDtoP.plan != null) {
            // Pricing is built after theme is assigned because PlanEditor reads the theme's time
            // zone from this object.
            pricing = new PlanEditor("Pricing", this, enterpriseDtoP.plan);
        } else {
            pricing = null;
        }
        // This check runs only after every section is built, so an error raised by an earlier
        // section surfaces first. A DTO without setup ends here with SECTION_MISSING.
        if (branding == null)
            throw new EnterpriseSetupException(ErrorCode.SECTION_MISSING, "Enterprise");
        // Carbon copies are resolved once every multicast is registered, so a group may name one
        // listed after it.
        for (ChatGroup group : multicastsByName.values()) {
            if (group == null) continue;
            // 2do - move validation down to group again?
            if (!TextUtils2.isNullOrEmpty(group.carbonCopy)) {
                // A group may not carbon-copy itself, and the named group must exist. Either
                // failure throws, so ccGroup is non-null when its id is copied into secondaryId.
                if (Utils.equalsSafe(group.carbonCopy, group.name))
                    group.failInvalid("Carbon copy", group.carbonCopy);
                ChatGroup ccGroup = multicastsByName.get(group.carbonCopy);
                if (ccGroup == null)
                    group.failInvalid("Carbon copy", group.carbonCopy);
                group.secondaryId = ccGroup.multicastId;
            }
        }
        enterprisePlan = EnterprisePlan.getPlanForFacet(facilityP);
    }

    /**
     * These lookup indexes are filled during construction; for job schedulers, refreshId also
     * updates the index when an id is replaced.
     */
    public final LruCache<String, ChatGroup> multicastsByName = new LruCache<>();
    public final LruCache<Token, CategoryEditor> categoriesById = new LruCache<>();
    public final LruCache<Token, ChatPost> postsById = new LruCache<>();
    public volatile Map<Token, Set<ChatPost>> postsByMulticast = null;
    public final LruCache<String, DashboardEditor> dashboardsByName = new LruCache<>();
    public final LruCache<Token, PostScheduler> postSchedulersById = new LruCache<>();
    public final LruCache<Token, JobSchedulerEditor> jobSchedulersById = new LruCache<>();
    public final LruCache<String, String> translations = new LruCache<>();

    public final Map<String, CategoryEditor> categoriesByName = new LinkedHashMap<>();
    public final Map<Token, ChatGroup> multicastsById = new LinkedHashMap<>();
    public final Map<String, ChatPost> postsByName = new LruCache<>();
    /**
     * Every registered section editor, in construction order, appended by the EditorBase
     * constructor.
     */
    public final List<EditorBase> sections = new LinkedList<>();
    /**
     * Per-kind counters that number the section labels; after construction, each holds how many
     * items of that kind the DTO supplied.
     */
    public int multicastCount;
    public int categoryCount;
    public int postCount;
    public int dashboardCount;
    public int postSchedulerCount;
    public int jobSchedulerCount;

    public final SetupEditor setup;
    public final BrandingEditor branding;
    public final Theme theme;
    public final PlanEditor pricing;
    public final EnterprisePlan enterprisePlan;

    public ChatPost findPost(Token idP) {
        ChatPost retM = postsById.get(idP);
        return retM;
    }

    /**
     * Maps multicast id strings to group names. Each entry is parsed as a token and looked up in
     * multicastsById, and entries that match no group are dropped. For example, with id A
     * registered as group "Sales", the input {A, x} gives {"Sales"}.
     */
    public SortedStringSet resolveNames(SortedStringSet namesP) {
        if (multicastsById == null || namesP == null)
            return new SortedStringSet();
        SortedStringSet retV = new SortedStringSet();
        Iterator iterator = new SetIterator(namesP);
        while (iterator.hasNext()) {
            Token mid = Token.parseTokenOrNull((String) iterator.next());
            ChatGroup group = multicastsById.get(mid);
            if (group != null) retV.add(group.name);
        }
        return retV;
    }

    /**
     * The method is synchronized and checks for null first, so the index is built on the first
     * call only and later calls return at once. Each post is listed under the multicast id of
     * every group it belongs to, so a post in two groups appears under both ids. LinkedHashSet
     * keeps the posts in postsById order without duplicates.
     */
    public final synchronized void buildMulticastIndex() {
        if (postsByMulticast != null) return;
        postsByMulticast = new HashMap<>();
        Token mid;
        Set<ChatPost> posts;
        for (ChatPost post : postsById.values())
            for (ChatGroup tmpG : post.groups) {
                mid = tmpG.multicastId;
                posts = postsByMulticast.get(mid);
                if (posts == null) {
                    posts = new LinkedHashSet<>();
                    postsByMulticast.put(mid, posts);
                }
                posts.add(post);
            }
    }
}
