/*
 * Creates thirteen cache objects eagerly and exposes each as a final field, so each DiskCaches
 * instance owns its own set for its whole lifetime.
 */
package app.cache.store;

// Holds the app's disk caches.
public class DiskCaches {
    public final DefaultCache defaultCache = new DefaultCache();
    public final SnapContactCache channelPollCaches = new SnapContactCache();
    public final PhotoDownloadBlockCache followerCaches = new PhotoDownloadBlockCache();
    public final StickerPackCache followersCounts = new StickerPackCache();
    public final DiskCacheFollowersCount channelStrings = new DiskCacheFollowersCount();
    public final DiskCacheChannelMeta channelMetaCache = new DiskCacheChannelMeta();
    public final CompletionCache completionCache = new CompletionCache();
    public final PhoneDirFileCache phoneDirFileCache = new PhoneDirFileCache();
    public final UsageCache usageCache = new UsageCache();
    public final DiskCachePoll pollCache = new DiskCachePoll();
    public final ByteCache byteCache = new ByteCache();
    /**
     * Its snapshot and timestamp maps are static, so they are shared even if several DiskCaches
     * exist.
     */
    public final DiskCacheChannelEvraLioIds evraLioIdsCache = new DiskCacheChannelEvraLioIds();
    public final DiskCacheChannelString channelStringCache = new DiskCacheChannelString();
}
