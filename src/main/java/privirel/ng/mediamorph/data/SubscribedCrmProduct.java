/*
 * A CRM product the user already subscribes to. It adds contract id, price as a Long, validity
 * period, payment type, devices, discount, and the contract's closed time and next possible edit
 * time kept as strings.
 */
package privirel.ng.mediamorph.data;

import java.util.List;

public class SubscribedCrmProduct extends CrmProduct {
    public SubscribedCrmProduct() {
    }

    /**
     * Monthly or a single charge. Purchasable checks the string "MONTHLY" separately for its own
     * payment type.
     */
    public enum PaymentType {
        MONTHLY,
        SINGLE_CHARGE
    }

    private Long price;
    private String validityPeriod;
    private Integer contractId;
    private PaymentType paymentType;
    private List<Device> devices;
    private SubscriptionDiscount discount;
    private String contractClosedTime;
    private String nextPossibleEdit;

    public Long getPrice() {
        return price;
    }

    public String getValidityPeriod() {
        return validityPeriod;
    }

    public Integer getContractId() {
        return contractId;
    }

    public PaymentType getPaymentType() {
        return paymentType;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public SubscriptionDiscount getDiscount() {
        return discount;
    }

    public String getContractClosedTime() {
        return contractClosedTime;
    }

    public String getNextPossibleEdit() {
        return nextPossibleEdit;
    }
}
