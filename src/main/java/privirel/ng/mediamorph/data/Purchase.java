/*
 * A read-only purchase record: its id and offer id, a HAL link to the order, the purchase date,
 * the validity window and the entertainment service. The class assigns none of its fields itself.
 * Each getter returns whatever the resource was filled with, or null.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.Date;

import privirel.ng.hal.HalResource;
import privirel.ng.hal.Link;

/**
 * Purchase data modeling.
 */
@SuppressWarnings("unused")
@HalResource
public class Purchase implements Serializable {
    private String id;
    private String offerId;
    private Link order;
    private Date validFromDate;
    private Date purchaseDate;
    private Date validToDate;
    private String entertainmentService;

    public String getId() {
        return id;
    }

    public String getOfferId() {
        return offerId;
    }

    public Link getOrder() {
        return order;
    }

    public Date getValidFromDate() {
        return validFromDate;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public Date getValidToDate() {
        return validToDate;
    }

    public String getEntertainmentService() {
        return entertainmentService;
    }
}
