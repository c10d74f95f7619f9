/*
 * Request that extends VideoLinkRequest: the parent takes the app version, device id, DRM platform
 * and schemes, and this class adds a streaming protocol and a list of CDN service options. Both
 * added values are stored as given and exposed through getters only.
 */
package privirel.ng.mediamorph.data;

import java.util.List;

public class PlayLinkRequest extends VideoLinkRequest {
    private String protocol;
    private List<String> cdnServiceOptions;

    public PlayLinkRequest(String appVersion, String deviceId, String drmPlatform, List<String> schemes, String protocol, List<String> cdnServiceOptions) {
        super(appVersion, deviceId, drmPlatform, schemes);
        this.protocol = protocol;
        this.cdnServiceOptions = cdnServiceOptions;
    }

    public String getProtocol() {
        return protocol;
    }

    public List<String> getCdnServiceOptions() {
        return cdnServiceOptions;
    }
}
