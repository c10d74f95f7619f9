package privirel.ng.mediamorph.data;

import java.util.List;

/**
 * A menu of link groups.
 */
public class ViewMenuBlock extends Block {
    private List<Group> groups;

    public List<Group> getGroups() {
        return groups;
    }
}
