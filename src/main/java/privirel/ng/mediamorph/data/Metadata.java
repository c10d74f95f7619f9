/*
 * Serializable HAL descriptor of a title's metadata: series and production data, aspect ratio
 * text, three image lists, keyword, mood and subtitle-language lists, audio tracks, and the cast,
 * director and producer lists. The three people lists are held as PersonListAsyncResource, which
 * fetches people through the API's cast-list call. They are exposed as the generic AsyncResource,
 * so callers obtain the people through that resource rather than as plain lists.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.List;

import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;

@HalResource
public class Metadata implements Serializable {

    private SeriesData seriesData;
    private Production production;
    private String aspectRatio;
    private List<Image> coverImages;
    private List<Image> extraImages;
    private List<Image> backgroundImages;
    private PersonListAsyncResource cast;
    private PersonListAsyncResource directors;
    private PersonListAsyncResource producers;
    private List<String> keywords;
    private List<String> moods;
    private List<String> subtitleLanguages;
    private List<AudioTrack> audioTracks;

    public String getAspectRatio() {
        return aspectRatio;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public List<String> getMoods() {
        return moods;
    }

    public List<String> getSubtitleLanguages() {
        return subtitleLanguages;
    }

    public List<AudioTrack> getAudioTracks() {
        return audioTracks;
    }

    public SeriesData getSeriesData() {
        return seriesData;
    }

    public Production getProduction() {
        return production;
    }

    public List<Image> getCoverImages() {
        return coverImages;
    }

    public List<Image> getExtraImages() {
        return extraImages;
    }

    public List<Image> getBackgroundImages() {
        return backgroundImages;
    }

    /**
     * All three people resources use the same cast-list API call and differ only in the href they
     * are loaded from.
     */
    public AsyncResource<List<Person>> getCast() {
        return cast;
    }

    public AsyncResource<List<Person>> getDirectors() {
        return directors;
    }

    public AsyncResource<List<Person>> getProducers() {
        return producers;
    }
}
