/*
 * Gson-mapped live TV playback holder: JSON requestRouterUrl fills playbackUrl, an entitlement
 * object comes alongside, and toString shows only the URL.
 */
package privirel.ng.data.rapi;

import com.google.gson.annotations.SerializedName;

import privirel.ng.mediamorph.data.LegacyEntitlement;

public class LiveTvUrl {

    @SerializedName("requestRouterUrl")
    private String playbackUrl;

    private LegacyEntitlement entitlement;

    public String getPlaybackUrl() {
        return playbackUrl;
    }

    public LegacyEntitlement getEntitlement() {
        return entitlement;
    }

    @Override
    public String toString() {
        return "liveTv[url=" + playbackUrl + "]";
    }

}
