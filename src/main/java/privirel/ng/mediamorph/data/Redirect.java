package privirel.ng.mediamorph.data;

/**
 * Reply to a redirect payment: the payment page to open.
 */
public class Redirect {
    private String redirectUrl;

    public String getRedirectUrl() {
        return redirectUrl;
    }
}
