/*
 * Entitlement built from a list of DRM configs and a license server holder. The config getters
 * read only the first config, and the license URL getters read the holder.
 */
package privirel.ng.mediamorph.data;

import java.util.List;

import privirel.model.Utility;

public class DrmTodayEntitlement implements Entitlement {
    private LicenseServers licenseServerUrls;
    private List<DrmConfig> drmConfigList;

    @Override
    public String getAssetId() {
        // The asset id, user id, session id, merchant and custom data all come from the first
        // config. A null or empty list gives null for each of them.
        return !Utility.isEmpty(drmConfigList) ? drmConfigList.get(0).getAssetId() : null;
    }

    @Override
    public String getUserId() {
        return !Utility.isEmpty(drmConfigList) ? drmConfigList.get(0).getUserId() : null;
    }

    @Override
    public String getSessionId() {
        return !Utility.isEmpty(drmConfigList) ? drmConfigList.get(0).getSessionId() : null;
    }

    @Override
    public String getMerchant() {
        return !Utility.isEmpty(drmConfigList) ? drmConfigList.get(0).getMerchant() : null;
    }

    @Override
    public String getCustomData() {
        return !Utility.isEmpty(drmConfigList) ? drmConfigList.get(0).getCustomData() : null;
    }

    @Override
    public String getWidevineLicenseServerURL() {
        // A null licenseServerUrls gives null for both license URLs.
        return licenseServerUrls != null ? licenseServerUrls.getWidevineLicenseServerURL() : null;
    }

    @Override
    public String getPlayReadyLicenseServerURL() {
        return licenseServerUrls != null ? licenseServerUrls.getPlayReadyLicenseServerURL() : null;
    }

    @Override
    public String getUpFrontAuthToken() {
        return null;
    }
}
