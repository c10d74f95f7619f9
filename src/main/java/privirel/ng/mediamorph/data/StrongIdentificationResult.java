package privirel.ng.mediamorph.data;

/**
 * Result of a strong identification.
 */
@SuppressWarnings("unused")
public class StrongIdentificationResult {
    public enum Status{
        OK,
        CANCELLED,
        EXPIRED,
        CREDIT_CHECK_NOT_PASSED,
        FAIL
    }

    /**
     * No constructor or setter assigns these fields, so all stay null unless filled from outside,
     * such as by JSON parsing.
     */
    private Status status;
    private String pin;
    private String errorDescription;

    /**
     * Get the status of strong identification
     *
     * @return status of operation
     */
    public Status getStatus() {
        return status;
    }

    /**
     * Get the PIN value
     *
     * @return PIN value
     */
    public String getPin() {
        return pin;
    }

    /**
     * If error message is set, it will be returned as a String
     *
     * @return error message
     */
    public String getErrorDescription() {
        return errorDescription;
    }
}
