/*
 * Contract details for a service product: ids, name, tags, campaign flag, price, agreement period
 * and closing data. closingDate is stored as a Long, and getClosingDate turns it into a Date.
 * discountEnds is handed back as the raw Long, and earliestCloseDate as a string, with no
 * conversion.
 */
package privirel.ng.mediamorph.data;

import java.util.Date;
import java.util.Set;

public class ServiceContract {
    private Integer id;
    private String productName;
    private Set<String> productTags;
    /**
     * A Boolean, so it can be null. Its getter is getCampaignProduct.
     */
    private Boolean isCampaignProduct;
    private Double price;
    private Long closingDate;
    private AgreementPeriod agreementPeriod;
    private Long discountEnds;
    private Integer customerId;
    private Integer productId;
    private String earliestCloseDate;

    public Integer getId() {
        return id;
    }

    public String getProductName() {
        return productName;
    }

    public Set<String> getProductTags() {
        return productTags;
    }

    public Boolean getCampaignProduct() {
        return isCampaignProduct;
    }

    public Double getPrice() {
        return price;
    }

    public Date getClosingDate() {
        // Date(long) reads the value as milliseconds since the epoch. Each call makes a new Date,
        // and a missing value gives null.
        return closingDate != null ? new Date(closingDate) : null;
    }

    public AgreementPeriod getAgreementPeriod() {
        return agreementPeriod;
    }

    public Long getDiscountEnds() {
        return discountEnds;
    }

    public Integer getCustomerId() {
        return customerId;
    }

    public Integer getProductId() {
        return productId;
    }

    public String getEarliestCloseDate() {
        return earliestCloseDate;
    }
}
