package privirel.ng.data;

/**
 * A rental (TVOD) hit, with its rental price as shown to the user.
 */
public class TVodSearchResult extends VodSearchResult {
    private String price;

    public String getPrice() {
        return price;
    }
}
