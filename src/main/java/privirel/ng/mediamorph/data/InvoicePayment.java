package privirel.ng.mediamorph.data;

/**
 * Model class that represents a request entity for invoice payment.
 */

public class InvoicePayment {
    /**
     * The PIN is the only content of this request entity and has no getter.
     */
    private String pin;

    public InvoicePayment(String pin) {
        this.pin = pin;
    }
}
