/*
 * Carries the texts and image of a marketing block. As a HalResource, any field can be filled from
 * a top-level member or from a member of the same name in "_links" or "_embedded".
 */
package privirel.ng.mediamorph.data;

import privirel.ng.hal.HalResource;
import privirel.ng.hal.Link;

/**
 * Marketing of a product: title, subtitle, two markdown descriptions and an image.
 */
@HalResource
public class ProductMarketingBlock extends Block {
    private String title;
    private String subtitle;
    private String description;
    private String descriptionAlternative;
    private Link marketingImage;

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public String getDescriptionAlternative() {
        return descriptionAlternative;
    }

    public Link getMarketingImage() {
        return marketingImage;
    }
}
