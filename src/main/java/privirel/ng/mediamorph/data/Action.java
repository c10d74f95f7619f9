package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.List;

/**
 * A call-to-action button of a hero or information block: the link it opens and the products it
 * offers.
 */
public class Action implements Serializable {
    private GroupLink mainLinkEntry;
    private List<CFCrmProduct> crmProducts;

    public GroupLink getMainLinkEntry() {
        return mainLinkEntry;
    }

    public List<CFCrmProduct> getCrmProducts() {
        return crmProducts;
    }
}
