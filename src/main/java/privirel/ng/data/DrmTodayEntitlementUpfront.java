/*
 * Holds the values of an entitlement for protected playback: asset, user, merchant and session
 * identifiers, an up-front auth token, custom data, and license and certificate server URLs. It
 * has no constructor arguments or logic, so every field stays null until its setter is called, and
 * callers fill it in field by field.
 */
package privirel.ng.data;

import privirel.ng.mediamorph.data.Entitlement;

public class DrmTodayEntitlementUpfront implements Entitlement {

    private String assetId;
    private String userId;
    private String merchant;
    private String sessionId;
    private String upFrontAuthToken;
    /**
     * Stored under this field name but read and written through getCustomData and setCustomData.
     */
    private String dtCustomData;
    /**
     * Holds one license server URL per DRM system, plus an access license URL and a certificate
     * server URL. Each is an independent string, with no check that it is set or well formed.
     */
    private String widevineLicenseServerURL;
    private String fairplayLicenseServerURL;
    private String playReadyLicenseServerURL;
    private String accessLicenseServerURL;
    private String fairplayCertServerURL;

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMerchant() {
        return merchant;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUpFrontAuthToken() {
        return upFrontAuthToken;
    }

    public void setUpFrontAuthToken(String upFrontAuthToken) {
        this.upFrontAuthToken = upFrontAuthToken;
    }

    public String getCustomData() {
        return dtCustomData;
    }

    public void setCustomData(String customData) {
        this.dtCustomData = customData;
    }

    public String getWidevineLicenseServerURL() {
        return widevineLicenseServerURL;
    }

    public void setWidevineLicenseServerURL(String widevineLicenseServerURL) {
        this.widevineLicenseServerURL = widevineLicenseServerURL;
    }

    public String getFairplayLicenseServerURL() {
        return fairplayLicenseServerURL;
    }

    public void setFairplayLicenseServerURL(String fairplayLicenseServerURL) {
        this.fairplayLicenseServerURL = fairplayLicenseServerURL;
    }

    public String getPlayReadyLicenseServerURL() {
        return playReadyLicenseServerURL;
    }

    public void setPlayReadyLicenseServerURL(String playReadyLicenseServerURL) {
        this.playReadyLicenseServerURL = playReadyLicenseServerURL;
    }

    public String getAccessLicenseServerURL() {
        return accessLicenseServerURL;
    }

    public void setAccessLicenseServerURL(String accessLicenseServerURL) {
        this.accessLicenseServerURL = accessLicenseServerURL;
    }

    public String getFairplayCertServerURL() {
        return fairplayCertServerURL;
    }

    public void setFairplayCertServerURL(String fairplayCertServerURL) {
        this.fairplayCertServerURL = fairplayCertServerURL;
    }
}
