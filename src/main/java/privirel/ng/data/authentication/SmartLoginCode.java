package privirel.ng.data.authentication;

/**
 * Reply to a device login request: the code the user enters on another device, and the device
 * code this device polls the token with.
 */
public class SmartLoginCode {
    private String activationCode;
    private String deviceCode;

    public String getActivationCode() {
        return activationCode;
    }

    public String getDeviceCode() {
        return deviceCode;
    }
}
