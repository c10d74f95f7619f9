package privirel.ng.mediamorph.data;

/**
 * A section of a page that shows one block of the view definition.
 */
public interface ViewDefinitionBlock {
    String getTitle();

    Block getBlock();
}
