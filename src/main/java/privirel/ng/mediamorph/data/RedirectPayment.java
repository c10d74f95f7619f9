package privirel.ng.mediamorph.data;

/**
 * Body of a redirect payment: where the payment page returns to, and whether to save the card.
 */
public class RedirectPayment {
    private final String cancelUrl;
    private final String errorUrl;
    private final String successUrl;
    private final boolean saveCreditCard;

    public RedirectPayment(String cancelUrl, String errorUrl, String successUrl, boolean saveCreditCard) {
        this.cancelUrl = cancelUrl;
        this.errorUrl = errorUrl;
        this.successUrl = successUrl;
        this.saveCreditCard = saveCreditCard;
    }
}
