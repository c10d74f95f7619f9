/*
 * Places an episode within its series: series id and name, season and episode numbers, and the
 * series' total season and episode counts. There are no setters, and any int field left unfilled
 * reads as 0.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

@SuppressWarnings("unused")
public class SeriesData implements Serializable {
    private String seriesId;
    private String seriesName;
    private int seasonNumber;
    private int totalSeasonCount;
    private int totalEpisodeCount;
    private int episodeNumber;

    public int getEpisodeNumber() {
        return episodeNumber;
    }

    public int getSeasonNumber() {
        return seasonNumber;
    }

    public int getTotalSeasonCount() {
        return totalSeasonCount;
    }

    public int getTotalEpisodeCount() {
        return totalEpisodeCount;
    }

    public String getSeriesName() {
        return seriesName;
    }

    public String getSeriesId() {
        return seriesId;
    }
}
