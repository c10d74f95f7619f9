package privirel.ng.mediamorph.data;

import java.io.Serializable;

/**
 * When a watchable that cannot be bought yet comes up for rental.
 */
public class UpcomingOfferReleaseDates implements Serializable {
    private String tvodReleaseDate;

    public String getTvodReleaseDate() {
        return tvodReleaseDate;
    }
}
