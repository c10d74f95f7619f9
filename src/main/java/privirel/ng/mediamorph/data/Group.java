/*
 * Serializable menu group with one main link, a list of further links, and a sort-menu flag that
 * defaults to false.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.List;

public class Group implements Serializable {

    private GroupLink main;
    private List<GroupLink> links;
    private boolean sortMenuGroup = false;

    public GroupLink getMain() {
        return main;
    }

    public List<GroupLink> getLinks() {
        return links;
    }

    public boolean isSortMenuGroup() {
        return sortMenuGroup;
    }
}
