package privirel.ng.mediamorph.data;

import java.io.Serializable;

/**
 * Age ratings of a watchable; the video's rating is the one shown.
 */
public class AgeRatings implements Serializable {
    private AgeRating video;

    public AgeRating getVideo() {
        return video;
    }
}
