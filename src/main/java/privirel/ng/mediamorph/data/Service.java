package privirel.ng.mediamorph.data;

/**
 * Known entertainment service IDs.
 */
@SuppressWarnings("unused")
public enum Service {
    /**
     * Lower-case constants, so name() gives the ID string as written, e.g. "hbomax".
     */
    hbomax,
    viaplay,
    discovery
}
