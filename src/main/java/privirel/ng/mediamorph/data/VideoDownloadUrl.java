/*
 * Holds a download's request router URL, DRM entitlement and usage stats. The entitlement is
 * stored as DrmTodayEntitlement and returned as the wider Entitlement type.
 */
package privirel.ng.mediamorph.data;

public class VideoDownloadUrl {
    private String requestRouterUrl;
    private DrmTodayEntitlement entitlement;
    private UsageStats usageStats;

    public String getRequestRouterUrl() {
        return requestRouterUrl;
    }

    public Entitlement getEntitlement() {
        return entitlement;
    }

    public UsageStats getUsageStats() {
        return usageStats;
    }
}
