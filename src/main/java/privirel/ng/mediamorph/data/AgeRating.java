package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.List;

/**
 * An age rating (such as "S", "7" or "16") and the content warnings behind it (such as
 * "violence").
 */
public class AgeRating implements Serializable {
    private String value;
    private List<String> reasons;

    public String getValue() {
        return value;
    }

    public List<String> getReasons() {
        return reasons;
    }
}
