/*
 * Serializable device model with type, name and platform, plus a flag for devices the data marks
 * as unknown.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

public class DeviceModel implements Serializable {
    private String type;
    private String name;
    private Platform platform;
    private boolean unknownDevice;

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Platform getPlatform() {
        return platform;
    }

    public boolean isUnknownDevice() {
        return unknownDevice;
    }
}
