package privirel.ng.data;

/**
 * The show type of recordings, sent as a path segment of the recordings-of-type request.
 */
public enum ShowType {
    movie,
    series
}
