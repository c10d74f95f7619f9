/*
 * Read-only DRM settings for one asset: asset, user and session ids, merchant and custom data.
 */
package privirel.ng.mediamorph.data;

public class DrmConfig {
    private String assetId;
    private String userId;
    private String sessionId;
    private String merchant;
    private String customData;

    public String getAssetId() {
        return assetId;
    }
    public String getUserId() {
        return userId;
    }
    public String getSessionId() {
        return sessionId;
    }
    public String getMerchant() {
        return merchant;
    }
    public String getCustomData() {
        return customData;
    }
}
