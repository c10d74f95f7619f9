package privirel.ng.mediamorph.data;

/**
 * A block of a type this app does not know; it is not shown.
 */
public class UnknownBlock extends Block {
}
