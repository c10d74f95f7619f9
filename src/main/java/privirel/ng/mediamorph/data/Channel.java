/*
 * Serializable channel record with id, name, description, logo, contract details, end date and
 * disabled and subscribed flags.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

public class Channel implements Serializable {
    private int id;
    private String name;
    private String description;
    private String logo;
    /**
     * A primitive int, so an absent contract reads as 0.
     */
    private int contractId;
    private String contractClosedTime;
    private String endDate;
    private boolean disabled;
    private boolean subscribed;

    public int getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    public String getDescription() {
        return description;
    }
    public int getContractId() {
        return contractId;
    }
    public String getLogo() {
        return logo;
    }
    public String getContractClosedTime() {
        return contractClosedTime;
    }
    public String getEndDate() {
        return endDate;
    }
    public boolean isDisabled() {
        return disabled;
    }
    public boolean isSubscribed() {
        return subscribed;
    }
}
