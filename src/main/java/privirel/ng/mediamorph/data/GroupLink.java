/*
 * Serializable link holding an href, title, target, link type, a navigation-update flag and an
 * active flag that defaults to false.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

public class GroupLink implements Serializable {

    public enum LinkType { VIEW_LINK, HYPERLINK }
    private String href;
    private LinkType linkType;
    private String target;
    private String title;
    private Boolean updateNavigation;
    private boolean active = false;

    public GroupLink() {}

    /**
     * Leaves linkType null, so a link built here reports false from isSupportedLinkType.
     */
    public GroupLink(String href, String title, Boolean updateNavigation) {
        this.href = href;
        this.title = title;
        this.updateNavigation = updateNavigation;
    }

    public String getHref() {
        return href;
    }

    public LinkType getLinkType() {
        return linkType;
    }

    public String getTarget() {
        return target;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns a boxed Boolean, so the result is null when the value was never set, and unboxing
     * that null throws.
     */
    public Boolean isUpdateNavigation() {
        return this.updateNavigation;
    }

    public boolean isActive() { return active; }

    /**
     * Since the enum has only these two values, this is false only when linkType is null.
     */
    public boolean isSupportedLinkType() {
        return (this.linkType == LinkType.VIEW_LINK || this.linkType == LinkType.HYPERLINK);
    }
}
