/*
 * Serializable payment method with gateway id, type, URL, vendor, card info, a storability flag,
 * method type and requirement list. The nested enums use Gson names to map JSON strings such as
 * credit-card or one-click to Java constants. ableToUse decides from the requirement list whether
 * the method can be chosen, and getPaymentMethodName turns the type into a localized label through
 * the given Context.
 */
package privirel.ng.mediamorph.data;

import android.content.Context;

import com.welvofen.privirel.tv.R;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import privirel.model.Utility;

/**
 * Class to represent payment methods
 */

public class PaymentMethod implements Serializable {
    private String paymentGatewayId;
    private PaymentType paymentType;
    private String paymentUrl;
    private String paymentVendor;
    private CreditCardInfo creditCardInfo;
    private boolean paymentCardStorable;
    private PaymentMethodType paymentMethodType;
    private List<PaymentRequirement> paymentRequirements;

    public String getPaymentGatewayId() {
        return paymentGatewayId;
    }

    public void setPaymentGatewayId(String paymentGatewayId) {
        this.paymentGatewayId = paymentGatewayId;
    }

    public PaymentMethodType getPaymentMethodType() {
        return paymentMethodType;
    }

    public void setPaymentMethodType(PaymentMethodType paymentMethodType) {
        this.paymentMethodType = paymentMethodType;
    }

    public PaymentType getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    public String getPaymentUrl() {
        return paymentUrl;
    }

    public void setPaymentUrl(String paymentUrl) {
        this.paymentUrl = paymentUrl;
    }

    public String getPaymentVendor() {
        return paymentVendor;
    }

    public void setPaymentVendor(String paymentVendor) {
        this.paymentVendor = paymentVendor;
    }

    public CreditCardInfo getCreditCardInfo() {
        return creditCardInfo;
    }

    public void setCreditCardInfo(CreditCardInfo creditCardInfo) {
        this.creditCardInfo = creditCardInfo;
    }

    public boolean isPaymentCardStorable() {
        return paymentCardStorable;
    }

    public void setPaymentCardStorable(boolean paymentCardStorable) {
        this.paymentCardStorable = paymentCardStorable;
    }

    public List<PaymentRequirement> getPaymentRequirements() {
        return paymentRequirements;
    }

    /**
     * Passes when Utility.isEmpty reports no requirements; otherwise only the first element is
     * checked. [AGE_ADULT] gives false, and [STRONG_IDENTIFICATION, AGE_ADULT] gives true because
     * the second entry is never looked at.
     */
    public boolean ableToUse() {
        return Utility.isEmpty(paymentRequirements) ||
                paymentRequirements.get(0) == PaymentRequirement.STRONG_IDENTIFICATION;
    }

    /**
     * Static and takes the method as an argument, so a null paymentMethod throws on the first
     * line. Every current PaymentType constant has its own case, so the default branch is reached
     * only if constants are added.
     */
    public static String getPaymentMethodName(PaymentMethod paymentMethod, Context context) {
        PaymentType type = paymentMethod.getPaymentType();
        // Checked before the switch, because switching on a null enum throws NullPointerException.
        if (type == null) {
            return context.getString(R.string.vod_payment_method_unsupported);
        }

        switch (type) {
            case admin:
                return context.getString(R.string.vod_payment_method_admin);
            case creditCard:
                return context.getString(R.string.vod_payment_method_new_credit_card);
            case creditCardAgreement:
                CreditCardInfo cardInfo = paymentMethod.getCreditCardInfo();

                // Fills the string's placeholder with the issuer and the masked number joined by a
                // space, for example issuer X and ****1234 give "X ****1234"; with no card info an
                // empty string is passed.
                String cardText =
                        context.getString(
                                R.string.vod_payment_method_one_click_credit_card,
                                cardInfo != null ? cardInfo.getIssuer() + " " + cardInfo.getMaskedPan() : "");

                return cardText;
            case invoice:
                return context.getString(R.string.vod_payment_method_bill);
            case free:
                return context.getString(R.string.vod_payment_method_free);
            default:
                return context.getString(R.string.vod_payment_method_unsupported);
        }
    }

    /**
     * Gson names map the hyphenated JSON values; Gson deserializes an unrecognized string to null,
     * and getPaymentMethodName then returns the unsupported label.
     */
    public enum PaymentType {
        @SerializedName("invoice") invoice,
        @SerializedName("credit-card") creditCard,
        @SerializedName("credit-card-agreement") creditCardAgreement,
        @SerializedName("free") free,
        @SerializedName("admin") admin
    }

    public enum PaymentMethodType {
        @SerializedName("pin-code") pinCode,
        @SerializedName("redirect") redirect,
        @SerializedName("one-click") oneClick
    }

    /**
     * Has no Gson names, so JSON values must match the constant names exactly.
     */
    public enum PaymentRequirement {
        STRONG_IDENTIFICATION,
        AGE_ADULT,
        CREDIBILITY_UNPAID_INVOICES,
        CREDIBILITY_UNDER_SUPERVISION,
        CREDIBILITY
    }
}
