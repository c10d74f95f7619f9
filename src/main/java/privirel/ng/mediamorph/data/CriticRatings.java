/*
 * Holds the IMDb rating; getRating returns the stored Double as a Number, null when absent.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

/**
 * Critics' ratings of a watchable.
 */
public class CriticRatings implements Serializable {
    private Rating imdb;

    public Rating getImdb() {
        return imdb;
    }

    public static class Rating implements Serializable {
        private Double rating;

        public Number getRating() {
            return rating;
        }
    }
}
