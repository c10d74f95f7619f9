package privirel.ng.data;

import java.io.Serializable;

/**
 * A cover image of one size; a placeholder stands in where the programme has no image.
 */
public class Cover implements Serializable {
    private String url;
    private boolean placeholder;

    public String getUrl() {
        return url;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }
}
