/*
 * Wraps a trailer as a Playable attached to a parent watchable. Its id, name, description and
 * images come from the parent, while the trailer supplies its own play links and fixed content
 * type, source type and analytics stream type. init must be called before any delegating getter,
 * because parent starts null. Episode, season, URL, SVOD category and most analytics fields return
 * null, and the duration is 0.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.data.Playable;

public class WatchableTrailer implements Playable, Serializable {
    private List<PlayLink> playLinks;
    private Watchable parent;

    /**
     * Returns this so it can be chained. Calling it again replaces the parent.
     */
    public WatchableTrailer init(Watchable parent) {
        this.parent = parent;
        return this;
    }

    /**
     * Returns the first play link, or null when the list is null or empty.
     */
    public PlayLink getPreferredPlayLink() {
        return Utility.isEmpty(playLinks) ? null : playLinks.get(0);
    }

    @Override
    public String getContentId() {
        return parent.getContentId();
    }

    @Override
    public String getContentName() {
        return parent.getContentName();
    }

    @Override
    public String getContentDescription() {
        return parent.getContentDescription();
    }

    @Override
    public ContentType getContentType() {
        return ContentType.WATCHABLE_TRAILER;
    }

    @Override
    public String getContentUrl() {
        return null;
    }

    @Override
    public Integer getEpisodeNumber() {
        return null;
    }

    @Override
    public Integer getSeasonNumber() {
        return null;
    }

    @Override
    public int getDurationInSeconds() {
        return 0;
    }

    @Override
    public String getImageUrl(int width, int height) {
        return parent.getImageUrl(width, height);
    }

    @Override
    public String getPinProtectedImageUrl(int width, int height) {
        return parent.getPinProtectedImageUrl(width, height);
    }

    @Override
    public String getSourceType() {
        return "privirel-trailer";
    }

    @Override
    public Long getSvodCategoryId() {
        return null;
    }

    /**
     * Ignores the value, so getSvodCategoryId keeps returning null.
     */
    @Override
    public void setSvodCategoryId(Long svodCategoryId) {
    }

    /**
     * Always reports playable, whether or not any play link exists.
     */
    @Override
    public boolean canBePlayed() {
        return true;
    }

    @Override
    public boolean hasNextEpisode() {
        return false;
    }

    public Watchable getParent() {
        return parent;
    }

    @Override
    public String getPlayerAnalyticsContentId() {
        // The analytics id and name reuse the parent's values through getContentId and
        // getContentName.
        return getContentId();
    }

    @Override
    public String getPlayerAnalyticsContentName() {
        return getContentName();
    }

    @Override
    public String getPlayerAnalyticsSubPropertyId() {
        return null;
    }

    @Override
    public String getPlayerAnalyticsStreamType() {
        return "trailer";
    }

    @Override
    public String getPlayerAnalyticsSeriesInfo() {
        return null;
    }

    @Override
    public String getPlayerAnalyticsVideoVariantName() {
        return null;
    }

    @Override
    public String getPlayerAnalyticsVideoVariantId() {
        return null;
    }
}
