/*
 * Serializable, mutable credit card details: expiry date and its format string, issuer and masked
 * card number.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

public class CreditCardInfo implements Serializable {
    /**
     * The expiry date is stored as text, and expiryDateFormat travels with it to describe its
     * layout.
     */
    private String expiryDate;
    private String expiryDateFormat;
    private String issuer;
    private String maskedPan;

    public String getExpiryDateFormat() {
        return expiryDateFormat;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getMaskedPan() {
        return maskedPan;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setExpiryDateFormat(String expiryDateFormat) {
        this.expiryDateFormat = expiryDateFormat;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setMaskedPan(String maskedPan) {
        this.maskedPan = maskedPan;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }
}
