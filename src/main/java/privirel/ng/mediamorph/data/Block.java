/*
 * Base type for the blocks that make up a page; subclasses add their own content fields. It holds
 * an id, type, theme and experiment id, and shared string constants for content origins, UI
 * contexts and two information block types.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

public class Block implements Serializable {

    /**
     * Content origin values are compared as plain strings; the UI context for the store uses
     * "STORE", not "VUOKRAAMO".
     */
    public static final String CONTENT_ORIGIN_AITIO = "AITIO";
    public static final String CONTENT_ORIGIN_VUOKRAAMO = "VUOKRAAMO";
    public static final String CONTENT_ORIGIN_LATELYWATCHED = "LATELYWATCHED";

    public static final String UI_CONTEXT_HBO = "HBO";
    public static final String UI_CONTEXT_VUOKRAAMO = "STORE";
    public static final String UI_CONTEXT_AITIO = "AITIO";
    public static final String UI_CONTEXT_EVV = "EVV";
    public static final String UI_CONTEXT_SPORT = "SPORT";

    /**
     * Type strings that callers can compare against getType or pass to setType.
     */
    public static final String BLOCK_SERIES_INFO = "seriesInformationBlock";
    public static final String BLOCK_FILM_INFO = "filmInformationBlock";

    private String id;
    private String type;
    private ThemeDefinition theme;
    private String experimentId;
    public Block() {

    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getExperimentId() {
        return experimentId;
    }

    public ThemeDefinition getTheme() {
        return theme;
    }

    /**
     * The only setter, so type is the one base field that can be changed after the object is
     * built.
     */
    public void setType(String type) {
        this.type = type;
    }
}
