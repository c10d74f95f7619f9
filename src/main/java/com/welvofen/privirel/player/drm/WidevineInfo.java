/*
 * Holds three DRM property strings (security level, current HDCP level, maximum HDCP level) read
 * from the device, with a multi-line text form for logging.
 */
package com.welvofen.privirel.player.drm;

public final class WidevineInfo {
    private String widevineLevel;
    private String hdcpLevel;
    private String maxHdcpLevel;

    /**
     * Package-private, so only code in this package, such as WidevineUtil, creates instances.
     */
    WidevineInfo(String widevineLevel, String hdcpLevel, String maxHdcpLevel) {
        this.widevineLevel = widevineLevel;
        this.hdcpLevel = hdcpLevel;
        this.maxHdcpLevel = maxHdcpLevel;
    }

    public String getWidevineLevel() {
        return widevineLevel;
    }

    public String getHdcpLevel() {
        return hdcpLevel;
    }

    public String getMaxHdcpLevel() {
        return maxHdcpLevel;
    }

    public String toString() {
        return String.format(
                "WidevineInfo = {\n" +
                        "\tSecurity level: %s\n" +
                        "\tCurrent HDCP level: %s\n" +
                        "\tMax HDCP level: %s\n" +
                        "}",
                widevineLevel, hdcpLevel, maxHdcpLevel);
    }
}
