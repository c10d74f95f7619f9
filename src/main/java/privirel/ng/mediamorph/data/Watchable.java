/*
 * Models a catalog item (film, series, season, episode or other types) as a HAL resource. Its
 * related data, such as purchasables, metadata, seasons, episodes, parent season and series, and
 * view definitions, is exposed as AsyncResource objects loaded on demand. It also implements
 * Playable, turning its fields into content id, name, duration, image URL and analytics values for
 * playback. Images are chosen by comparing a requested aspect ratio with the cover and background
 * images. Equality uses id and type, while the serializable content comparator also checks the
 * source type.
 */
package privirel.ng.mediamorph.data;

import com.welvofen.privirel.ng.model.Identifiable;
import com.welvofen.privirel.ng.ui.vod.CoverOrientation;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import privirel.model.Utility;
import privirel.ng.data.Playable;
import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;
import privirel.ng.hal.Link;

@HalResource
public class Watchable implements Identifiable, Playable, Serializable {
    /**
     * Classification that getSeasonType returns, based only on the form of the id.
     */
    public enum SeasonType {
        normal,
        monthly,
        unknown,
    }

    /**
     * Values compared against type with equals, so case matters: "EVENT" is upper-case while the
     * others are lower-case.
     */
    public static final String TYPE_EVENT = "EVENT";
    public static final String TYPE_FILM = "film";
    public static final String TYPE_EPISODE = "episode";
    public static final String TYPE_SEASON = "season";
    public static final String TYPE_SERIES = "series";

    /**
     * Known sourceType values. sourceType also takes part in the content comparator's check.
     */
    public static final String SOURCE_TYPE_EVV = "evv";
    public static final String SOURCE_TYPE_PRIVIREL_PROGRAM = "privirel-program";

    /**
     * Content id as a string. It can be numeric ("12"), year-month ("2022-1") or something else;
     * getNumericId and getSeasonType interpret it.
     */
    private String id;
    private String type;
    private String sourceType;
    protected String name;
    private String originalName;
    private String description;
    private Image defaultCoverImage;
    private Image defaultBackgroundImage;
    private PurchasableListAsyncResource purchasables;
    private UpcomingOfferReleaseDates offerReleaseDates;
    private MetadataAsyncResource metadata;
    private CriticRatings ratings;
    // HAL subresources
    private SeasonsAsyncResource seasons; // Child seasons
    private WatchableAsyncResource season; // Parent season
    private WatchableAsyncResource series; // Parent series
    /**
     * Film page and series page views. getViewDefinition prefers filmView when both are set.
     */
    private ViewDefinitionAsyncResource filmView;
    private ViewDefinitionAsyncResource seriesView;
    private EpisodesAsyncResource episodes;
    private AgeRatings ageRatings;
    private List<String> genres;
    private List<String> originalLanguages;
    private List<Purchase> relatedPurchases;
    private List<WatchableTrailer> trailers;
    private RunningTime runtime;
    /**
     * Used in the analytics name strings; it stays 0 when never set.
     */
    private int releaseYear;
    private Video video;
    private SeriesData seriesData;
    private Link deepLink;
    private Link self;
    private PlayPosition playPosition;
    /**
     * hasNextEpisode only checks that this link is non-null.
     */
    private Link nextEpisode;
    private String channelLogoUrl;
    private Theme theme;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return Numeric content id, or 0 when the id is not numeric.
     */
    public long getNumericId() {
        // Accepts the full long range. Any failure, including a null id, gives 0, so an id such as
        // "2022-1" also yields 0.
        try {
            return Long.parseLong(id);
        } catch (Exception e) {
            return 0;
        }
    }


    /**
     * @return true when the id is a plain integer
     */
    public boolean isNumericId() {
        // Checks against the int range, so "3000000000" counts as not numeric here even though
        // getNumericId parses it. A null id throws NumberFormatException and gives false.
        try {
            Integer.parseInt(id);
            return true;
        } catch(NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Monthly season ids are in form "2022-1" for 2022, January.
     */
    public SeasonType getSeasonType() {
        // Checks run in order. An int id is normal. Otherwise a non-null id made of four digits, a
        // hyphen and one or two digits is monthly: "2022-12" matches, "2022-123" does not.
        // Anything else, including null, is unknown.
        if (isNumericId()) {
            return SeasonType.normal;
        } else if (id != null && id.matches("\\d{4}-\\d\\d?")) {
            return SeasonType.monthly;
        }
        return SeasonType.unknown;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOriginalName() {
        return originalName;
    }

    public String getDescription() {
        return description;
    }

    public Image getDefaultCoverImage() {
        return defaultCoverImage;
    }

    public Image getDefaultBackgroundImage() {
        return defaultBackgroundImage;
    }

    public Image getImage(int width, int height) {
        // Compares the requested width-to-height ratio with each image's original ratio, counting
        // a missing image as ratio 0. For 16x9 (about 1.78), with a cover at 0.7 and a background
        // at 1.78, the cover is 1.08 away and the background 0, so the background wins. A tie
        // keeps the cover.
        float size = (float)width / (float)height;
        float coverAspectRatio = (defaultCoverImage != null ? defaultCoverImage.getOriginalAspectRatio() : 0);
        float backAspectRatio = (defaultBackgroundImage != null ? defaultBackgroundImage.getOriginalAspectRatio() : 0);

        return (Math.abs(size - coverAspectRatio) > Math.abs(size - backAspectRatio) ? defaultBackgroundImage : defaultCoverImage);
    }

    public Image getImage(CoverOrientation orientation) {
        if (orientation == CoverOrientation.Portrait) {
            // 16:23 is about 0.70, so the image whose shape is nearer portrait is chosen.
            return getImage(16, 23);
        } else if (orientation == CoverOrientation.Landscape) {
            // 16:9 is about 1.78, so the image nearer a wide shape is chosen.
            return getImage(16, 9);
        }
        // Fall back to default cover image.
        return getDefaultCoverImage();
    }

    public UpcomingOfferReleaseDates getUpcomingOfferReleaseDates() {
        return offerReleaseDates;
    }

    public AsyncResource<List<Purchasable>> getPurchasables() {
        return purchasables;
    }

    public AsyncResource<Metadata> getMetadata() {
        // An invalid metadata resource is returned as null, so callers only need a null check.
        return (metadata != null && metadata.isValid() ? metadata : null);
    }

    public AsyncResource<ViewDefinition> getFilmView() {
        return filmView;
    }

    public AsyncResource<ViewDefinition> getSeriesView() {
        return seriesView;
    }

    public AsyncResource<ViewDefinition> getViewDefinition() {
        // Film view wins when set; otherwise the series view is returned, which may also be null.
        return filmView == null ? seriesView : filmView;
    }

    public RunningTime getRuntime() {
        return runtime;
    }

    public int getReleaseYear() {
        return releaseYear;
    }

    public CriticRatings getCriticRatings() {
        return ratings;
    }

    public AgeRatings getAgeRatings() {
        return ageRatings;
    }

    public List<String> getGenres() {
        return genres;
    }

    public List<String> getOriginalLanguages() {
        return originalLanguages;
    }

    public List<Purchase> getRelatedPurchases() {
        return relatedPurchases;
    }

    public Video getVideo() {
        return video;
    }

    public WatchableTrailer getPreferredTrailer() {
        // Only the first trailer is used. This watchable is passed to its init and that call's
        // result is returned. An empty list gives null.
        return Utility.isEmpty(trailers) ? null : trailers.get(0).init(this);
    }

    public String getSourceType() {
        return sourceType;
    }

    public AsyncResource<Seasons> getSeasons() {
        return seasons;
    }

    public AsyncResource<Watchable> getSeason() {
        return season;
    }

    public AsyncResource<Watchable> getSeries() {
        return series;
    }

    public AsyncResource<Episodes> getEpisodes() {
        return episodes;
    }

    public AsyncResource<Episodes> getEpisodesStartingFrom(int startingEpisodeNumber) {
        // Asks the episodes resource for one starting at the given episode number. episodes must
        // be non-null here, whereas getEpisodes simply returns the field.
        return episodes.startingFromEpisode(startingEpisodeNumber);
    }

    public SeriesData getSeriesData() {
        return seriesData;
    }

    public Link getDeepLink() {
        return deepLink;
    }

    public Link getSelf() {
        return self;
    }

    public void setPlayPosition(PlayPosition pos) {
        playPosition = pos;
    }
    public PlayPosition getPlayPosition() {
        return playPosition;
    }

    public String getChannelLogoUrl() {
        return channelLogoUrl;
    }

    @Override
    public String getContentId() {
        return getId();
    }

    @Override
    public String getContentName() {
        return getName();
    }

    @Override
    public Integer getSeasonNumber() {
        // Season and episode numbers come from seriesData and are null when it is absent.
        return (seriesData != null ? seriesData.getSeasonNumber() : null);
    }

    @Override
    public Integer getEpisodeNumber() {
        return (seriesData != null ? seriesData.getEpisodeNumber() : null);
    }

    @Override
    public String getContentDescription() {
        return getDescription();
    }

    @Override
    public ContentType getContentType() {
        return ContentType.WATCHABLE;
    }

    @Override
    public int getDurationInSeconds() {
        // Integer division drops the remainder, so 5,999 ms gives 5 seconds. A missing runtime
        // gives 0.
        return (runtime != null ? (int)(runtime.getTotalMs() / 1000) : 0);
    }

    @Override
    public String getImageUrl(int width, int height) {
        Image image = getImage(width, height);
        // Picks the image by aspect ratio, then asks it for a scaler URL at the same size. Null
        // when no image was chosen.
        return image != null ? image.getScalerImage(width, height) : null;
    }

    @Override
    public String getPinProtectedImageUrl(int width, int height) {
        return getImageUrl(width, height);
    }

    @Override
    public String getContentUrl() {
        // N/A for watchables.
        return null;
    }
    public Link getNextEpisode() {
        return nextEpisode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Watchable watchable = (Watchable) o;
        // Identity is id plus type, so a season and an episode sharing an id string are not equal.
        // hashCode uses the same two fields to stay consistent.
        return Objects.equals(id, watchable.id) && Objects.equals(type, watchable.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, type);
    }

    @Override
    public String toString() {
        return "Watchable{" +
                "id=" + id +
                ", type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", originalName='" + originalName + '\'' +
                '}';
    }

    public String getEpisodeName() {
        // With series data, episode 3 named "Pilot" becomes "3. Pilot", a null name becomes "3",
        // and a name already starting with "3" is kept unchanged. Without series data the plain
        // name is returned.
        SeriesData data = getSeriesData();
        String basicName = getName();
        if (data != null) {
            if (basicName == null) {
                basicName = Integer.toString(data.getEpisodeNumber());
            } else if (!basicName.startsWith(Integer.toString(data.getEpisodeNumber()))) {
                // Formatting uses the application locale, so the number follows that locale's
                // digit conventions.
                basicName = String.format(PrivirelApplication.getLocale(), "%d. %s", data.getEpisodeNumber(), basicName);
            }
        }
        return basicName;
    }

    @Override
    public String getPlayerAnalyticsContentId() {
        // Return the main id for the play analytics content id.
        return getId();
    }

    /**
     * For example, name "Heat" with release year 1995 gives "Heat (1995)".
     */
    @Override
    public String getPlayerAnalyticsContentName() {
        // Fetch the name and release year as the play analytics content name.
        return getName() + " (" + releaseYear + ")";
    }

    @Override
    public String getPlayerAnalyticsStreamType() {
        return "vod";
    }

    @Override
    public String getPlayerAnalyticsSeriesInfo() {
        // If series data exists, use the series name + release year as the series info.
        return (seriesData != null ? seriesData.getSeriesName() + " (" + releaseYear + ")" : null);
    }

    @Override
    public String getPlayerAnalyticsSubPropertyId() {
        // Derive the value for the sub-property id.
        // If the purchase has a valid-to date (rental), use "rentals", otherwise "est".
        // The entertainment service of the purchase takes precedence when set.
        if (!Utility.isEmpty(relatedPurchases)) {
            // Example: a first purchase with a valid-to date and no entertainment service gives
            // "rentals". The same purchase with a service set gives the service value. Only the
            // first purchase is looked at.
            String est = "est";
            if (relatedPurchases.get(0).getValidToDate() != null) {
                est = "rentals";
            }
            return relatedPurchases.get(0).getEntertainmentService() != null ? relatedPurchases.get(0).getEntertainmentService() : est;

        }
        return null;
    }

    @Override
    public Long getSvodCategoryId() {
        return null;
    }

    @Override
    public void setSvodCategoryId(Long categoryId) {
        //no-op
    }

    @Override
    public String getPlayerAnalyticsVideoVariantId() {
        // If the content has related purchases, fetch the first purchase's offer id as the play analytics video variant id.
        return (!Utility.isEmpty(relatedPurchases) ? relatedPurchases.get(0).getOfferId() : null);
    }

    /**
     * Example: series "Show", season 2, episode 5, name "Start" gives "Show S2E5: Start". Null
     * without series data.
     */
    @Override
    public String getPlayerAnalyticsVideoVariantName() {
        // If the content has series data, store series name, season number, episode number and name into the play analytics video variant name.
        return (seriesData != null ? seriesData.getSeriesName() + " S" + seriesData.getSeasonNumber() + "E" + seriesData.getEpisodeNumber() + ": " + getName() : null);
    }

    @Override
    public boolean canBePlayed() {
        // Playable as soon as a Video object is present. Its play links are not checked here.
        return video != null;
    }

    @Override
    public boolean hasNextEpisode() {
        return nextEpisode != null;
    }

    public Theme getTheme() {
        return theme;
    }

    /**
     * Get watchable's url on the web service.
     * (Title level movie and series only. Episodes do not have own page).
     * @return url of the specific page in the web service related to this programme
     */
    public String getOnlineUrl() {
        // Films get one path segment, and episodes, seasons and series get another. Any other type
        // returns only the base address, with no id or slug.
        boolean isFilm = Watchable.TYPE_FILM.equals(getType());
        boolean isSeries = Watchable.TYPE_EPISODE.equals(getType()) || Watchable.TYPE_SEASON.equals(getType()) || Watchable.TYPE_SERIES.equals(getType());

        String baseUrl = "https://tvservice.example/";
        if (isFilm) {
            baseUrl = baseUrl + "elokuvat/";
        } else if (isSeries) {
            baseUrl = baseUrl + "sarjat/";
        } else {
            return baseUrl;
        }
        // The id goes in as its own path segment, followed by a slug made from the name.
        baseUrl = baseUrl + getId() + "/";

        String seriesName = null;
        // Series-type content uses the series name from seriesData when present. Films, and
        // content without that name, use their own name.
        if (isSeries && getSeriesData() != null) {
            seriesName = getSeriesData().getSeriesName();
        }
        if (seriesName == null) {
            seriesName = getName();
        }
        // Slug rules: remove everything except letters of any script, ASCII digits and spaces,
        // turn runs of spaces into one hyphen, then lower-case. "Hello, World 2" becomes
        // "hello-world-2".
        baseUrl = baseUrl + seriesName.replaceAll("[^\\p{L}0-9 ]", "").replaceAll(" +", "-").toLowerCase();

        return baseUrl;
    }

    /**
     * Implementations must not keep any reference to the {@link Watchable} object,
     * as they are serializable.
     */
    public interface WatchableContentEqualityComparator extends Serializable {
        boolean contentEquals(Watchable other);
    }

    /**
     * Keeps copies of the compared fields only.
     */
    private static final class ContentComparator implements WatchableContentEqualityComparator {
        /**
         * Copies of the watchable's id, type and source type, taken when the comparator is made.
         * Later changes to the watchable are not seen.
         */
        String id;
        String type;
        String sourceType;

        ContentComparator() {
        }

        @Override
        public boolean contentEquals(Watchable other) {
            if (other == null) {
                return false;
            }
            // Unlike equals, this also compares sourceType. A null field matches only null.
            return Objects.equals(id, other.id) && Objects.equals(type, other.type) && Objects.equals(sourceType, other.sourceType);
        }
    }

    /**
     * Each call captures the fields' current values in a new comparator.
     */
    public WatchableContentEqualityComparator getContentEqualityComparator() {
        ContentComparator c = new ContentComparator();
        c.id = this.id;
        c.type = this.type;
        c.sourceType = this.sourceType;

        return c;
    }
}
