/*
 * Maps a HAL stripe block: a row of content with a title, a style, an icon type, and origin and
 * context strings. It also carries a link to a detail view and lists of observables and
 * configurations. All fields are exposed read-only.
 */
package privirel.ng.mediamorph.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;

@HalResource
public class WatchableStripeBlock extends Block {
    private String contentOrigin;
    private String uiContext;
    private IconType iconType;
    private ItemBlockStyle itemBlockStyle;
    private String title;
    private ContentAsyncResource content;
    private ViewDefinitionAsyncResource detailView;
    private List<Observable> observables;
    private List<Configuration> configurations;

    public ItemBlockStyle getItemBlockStyle() {
        return itemBlockStyle;
    }

    public String getTitle() {
        return title;
    }

    public String getContentOrigin() {
        return contentOrigin;
    }

    public String getUiContext() {
        return uiContext;
    }

    public IconType getIconType() {
        return iconType;
    }

    public AsyncResource<Content> getContent() {
        return content;
    }

    public AsyncResource<ViewDefinition> getDetailView() {
        return detailView;
    }

    public List<Observable> getObservables() {
        return observables;
    }

    public List<Configuration> getConfigurations() {
        return configurations;
    }

    /**
     * Gson SerializedName maps the hyphenated JSON spellings, e.g. "CONTINUE-WATCHING" becomes
     * CONTINUE_WATCHING. The unannotated constants must match their names exactly.
     */
    public enum Observable {
        @SerializedName("CONTINUE-WATCHING")
        CONTINUE_WATCHING,
        PURCHASES,
        FAVORITE,
        @SerializedName("PLAY-POSITION")
        PLAY_POSITION
    }

    /**
     * The hyphenated "DIRECT-PLAY" maps to the underscored constant through SerializedName.
     */
    public enum Configuration {
        @SerializedName("DIRECT-PLAY")
        DIRECT_PLAY
    }

    /**
     * There is no SerializedName here, so JSON values must match the constant names exactly,
     * underscores included.
     */
    public enum IconType {
        NEW,
        LATEST,
        RECOMMENDED,
        GENERAL_RECOMMENDATIONS,
        MOST_WATCHED,
        COMING_SOON,
        FAVORITE,
        CONTINUE_WATCHING,
        USER_PURCHASES,
        FILMS,
        SERIES,
        CAMPAIGN
    }
}
