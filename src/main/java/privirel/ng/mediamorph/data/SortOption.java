/*
 * One sort choice: display title, sort key, direction, and whether it is the default and whether
 * it is active. The JSON key "dir" fills direction.
 */
package privirel.ng.mediamorph.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("unused")
public class SortOption implements Serializable {

    /**
     * Constants for the two direction strings. This class never compares direction against them.
     */
    public static final String ASCENDING = "ASC";
    public static final String DESCENDING = "DESC";

    private String title;
    private String sort;
    /**
     * Gson reads this field from the JSON key "dir" rather than "direction".
     */
    @SerializedName("dir")
    private String direction;
    private boolean defaultOption;
    private boolean active;

    public String getTitle() {
        return title;
    }

    public String getSort() {
        return sort;
    }

    public String getDirection() {
        return direction;
    }

    public boolean isDefaultOption() {
        return defaultOption;
    }

    public boolean isActive() {
        return active;
    }
}
