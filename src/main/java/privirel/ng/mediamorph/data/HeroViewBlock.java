/*
 * HAL block for a hero banner: title, subtitle, a link URL, separate background images for default
 * and mobile layouts, and a main group link. It has getters only, and nothing in the class assigns
 * the fields.
 */
package privirel.ng.mediamorph.data;

import privirel.ng.hal.HalResource;
import privirel.ng.hal.Link;

@HalResource
public class HeroViewBlock extends Block {

    private String subTitle;
    private String linkUrl;
    private String title;
    private Link backgroundImage;
    private Link backgroundImageMobile;
    private GroupLink mainLink;

    public String getSubTitle() {
        return subTitle;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getTitle() {
        return title;
    }

    public Link getBackgroundImage() {
        return backgroundImage;
    }

    public Link getBackgroundImageMobile() {
        return backgroundImageMobile;
    }

    public GroupLink getMainLink() {
        return mainLink;
    }
}
