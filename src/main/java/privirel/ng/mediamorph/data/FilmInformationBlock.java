package privirel.ng.mediamorph.data;

/**
 * The information block of a film.
 */
public class FilmInformationBlock extends WatchableInformationBlock {
}
