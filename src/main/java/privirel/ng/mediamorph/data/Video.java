/*
 * Holds a video's titles and its play and download link lists, and picks one play link for
 * playback.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.List;

import privirel.model.Utility;

/**
 * VOD video information
 */
public class Video implements Serializable {

    private String title;
    private String subTitle;
    private List<PlayLink> playLinks;
    private List<DownloadLink> downloadLinks;

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public List<PlayLink> getPlayLinks() {
        return playLinks;
    }

    public List<DownloadLink> getDownloadLinks() {
        return downloadLinks;
    }

    /**
     * The first play link in list order is the preferred one. When Utility.isEmpty reports the
     * list empty, null is returned instead of indexing into it.
     */
    public PlayLink getPreferredPlayLink() {
        return Utility.isEmpty(playLinks) ? null : playLinks.get(0);
    }
}
