/*
 * Shopping cart state: id, prices, coupons, payment methods, offers, allowed coupon type, status
 * and several terms texts. Callers that need usable payment methods should read
 * getSupportedPaymentMethods, which filters the raw list.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import privirel.ng.data.Coupon;

public class Cart implements Serializable {

    public enum CouponType {
        ALL,
        NONE
    }

    private long cartId;
    private Double price;
    private Double normalPrice;

    private List<Coupon> coupons;
    private List<PaymentMethod> paymentMethods;
    private List<Offer> offers;

    /**
     * ALL or NONE; null when no value was set.
     */
    private CouponType allowedCouponType;

    private String cartStatus;
    private String estTerms;
    private String legalInformation;
    private String omnibusTerms;
    /**
     * Defaults to true, so a cart whose value is never set counts as having accepted the latest
     * terms.
     */
    private boolean customerAcceptedLatestEstTerms = true;

    public long getCartId() {
        return cartId;
    }

    public Double getPrice() {
        return price;
    }

    public List<Coupon> getCoupons() {
        return coupons;
    }

    public List<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    /**
     * Builds a new list on every call. A null paymentMethods gives an empty list. For example, [A
     * with both types, null, B with a null payment type] returns [A].
     */
    public List<PaymentMethod> getSupportedPaymentMethods() {
        List<PaymentMethod> result = new ArrayList<>();

        if (paymentMethods != null) {
            for (PaymentMethod method : paymentMethods) {
                if (method != null && method.getPaymentType() != null && method.getPaymentMethodType() != null) {
                    result.add(method);
                }
            }
        }

        return result;
    }

    public boolean isCustomerAcceptedLatestEstTerms() {
        return customerAcceptedLatestEstTerms;
    }

    public CouponType getAllowedCouponType() {
        return allowedCouponType;
    }

    public String getEstTerms() {
        return estTerms;
    }

    public String getLegalInformation() {
        return legalInformation;
    }

    public String getOmnibusTerms() {
        return omnibusTerms;
    }

}
