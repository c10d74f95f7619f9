/*
 * Serializable audio track description. channelPosition has no getter, so only language and
 * channels can be read.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

public class AudioTrack implements Serializable {
    private String channelPosition;
    private String channels;
    private String language;

    public String getLanguage() {
        return language;
    }

    public String getChannels() {
        return channels;
    }
}
