package privirel.ng.mediamorph.data;

/**
 * The DRM entitlement of a playback: what the licence request carries, and the licence servers.
 */
public interface Entitlement {
    String getAssetId();

    String getUserId();

    String getSessionId();

    String getMerchant();

    String getCustomData();

    String getWidevineLicenseServerURL();

    String getPlayReadyLicenseServerURL();

    String getUpFrontAuthToken();
}
