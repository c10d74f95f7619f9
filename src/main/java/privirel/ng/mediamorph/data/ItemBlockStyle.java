package privirel.ng.mediamorph.data;

/**
 * How the items of a stripe or grid are drawn. A style not listed here reads as null, which draws
 * the default portrait covers.
 */
public enum ItemBlockStyle {
    LANDSCAPE,
    EVENT,
    GIANT
}
