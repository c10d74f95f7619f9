/*
 * Holds the license server URLs for the Widevine and PlayReady DRM systems, exposed through
 * getters only.
 */
package privirel.ng.mediamorph.data;

public class LicenseServers {
    private String widevineLicenseServerURL;
    private String playReadyLicenseServerURL;

    public String getWidevineLicenseServerURL() { return widevineLicenseServerURL; }
    public String getPlayReadyLicenseServerURL() { return playReadyLicenseServerURL; }
}
