package privirel.ng.data;

/**
 * Anything the player can play: a live channel, a recording, a catch-up programme, a watchable
 * (film, episode, event, trailer, TV programme) or an offline copy.
 */
public interface Playable {

    enum ContentType {
        LIVE_FTA,
        LIVE_PAYTV,
        RECORDING,
        CATCHUP,
        WATCHABLE,
        WATCHABLE_EVENT,
        WATCHABLE_TV_PROGRAM,
        WATCHABLE_TRAILER,
        OFFLINE,
        BOOK
    }

    String getContentId();

    String getContentName();

    String getContentDescription();

    ContentType getContentType();

    String getContentUrl();

    Integer getEpisodeNumber();

    Integer getSeasonNumber();

    int getDurationInSeconds();

    String getImageUrl(int width, int height);

    String getPinProtectedImageUrl(int width, int height);

    String getSourceType();

    Long getSvodCategoryId();

    void setSvodCategoryId(Long categoryId);

    boolean canBePlayed();

    boolean hasNextEpisode();

    String getPlayerAnalyticsContentId();

    String getPlayerAnalyticsContentName();

    String getPlayerAnalyticsSubPropertyId();

    String getPlayerAnalyticsStreamType();

    String getPlayerAnalyticsSeriesInfo();

    String getPlayerAnalyticsVideoVariantName();

    String getPlayerAnalyticsVideoVariantId();
}
