package privirel.ng.mediamorph.data;

/**
 * A block of a title and a markdown text.
 */
public class CollapsibleTextBlock extends Block {
    private String title;
    private String description;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
