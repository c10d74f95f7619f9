package privirel.ng.mediamorph.data;

/**
 * {@code VideoPlayUrl} contains the playback related data of a VOD asset:
 *
 * - Request Router URL
 * - DRM Entitlement
 * - Usage Stats
 * - Start and end margins
 */
public class VideoPlayUrl {
    private String requestRouterUrl;
    private DrmTodayEntitlement entitlement;
    private UsageStats usageStats;
    /**
     * Boxed, so null means the margin was not provided. Callers must null-check before unboxing to
     * int.
     */
    private Integer marginStart;
    private Integer marginEnd;

    public String getRequestRouterUrl() {
        return requestRouterUrl;
    }

    /**
     * The stored DrmTodayEntitlement is returned as its Entitlement supertype.
     */
    public Entitlement getEntitlement() {
        return entitlement;
    }

    public UsageStats getUsageStats() {
        return usageStats;
    }

    public Integer getMarginStart() {
        return marginStart;
    }

    public Integer getMarginEnd() {
        return marginEnd;
    }
}
