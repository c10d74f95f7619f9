/*
 * Video link request that also carries the device name. All the other fields are passed on to
 * VideoLinkRequest.
 */
package privirel.ng.mediamorph.data;

import java.util.List;

public class DownloadLinkRequest extends VideoLinkRequest {
    private String deviceName;

    public DownloadLinkRequest(String applicationVersion,
                               String deviceId,
                               String deviceName,
                               String drmPlatform,
                               List<String> supportedDrmSchemes) {
        // The parent constructor takes the arguments without deviceName, in its own order;
        // deviceName is stored only here.
        super(applicationVersion, deviceId, drmPlatform, supportedDrmSchemes);
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
