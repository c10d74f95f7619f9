/*
 * Serializable request body carrying one activation code. The code can be set in the constructor
 * or changed later.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

public class CodeVerificationRequest implements Serializable {
    private String activationCode;

    public CodeVerificationRequest(String activationCode) {
        this.activationCode = activationCode;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }
}
