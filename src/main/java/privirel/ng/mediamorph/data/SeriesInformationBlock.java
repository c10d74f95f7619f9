package privirel.ng.mediamorph.data;

/**
 * The information block of a series.
 */
public class SeriesInformationBlock extends WatchableInformationBlock {
}
