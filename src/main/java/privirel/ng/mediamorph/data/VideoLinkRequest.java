package privirel.ng.mediamorph.data;

import java.util.List;

/**
 * Body of a play or download link request: the app version, the device, its DRM platform and the
 * DRM schemes it supports.
 */
public class VideoLinkRequest {
    private final String appVersion;
    private final String deviceId;
    private final String drmPlatform;
    private final List<String> supportedDrmSchemes;

    public VideoLinkRequest(String appVersion, String deviceId, String drmPlatform, List<String> supportedDrmSchemes) {
        this.appVersion = appVersion;
        this.deviceId = deviceId;
        this.drmPlatform = drmPlatform;
        this.supportedDrmSchemes = supportedDrmSchemes;
    }
}
