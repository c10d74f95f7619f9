package privirel.ng.mediamorph.data;

import privirel.ng.data.DrmTodayEntitlementUpfront;

// DTO class to recognize entitlements which use old data structure (subclasses of
// Entitlement class). For DRM Today it uses special Entitlement subclass (DrmTodayEntitlementUpfront)
// which just maps the response structure.
// This class actually produces objects which represent entitlements suitable for further usage
public class LegacyEntitlement {
    private String titleId;
    private String offerId;
    private String status;
    /**
     * Stored as the DRM Today subclass but exposed as the base Entitlement type.
     */
    private DrmTodayEntitlementUpfront drmTodayEntitlement;

    public String getTitleId() {
        return titleId;
    }

    public String getOfferId() {
        return offerId;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Returns null when the payload has no drmTodayEntitlement.
     */
    public Entitlement getEntitlement() {
        return drmTodayEntitlement;
    }
}
