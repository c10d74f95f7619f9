/*
 * HAL block for a marketing section: title, subtitle, two paragraphs, default and mobile images, a
 * main link, a trailer flag and a list of CRM products. Its content is held as a
 * WatchableAsyncResource and is returned as that concrete type, not as the generic AsyncResource
 * that Metadata exposes.
 */
package privirel.ng.mediamorph.data;

import java.util.List;

import privirel.ng.hal.HalResource;
import privirel.ng.hal.Link;

@HalResource
public class MarketingViewBlock extends Block {

    private String subTitle;
    private String paragraph1;
    private String title;
    private String paragraph2;
    private Link marketingImage;
    private Link marketingImageMobile;
    private GroupLink mainLink;
    private WatchableAsyncResource content;
    private boolean showTrailer;
    private List<CFCrmProduct> crmProducts;

    public String getSubTitle() {
        return subTitle;
    }

    public String getParagraph1() {
        return paragraph1;
    }

    public String getTitle() {
        return title;
    }

    public String getParagraph2() {
        return paragraph2;
    }

    public Link getMarketingImage() {
        return marketingImage;
    }

    public Link getMarketingImageMobile() {
        return marketingImageMobile;
    }

    public GroupLink getMainLink() {
        return mainLink;
    }

    public WatchableAsyncResource getContent() {
        return content;
    }

    /**
     * Named get rather than is, so callers read this flag through getShowTrailer.
     */
    public boolean getShowTrailer() {
        return showTrailer;
    }

    public List<CFCrmProduct> getCrmProducts() {
        return crmProducts;
    }
}
