/*
 * Account status whose service is always viaplay; its active flag, signup URL, message and email
 * have no setters or constructor here, so they stay false or null unless written directly to the
 * fields.
 */
package privirel.ng.data.partnerapi;

import privirel.ng.mediamorph.data.Service;

public class EvvAccountStatus implements AccountStatus {

    private String message;
    private String signUpUrl;
    private String email;
    private boolean active;

    @Override
    public Service getService() {
        return Service.viaplay;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public String getMessage() {
        return message;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String getSignUpUrl() {
        return signUpUrl;
    }
}
