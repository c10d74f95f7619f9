/*
 * Flat, serializable product record with integer product and campaign ids and display strings for
 * description, action title, price unit, visibility and names.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

public class CFCrmProduct implements Serializable {
    private String description;
    private String actionTitle;
    private String priceUnit;
    private String visibility;
    /**
     * A primitive int, so a missing value reads as 0 rather than null, unlike
     * CrmProduct.getCrmProductId.
     */
    private int crmProductId;
    private int crmCampaignId;
    private String name;
    private String internalName;

    public int getCrmProductId() {
        return crmProductId;
    }

    public int getCrmCampaignId() {
        return crmCampaignId;
    }

    public String getDescription() {
        return description;
    }

    public String getActionTitle() {
        return actionTitle;
    }

    public String getPriceUnit() {
        return priceUnit;
    }

    public String getInternalName() {
        return internalName;
    }

    public String getVisibility() {
        return visibility;
    }

    public String getName() {
        return name;
    }
}
