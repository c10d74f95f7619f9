/*
 * Block subtype for a hero banner, marked as a HAL resource. It holds a title, subtitle,
 * description, a list of action buttons and a background image given as a Link; it exposes them
 * through getters only.
 */
package privirel.ng.mediamorph.data;

import java.util.List;

import privirel.ng.hal.HalResource;
import privirel.ng.hal.Link;

@HalResource
public class ActionHeroBlock extends Block {
    private String title;
    private String subtitle;
    private List<Action> actionButtons;
    private String description;
    /**
     * Kept as a Link object, not a plain URL string like Bulletin's imageUrl.
     */
    private Link backgroundImage;

    public Link getBackgroundImage() {
        return backgroundImage;
    }

    public String getDescription() {
        return description;
    }

    public List<Action> getActionButtons() {
        return actionButtons;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
